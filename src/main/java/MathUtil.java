import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Angles (256 a turn: 0 right, 64 down, 128 left, 192 up), random numbers, drawing on the
 * Graphics being painted, and the frame clock with its pause, quit and frame locks.
 */
final class MathUtil
{
	static final int maxAngle = 255;
	/** The fixed period of a frame in ms. */
	static final int frameTime = 66;
	static int frameCount;
	static Graphics graphics;
	static boolean quitting;
	static int lockedFrames;

	/** The x step of a 256 long vector at each angle. */
	private static final int[] steps = new int[256];
	private static final Random random = new Random();

	static
	{
		for (int a = 0; a < 256; ++a)
			steps[a] = (int) Math.floor(256 * Math.cos(a * Math.PI / 128) + 0.5);
	}

	static int absOf(int v) { return v < 0 ? -v : v; }

	static int sinOf(int angle) { return steps[angle & 255]; }

	/**
	 * A quarter turn back gives the y step, so cosOf(64) is 256, pointing down.
	 */
	static int cosOf(int angle) { return steps[(angle - 64) & 255]; }

	/** The angle of the vector (dx, dy): the one whose unit step lies closest to it. */
	static int angleOf(int dx, int dy)
	{
		int best = 0;
		// Tests all 256 angles with long dot products to avoid overflow. A zero vector gives 0,
		// since the first angle wins ties.
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 256; ++a)
		{
			long dot = (long) dx * sinOf(a) + (long) dy * cosOf(a);
			if (dot > bestDot)
			{
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	/** The angle in degrees, 0 to 359. */
	static int wrapAngle(int angle) { return (angle & 255) * 360 >> 8; }

	/**
	 * Includes n: randomUpTo(3) is 0..3.
	 */
	static int randomUpTo(int n) { return n <= 0 ? 0 : random.nextInt(n + 1); }

	static int randomBetween(int a, int b) { return a + randomUpTo(b - a); }

	static void setDrawColor(int color) { graphics.setColor(color); }

	static void fillRect(Graphics g, int x, int y, int w, int h) { g.fillRect(x, y, w, h); }

	static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) { graphics.fillRoundRect(x, y, w, h, arcW, arcH); }

	static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) { graphics.drawRoundRect(x, y, w, h, arcW, arcH); }

	static void drawLine(int x1, int y1, int x2, int y2) { graphics.drawLine(x1, y1, x2, y2); }

	/** The loop stops updating until the game is started again. */
	static void pause() { Game.gamePaused = true; }

	/** The loop ends for good. */
	static void quit() { quitting = true; }

	/** Logic holds still for n frames while painting goes on. */
	static void lockFrame(int n)
	{
		// Only lengthens a lock; a shorter request never cuts a running one.
		if (n > lockedFrames)
			lockedFrames = n;
	}
}
