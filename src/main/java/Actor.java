/**
 * Base of every actor on the stage; Game.actors holds every live one, the player included.
 * Positions, velocities, pushes and boxes are fixed point (1 px = 256). An actor's logic sets
 * velX/velY and pushX/pushY; the game loop applies them after it.
 */
class Actor
{
	/** Frames of combat noise still running; the loop counts it down. */
	static int actorBusy;
	/**
	 * Counts up from 1, so a uid is never 0 and never repeats within a run.
	 */
	private static int lastUid;
	/** Contact damage by projectile type. */
	private static final int[] damage = { 10, 10, 10, 10, 10, 20, 50, 10, 15, 15, 10, 10, 20 };
	/** The square a strike covers, reused from frame to frame. */
	private static final int[] blast = new int[4];

	/**
	 * Slots by kind. A guard keeps health in vars[9] and alertness in vars[11]. A projectile keeps
	 * its type in vars[0], a friendly flag in vars[1] and its life in frames in vars[2].
	 */
	int[] vars = new int[40];
	int[] bounds = new int[4];
	int[] hurtBox = new int[4];
	int[] sightBox = new int[4];
	int[] reachBox = new int[4];
	int[] tileFlags = new int[13];
	int posX;
	int posY;
	int velX;
	int velY;
	int pushX;
	int pushY;
	int state;
	int nextState;
	/** 1 faces left; 0x20 cannot be targeted; 0x8000 removed. */
	int flags;
	/** Draw depth. */
	int depth;
	int range;
	int kind;
	int uid;
	int drawX;
	int drawY;
	Sprite sprite;
	Sprite dust;
	Sprite trailSprite;
	Sprite swingSprite;
	SpeechBubble bubble;
	Actor riding;
	Actor carriedActor;
	Anchor anchor;
	private int promptIcon = -1;

	/**
	 * The actor's frame, for every actor but the player: projectiles hit and expire, effects
	 * end with their animation, a guard taken down is out.
	 */
	public void updateFrame(boolean checkMove)
	{
		advanceAnim();
		sprite.advance(MathUtil.frameTime);
		if (bubble != null)
		{
			bubble.update();
			if (!bubble.ready)
				bubble = null;
		}
		// Kind 1 is a guard, 2 a projectile, 9 and 18 effects.
		switch (kind)
		{
			case 1:
				// Zeroing health here makes isDead hold for a guard in state 21 from then on.
				if (state == 21)
					vars[9] = 0;
				break;
			case 2:
				if (vars[0] == 6)
				{
					// A bomb of the call-in falls to its point (vars[15], vars[16]) and goes off over one tile.
					if (posY >= vars[16])
					{
						// A reach of 10 px makes a 20 px square around the point, for 50 damage.
						strike(vars[15], vars[16], 10 << 8, damageFor(6));
						Game.spawnEffect(vars[15], vars[16], 55);
						remove();
					}
				}
				else if (state == 2 || --vars[2] < 0 || Game.wallKindAt(posX >> 8, posY >> 8) == 0
						|| vars[1] == 1 && strike(posX, posY, 0, damageFor(vars[0])))
					remove();
				break;
			case 9:
			case 18:
				// Effects end with their animation; the attack actor has then done its part.
				if (sprite.isDone())
				{
					vars[0] = 1;
					remove();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Lowers the health of the guard whose body holds the point, or with a reach (fixed point),
	 * of every guard whose body overlaps the square of that reach around it.
	 */
	private static boolean strike(int x, int y, int reach, int amount)
	{
		// With reach 0 the square is the point itself, so the overlap tests whether the point lies
		// in a body box.
		blast[0] = x - reach;
		blast[1] = y - reach;
		blast[2] = x + reach;
		blast[3] = y + reach;
		boolean hit = false;
		for (int i = 0; i < Game.actorCount; ++i)
		{
			Actor a = Game.actors[i];
			if (a.kind == 1 && !isDisabled(a) && Game.overlaps(blast, a.hurtBox))
			{
				a.vars[9] -= amount;
				// Without reach only the first guard found takes the hit.
				if (reach == 0)
					return true;
				hit = true;
			}
		}
		return hit;
	}

	public int remapFrame(int kind, int frame)
	{
		return frame;
	}

	/** Starts the animation unless it is playing; the player's is chosen by his weapon slot. */
	final void setAnim(int anim, int loops)
	{
		// A remapped value of -1 keeps the animation asked for.
		int mapped = this == Game.player ? remapFrame(Game.player.currentSlot, anim) : anim;
		if (mapped != -1)
			anim = mapped;
		// Restarting only on a change or after the end lets this be called every frame without
		// resetting the animation.
		if (sprite.anim != anim || sprite.isDone())
			sprite.setAnimation(anim, loops);
	}

	final int animId() { return sprite.anim; }

	final int stepCount() { return Sprite.FRAMES; }

	final int frameIndex() { return sprite.frame; }

	/**
	 * 0 fills sightBox (upper body), 1 hurtBox and bounds (body), 2 reachBox: the hit point in
	 * front, on the first frame of every animation, all zero on the others.
	 */
	final void updateBox(int i)
	{
		if (i == 2)
		{
			int x = 0;
			int y = 0;
			if (sprite.frame == 0)
			{
				// A single point 14 px ahead on the facing side and 4 px above the position; on
				// other frames it sits at (0, 0).
				x = posX + ((flags & 1) != 0 ? -14 << 8 : 14 << 8);
				y = posY - (4 << 8);
			}
			reachBox[0] = reachBox[2] = x;
			reachBox[1] = reachBox[3] = y;
			return;
		}
		int[] box = i == 0 ? sightBox : hurtBox;
		// The body box is 16 x 16 px centred on the position. The sight box is 16 px wide, from 16
		// px above down to the position.
		box[0] = posX - (8 << 8);
		box[1] = posY - (i == 0 ? 16 << 8 : 8 << 8);
		box[2] = posX + (8 << 8);
		box[3] = posY + (i == 0 ? 0 : 8 << 8);
		if (i == 1)
			System.arraycopy(hurtBox, 0, bounds, 0, 4);
	}

	/** Fills tileFlags around the body box and returns the tile under the position. */
	final int refreshFloor()
	{
		updateBox(1);
		// Slots 0..3 hold the midpoints of the left, top, right and bottom edges, and 4..7 the
		// corners. Slots 8..12 hold the tile under the position, then its up, left, right and down
		// neighbours.
		int midX = hurtBox[0] + hurtBox[2] >> 1;
		int midY = hurtBox[1] + hurtBox[3] >> 1;
		tileFlags[0] = Game.wallKindAt(hurtBox[0] >> 8, midY >> 8);
		tileFlags[1] = Game.wallKindAt(midX >> 8, hurtBox[1] >> 8);
		tileFlags[2] = Game.wallKindAt(hurtBox[2] >> 8, midY >> 8);
		tileFlags[3] = Game.wallKindAt(midX >> 8, hurtBox[3] >> 8);
		tileFlags[4] = Game.wallKindAt(hurtBox[0] >> 8, hurtBox[1] >> 8);
		tileFlags[5] = Game.wallKindAt(hurtBox[2] >> 8, hurtBox[1] >> 8);
		tileFlags[6] = Game.wallKindAt(hurtBox[0] >> 8, hurtBox[3] >> 8);
		tileFlags[7] = Game.wallKindAt(hurtBox[2] >> 8, hurtBox[3] >> 8);
		// Tiles are 20 px, so posX of 50 px (50 << 8) is tile 2.
		int tileX = (posX >> 8) / 20;
		int tileY = (posY >> 8) / 20;
		tileFlags[8] = Game.tileAt(tileX, tileY);
		tileFlags[9] = Game.tileAt(tileX, tileY - 1);
		tileFlags[10] = Game.tileAt(tileX - 1, tileY);
		tileFlags[11] = Game.tileAt(tileX + 1, tileY);
		tileFlags[12] = Game.tileAt(tileX, tileY + 1);
		return tileFlags[8];
	}

	final boolean onStairs() { return tileFlags[8] >= 4 && tileFlags[8] <= 7; }

	/** Probes a move: the caller puts the position back. */
	final void placeAt(int pushX, int pushY, int dx, int dy)
	{
		posX += dx + pushX;
		posY += dy + pushY;
	}

	final void updateLeanCache()
	{
		drawX = posX >> 8;
		drawY = posY >> 8;
	}

	final void updateCollisionSprite()
	{
		updateBox(0);
		refreshFloor();
	}

	/** End of the frame: the sprite follows the actor. */
	final void settleIdle()
	{
		updateLeanCache();
		sprite.setPosition(drawX, drawY);
		sprite.flags = flags & 1;
		updateBox(1);
	}

	/** Start of the frame: the boxes are current. */
	final void advanceAnim()
	{
		updateBox(0);
		updateBox(1);
	}

	final void reset()
	{
		pushX = 0;
		pushY = 0;
	}

	final void turn(boolean left)
	{
		if (left)
			flags |= 1;
		else
			flags &= ~1;
	}

	final boolean facingLeft() { return (flags & 1) != 0; }

	final boolean isFacing(Actor other) { return facingLeft() ? other.posX <= posX : other.posX >= posX; }

	/** A carried actor aims: the animation of the angle's sector, 7 further on while firing. */
	final void faceTarget(Actor other, int angle)
	{
		// The degrees are rounded to the nearest 60 degree sector: 90 gives 2 and 350 gives 6, so
		// the animations run 0..6, or 7..13 while firing.
		setAnim((state == 2 ? 7 : 0) + (MathUtil.wrapAngle(angle) + 30) / 60, -1);
	}

	/** Walks across at speed; true once there. */
	final boolean moveToward(int x, int y, int speed)
	{
		// Snaps once within one step, so it never overshoots; y only changes on arrival.
		if (MathUtil.absOf(x - posX) <= MathUtil.absOf(speed))
		{
			posX = x;
			posY = y;
			velX = 0;
			return true;
		}
		velX = speed;
		return false;
	}

	/** Whether the action of the prompt icon can be done from the spot; -1 is no action. */
	final boolean isReachable(int icon, int x, int y)
	{
		promptIcon = icon;
		return icon != -1 && canStandAt(x, y);
	}

	/** Shows the prompt icon over the player for this frame. */
	final void lockOnTarget()
	{
		// A new prompt is made on every call; Game.step clears it at the start of each frame.
		Sprite prompt = new Sprite(Game.imageBank[16], drawX, drawY - 24);
		prompt.setAnimation(promptIcon, -1);
		Game.player.overlaySprite = prompt;
	}

	/** A hit effect there, from the player: the guard at the point takes the hit. */
	final void spawnAt(int anim, int x, int y)
	{
		Game.spawnEffect(x, y, anim);
		// Reach 0, so at most one guard is hit, for 10.
		strike(x, y, 0, damageFor(0));
	}

	final boolean isAlive() { return (flags & 0x8000) == 0; }

	final void remove() { flags |= 0x8000; }

	final boolean isDead() { return kind == 1 && vars[9] <= 0; }

	final boolean isBusy() { return state != 0; }

	/** A guard who has seen the player. */
	final boolean isGuarded() { return vars[11] >= 0 && vars[11] < 100; }

	final boolean isLocked() { return vars[1] > 0; }

	final boolean isOpen() { return !isLocked(); }

	final void alert() { vars[11] = 0; }

	final void wakeUp()
	{
		state = 0;
		alert();
	}

	final void detach() { riding = null; }

	/** A ride takes the player on. */
	final void pull(Actor ride) { Game.player.riding = ride; }

	/** A scope hit on a guard: 0 upper, 1 middle, 2 lower. */
	final void setStance(int zone)
	{
		vars[35] = zone;
		alert();
	}

	/**
	 * Floor and stairs.
	 */
	static boolean isOpenTile(int tile) { return tile == 1 || tile >= 4 && tile <= 7; }

	static boolean canStandAt(int x, int y) { return isOpenTile(Game.wallKindAt(x >> 8, y >> 8)); }

	static boolean isOccupied(Actor a) { return a.state == 21 || a.isDead(); }

	static boolean isDisabled(Actor a) { return !a.isAlive() || a.isDead(); }

	static boolean isPushState(int s) { return s == 1; }

	static boolean isPullState(int s) { return s == 2; }

	static int carryFrame(int anim) { return anim % 7; }

	static int damageFor(int type) { return damage[type]; }

	/**
	 * Makes an actor from a spec (kind, param, tile x, tile y) and adds it to the stage. Kind 0 is
	 * the player; a guard's param is his health; a grab point's its pull mode; any other
	 * actor's (vars[0]) the animation it plays once.
	 */
	static Actor createActor(int kind, short[] spec)
	{
		Actor a = kind == 0 ? new PlayerActor() : new Actor();
		a.kind = kind;
		a.uid = ++lastUid;
		// The centre of the tile, in fixed point: tile 3 gives (3 * 20 + 10) << 8, which is 70 px.
		a.posX = spec[2] * 20 + 10 << 8;
		a.posY = spec[3] * 20 + 10 << 8;
		a.sprite = new Sprite(Game.imageBank[kind == 0 ? 0 : 1], 0, 0);
		if (kind == 1)
		{
			a.vars[9] = spec[1];
			a.vars[11] = 100;
		}
		else if (kind == 28)
			a.vars[1] = spec[1];
		else if (kind != 0)
		{
			a.vars[0] = spec[1];
			a.setAnim(spec[1], 1);
		}
		a.settleIdle();
		// With the stage full the actor is still made and returned, but it is never updated or
		// painted.
		if (Game.actorCount < Game.actors.length)
			Game.actors[Game.actorCount++] = a;
		return a;
	}
}
