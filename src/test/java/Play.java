import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, once a test JVM, stops its frame loop and
 * steps the game's frames from the test.
 */
final class Play
{
	static final int FIRE = Canvas.FIRE;
	static Game game;

	static void launch()
	{
		// After start the loop waits up to 100 x 50 ms for the game and its second frame.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GloftSAN2" });
		for (int i = 0; i < 100 && (GloftSAN2.game == null || MathUtil.frameCount < 2); ++i)
			sleep(50);
		game = GloftSAN2.game;
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A fresh stage past its dialog, the player in idle. */
	static Game stage()
	{
		if (game == null)
		{
			launch();
			// quit stops the game's own loop and the sleep lets it end, so only tests step frames.
			MathUtil.quit();
			sleep(300);
		}
		game.init();
		Game.endDialog();
		step(1);
		return game;
	}

	/** Frames of logic, each painted as the game's loop does. */
	static void step(int frames)
	{
		for (int i = 0; i < frames; ++i)
		{
			game.step();
			paint();
		}
	}

	/** The device's key code of a game action (Canvas.UP ...), or a key code itself. */
	static int code(int key)
	{
		// Game actions lie from Canvas.UP to Canvas.FIRE; key codes such as KEY_NUM0 or -6 pass
		// through.
		return key >= Canvas.UP && key <= Canvas.FIRE ? game.getKeyCode(key) : key;
	}

	static void hold(int key, int frames)
	{
		game.keyPressed(code(key));
		step(frames);
		game.keyReleased(code(key));
	}

	static void press(int key)
	{
		hold(key, 1);
	}

	private static Image screen;

	static void paint()
	{
		// One off-screen image is reused for every paint.
		if (screen == null)
			screen = Image.createImage(240, 320);
		game.paint(screen.getGraphics());
	}

	/** Puts the player in the middle of a tile, facing right. */
	static void place(Actor a, int tileX, int tileY)
	{
		// The shift applies to the sum: tile 3 gives (3 * 20 + 10) << 8 = 17920.
		a.posX = tileX * 20 + 10 << 8;
		a.posY = tileY * 20 + 10 << 8;
		a.flags &= ~1;
		a.settleIdle();
	}
}
