import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a sheet. There is no art: every animation of every sheet is the same
 * FRAMES blank (white) frames, 16 x 24 px with the origin 8 px right of the left edge and 16 px
 * below the top. A frame lasts one game frame; the frame an animation starts in shows frame 0
 * too, so one play of FRAMES frames spans FRAMES frames of logic after it.
 */
final class Sprite
{
	static final int FRAMES = 4;
	private static final int WIDTH = 16;
	private static final int HEIGHT = 24;

	/** The sheet. */
	int imageId;
	/** The animation playing. */
	int anim;
	/** The frame index in it. */
	int frame;
	/** 1 draws mirrored. */
	int flags;
	private int x;
	private int y;
	private int loops;
	private int elapsed;

	Sprite(int sheet, int x, int y)
	{
		imageId = sheet;
		setPosition(x, y);
		setAnimation(0, -1);
	}

	static int frameOriginX(int frame) { return WIDTH >> 1; }

	static int frameOriginY(int frame) { return HEIGHT - 8; }

	void setImage(int sheet) { imageId = sheet; }

	/** Loops -1 repeats; n plays n times, then isDone(). */
	void setAnimation(int anim, int loops)
	{
		this.anim = anim;
		this.loops = loops;
		// Starting one frame time early makes the start frame's advance land on frame 0 rather
		// than 1.
		elapsed = -MathUtil.frameTime;
		frame = 0;
	}

	void setFrame(int index)
	{
		frame = index;
		// Elapsed is put at that frame's start, so the next one-frame-time advance moves exactly
		// one frame on.
		elapsed = index * MathUtil.frameTime;
	}

	void advance(int ms)
	{
		int length = FRAMES * MathUtil.frameTime;
		elapsed += ms;
		// Only repeating animations wrap; a counted one keeps counting so isDone can measure whole
		// plays.
		if (loops < 0 && elapsed >= length)
			elapsed -= length;
		int position = elapsed < 0 ? 0 : elapsed / MathUtil.frameTime;
		// Once done, the last frame holds.
		frame = isDone() ? FRAMES - 1 : position % FRAMES;
	}

	/**
	 * Example: loops 2 with 4 frames is done once elapsed reaches 8 frame times.
	 */
	boolean isDone() { return loops >= 0 && elapsed >= loops * FRAMES * MathUtil.frameTime; }

	/** The position of the frame's origin, in world pixels. */
	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	void paint()
	{
		Graphics g = MathUtil.graphics;
		g.setColor(0xffffff);
		g.fillRect(x - frameOriginX(frame), y - frameOriginY(frame), WIDTH, HEIGHT);
		g.setColor(0);
		g.drawRect(x - frameOriginX(frame), y - frameOriginY(frame), WIDTH - 1, HEIGHT - 1);
	}
}
