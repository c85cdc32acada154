/*
 * MIDlet entry point: the first startApp builds and initialises the shared Game and registers it
 * with Launcher at 240 by 320, and every startApp starts it; pause and destroy go to MathUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSAN2 extends MIDlet 
{
    public static Game game;
	public static GloftSAN2 instance;
	
	public GloftSAN2()
	{
		instance = this;
	}
	
	public final void startApp()
	{
        if (game == null)
		{		
			game = new Game( this, Display.getDisplay(this) );	
			game.init();
			Launcher.setup( instance, game, 240, 320);
		}		
		game.start();
	}
	
	public final void pauseApp() { MathUtil.pause(); }	
	public final void destroyApp(boolean unconditional) 
	{ 
	 	if (game != null)
	        MathUtil.quit(); 
    }
}
