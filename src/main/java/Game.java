/*
 * Runs the stage as a MIDP canvas. init reads the texts, the dialog and the stage resources, and
 * start launches a thread whose run loop calls step, unless the game is paused or frames are
 * locked, and then repaint, once per fixed frame period. step latches the key events that
 * keyPressed gathered between frames, runs the player's logic and then every other actor's,
 * applies their velocities and pushes, drops removed actors and moves the camera. paint draws the
 * tiles, sprites, bubbles and HUD through that camera. Actors share this state through the static
 * fields and helpers, and loadStage must run before step, which reads player.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game: the canvas that loads the stage, runs the frame loop, reads the keys and paints.
 * Keys are bit masks: bit n (0..9) the number key n, 10 UP, 11 DOWN, 12 LEFT, 13 RIGHT, 14 FIRE,
 * 16 '#', 18 '*', 19 the left soft key. Tiles are 20 x 20 px: 0 wall, 1 floor, 2 obstacle,
 * 3 block, 4..7 stairs with their exit up, down, left, right, 8 and up special.
 */
final class Game extends Canvas implements Runnable, DialogObserver
{
	/**
	 * Indexed by tile kind, with every kind of 10 and above drawn in the last entry; the four
	 * stair kinds share one colour.
	 */
	private static final int[] tileColors = { 0x202428, 0x4a5a40, 0x6a4a2a, 0x8a7040, 0x5a6a8a, 0x5a6a8a, 0x5a6a8a, 0x5a6a8a, 0x401830, 0x4a5a40, 0x4a5a40 };

	static PlayerActor player;
	static Actor[] actors = new Actor[64];
	/**
	 * The used front of actors; createActor stops adding once the array is full, and compact keeps
	 * the live ones packed at the front.
	 */
	static int actorCount;
	/** Hostile projectiles. */
	static Actor[] enemies = new Actor[32];
	static int enemyCount;
	/** The view rectangle, fixed point. */
	static int[] camera = new int[4];
	static int[] defaultBounds = new int[4];
	static int viewX;
	static int viewY;
	static int stage = 1;
	static boolean cutscene;
	static boolean gamePaused;
	static boolean menuOpen;
	static boolean slowMotion;
	static int slowFactor = 1;
	static boolean luckyRoll;
	static int[] counters = new int[8];
	/** A move asks the camera to snap to the player once. */
	static int cameraMode;
	static Hazard hazard;
	static int windForce;
	static boolean bossSpawned;
	static boolean bossFacingRight;
	static int bossX;
	static int bossY;
	static String[] dialogLines;
	static SpeechBubble mainBubble = new SpeechBubble();
	static SpeechBubble speech;
	static DialogObserver dialogObserver;
	static Sound soundFx = new Sound();
	static Sprite cursorSprite;
	/** Sheets; with no art a sheet is just its number. */
	static int[] imageBank = new int[20];
	static Font[] fonts = new Font[7];

	private static Display display;
	private static String[] texts;
	private static byte[] tiles;
	private static int mapWidth;
	private static int mapHeight;
	private static int mode;
	/**
	 * keysDown follows the physical keys, while pressEvents and doubleEvents collect presses
	 * between frames; step copies them into pressed and doubled, so all logic in one frame sees
	 * the same keys.
	 */
	private static int keysDown;
	private static int pressEvents;
	private static int doubleEvents;
	private static int held;
	private static int pressed;
	private static int doubled;
	private static int lastKey;
	private static int lastKeyFrame;
	private static int hint;
	private static int hintFrames;
	private static int shakeFrames;
	private static int menuX;
	private static int menuY;
	private static int menuLine;
	private static int menuCursor;
	private Thread loop;

	Game(GloftSAN2 midlet, Display display)
	{
		Game.display = display;
		dialogObserver = this;
	}

	/** Loads the fonts, sheets, texts, dialog and the stage with its player. */
	void init()
	{
		// Font 6 is bold and medium, and the others are plain and small.
		for (int i = 0; i < fonts.length; ++i)
			fonts[i] = new Font(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
					i == 6 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN,
					i == 6 ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_SMALL));
		for (int i = 0; i < imageBank.length; ++i)
			imageBank[i] = i;
		String[] lines = readLines("/texts.txt");
		texts = new String[300];
		for (int i = 0; i < lines.length; ++i)
		{
			int space = lines[i].indexOf(' ');
			// Each text line is an id, a space, then the text, and the id indexes texts, so ids
			// must stay below 300.
			texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
		}
		dialogLines = readLines("/dialog.txt");
		loadStage();
	}

	/** Tile rows, then actor lines: kind, param, tile x, tile y (kind 0 is the player's start). */
	private static void loadStage()
	{
		String[] lines = readLines("/stage" + stage + ".txt");
		mapWidth = lines[0].length();
		mapHeight = 0;
		// The tile rows are the leading lines without a space; the first line that has a space is
		// the first actor line.
		while (lines[mapHeight].indexOf(' ') < 0)
			++mapHeight;
		tiles = new byte[mapWidth * mapHeight];
		for (int i = 0; i < tiles.length; ++i)
		{
			char c = lines[i / mapWidth].charAt(i % mapWidth);
			// A tile is a digit, or a lower case letter counting from 10: '3' gives 3 and 'b'
			// gives 11.
			tiles[i] = (byte) (c <= '9' ? c - '0' : c - 'a' + 10);
		}
		// Map size in pixels; the first two entries are not touched here.
		defaultBounds[2] = mapWidth * 20;
		defaultBounds[3] = mapHeight * 20;
		// Everything the previous stage left is reset here, because step also calls this to
		// restart after game over.
		actorCount = enemyCount = 0;
		mode = 1;
		bossSpawned = menuOpen = false;
		cursorSprite = null;
		hintFrames = keysDown = 0;
		cameraMode = 1;
		// Per weapon slot: magazine, -, reload frames, rounds a shot and shots a burst, reserve, -, -.
		PlayerActor.slotStats = new int[] {
				9, 0, 12, 3, 18, 0, 0,
				10, 0, 10, 1, -1, 0, 0,
				8, 0, 15, 1, 24, 0, 0,
				5, 0, 15, 1, 10, 0, 0,
				2, 0, 20, 1, 4, 0, 0 };
		for (int i = mapHeight; i < lines.length; ++i)
		{
			short[] spec = new short[4];
			int from = 0;
			for (int n = 0; n < 4; ++n)
			{
				// Fields are split on single spaces, and the last field runs to the end of the
				// line: "0 5 3 4" gives kind 0, param 5, tile (3, 4).
				int to = n < 3 ? lines[i].indexOf(' ', from) : lines[i].length();
				spec[n] = Short.parseShort(lines[i].substring(from, to));
				from = to + 1;
			}
			Actor a = Actor.createActor(spec[0], spec);
			if (spec[0] == 0)
			{
				// createActor builds a kind 0 actor as a PlayerActor, so this cast holds.
				player = (PlayerActor) a;
				a.vars[1] = a.vars[2] = 100;
				a.vars[3] = -1;
				a.vars[11] = 3;
				a.vars[16] = 1;
				a.vars[19] = 10;
			}
		}
		// Opens the main bubble over every dialog line and makes it the current speech.
		mainBubble.open(null, fonts[0], false, 0, dialogLines.length - 1, 0);
		speech = mainBubble;
	}

	private static String[] readLines(String name)
	{
		String text;
		try
		{
			InputStream in = Game.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read())
				out.write(b);
			in.close();
			// The whole resource is buffered and decoded as UTF-8 before it is split into lines.
			text = new String(out.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			throw new RuntimeException(name);
		}
		// A text cannot have more lines than characters. Each line is trimmed, which also strips a
		// trailing '\r', and blank lines are dropped.
		String[] lines = new String[text.length()];
		int count = 0;
		for (int from = 0; from < text.length();)
		{
			int to = text.indexOf('\n', from);
			if (to < 0)
				to = text.length();
			String line = text.substring(from, to).trim();
			if (line.length() > 0)
				lines[count++] = line;
			from = to + 1;
		}
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/** Starts the loop, or lets it go on after a pause. */
	void start()
	{
		gamePaused = false;
		// Only the first call creates the thread; later calls only clear the pause.
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	public void run()
	{
		while (!MathUtil.quitting)
		{
			long begin = System.currentTimeMillis();
			if (!gamePaused)
			{
				// While frames are locked, logic skips the frame but repaint below still runs.
				if (MathUtil.lockedFrames > 0)
					--MathUtil.lockedFrames;
				else
					step();
			}
			repaint();
			// The sleep is whatever is left of the frame period: if a frame took 50 ms, it sleeps
			// 16 ms. At least 1 ms, so a slow frame still yields.
			long wait = MathUtil.frameTime - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** One frame of logic. */
	void step()
	{
		// Latches this frame's events and clears them for the next one; held includes pressed, so
		// a key tapped and released between frames still counts as held for one frame.
		pressed = pressEvents;
		doubled = doubleEvents;
		pressEvents = doubleEvents = 0;
		held = keysDown | pressed;
		// 16416 is bit 5 plus bit 14: the 5 key or FIRE restarts the stage after game over.
		if (mode == 8 && wasPressed(16416))
		{
			loadStage();
			return;
		}
		++MathUtil.frameCount;
		if (cursorSprite != null)
		{
			cursorSprite.advance(MathUtil.frameTime);
			if (cursorSprite.isDone())
				cursorSprite = null;
		}
		// The action prompt shows while the player's logic asks for it, frame by frame.
		player.overlaySprite = null;
		// The player goes first, so the other actors act on his state from this same frame; the
		// loop below skips him.
		player.updateFrame(true);
		for (int i = 0; i < actorCount; ++i)
			if (actors[i] != player)
				actors[i].updateFrame(true);
		for (int i = 0; i < actorCount; ++i)
		{
			Actor a = actors[i];
			// Moves are applied only after all logic has run, so every actor decided from the same
			// positions; settleIdle then brings its sprite and body box to the new spot.
			a.posX += a.velX + a.pushX;
			a.posY += a.velY + a.pushY;
			a.settleIdle();
		}
		if (Actor.actorBusy > 0)
			--Actor.actorBusy;
		// The beacon call-in: the countdown shows while phase 3 runs; once it has run out, phase 4.
		boolean timing = player.state == 18 && player.summonMode == 1 && player.summonPhase == 3;
		// The timer is set to 5000 only on the frame the countdown starts, while showTimer is
		// still false from the frame before.
		if (timing && !HudState.showTimer)
			player.timerMs = 5000;
		HudState.showTimer = timing;
		if (timing && player.timerMs <= 0)
			player.summonPhase = 4;
		if (bossSpawned)
		{
			// A flag of true moves left by 8 px a frame; once the position leaves -94..334, the
			// pass ends.
			bossX += bossFacingRight ? -8 : 8;
			bossSpawned = bossX >= -94 && bossX <= 334;
		}
		// Actors removed during this frame were still moved, but they are dropped here before
		// paint.
		actorCount = compact(actors, actorCount);
		enemyCount = compact(enemies, enemyCount);
		updateCamera();
		mainBubble.update();
		if (speech != null && !speech.ready)
			speech = null;
		if (hintFrames > 0)
			--hintFrames;
		if (shakeFrames > 0)
			--shakeFrames;
	}

	/**
	 * Keeps live entries in their order and nulls the freed tail: [A, removed B, C] with count 3
	 * becomes [A, C, null] and returns 2.
	 */
	private static int compact(Actor[] list, int count)
	{
		int n = 0;
		for (int i = 0; i < count; ++i)
			if (list[i].isAlive())
				list[n++] = list[i];
		for (int i = n; i < count; ++i)
			list[i] = null;
		return n;
	}

	/** The view follows the player, except in the scope, where the player moves it. */
	private static void updateCamera()
	{
		int w = Launcher.width;
		int h = Launcher.height;
		if (!player.isSpecialMode())
		{
			// Centres the player on the screen and clamps the view to the map's pixel size.
			int x = clampToRange((player.posX >> 8) - w / 2, 0, mapWidth * 20 - w);
			int y = clampToRange((player.posY >> 8) - h / 2, 0, mapHeight * 20 - h);
			if (cameraMode != 0)
			{
				viewX = x;
				viewY = y;
				cameraMode = 0;
			}
			else
			{
				// Closes half the gap each frame, 100 px becoming 50, then 25. Integer division
				// leaves a 1 px gap in place, because 1 / 2 is 0.
				viewX += (x - viewX) / 2;
				viewY += (y - viewY) / 2;
			}
		}
		camera[0] = viewX << 8;
		camera[1] = viewY << 8;
		camera[2] = viewX + w << 8;
		camera[3] = viewY + h << 8;
	}

	protected void paint(Graphics g)
	{
		MathUtil.graphics = g;
		int w = Launcher.width;
		int h = Launcher.height;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// Alternates the x offset between +2 px on odd frames and -2 px on even ones.
		int shake = shakeFrames > 0 ? (shakeFrames & 1) * 4 - 2 : 0;
		g.translate(shake - viewX, -viewY);
		// Starts one tile before the view's edge; tiles outside the map read as 0.
		for (int ty = viewY / 20 - 1; ty <= (viewY + h) / 20; ++ty)
			for (int tx = viewX / 20 - 1; tx <= (viewX + w) / 20; ++tx)
			{
				int t = tileAt(tx, ty);
				g.setColor(tileColors[t < 10 ? t : 10]);
				g.fillRect(tx * 20, ty * 20, 20, 20);
				if (t >= 4 && t <= 7)
				{
					// Stairs: a light edge on the side of their exit.
					g.setColor(0xb0b8d0);
					// Kind 4 gets a 20 x 4 strip at the top, 5 at the bottom, 6 a 4 x 20 strip at
					// the left, and 7 at the right.
					g.fillRect(tx * 20 + (t == 7 ? 16 : 0), ty * 20 + (t == 5 ? 16 : 0), t < 6 ? 20 : 4, t < 6 ? 4 : 20);
				}
			}
		for (int i = 0; i < actorCount; ++i)
		{
			Actor a = actors[i];
			a.sprite.paint();
			if (a.dust != null)
				a.dust.paint();
			if (a.swingSprite != null)
				a.swingSprite.paint();
		}
		if (player.overlaySprite != null)
			player.overlaySprite.paint();
		for (int i = 0; i < actorCount; ++i)
			if (actors[i].bubble != null)
				actors[i].bubble.draw();
		mainBubble.draw();
		// Undoes the shake and camera offsets, so the HUD below is drawn in screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		player.drawAimLine(g);
		if (HudState.showTimer)
			player.drawTimer(g);
		if (bossSpawned)
		{
			g.setColor(0xffffff);
			g.fillRect(bossX - 20, bossY - 6, 40, 12);
		}
		if (cursorSprite != null)
		{
			cursorSprite.setPosition(w - 20, 30);
			cursorSprite.paint();
		}
		Font font = fonts[0];
		font.setPalette(0);
		if (hintFrames > 0)
			font.drawString(g, getText(hint), w / 2, h - 24, 17);
		if (menuOpen)
			for (int i = 0; i < 2; ++i)
				font.drawString(g, (i == menuCursor ? "> " : "  ") + getText(i), menuX, menuY + i * menuLine, 20);
		if (mode == 8)
		{
			g.setColor(0x400000);
			g.fillRect(0, h / 2 - 20, w, 40);
			font.drawString(g, getText(3), w / 2, h / 2, 3);
		}
	}

	protected void keyPressed(int code)
	{
		int bit = keyBit(code);
		// The same key pressed again within 6 frames of its last press also counts as a double
		// press.
		if (bit == lastKey && MathUtil.frameCount - lastKeyFrame <= 6)
			doubleEvents |= bit;
		lastKey = bit;
		lastKeyFrame = MathUtil.frameCount;
		keysDown |= bit;
		pressEvents |= bit;
	}

	protected void keyReleased(int code)
	{
		keysDown &= ~keyBit(code);
	}

	private int keyBit(int code)
	{
		// Number keys map to bits 0..9, and code -6 to the left soft key; a code that maps to no
		// game action gives 0 and sets no bit.
		if (code >= KEY_NUM0 && code <= KEY_NUM9)
			return 1 << code - KEY_NUM0;
		if (code == KEY_POUND)
			return 1 << 16;
		if (code == KEY_STAR)
			return 1 << 18;
		if (code == -6)
			return 1 << 19;
		switch (getGameAction(code))
		{
			case UP: return 1 << 10;
			case DOWN: return 1 << 11;
			case LEFT: return 1 << 12;
			case RIGHT: return 1 << 13;
			case FIRE: return 1 << 14;
			default: return 0;
		}
	}

	static boolean isHeld(int mask) { return (held & mask) != 0; }

	/** Went down since the last frame. */
	static boolean wasPressed(int mask) { return (pressed & mask) != 0; }

	/** A second press of the same key within a few frames. */
	static boolean justPressed(int mask) { return (doubled & mask) != 0; }

	/** Drains the keys until they are pressed again. */
	static void clearInput(int mask)
	{
		// Affects this frame and the held state; a press that arrives before the next step still
		// counts.
		held &= ~mask;
		pressed &= ~mask;
		keysDown &= ~mask;
	}

	/** A key driven dialog is open or a cutscene runs. */
	static boolean isInputLocked() { return cutscene || player.inputLocked; }

	public void onDialogOpen() { player.inputLocked = true; }

	public void onDialogClose() { player.inputLocked = false; }

	static void endDialog()
	{
		mainBubble.close();
		SpeechBubble.clearSprites();
		speech = null;
		dialogObserver.onDialogClose();
	}

	static String getText(int id) { return texts[id]; }

	static int tileAt(int tx, int ty)
	{
		// Anything outside the map reads as wall.
		if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight)
			return 0;
		return tiles[ty * mapWidth + tx];
	}

	/** The tile under a point in pixels. */
	static int wallKindAt(int px, int py) { return px < 0 || py < 0 ? 0 : tileAt(px / 20, py / 20); }

	static int distanceTo(Actor a, Actor b) { return pixelDistance(a.posX, a.posY, b.posX, b.posY); }

	/** Pixels between two fixed points. */
	static int pixelDistance(int x1, int y1, int x2, int y2)
	{
		// Shifting to whole pixels before squaring keeps the squares small.
		int dx = x1 - x2 >> 8;
		int dy = y1 - y2 >> 8;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	static int clampToRange(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping.
	 */
	static boolean overlaps(int[] a, int[] b) { return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3]; }

	static boolean pointInBox(int x, int y, int[] box) { return box[0] <= x && x <= box[2] && box[1] <= y && y <= box[3]; }

	static boolean actorInBox(Actor a, int[] box) { return pointInBox(a.posX, a.posY, box); }

	static int projectX(int x) { return (x >> 8) - viewX; }

	static int projectY(int y) { return (y >> 8) - viewY; }

	static Actor spawnActor(int x, int y, int kind, int param)
	{
		// createActor puts the actor on tile (0, 0) first; it is then moved to the fixed point
		// spot and settled again.
		Actor a = Actor.createActor(kind, new short[] { (short) kind, (short) param, 0, 0 });
		a.posX = x;
		a.posY = y;
		a.settleIdle();
		return a;
	}

	/** A projectile of the type flying along the angle; hostile ones are the player's enemies. */
	static Actor spawnProjectile(int type, int angle, int x, int y, int depth, int fromX, int fromY, boolean friendly, int addVelX)
	{
		Actor p = spawnActor(x, y, 2, type);
		// At angle 0, sinOf gives 256, so velX is 3072, or 12 px a frame to the right.
		p.velX = 12 * MathUtil.sinOf(angle) + addVelX;
		p.velY = 12 * MathUtil.cosOf(angle);
		p.depth = depth;
		p.vars[1] = friendly ? 1 : 0;
		// Life in frames: updateFrame counts it down and removes the projectile once it falls
		// below 0. spawnShot cuts it to 4.
		p.vars[2] = 40;
		p.vars[3] = x - fromX;
		// Only while there is room are hostile projectiles listed in enemies.
		if (!friendly && enemyCount < enemies.length)
			enemies[enemyCount++] = p;
		return p;
	}

	static void spawnShot(int type, int angle, int x, int y, int depth, int fromX, int fromY, boolean friendly)
	{
		spawnProjectile(type, angle, x, y, depth, fromX, fromY, friendly, 0).vars[2] = 4;
	}

	/** An effect that plays its animation once. */
	static Actor spawnEffect(int x, int y, int anim) { return spawnActor(x, y, 9, anim); }

	static void spawnBurst(int x, int y, int depth, boolean a, boolean b, boolean c, int anim)
	{
		spawnEffect(x, y, anim).depth = depth;
	}

	/** 8 is game over. */
	static int gameState() { return mode; }

	static void onPlayerDown() { mode = 8; }

	static void endCombat() { Actor.actorBusy = 0; }

	/** Two lines of text; up and down move the cursor; its line once a key of keys is pressed. */
	static int menuChoice(int keys, int x, int y, int lineHeight)
	{
		// The cursor starts on the first line only when the menu was closed the frame before.
		if (!menuOpen)
			menuCursor = 0;
		menuOpen = true;
		menuX = x;
		menuY = y;
		menuLine = lineHeight;
		if (wasPressed(1028))
			menuCursor = 0;
		if (wasPressed(2304))
			menuCursor = 1;
		// Returns -1 each frame until one of keys is pressed; the menu stays open meanwhile, so
		// paint keeps drawing it.
		if (!wasPressed(keys))
			return -1;
		menuOpen = false;
		return menuCursor;
	}

	static void setHint(int n)
	{
		hint = n;
		// 45 frames of 66 ms, close to 3 seconds.
		hintFrames = 45;
	}

	static void shakeScreen() { shakeFrames = 6; }

	/**
	 * Each unit of n is 40 ms of vibration.
	 */
	static void rumble(int n) { display.vibrate(n * 40); }

	static void stopWind() { windForce = 0; }

	static void dropCarried() { playSound(19); }

	static void playSound(int id) { soundFx.play(id, 1); }

	static void playTrack(int id) { soundFx.play(id, -1); }
}
