import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Puts the game on the phone's screen at the first start and keeps the screen size.
 */
final class Launcher
{
	static int width;
	static int height;

	static void setup(MIDlet midlet, Game game, int width, int height)
	{
		game.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(game);
		// Camera and painting read these every frame.
		Launcher.width = width;
		Launcher.height = height;
	}
}
