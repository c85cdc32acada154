/*
 * Runs the per-frame logic of the player-controlled actor. Each frame, updateFrame advances the
 * sprite layers, then runs shared helpers in a fixed order: automatic reload, contact damage from
 * enemies, target refresh, quick weapon swap and stamina regeneration. It then dispatches on
 * super.state to a large state machine whose cases read input masks from Game, set velocity and
 * animation, and move through moveWithVelocity and moveWithCollision against the 20-pixel tile
 * grid. Weapon data comes from the static slotStats table, with loaded ammo in vars[9] and reserve
 * in vars[10]; these are exchanged with vars[17] and vars[18] when slots swap. refreshTargets
 * fills nearbyActors, chooseTarget sets target and aimAngle, and beginAim, the firing states and
 * the lock-on helpers consume them. Several statics, including clipBounds, nearbyCount,
 * lockedTarget and hitCooldown, are shared by all instances and are often reached through
 * Game.player.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerActor extends Actor {

	/**
	 * Pixel-space limits (left, top, right, bottom). resetAnimState fills them from
	 * Game.defaultBounds. canMoveTowardDir compares the actor's boxes, shifted right by 8, against
	 * them, and layoutSummonPoints clamps summon X coordinates to entries 0 and 2.
	 */
	public static int[] clipBounds = new int[4];

	// seven entries per weapon slot
	static int[] slotStats;

	/**
	 * Current aim target picked by chooseTarget. refreshTargets drops it when its 0x8000 flag is
	 * set or its health-like var has reached zero. Many states lock on, fire or grab through it,
	 * so each use checks it for null first.
	 */
	Actor target;
	/**
	 * Only read when the instance array nearbyActors is created.
	 */
	public static int nearbyCapacity = 8;
	/**
	 * Number of filled entries at the front of nearbyActors. It is static, so every instance
	 * shares it, and refreshTargets zeroes and refills it each frame that targeting is allowed.
	 */
	public static int nearbyCount = 0;
	/**
	 * The array is sized once from nearbyCapacity. Raising the capacity later does not grow
	 * existing arrays, and refreshTargets keeps only as many actors as the array holds.
	 */
	Actor[] nearbyActors = new Actor[nearbyCapacity];
	/**
	 * Extra sprite layer advanced with the others in updateFrame. States 41, 42 and 69 clear it,
	 * and state 41 clears it when the mount animation 141 ends.
	 */
	Sprite overlaySprite;
	boolean hasPendingHit = false;
	/**
	 * Set to true in state 11 when the carried actor starts from state 0.
	 */
	boolean hasCarried = true;
	/**
	 * Gates beginAim, startFire and requestAction. While it is false, those calls return without
	 * changing anything. resetAnimState sets it back to true.
	 */
	boolean canAct = true;
	/**
	 * When true, states 8 and 15 enter state 2 through changeState instead of starting the
	 * state-14 dash, and state 1 refuses to start a dash.
	 */
	boolean inputLocked = false;
	/**
	 * When false, updateFrame clears input mask 16350 every frame before the state machine reads
	 * input.
	 */
	boolean actionReady = true;
	/**
	 * Set to 100 while resting in state 37 and to 0 when state 70 is entered.
	 */
	int aimCharge = 0;
	/**
	 * Lean mode chosen by updateLeanFromTiles: 0 none, 1 push upward, 2 push downward.
	 * moveWithCollision uses it to add vertical motion while moving sideways. updateFrame resets
	 * it whenever the state is not 2, 41 or 43.
	 */
	int sideMode = 0;
	/**
	 * Frame counter for summon phase 2. The combat end call fires once it passes 16, and the
	 * sequence finishes after 16 more frames once all points are spawned.
	 */
	int waitFrames = 0;
	/**
	 * Index into slotStats, or -1 for no weapon. Each slot uses entries slot*7 to slot*7+6: +0 is
	 * capacity, +2 is reload time, +3 is ammo cost and step count, and +4 is the refill amount.
	 */
	int currentSlot = -1;
	/**
	 * Slot that the quick swap returns to. Its loaded and reserve ammo live in vars[17] and
	 * vars[18].
	 */
	int previousSlot = -1;
	/**
	 * Direction code: 1 moves Y negative, 2 moves X negative, 3 moves Y positive, 4 moves X
	 * positive, 0 none. This mapping follows the step animation in state 1 and the dash in state
	 * 14.
	 */
	public int moveDirection = 0;
	public int pendingAction = 0;
	/**
	 * The push into state 10 only happens while this is negative. Every other movement path resets
	 * non-negative values to 0, and state 10 increments it each frame.
	 */
	public int pushCounter = 0;
	public boolean hasShield = false;
	public boolean fastMode = false;
	public int bonusA = 0;
	public int bonusB = 0;
	/**
	 * While positive, takeHit ignores all damage. updateFrame decrements it and floors it at 0,
	 * and addStatusCooldown only refills it once it has run out.
	 */
	public int cooldownTicks = 0;
	/**
	 * While positive, state 14 counts it down and coasts instead of reading dash input.
	 */
	public int stunTicks = 0;

	/**
	 * Indexed by (wrapAngle(aimAngle)+15)/30, so each entry covers a 30-unit arc centred on a
	 * multiple of 30. Example: angle 44 gives 59/30 = 1, which selects 12.
	 */
	public static final int[] attackFramesA = {11, 12, 79, 80, 79, 12, 11, 13, 77, 78, 77, 13, 11};
	/**
	 * Same indexing as attackFramesA; beginAim uses this table when the queued state is 4 or 70.
	 */
	public static final int[] attackFramesB = {15, 19, 20, 21, 20, 19, 15, 16, 17, 18, 17, 16, 15};
	/**
	 * Indexed by (wrapAngle(aimAngle)+22)/45, which gives 45-unit sectors. Example: angle 100
	 * gives 122/45 = 2, which selects 171.
	 */
	public static final int[] attackFramesC = {169, 170, 171, 170, 169, 168, 167, 168, 169};
	/**
	 * Indexed by (wrapAngle(aimAngle)+30)/60 when state 39 starts. Example: angle 200 gives 230/60
	 * = 3, which selects 235.
	 */
	public static final int[] hitFrames = {235, 236, 236, 235, 234, 234, 235};
	/**
	 * Written by angleToTarget and read later by rangeToTarget. The value rangeToTarget sees is
	 * therefore the delta from the most recent angleToTarget call, not one computed for the actor
	 * it is given.
	 */
	static int distDeltaX = 0;
	static int distDeltaY = 0;
	int aimAngle;
	/**
	 * Copy of aimAngle taken when beginAim finishes, so the shots spawned during state 3 keep the
	 * angle the attack started with.
	 */
	int shotAngle;
	/**
	 * Set true by beginAim, then false when the target is not facing the player.
	 */
	static boolean shotLanded = true;
	/**
	 * takeHit sets it to 30. regenStamina post-decrements it and only regenerates once it has gone
	 * below zero, so regeneration resumes about 31 frames after a hit.
	 */
	static int hitCooldown = 0;
	/**
	 * Set, together with comboTimer = 6, the first time takeHit takes the default branch.
	 */
	static boolean comboStarted = false;
	static int comboTimer = 0;
	/**
	 * Both canUseSkill and the summon path in requestAction require it.
	 */
	static boolean callAllowed = true;
	/**
	 * Anchor for summon placement and the screen position of drawTimer's label. Phase 2 also
	 * records the last spawn X here.
	 */
	int spawnX;
	int spawnY;
	/**
	 * Phase counter shared by runSummonSequence and runAimMode; specialAimActive chooses which one
	 * reads it. exitAim sets it to -1.
	 */
	int summonPhase;
	/**
	 * Counted down by MathUtil.frameTime in summon phase 3 and formatted by drawTimer.
	 */
	public int timerMs = 0;
	/**
	 * Flat x,y pairs in fixed point. 22 ints hold the default 11 points. placeSummonPoints and
	 * layoutSummonPoints reallocate it when summonCount needs more pairs.
	 */
	private int[] summonPoints = new int[22];
	private int summonIndex = 0;
	/**
	 * How many points the summon places. startSummon resets it to 11, or computes it from distance
	 * in mode 1.
	 */
	public int summonCount = 11;
	public int summonMode = 0;
	public boolean fleeing = false;
	/**
	 * Routes state 18 to runAimMode instead of runSummonSequence, and makes isSpecialMode true
	 * outside state 38.
	 */
	public boolean specialAimActive = false;
	/**
	 * -1 when idle; otherwise the step of the lock sequence run by updateLock: 0 tracking, 1 spawn
	 * effect, 2 effect shrinking, 3 apply damage.
	 */
	public int aimPhase = -1;
	Actor chargeEffect;
	/**
	 * Per-frame view scroll set to ±7 by readDirectionInput and halved toward zero when input
	 * stops. Integer division reaches 0 after three halvings from 7.
	 */
	public int cursorDX = 0;
	public int cursorDY = 0;
	public int idleTicks = 0;
	public int driftY = 0;
	public int driftX = 0;
	/**
	 * Pixel point that sits 120 to the right of and 160 below the view origin. It is recomputed
	 * from Game.viewX and Game.viewY whenever an aim or lock test needs it.
	 */
	public int cursorWorldX = 0;
	public int cursorWorldY = 0;
	public static boolean foundChest = false;
	/**
	 * Target held by the lock sequence in updateLock. It is static, so it is shared across
	 * instances.
	 */
	public static Actor lockedTarget = null;
	public static int lockTicks = 0;
	/**
	 * Amount swayAngle changes per step in stepSwing; its sign flips at the sway limits.
	 */
	public int swayDelta = MathUtil.randomUpTo(8);
	public int swayAngle = 0;
	/**
	 * Distance along the drawn line. pursueTarget grows it by pullSpeed per frame up to pullTotal,
	 * and stepSwing shrinks it or holds it at a set length.
	 */
	public int pullDistance = 0;
	public int pullTotal = 0;
	public int pullSpeed = 0;
	/**
	 * Added to vars[14] every stepSwing call until vars[14] reaches healTarget.
	 */
	public int healRate = 0;
	public int healTarget = 100;
	/**
	 * Kind-28 actor found by refreshTargets that states 47 and 48 travel toward. It is kept during
	 * those states even when targeting is paused.
	 */
	Actor pendingTarget;
	/**
	 * grabX/grabY and targetX/targetY are the two ends of the line that drawAimLine draws, both in
	 * fixed point.
	 */
	public int grabX = 0;
	public int grabY = 0;
	public int targetX = 0;
	public int targetY = 0;
	/**
	 * Copied from pendingTarget.vars[1]. It selects how stepSwing changes pullDistance (0/4
	 * shrink, 1 settle at a length, 3 retract toward pullTotal-100) and what state 48 does next.
	 */
	public int pullMode = 0;
	/**
	 * Minimum line length for climbing in state 53; 0 means no limit. pursueTarget sets it to 80
	 * for one pendingTarget variant.
	 */
	public int rangeLimit = 0;

	/**
	 * Resets the clip to the full default bounds. It also stores the current position in vars[6]
	 * and vars[7], which state 16 snaps back to, and zeroes the dash budget vars[5] and the
	 * state-16 counter vars[8].
	 */
	public final void resetAnimState() {
		clipBounds[0] = 0;
		clipBounds[1] = 0;
		clipBounds[2] = Game.defaultBounds[2];
		clipBounds[3] = Game.defaultBounds[3];
		vars[5] = 0;
		vars[6] = super.posX;
		vars[7] = posY;
		vars[8] = 0;
		canAct = true;
	}

	/**
	 * Loads a full magazine from slot data into vars[9] and the slot's refill into vars[10].
	 * Example: slot 2 reads indices 14 and 18. With no weapon (-1), the ammo vars are left as they
	 * are.
	 */
	private void loadSlotStats() {
		if (currentSlot != -1) {
			vars[9] = slotStats[currentSlot * 7 + 0];
			vars[10] = slotStats[currentSlot * 7 + 4];
		}
	}

	/**
	 * True only when mask 16416 is held, outside a cutscene, and the player has either a weapon or
	 * a target.
	 */
	private boolean canInteract() {
		if (Game.cutscene || (currentSlot == -1 && target == null)) {
			return false;
		} else if (Game.isHeld(16416)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Per-frame entry point. checkMove makes a dead actor stop after the shared cooldown and
	 * bubble updates. Early returns inside a case skip settleIdle; the other paths reach it after
	 * the switch.
	 */
	public final void updateFrame(boolean checkMove) {
		advanceAnim();
		// Frame time is divided under slow motion, so animations advance slower. Example: 40 ms
		// with slowFactor 2 advances every sprite 20.
		int frameDelta = MathUtil.frameTime;
		if (Game.slowMotion) {
			frameDelta /= Game.slowFactor;
		}
		if (sprite != null) {
			sprite.advance(frameDelta);
		}
		if (dust != null) {
			dust.advance(frameDelta);
		}
		if (trailSprite != null) {
			trailSprite.advance(frameDelta);
		}
		if (overlaySprite != null) {
			overlaySprite.advance(frameDelta);
		}
		// While a finished speech is showing, and outside special aim, nothing below runs: no
		// cooldown, no targeting and no state logic.
		if (Game.speech != null && Game.speech.isFinished() && !this.isSpecialMode()) {
			return;
		} else {
			if (!actionReady) {
				Game.clearInput(16350);
			}
			// Counts the damage-immunity window down by one per frame, never below zero.
			cooldownTicks--;
			if (cooldownTicks <= 0) {
				cooldownTicks = 0;
			}
			// A bubble that reports it is not ready is dropped after updating, so it shows until
			// its own update clears ready.
			if (bubble != null) {
				bubble.update();
				if (!bubble.ready) {
					bubble = null;
				}
			}
			if (checkMove && !isAlive()) {
				return;
			} else {
				// The dash budget vars[5] only means something in states 14 and 22, so any other
				// state discards the rest of it.
				if (super.state != 14 && super.state != 22 && vars[5] != 0) {
					vars[5] = 0;
				}
				// Order matters: a forced reload may move the player into state 17 before the
				// switch, and refreshTargets must run before the switch so the states read a
				// current target and aimAngle.
				updateBurstEffect();
				autoAttackNearby();
				refreshTargets();
				tryQuickSwap();
				regenStamina();
				reset();
				if (super.state != 2 && super.state != 41 && super.state != 43) {
					sideMode = 0;
				}
				// Riding actors of kind 5 or 23 carry the player by adding their own velocity to
				// the position directly, bypassing collision.
				if (riding != null && (riding.kind == 5 || riding.kind == 23)) {
					super.posX += riding.velX;
					posY += riding.velY;
				}
				// A pending grab point within reach effect 15 starts lock-on highlighting even
				// while idle.
				if (pendingTarget != null && super.state == 1 && isReachable(15, super.posX, posY)) {
					lockOnTarget();
				}
				switch (super.state) {
					// State 0 initialisation. vars[16] == 2 means unarmed (slot -1); any other
					// value starts with slot 2. The state then becomes idle state 1.
					case 0:
						resetAnimState();
						if (vars[16] == 2) {
							currentSlot = -1;
						} else {
							currentSlot = 2;
						}
						this.loadSlotStats();
						super.state = 1;
						this.setAnim(0, -1);
						actionReady = true;
						canAct = true;
						break;
					case 1:
						// range is the reach that autoAttackNearby compares enemy ranges against.
						// Ground states use 12800, and the stair states 4 and 5 use 5120.
						range = 12800;
						// Animation 9 is a one-tile step. Each frame moves 5120/stepCount, and
						// 5120 is 20 pixels in 8-bit fixed point, so the whole animation covers
						// one tile. Example: 8 steps give 640 per frame.
						if (this.animId() == 9) {
							switch (moveDirection) {
								case 1:
									velY = -(5120 / this.stepCount());
									break;
								case 2:
									velX = -(5120 / this.stepCount());
									break;
								case 3:
									velY = 5120 / this.stepCount();
									break;
								case 4:
									velX = 5120 / this.stepCount();
									break;
								default:
									break;
							}
							if (sprite.isDone()) {
								this.setAnim(0, -1);
								moveDirection = 0;
								velY = 0;
								velX = 0;
							} else {
								this.moveWithVelocity();
							}
						}
						// Animations 232 and 121 ignore movement and action input until they
						// change.
						if (this.animId() == 232 || this.animId() == 121) {
							break;
						}
						if (Game.isHeld(16350) && this.animId() != 9) {
							this.refreshFloor();
							// Default walk animation 4. It becomes 2 when the press turns into a
							// push of the locked target (state 10).
							int stepAnim = 4;
							int facingBit = (super.flags & 1) != 0 ? 1 : 0;
							if (Actor.isOpenTile(tileFlags[8])
						|| (riding != null && riding.kind == 104 && riding.vars[2] == 2)
						|| (riding != null && riding.kind == 4 && riding.animId() == 58)) {
								if (Game.isHeld(4112)) {
									// Reversing away from a locked target while pushCounter is
									// negative starts a push (state 10) instead of a turn. The
									// same check for the other side follows.
									if (target != null && pushCounter < 0 && facingBit == 0) {
										stepAnim = 2;
										super.state = 10;
										pushCounter = 0;
									} else {
										if (pushCounter >= 0) {
											pushCounter = 0;
										}
										turn(true);
									}
								}
								if (Game.isHeld(8256)) {
									if (target != null && pushCounter < 0 && facingBit != 0) {
										stepAnim = 2;
										super.state = 10;
										pushCounter = 0;
									} else {
										if (pushCounter >= 0) {
											pushCounter = 0;
										}
										turn(false);
									}
								}
								if (Game.isHeld(130)) {
									if (pushCounter >= 0) {
										pushCounter = 0;
									}
									turn(true);
								}
								if (Game.isHeld(520)) {
									if (pushCounter >= 0) {
										pushCounter = 0;
									}
									turn(false);
								}
								// Movement starts only when the floor tile is open or the player
								// stands on one of the two rideable variants checked above.
								// Standing on riding kind 104 with vars[2] == 2 selects the
								// ridden-movement state 21.
								this.setAnim(stepAnim, -1);
								if (riding != null && riding.kind == 104 && riding.vars[2] == 2) {
									super.state = 21;
								} else {
									super.state = 2;
								}
							}
						}
						// Priority per frame: interact/aim first, then firing press 262144 (needs
						// a target within 160 and vars[11] charges), then the action press 1.
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							if (pendingTarget != null) {
								this.changeState(47);
							} else {
								this.beginAim(1);
							}
						} else if (Game.wasPressed(262144)) {
							if (target != null && this.isInRange160(target) && vars[11] > 0) {
								this.startFire();
							}
						} else if (Game.wasPressed(1)) {
							this.requestAction(1);
						}
						// A fresh press of mask 16350 starts a dash with budget vars[5] = 100.
						// State 14 spends 5 per frame, so the dash lasts up to 20 frames.
						if (Game.justPressed(16350) && !inputLocked && vars[16] != 2) {
							this.setAnim(35, -1);
							if (riding != null && riding.kind == 104 && riding.vars[2] == 2) {
								super.state = 22;
								vars[5] = 100;
							} else {
								super.state = 14;
								vars[5] = 100;
							}
							if (Game.justPressed(4112)) {
								moveDirection = 2;
								this.turn(true);
							} else if (Game.justPressed(8256)) {
								moveDirection = 4;
								this.turn(false);
							}
						}
						break;
					case 2:
					case 36:
						if (this.animId() == 232 || this.animId() == 121) {
							break;
						}
						// State 36 is the slower variant of walking: 768 and 512 instead of 1792
						// and 1280 per frame.
						range = 12800;
						if (riding != null && riding.kind == 104 && riding.vars[2] == 2 && super.state != 36) {
							velX = 0;
							velY = 0;
							this.setAnim(1, -1);
							super.state = 21;
							return;
						} else if (Game.isHeld(16350)) {
							this.refreshFloor();
							if (Actor.isOpenTile(tileFlags[8]) || (riding != null && riding.kind == 4 && riding.animId() == 58)) {
								velX = 0;
								velY = 0;
								int stepAnim = 4;
								int walkSpeed = 1792;
								int runSpeed = 1280;
								if (super.state == 36) {
									walkSpeed = 768;
									runSpeed = 512;
								}
								// Vertical speed uses the run value, and fastMode swaps in the
								// dedicated up or down animations 60 and 59.
								if (Game.isHeld(1028)) {
									velY = -runSpeed;
									if (fastMode) {
										stepAnim = 60;
									}
								}
								if (Game.isHeld(2304)) {
									velY = runSpeed;
									if (fastMode) {
										stepAnim = 59;
									}
								}
								// handleSideSwing sets velX and returns the animation, which is 2
								// when the press turns into a push. Only state 2 (isWalk true) may
								// push.
								if (Game.isHeld(4112)) {
									if (super.state == 36) {
										stepAnim = this.handleSideSwing(true, false, walkSpeed);
									} else {
										stepAnim = this.handleSideSwing(true, true, walkSpeed);
									}
								}
								if (Game.isHeld(8256)) {
									if (super.state == 36) {
										stepAnim = this.handleSideSwing(false, false, walkSpeed);
									} else {
										stepAnim = this.handleSideSwing(false, true, walkSpeed);
									}
								}
								// These masks add diagonal motion: they set vertical speed and
								// horizontal speed through handleSideSwing, but keep the animation
								// picked above.
								if (Game.isHeld(2)) {
									velY = -runSpeed;
									this.handleSideSwing(true, false, walkSpeed);
								}
								if (Game.isHeld(128)) {
									velY = runSpeed;
									this.handleSideSwing(true, false, walkSpeed);
								}
								if (Game.isHeld(8)) {
									velY = -runSpeed;
									this.handleSideSwing(false, false, walkSpeed);
								}
								if (Game.isHeld(512)) {
									velY = runSpeed;
									this.handleSideSwing(false, false, walkSpeed);
								}
								if (super.state == 36) {
									stepAnim = 113;
								}
								this.setAnim(stepAnim, -1);
								this.moveWithVelocity();
							}
						} else {
							velX = 0;
							velY = 0;
							if (super.state == 36) {
								this.setAnim(114, -1);
								super.state = 37;
							} else if (this.animId() != 121 && this.animId() != 232) {
								this.setAnim(0, -1);
								super.state = 1;
							}
						}
						// Measured only in state 36 with a target; otherwise it stays -1.
						int aimDist = -1;
						if (super.state == 36 && target != null && (aimDist = Game.distanceTo(target, this)) <= 40 && this.isReachable(15, super.posX, posY)) {
							this.lockOnTarget();
						}
						// In states 36 and 37, a target within 40 gives a melee aim, while no
						// target plays animation 239 through state 70 and then returns to 36.
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							if (super.state != 36 && super.state != 37) {
								this.beginAim(1);
							} else if (target != null && aimDist <= 40) {
								this.beginAim(37);
							} else {
								super.state = 70;
								Game.player.setAnim(239, 1);
								Game.player.aimCharge = 0;
								nextState = 36;
							}
						} else if (Game.wasPressed(1) && super.state != 36) {
							this.requestAction(1);
						}
						break;
					// State 3 plays an attack. An animation id of 0 means it was interrupted, and
					// when it ends, another attack chains while input is held and ammo remains.
					case 3:
						if (this.animId() == 0) {
							super.state = 1;
							return;
						} else if (sprite.isDone()) {
							if (this.canInteract() && vars[9] > 0) {
								this.beginAim(3);
							} else {
								this.finishAction();
							}
						} else {
							// reachBox becomes all zero on frames without an active hit point;
							// those frames spawn nothing.
							this.updateBox(2);
							if (reachBox[1] == 0 && reachBox[3] == 0 && reachBox[0] == 0 && reachBox[2] == 0) {
								break;
							}
							if (currentSlot == 3) {
								// The projectile type follows the slot: slot 3 spawns a shot with
								// a swing sprite, slot 4 spawns effect 63 at the target's vertical
								// centre (or ahead of the player), and other slots spawn a plain
								// projectile from the hit point.
								Game.spawnShot(11, shotAngle, reachBox[0], reachBox[1], super.depth, super.posX, posY, true);
								this.updateSwingSprite();
							} else if (currentSlot == 4) {
								if (target != null) {
									this.spawnAt(63, target.posX, (target.bounds[1] + target.bounds[3]) / 2);
								} else {
									this.spawnAt(63, super.posX + 120 * MathUtil.sinOf(shotAngle), posY);
								}
							} else {
								Game.spawnProjectile(0, shotAngle, reachBox[0], reachBox[1], super.depth, super.posX, posY, true, 0);
							}
						}
						break;
					case 4:
						// State 4 is resting on a stair tile. Floor flag 1 means it was left, so a
						// one-tile step plays. Stair tiles 4 to 7 each have one exit direction
						// that needs the neighbouring tile to be open.
						this.refreshFloor();
						if (tileFlags[8] == 1) {
							this.setAnim(9, 1);
							super.state = 1;
							moveDirection = 1;
							return;
						}
						range = 5120;
						if (this.animId() == 5 || this.animId() == 7) {
							velX = 0;
							velY = 0;
						}
						if (this.animId() == 5 && sprite.isDone()) {
							this.setAnim(7, -1);
						}
						if (Game.isHeld(16350) && this.animId() != 5 && Actor.isOpenTile(tileFlags[8])) {
							// Pixel position divided by 20 gives the tile index. Example: posX
							// 17920 is 70 pixels, which is tile 3.
							int tileX = (super.posX >> 8) / 20;
							int tileY = (posY >> 8) / 20;
							// On tile 4 the exit is toward Y negative. If the next tile is open,
							// step off with anim 9. Otherwise stay on the stair.
							if (Game.isHeld(1038) && tileFlags[8] == 4) {
								if (Actor.isOpenTile(Game.tileAt(tileX, tileY - 1))) {
									this.setAnim(9, 1);
									super.state = 1;
									moveDirection = 1;
									return;
								}
								this.setAnim(7, -1);
								super.state = 4;
								return;
							}
							if (Game.isHeld(2944) && tileFlags[8] == 5) {
								if (Actor.isOpenTile(Game.tileAt(tileX, tileY + 1))) {
									this.setAnim(9, 1);
									super.state = 1;
									moveDirection = 3;
									return;
								}
								this.setAnim(7, -1);
								super.state = 4;
								return;
							}
							if (Game.isHeld(4242)) {
								this.turn(true);
								if (tileFlags[8] == 6) {
									if (Actor.isOpenTile(Game.tileAt(tileX - 1, tileY))) {
										this.setAnim(9, 1);
										super.state = 1;
										moveDirection = 2;
										return;
									}
									this.setAnim(7, -1);
									super.state = 4;
									return;
								}
							}
							if (Game.isHeld(8776)) {
								this.turn(false);
								if (tileFlags[8] == 7) {
									if (Actor.isOpenTile(Game.tileAt(tileX + 1, tileY))) {
										this.setAnim(9, 1);
										super.state = 1;
										moveDirection = 4;
										return;
									}
									this.setAnim(7, -1);
									super.state = 4;
									return;
								}
							}
							// Any other held direction on an open tile starts stair movement in
							// state 5.
							this.setAnim(8, -1);
							super.state = 5;
						}
						// The same action priority as on the ground, except that the queued state
						// 4 brings the player back onto the stair afterwards.
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							this.beginAim(4);
						} else if (Game.wasPressed(1)) {
							this.requestAction(4);
						} else if (Game.wasPressed(262144) && target != null && this.isInRange160(target) && vars[11] > 0) {
							this.startFire();
						}
						break;
					// Moves along stair tiles: 1280 per frame vertically and 1536 horizontally.
					// Each axis is skipped on the tile that blocks it.
					case 5:
						range = 5120;
						if (Game.isHeld(16350)) {
							this.refreshFloor();
							if (Actor.isOpenTile(tileFlags[8])) {
								velX = 0;
								velY = 0;
								int tileX = (super.posX >> 8) / 20;
								int tileY = (posY >> 8) / 20;
								if (Game.isHeld(1038)) {
									if (tileFlags[8] == 4) {
										if (Actor.isOpenTile(Game.tileAt(tileX, tileY - 1))) {
											this.setAnim(9, 1);
											super.state = 1;
											moveDirection = 1;
											return;
										} else {
											this.setAnim(7, -1);
											super.state = 4;
											return;
										}
									} else if (tileFlags[8] != 5) {
										velY = -1280;
									}
								}
								if (Game.isHeld(2944)) {
									if (tileFlags[8] == 5) {
										if (Actor.isOpenTile(Game.tileAt(tileX, tileY + 1))) {
											this.setAnim(9, 1);
											super.state = 1;
											moveDirection = 3;
											return;
										} else {
											this.setAnim(7, -1);
											super.state = 4;
											return;
										}
									} else if (tileFlags[8] != 4) {
										velY = 1280;
									}
								}
								if (Game.isHeld(4242)) {
									this.turn(true);
									if (tileFlags[8] == 6) {
										if (Actor.isOpenTile(Game.tileAt(tileX - 1, tileY))) {
											this.setAnim(9, 1);
											super.state = 1;
											moveDirection = 2;
											return;
										} else {
											this.setAnim(7, -1);
											super.state = 4;
											return;
										}
									} else if (tileFlags[8] == 7) {
										velX = 0;
										velY = 0;
										this.setAnim(54, 1);
										super.state = 13;
										return;
									} else {
										velX = -1536;
									}
								}
								if (Game.isHeld(8776)) {
									this.turn(false);
									if (tileFlags[8] == 7) {
										if (Actor.isOpenTile(Game.tileAt(tileX + 1, tileY))) {
											this.setAnim(9, 1);
											super.state = 1;
											moveDirection = 4;
											return;
										} else {
											this.setAnim(7, -1);
											super.state = 4;
											return;
										}
									} else if (tileFlags[8] == 6) {
										velX = 0;
										velY = 0;
										this.setAnim(54, 1);
										super.state = 13;
										return;
									} else {
										velX = 1536;
									}
								}
								this.setAnim(8, -1);
								this.moveWithVelocity();
							}
							// Floor flag 1 under the player means the stair ended, so step off
							// toward Y negative.
							if (tileFlags[8] == 1) {
								this.setAnim(9, 1);
								super.state = 1;
								moveDirection = 1;
								return;
							}
						} else {
							velX = 0;
							velY = 0;
							this.setAnim(7, -1);
							super.state = 4;
						}
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							this.beginAim(4);
						} else if (Game.wasPressed(1)) {
							this.requestAction(4);
						}
						break;
					// State 6 walks along an edge while the key for moveDirection is held. At the
					// end of each animation the player either jumps (vars[3] animation), steps off
					// sideways, or replays the edge animation 54.
					case 6:
						if ((moveDirection == 3 && Game.isHeld(2944)) || (moveDirection == 1 && Game.isHeld(1038)) || (moveDirection == 2 && Game.isHeld(4242)) || (moveDirection == 4 && Game.isHeld(8776))) {
							if (sprite.isDone()) {
								// vars[3] is the jump animation and vars[4] a key bit. The single
								// bit is widened to a combined mask. Example: vars[4] = 2 gives 4,
								// which becomes 1028.
								if (vars[3] != -1) {
									int keyMask;
									if ((keyMask = 1 << vars[4]) == 4) {
										keyMask = 1028;
									} else if (keyMask == 256) {
										keyMask = 2304;
									} else if (keyMask == 16) {
										keyMask = 4112;
									} else if (keyMask == 64) {
										keyMask = 8256;
									}
									if (Game.isHeld(keyMask)) {
										this.setAnim(vars[3], 1);
										Game.playSound(18);
										super.state = 12;
										return;
									}
								} else if ((moveDirection == 2 && Game.isHeld(4242)) || (moveDirection == 4 && Game.isHeld(8776))) {
									this.setAnim(9, 1);
									super.state = 1;
								} else {
									this.setAnim(54, 1);
								}
							}
							this.refreshFloor();
							// Edge tiles 6 and 7 select lock-on reach effects 27 and 26; other
							// tiles pass -1.
							int effectAnim = -1;
							switch (tileFlags[8]) {
								case 6:
									effectAnim = 27;
									break;
								case 7:
									effectAnim = 26;
									break;
								default:
									break;
							}
							if (this.isReachable(effectAnim, super.posX, posY)) {
								this.lockOnTarget();
							}
						} else {
							this.setAnim(54, -1);
							super.state = 7;
						}
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							this.beginAim(7);
						} else if (Game.wasPressed(1)) {
							this.requestAction(7);
						}
						break;
					// State 7 is resting on an edge. It offers the same jump check as state 6,
					// plus corner turns toward the tile's open side.
					case 7:
						int effectAnim = -1;
						switch (tileFlags[8]) {
							case 6:
								effectAnim = 27;
								break;
							case 7:
								effectAnim = 26;
								break;
							default:
								break;
						}
						if (this.isReachable(effectAnim, super.posX, posY)) {
							this.lockOnTarget();
						}
						if (vars[3] != -1) {
							int keyMask;
							if ((keyMask = 1 << vars[4]) == 4) {
								keyMask = 1028;
							} else if (keyMask == 256) {
								keyMask = 2304;
							} else if (keyMask == 16) {
								keyMask = 4112;
							} else if (keyMask == 64) {
								keyMask = 8256;
							}
							if (Game.isHeld(keyMask)) {
								this.setAnim(vars[3], 1);
								Game.playSound(18);
								super.state = 12;
								return;
							}
						}
						if (Game.isHeld(16350)) {
							if ((moveDirection == 3 && Game.isHeld(2944)) || (moveDirection == 1 && Game.isHeld(1038)) || (moveDirection == 2 && Game.isHeld(4242)) || (moveDirection == 4 && Game.isHeld(8776))) {
								this.setAnim(9, 1);
								super.state = 1;
							} else {
								this.refreshFloor();
								// On tile 6 while pressing mask 8256, the player turns the corner
								// with animation 68 or 69 in state 15. The Y-negative variant also
								// lowers depth by one.
								if (tileFlags[8] == 6 && Game.isHeld(8256)) {
									this.turn(false);
									if (moveDirection == 3) {
										this.setAnim(68, 1);
										super.state = 15;
										moveDirection = 4;
										return;
									}
									if (moveDirection == 1) {
										this.setAnim(69, 1);
										super.state = 15;
										super.depth--;
										moveDirection = 4;
										return;
									}
								} else if (tileFlags[8] == 7 && Game.isHeld(4112)) {
									this.turn(true);
									if (moveDirection == 3) {
										this.setAnim(68, 1);
										super.state = 15;
										moveDirection = 2;
										return;
									}
									if (moveDirection == 1) {
										this.setAnim(69, 1);
										super.state = 15;
										super.depth--;
										moveDirection = 2;
										return;
									}
								} else {
									this.setAnim(8, -1);
									super.state = 5;
									return;
								}
							}
						} else {
							this.setAnim(54, -1);
						}
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							this.beginAim(7);
						} else if (Game.wasPressed(1)) {
							this.requestAction(7);
						}
						break;
					// State 8 finishes a block push. Animation 42 then shifts the player 21504,
					// which is 84 pixels, in the facing direction before the floor is re-read.
					case 8:
						if (sprite.frame == 3) {
							Game.playSound(16);
						}
						if (sprite.isDone()) {
							Game.cameraMode = 8;
							if (this.animId() == 42) {
								if ((super.flags & 1) != 0) {
									super.posX -= 21504;
								} else {
									super.posX += 21504;
								}
							}
							this.refreshFloor();
							if (!this.onStairs()) {
								if (Game.isHeld(16350)) {
									// After the push, holding the direction of travel continues
									// into a dash (or a walk when input is locked). Otherwise the
									// player goes idle.
									switch (moveDirection) {
										case 2:
											if (Game.isHeld(4112)) {
												if (inputLocked) {
													this.changeState(2);
												} else {
													this.setAnim(35, -1);
													super.state = 14;
												}
											} else {
												this.setAnim(0, -1);
												super.state = 1;
											}
											break;
										case 4:
											if (Game.isHeld(8256)) {
												if (inputLocked) {
													this.changeState(2);
												} else {
													this.setAnim(35, -1);
													super.state = 14;
												}
											} else {
												this.setAnim(0, -1);
												super.state = 1;
											}
											break;
										default:
											this.settleIdle();
											break;
									}
								} else {
									this.setAnim(0, -1);
									super.state = 1;
								}
								return;
							} else {
								this.setAnim(7, -1);
								super.state = 4;
							}
						}
						break;
					// Hit reaction: keeps moving with the knockback velocity until the animation
					// ends, then lands either on the stair or in idle.
					case 9:
						if (sprite.isDone()) {
							velX = 0;
							velY = 0;
							this.refreshFloor();
							if (this.onStairs()) {
								this.setAnim(7, -1);
								super.state = 4;
							} else {
								this.setAnim(0, -1);
								super.state = 1;
							}
						} else {
							this.moveWithVelocity();
						}
						break;
					// Push state: moves 1024 per frame while a side key is held and pushCounter
					// stays negative. Otherwise it returns to idle.
					case 10:
						if (Game.isHeld(12368)) {
							if (pushCounter < 0) {
								if (Game.isHeld(4112)) {
									velX = -1024;
								} else if (Game.isHeld(8256)) {
									velX = 1024;
								}
								this.setAnim(2, -1);
								this.moveWithVelocity();
							} else {
								velX = 0;
								velY = 0;
								this.setAnim(0, -1);
								super.state = 1;
							}
							++pushCounter;
						} else {
							velX = 0;
							velY = 0;
							this.setAnim(0, -1);
							super.state = 1;
						}
						break;
					// State 11 aims a carried kind-6 actor. vars[5] and vars[6] are its aim point,
					// vars[7] the distance plus 20, vars[4] the angle, and vars[3] == 1 marks it
					// active.
					case 11:
						carriedActor.updateBox(1);
						if (carriedActor == null || carriedActor.kind != 6) {
							break;
						}
						if (Game.isHeld(16416) || carriedActor.state == 0) {
							if (Game.player.canAct) {
								carriedActor.vars[3] = 1;
								if (!hasCarried && carriedActor.state == 0) {
									hasCarried = true;
								}
								if (carriedActor.state == 0) {
									carriedActor.state = 2;
								}
							}
						}
						// Hazard strength and wind are whole numbers that drift the aim point
						// after shifting left by 8.
						if (Game.hazard != null && Game.hazard.active) {
							carriedActor.vars[5] += Game.hazard.strength << 8;
						}
						if (Game.windForce != 0) {
							carriedActor.vars[5] += Game.windForce << 8;
						}
						if (Game.isHeld(16350)) {
							int origX = carriedActor.vars[5];
							int origY = carriedActor.vars[6];
							int saveX = origX;
							int saveY = origY;
							int blocked = 0;
							// Each held direction moves the aim point 3328 (13 pixels) per frame
							// before clamping to the camera rectangle.
							if (Game.isHeld(8776)) {
								origX += 3328;
							}
							if (Game.isHeld(4242)) {
								origX -= 3328;
							}
							if (Game.isHeld(1038)) {
								origY -= 3328;
							}
							if (Game.isHeld(2944)) {
								origY += 3328;
							}
							int clampedX = Game.clampToRange(origX, Game.camera[0], Game.camera[2]);
							int clampedY = Game.clampToRange(origY, Game.camera[1], Game.camera[3]);
							// An aim point that lands exactly on the player's box centre (distance
							// 0) falls back to the previous point, and no angle is computed from
							// it.
							if (Game.pixelDistance(clampedX, clampedY, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1] + (bounds[3] - bounds[1] >> 1)) <= 0) {
								clampedX = saveX;
								clampedY = saveY;
								blocked = 1;
							}
							carriedActor.vars[5] = clampedX;
							carriedActor.vars[6] = clampedY;
							carriedActor.vars[7] = Game.pixelDistance(clampedX, clampedY, carriedActor.hurtBox[0], carriedActor.hurtBox[1]) + 20;
							carriedActor.updateBox(2);
							if (blocked == 0 && carriedActor.reachBox[0] != 0 && carriedActor.reachBox[1] != 0) {
								carriedActor.vars[4] = MathUtil.angleOf(clampedX - carriedActor.reachBox[0], clampedY - carriedActor.reachBox[1]);
								carriedActor.faceTarget(this, carriedActor.vars[4]);
							}
						}
						if (carriedActor != null) {
							int tileFrame = 0;
							int carryFrame = Actor.carryFrame(carriedActor.animId());
							if (carriedActor.state == 2) {
								tileFrame = 7;
							}
							// The carried actor's frame comes from carryFrame, offset by 7 while
							// its state is 2. The player's animation is 44 or 61 plus the same
							// frame, keeping both sprites in step.
							carriedActor.setAnim(tileFrame + carryFrame, -1);
						}
						int carriedAnim = carriedActor.animId();
						int animBase = 44;
						if (carriedActor.vars[3] == 1) {
							if (carriedActor.state == 2) {
								animBase = 61;
							}
							carriedAnim = Actor.carryFrame(carriedActor.animId());
						}
						this.setAnim(animBase + carriedAnim, -1);
						carriedActor.posX = super.posX;
						// Angles from 128 to maxAngle draw the carried actor just behind the
						// player (posY - 1), and angles 1 to 127 just in front.
						if (carriedActor.vars[4] >= 128 && carriedActor.vars[4] <= MathUtil.maxAngle) {
							carriedActor.posY = posY - 1;
						} else if (carriedActor.vars[4] > 0 && carriedActor.vars[4] < 128) {
							carriedActor.posY = posY + 1;
						}
						// Dropping is allowed only when bit 0 of the carried actor's vars[1] is
						// set. It restores the actor's stored animation, places the player one
						// unit below it, and clears both links.
						if (Game.wasPressed(1) && (carriedActor.vars[1] & 1) != 0) {
							carriedActor.state = 0;
							carriedActor.vars[3] = 0;
							carriedActor.setAnim(carriedActor.vars[0], -1);
							super.depth = 20;
							posY = carriedActor.posY + 1;
							this.setAnim(0, -1);
							super.state = 1;
							Game.dropCarried();
							carriedActor.dust = null;
							carriedActor = null;
						}
						break;
					case 12:
						// Animations 51, 112 and 280 slide 2048 per frame in the facing direction
						// until they end.
						if ((this.animId() == 51 || this.animId() == 112 || this.animId() == 280) && !sprite.isDone()) {
							velX = 2048;
							if ((super.flags & 1) != 0) {
								velX = -2048;
							}
							this.moveWithVelocity();
						}
						if (sprite.isDone()) {
							velX = 0;
							velY = 0;
							// Jump animations 53 and 52 end with a teleport of 10240 horizontally
							// (40 pixels) and 15360 vertically (60 pixels). The sign depends on
							// facing.
							if (vars[3] == 53) {
								if ((super.flags & 1) != 0) {
									super.posX += 10240;
									posY -= 15360;
								} else {
									super.posX -= 10240;
									posY -= 15360;
								}
							} else if (vars[3] == 52) {
								if ((super.flags & 1) != 0) {
									super.posX -= 10240;
									posY += 15360;
								} else {
									super.posX += 10240;
									posY += 15360;
								}
							}
							this.refreshFloor();
							if (this.onStairs()) {
								this.setAnim(7, -1);
								super.state = 4;
							} else {
								this.setAnim(0, -1);
								super.state = 1;
							}
						}
						break;
					case 13:
						if (Game.isHeld(16350)) {
							if (sprite.isDone()) {
								if (this.tryPushBlock()) {
									super.state = 8;
									return;
								} else {
									this.setAnim(54, 1);
								}
							}
						} else {
							this.setAnim(7, -1);
							super.state = 4;
						}
						break;
					case 14:
						// Dash. Riding kind 104 converts it into the ridden dash 22. stunTicks
						// forces coasting. Otherwise, while budget remains and the travel
						// direction is held, full speed continues at the cost of 5 budget per
						// frame.
						if (riding != null && riding.kind == 104 && riding.vars[2] == 2) {
							super.state = 22;
							vars[5] = 100;
							return;
						} else if (stunTicks > 0) {
							stunTicks--;
							if (stunTicks <= 0) {
								velX = 0;
								velY = 0;
								this.setAnim(0, -1);
								super.state = 1;
								stunTicks = 0;
							}
							this.moveWithVelocity();
						} else if (vars[5] >= 5) {
							if ((moveDirection == 3 && Game.isHeld(2304)) || (moveDirection == 1 && Game.isHeld(1028)) || (moveDirection == 2 && Game.isHeld(4112)) || (moveDirection == 4 && Game.isHeld(8256))) {
								switch (moveDirection) {
									case 1:
										velY = -1024;
										break;
									case 2:
										velX = -3584;
										this.setAnim(35, -1);
										this.faceSide(true);
										break;
									case 3:
										velY = 1024;
										break;
									case 4:
										velX = 3584;
										this.setAnim(35, -1);
										this.faceSide(false);
										break;
									default:
										break;
								}
								vars[5] -= 5;
								if (vars[5] < 0) {
									vars[5] = 0;
								}
								this.moveWithVelocity();
							} else {
								// Deceleration removes 512 per frame from one axis only, X before
								// Y. Example: velX 3584 stops after 7 frames. The dash then ends
								// in idle.
								if (velX > 0) {
									velX -= 512;
									if (velX <= 0) {
										velX = 0;
									}
								} else if (velX < 0) {
									velX += 512;
									if (velX >= 0) {
										velX = 0;
									}
								} else if (velY > 0) {
									velY -= 512;
									if (velY <= 0) {
										velY = 0;
									}
								} else if (velY < 0) {
									velY += 512;
									if (velY >= 0) {
										velY = 0;
									}
								}
								if (velY != 0 || velX != 0) {
									this.moveWithVelocity();
								} else {
									moveDirection = 0;
									this.setAnim(0, -1);
									super.state = 1;
									return;
								}
							}
						} else {
							if (velX > 0) {
								velX -= 512;
								if (velX <= 0) {
									velX = 0;
								}
							} else if (velX < 0) {
								velX += 512;
								if (velX >= 0) {
									velX = 0;
								}
							} else if (velY > 0) {
								velY -= 512;
								if (velY <= 0) {
									velY = 0;
								}
							} else if (velY < 0) {
								velY += 512;
								if (velY >= 0) {
									velY = 0;
								}
							}
							if (velY != 0 || velX != 0) {
								this.moveWithVelocity();
							} else {
								moveDirection = 0;
								this.setAnim(0, -1);
								super.state = 1;
								return;
							}
						}
						break;
					// Corner turn. Animation 69 moves 5120 up and other animations 5120 down, then
					// 7680 (30 pixels) sideways toward moveDirection. The player then goes onto
					// the stair, into a dash if the key is still held, or into idle.
					case 15:
						if (sprite.isDone()) {
							super.depth = 20;
							if (this.animId() == 69) {
								posY -= 5120;
							} else {
								posY += 5120;
							}
							if (moveDirection == 2) {
								super.posX -= 7680;
								this.refreshFloor();
								if (this.onStairs()) {
									this.setAnim(7, -1);
									super.state = 4;
								} else if (Game.isHeld(4112)) {
									if (inputLocked) {
										this.changeState(2);
									} else {
										this.setAnim(35, -1);
										super.state = 14;
									}
								} else {
									moveDirection = 0;
									this.setAnim(0, -1);
									super.state = 1;
								}
							} else {
								super.posX += 7680;
								this.refreshFloor();
								if (this.onStairs()) {
									this.setAnim(7, -1);
									super.state = 4;
								} else if (Game.isHeld(8256)) {
									if (inputLocked) {
										this.changeState(2);
									} else {
										this.setAnim(35, -1);
										super.state = 14;
									}
								} else {
									moveDirection = 0;
									this.setAnim(0, -1);
									super.state = 1;
								}
							}
							return;
						}
						break;
					// Slides to the tile centre stored by startDash. After 10 frames the position
					// is snapped to vars[6] and vars[7] and the state is chosen from the floor.
					case 16:
						this.setAnim(8, -1);
						vars[8]++;
						if (vars[8] >= 10) {
							this.refreshFloor();
							super.posX = vars[6];
							posY = vars[7];
							velX = 0;
							velY = 0;
							if (this.onStairs()) {
								if (Game.isHeld(16350)) {
									this.setAnim(8, -1);
									super.state = 5;
								} else {
									this.setAnim(7, -1);
									super.state = 4;
								}
							} else {
								this.setAnim(0, -1);
								super.state = 1;
							}
							vars[8] = 0;
						}
						break;
					case 17:
						// Reload countdown started from slotStats +2. Reserve -1 means unlimited
						// and is never reduced. Example: capacity 12, vars[9] 3, vars[10] 20 needs
						// 9, leaving vars[9] 12 and vars[10] 11. With vars[10] 5 the result is
						// vars[9] 8 and vars[10] 0.
						vars[13]--;
						if (vars[13] < 0) {
							if (vars[10] <= slotStats[currentSlot * 7 + 0] - vars[9] && vars[10] != -1) {
								vars[9] += vars[10];
								vars[10] = 0;
							} else {
								if (vars[10] != -1) {
									vars[10] -= slotStats[currentSlot * 7 + 0] - vars[9];
								}
								vars[9] = slotStats[currentSlot * 7 + 0];
							}
							this.finishAction();
							dust = null;
						}
						break;
					case 18:
						if (specialAimActive) {
							this.runAimMode();
						} else {
							this.runSummonSequence();
						}
						break;
					// Down state: all motion is cleared, and the game is told once the animation
					// ends.
					case 19:
						velX = 0;
						velY = 0;
						super.pushX = 0;
						super.pushY = 0;
						if (sprite.isDone()) {
							Game.onPlayerDown();
						}
						break;
					// Melee finisher started by beginAim. Sound 39 plays on frame 8 of animation
					// 22. Afterwards the player returns to resting state 37 if the melee came from
					// 36 or 37, and to idle otherwise.
					case 20:
						if (Game.player.sprite.anim == 22 && Game.player.sprite.frame == 8) {
							Game.playSound(39);
						}
						if (sprite.isDone() || this.animId() == 0) {
							if (nextState != 37 && nextState != 36) {
								super.state = 1;
								this.setAnim(0, -1);
							} else {
								super.state = 37;
								this.setAnim(114, -1);
							}
						}
						break;
					// State 22 falls through into 21, so the ridden dash spends 5 budget per frame
					// and drops to plain ridden movement once fewer than 5 remain.
					case 22:
						vars[5] -= 5;
					case 21:
						if (vars[5] < 5) {
							super.state = 21;
						}
						if (riding != null && riding.kind == 104 && riding.vars[2] == 2) {
							if (Game.isHeld(16350)) {
								int aimAnim = 1;
								if (super.state == 22) {
									// Ridden speed is 10 or 5 times the sine and cosine of the
									// ride's angle vars[4], stored on the ride and applied with
									// the sign of the held side key.
									riding.vars[5] = 10 * MathUtil.sinOf(riding.vars[4]);
									riding.vars[6] = 10 * MathUtil.cosOf(riding.vars[4]);
									aimAnim = 35;
								} else {
									riding.vars[5] = 5 * MathUtil.sinOf(riding.vars[4]);
									riding.vars[6] = 5 * MathUtil.cosOf(riding.vars[4]);
								}
								if (Game.isHeld(8776)) {
									this.turn(false);
									this.setAnim(aimAnim, -1);
									velX = riding.vars[5];
									velY = riding.vars[6];
								} else if (Game.isHeld(4242)) {
									this.turn(true);
									this.setAnim(aimAnim, -1);
									velX = -riding.vars[5];
									velY = -riding.vars[6];
								}
							} else {
								velX = 0;
								velY = 0;
								super.state = 1;
								this.setAnim(0, -1);
							}
						} else {
							velX = 0;
							velY = 0;
							if (super.state == 22) {
								super.state = 14;
								this.setAnim(35, -1);
							} else {
								super.state = 1;
								this.setAnim(0, -1);
							}
						}
						break;
					// Both branches move on to state 24. Pending action 1 jumps straight there
					// with animation 86, while 2 and 4 wait for animation 83 to finish first.
					case 23:
						if (pendingAction == 1) {
							super.state = 24;
							this.setAnim(86, 1);
						} else {
							if (pendingAction == 2 || pendingAction == 4) {
								if (this.animId() == 83 && sprite.isDone()) {
									this.reset();
									super.state = 24;
									this.setAnim(85, 1);
								}
								break;
							}
							this.reset();
							super.state = 24;
							this.setAnim(85, 1);
						}
						break;
					case 24:
						// Except for action 1, the move carries the player forward at 3584 per
						// frame. On landing, open floor gives a slide (state 12) and anything else
						// starts a fall (state 29).
						if (pendingAction != 1) {
							if ((super.flags & 1) != 0) {
								velX = -3584;
							} else {
								velX = 3584;
							}
						}
						if (sprite.isDone()) {
							this.refreshFloor();
							if (Actor.isOpenTile(tileFlags[8])) {
								velX = 0;
								velY = 0;
								this.setAnim(112, 1);
								super.state = 12;
							} else {
								super.state = 29;
								this.setAnim(93, -1);
							}
						}
						break;
					// Landing (also reached from state 63 as 64). When the animation ends the
					// player is on the stair or slides out in state 12. Track 1 is requested every
					// frame of this state.
					case 25:
					case 64:
						if (sprite.isDone()) {
							Game.cameraMode = 16;
							this.refreshFloor();
							if (this.onStairs()) {
								this.setAnim(7, -1);
								super.state = 4;
							} else {
								Game.playSound(18);
								this.setAnim(112, 1);
								super.state = 12;
							}
						}
						Game.playTrack(1);
						break;
					case 26:
						if (sprite.isDone()) {
							super.state = 27;
							int fallAnim = 88;
							if (this.animId() == 94) {
								fallAnim = 95;
							}
							this.setAnim(fallAnim, -1);
						}
						break;
					case 27:
						super.state = 28;
						this.setAnim(90, 1);
						break;
					case 28:
						// Depth returns to the standard 20 partway through, at frame 2 of the
						// climb.
						if (this.frameIndex() == 2) {
							super.depth = 20;
						}
						if (sprite.isDone()) {
							Game.cameraMode = 32;
							if (this.facingLeft()) {
								super.posX -= 4096;
							} else {
								super.posX += 4096;
							}
							// After the 16-pixel shift the landing tile may be blocked. The player
							// is then snapped to the centre of the tile below, or failing that the
							// tile above. Example: tileY 4 below gives ((5*20)+10)<<8 = 28160.
							int tileX = (super.posX >> 8) / 20;
							int tileY = (posY >> 8) / 20;
							if (!Actor.isOpenTile(Game.tileAt(tileX, tileY))) {
								if (Actor.isOpenTile(Game.tileAt(tileX, tileY + 1))) {
									posY = (tileY + 1) * 20 + 10 << 8;
								} else {
									if (Actor.isOpenTile(Game.tileAt(tileX, tileY - 1))) {
										posY = (tileY - 1) * 20 + 10 << 8;
									}
								}
							}
							super.state = 1;
							this.setAnim(0, -1);
						}
						break;
					// Falling: pushY adds 512 each frame until the floor under the player is open.
					// Then landing state 25 starts, and a grab point can interrupt the fall
					// through state 47.
					case 29:
						super.pushY = 512;
						this.refreshFloor();
						if (Actor.isOpenTile(tileFlags[8])) {
							velX = 0;
							velY = 0;
							super.pushX = 0;
							super.pushY = 0;
							Game.playSound(17);
							super.state = 25;
							this.setAnim(87, 1);
							Game.playTrack(1);
						}
						if (this.canInteract() && pendingTarget != null) {
							this.changeState(47);
						}
						break;
					case 30:
						// Drop-down move: afterwards the player is 5120 lower and 5120 further in
						// the facing direction, then falls.
						if (sprite.isDone()) {
							posY += 5120;
							if (this.facingLeft()) {
								super.posX -= 5120;
							} else {
								super.posX += 5120;
							}
							super.state = 29;
							this.setAnim(93, -1);
						}
						break;
					case 31:
						if (sprite.isDone()) {
							this.changeState(32);
						}
						break;
					// Prompt state. Choice 1 wakes a targeted kind-1 actor and continues to 33.
					// Choice 0 goes to the down state 19. Other results keep waiting.
					case 32:
						if (this.isReachable(52, super.posX, posY)) {
							this.lockOnTarget();
						}
						int menuChoice;
						if ((menuChoice = Game.menuChoice(16416, 50, 100, 15)) == 1) {
							if (target != null && target.kind == 1) {
								target.wakeUp();
							}
							this.changeState(33);
						} else if (menuChoice == 0) {
							super.state = 19;
							this.setAnim(72, 1);
						}
						break;
					case 33:
						if (sprite.isDone()) {
							if (this.facingLeft()) {
								this.turn(false);
							} else {
								this.turn(true);
							}
							this.changeState(1);
						}
						break;
					// States 34 and 35 stand and walk on a riding platform. Walking applies only
					// one axis per frame, with side keys first.
					case 34:
						velX = 0;
						if (Game.isHeld(16350)) {
							super.state = 35;
							this.setAnim(4, -1);
						}
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							this.beginAim(34);
						} else if (Game.wasPressed(1)) {
							this.requestAction(34);
						}
						break;
					case 35:
						if (Game.isHeld(16350)) {
							velX = 0;
							velY = 0;
							if (Game.isHeld(4112)) {
								velX = -1792;
								this.turn(true);
							} else if (Game.isHeld(8256)) {
								velX = 1792;
								this.turn(false);
							} else if (Game.isHeld(1028)) {
								velY = -1280;
							} else if (Game.isHeld(2304)) {
								velY = 1280;
							}
							this.setAnim(4, -1);
							int nextX = super.posX + velX;
							int nextY = posY + velY;
							// On a kind-23 ride the player is kept inside its sightBox. Side
							// margins of 1792 (7 pixels) apply only when the ride's vars[3] or
							// vars[4] edge flag is set, and the vertical margin is always 2560 (10
							// pixels). Any position outside is pulled 1 pixel back in.
							if (riding != null && riding.kind == 23) {
								if (nextX <= riding.sightBox[0] + 1792 && riding.vars[3] == 1 && velX < 0) {
									velX = 0;
								}
								if (nextX >= riding.sightBox[2] - 1792 && riding.vars[4] == 1 && velX > 0) {
									velX = 0;
								}
								if (nextY <= riding.sightBox[1] + 2560 || nextY >= riding.sightBox[3] - 2560) {
									velY = 0;
								}
								if (super.posX < riding.sightBox[0]) {
									super.posX = riding.sightBox[0] + 256;
								}
								if (super.posX > riding.sightBox[2]) {
									super.posX = riding.sightBox[2] - 256;
								}
								if (posY < riding.sightBox[1]) {
									posY = riding.sightBox[1] + 256;
								}
								if (posY > riding.sightBox[3]) {
									posY = riding.sightBox[3] - 256;
								}
							}
							if (riding == null || riding.kind != 23) {
								super.state = 2;
								Game.playTrack(1);
							}
						} else {
							velX = 0;
							velY = 0;
							super.state = 34;
							this.setAnim(0, -1);
						}
						if (this.canInteract()) {
							velX = 0;
							velY = 0;
							this.beginAim(34);
						} else if (Game.wasPressed(1)) {
							this.requestAction(34);
						}
						break;
					case 37: {
						// Animation 116 must end before any input here is read.
						if (this.animId() == 116) {
							if (sprite.isDone()) {
								this.setAnim(114, -1);
							} else {
								return;
							}
						}
						Game.player.aimCharge = 100;
						int targetDist = -1;
						if (target != null && (targetDist = Game.distanceTo(target, this)) <= 40 && this.isReachable(15, super.posX, posY)) {
							this.lockOnTarget();
						}
						if (Game.isHeld(16350)) {
							if (Game.isHeld(4242)) {
								this.turn(true);
							}
							if (Game.isHeld(8776)) {
								this.turn(false);
							}
							this.setAnim(113, -1);
							super.state = 36;
						}
						if (this.canInteract()) {
							this.lockOnTarget();
							velX = 0;
							velY = 0;
							if (target != null && targetDist <= 40) {
								this.beginAim(37);
							} else {
								super.state = 70;
								Game.player.setAnim(239, 1);
								Game.player.aimCharge = 0;
								nextState = 37;
							}
						}
						break;
					}
					case 38:
						velY = 0;
						velX = 0;
						// In special aim view, the held direction scrolls the view unless a menu,
						// unfinished speech or game state 8 is active. Otherwise the scroll speed
						// halves each frame.
						if (Game.isHeld(16350) && !Game.menuOpen && (Game.speech == null || (Game.speech != null && !Game.speech.isFinished())) && Game.gameState() != 8) {
							this.readDirectionInput();
						} else {
							cursorDX /= 2;
							cursorDY /= 2;
						}
						Game.viewX += cursorDX;
						Game.viewY += cursorDY;
						if (!Game.menuOpen && (Game.speech == null || (Game.speech != null && !Game.speech.isFinished())) && Game.gameState() != 8) {
							if (Game.wasPressed(16416) && aimPhase == -1) {
								this.requestAction(38);
							}
						}
						if (aimPhase != -1) {
							this.updateLock();
						}
						break;
					// Firing (39 or 40). When the animation ends the player returns to the stair
					// or to idle. During hit frames an effect spawns on the target, with variant
					// 36 for a busy target, or 120 pixels ahead when there is no target.
					case 39:
					case 40:
						if (sprite.isDone()) {
							if (this.onStairs()) {
								this.changeState(4);
							} else {
								this.changeState(1);
							}
						} else {
							int fireAnim = 17;
							this.updateBox(2);
							if (reachBox[1] == 0 && reachBox[3] == 0 && reachBox[0] == 0 && reachBox[2] == 0) {
								break;
							}
							Game.playSound(11);
							if (target != null) {
								if (target.isBusy()) {
									fireAnim = 36;
								}
								this.spawnAt(fireAnim, target.posX, target.posY);
							} else {
								int offsetX = 120;
								if (this.facingLeft()) {
									offsetX = -120;
								}
								this.spawnAt(17, super.posX + (offsetX << 8), posY);
							}
						}
						break;
					case 41:
					case 43:
						Game.playSound(37);
						// While moving mounted, overlapping kind-26 actors are pulled in when not
						// already riding, and free kind-1 actors touching the hurt box are
						// alerted.
						for (int i = 0; i < Game.actorCount; ++i) {
							Actor actor = Game.actors[i];
							if (riding == null && actor.kind == 26 && Game.overlaps(actor.bounds, bounds)) {
								actor.pull(actor);
								actor.reset();
							}
							if (actor.kind == 1 && !Actor.isOccupied(actor)) {
								actor.updateBox(1);
								if (Game.overlaps(actor.hurtBox, hurtBox)) {
									actor.alert();
								}
							}
						}
						// Animation 141 is the mount-up. When it ends, state 41 starts with
						// doubled horizontal speed.
						if (this.animId() == 141) {
							if (sprite.isDone()) {
								this.changeState(41);
								Game.player.velX = Game.player.velX * 2;
								overlaySprite = null;
							}
						} else {
							super.depth = 20;
							int aimAnim = 123;
							int aimSound = -1;
							if (super.state == 43) {
								aimAnim = 129;
							}
							// Mounted movement keeps a minimum cruise speed of 3584 in the facing
							// direction.
							if (velX == 0) {
								velX = 3584;
								if (this.facingLeft()) {
									velX = -velX;
								}
							}
							int screenX;
							int sector;
							// With input, forward and back keys pick 4864 or 2304, and vertical
							// keys move 1792. State 43 also switches to the up or down animations
							// with sound flag 1.
							if (Game.isHeld(16350)) {
								if (Game.isHeld(4242)) {
									if (this.facingLeft()) {
										velX = -4864;
									} else {
										velX = 2304;
									}
								}
								if (Game.isHeld(8776)) {
									if (!this.facingLeft()) {
										velX = 4864;
									} else {
										velX = -2304;
									}
								}
								if (Game.isHeld(1038)) {
									velY = -1792;
									if (super.state == 43) {
										aimAnim = 130;
										aimSound = 1;
									}
								}
								if (Game.isHeld(2944)) {
									velY = 1792;
									if (super.state == 43) {
										aimAnim = 131;
										aimSound = 1;
									}
								}
								// If the next screen X would fall outside 60 to 180 pixels, the
								// speed goes back to cruise, so input cannot carry the player
								// off-screen.
								if ((screenX = Game.projectX(super.posX + velX)) <= 60 || screenX >= 180) {
									if (this.facingLeft()) {
										velX = -3584;
									} else {
										velX = 3584;
									}
								}
							} else {
								velY = 0;
								screenX = Game.projectX(super.posX + velX);
								if (this.facingLeft()) {
									sector = 10;
									if (super.state == 43) {
										sector = 5;
									}
									// Without input, the player drifts toward a screen band of
									// 240*sector/16 to 240*(sector+1)/16. Example: sector 10 gives
									// 150 to 165 pixels. Facing left, X below 150 slows to -2304
									// and X above 165 speeds up to -4864.
									if (screenX >= 240 * sector / 16 && screenX <= 240 * (sector + 1) / 16) {
										velX = -3584;
									} else if (screenX < 240 * sector / 16) {
										velX = -2304;
									} else if (screenX > 240 * (sector + 1) / 16) {
										velX = -4864;
									}
								} else {
									sector = 5;
									if (super.state == 43) {
										sector = 10;
									}
									if (screenX >= 240 * sector / 16 && screenX <= 240 * (sector + 1) / 16) {
										velX = 3584;
									} else if (screenX < 240 * sector / 16) {
										velX = 4864;
									} else if (screenX > 240 * (sector + 1) / 16) {
										velX = 2304;
									}
								}
							}
							this.faceSide(this.facingLeft());
							this.moveWithVelocity();
							if (super.state == 43) {
								riding.setAnim(7, aimSound);
							} else {
								overlaySprite = null;
								if (riding != null && riding.animId() != 23) {
									riding.setAnim(1, aimSound);
								}
							}
							// Mounted attacks run only in state 41, or in state 43 with a target.
							// A melee grab through tryInteractTarget ends the frame.
							if (super.state == 41 || (super.state == 43 && target != null)) {
								if (this.tryInteractTarget()) {
									break;
								}
								if (this.hasAmmoReady() && Game.isHeld(16416)) {
									// Firing first plays the draw animation 148 from any cruise
									// animation. Later frames pick the aimed animation.
									if (this.animId() == 123 || this.animId() == 129 || this.animId() == 131 || this.animId() == 130) {
										this.setAnim(148, 1);
										break;
									}
									if (target == null) {
										aimAngle = MathUtil.randomUpTo(0);
										if ((super.flags & 1) != 0) {
											aimAngle = MathUtil.randomUpTo(180);
										}
									}
									if (super.state == 41) {
										// Mounted shot animation from attackFramesC by sector. In
										// state 43 only angles 32 to 96 aim. Example: 32 gives
										// (54/45) - 1 = 0, so animation 173; 96 gives 118/45 - 1 =
										// 1, so animation 174.
										int sectorIdx = (MathUtil.wrapAngle(aimAngle) + 22) / 45;
										this.setAnim(attackFramesC[sectorIdx], 1);
									} else if (super.state == 43 && aimAngle >= 32 && aimAngle <= 96) {
										this.setAnim(173 + ((MathUtil.wrapAngle(aimAngle) + 22) / 45 - 1), 1);
									}
								} else if (isEquipFrame(this.animId())) {
									if (sprite.isDone()) {
										this.setAnim(148, 1);
									}
								}
								// Each active equip frame with a hit point spawns one projectile
								// and spends one round. The mount's velX is added so the shot
								// starts from the next position.
								if (isEquipFrame(this.animId())) {
									this.updateBox(2);
									if (reachBox[1] == 0 && reachBox[3] == 0 && reachBox[0] == 0 && reachBox[2] == 0) {
										break;
									}
									if (currentSlot == 3) {
										Game.spawnShot(11, aimAngle, reachBox[0] + velX, reachBox[1], super.depth, super.posX + velX, posY, true);
										this.updateSwingSprite();
									} else {
										Game.spawnProjectile(0, aimAngle, reachBox[0] + velX, reachBox[1], super.depth, super.posX + velX, posY, true, velX);
									}
									vars[9]--;
									break;
								}
							}
							// Only reset the animation when it changed, so a cruise animation
							// keeps its frame progress.
							if (this.animId() != aimAnim) {
								this.setAnim(aimAnim, aimSound);
							}
						}
						break;
					case 42:
						overlaySprite = null;
						this.alertNearbyActors();
						if (sprite.isDone()) {
							this.changeState(41);
						}
						break;
					// Bounce timer in vars[14]. It starts at 106 with step 6, rises past 150
					// (reaching 154), then falls by 6. At 100 or below it is clamped to 100 and
					// state 43 starts.
					case 44:
						vars[14] += vars[15];
						if (vars[14] >= 150) {
							vars[15] = -6;
						}
						if (vars[14] <= 100) {
							vars[14] = 100;
							this.changeState(43);
						}
						break;
					case 46:
						if (sprite.isDone()) {
							Game.onPlayerDown();
						}
						break;
					case 47:
						this.pursueTarget();
						break;
					// Line swing toward pendingTarget. Mode 0 retreats once the line has shrunk to
					// zero, mode 1 enters state 51 with a random sway within 80, and mode 3 snaps
					// to the target X within 40 pixels, then hangs in state 53.
					case 48:
						this.stepSwing(0, false, 0);
						if (pullMode == 0) {
							if (pullDistance == 0) {
								this.retreat();
							}
						} else if (pullMode == 1) {
							if (pullDistance <= 80) {
								velX = 0;
								velY = 0;
								super.state = 51;
								if (this.facingLeft()) {
									swayDelta = MathUtil.randomBetween(1, 6);
								} else {
									swayDelta = -MathUtil.randomBetween(1, 6);
								}
							}
						} else if (pullMode == 3) {
							if (MathUtil.absOf(super.posX - targetX) <= 10240) {
								super.posX = targetX;
								this.changeState(53);
							}
						} else if (pullMode == 4) {}
						break;
					case 49:
						// Grab attack: when the hit point meets the target's sightBox, the target
						// is detached and a kind-41 actor is spawned at its centre, riding the
						// target with the player's horizontal speed.
						if (target != null) {
							this.updateBox(2);
							target.updateBox(0);
							if (Game.overlaps(reachBox, target.sightBox)) {
								target.detach();
								Actor stuck;
								if ((stuck = Game.spawnActor(target.sightBox[0] + target.sightBox[2] >> 1, target.sightBox[1] + target.sightBox[3] >> 1, 41, 0)) != null) {
									stuck.riding = target;
									stuck.velX = velX;
									stuck.depth = 21;
								}
							}
						}
						if (sprite.isDone()) {
							this.changeState(41);
						}
						this.faceSide(this.facingLeft());
						this.moveWithVelocity();
						break;
					// Recoil: moves until the animation ends, then goes idle and starts 32 ticks
					// of hit immunity.
					case 50:
						if (sprite.isDone()) {
							velX = 0;
							velY = 0;
							this.changeState(1);
							PlayerActor.addStatusCooldown(32);
						}
						this.moveWithVelocity();
						break;
					case 51:
						// Sway limited to 64±21. The animation index follows the sway angle.
						// Example: 64 gives (64+10-42)/21 = 1, so animation 152. Facing right
						// mirrors the index. Reaching animation 153 launches the player.
						this.stepSwing(80, true, 21);
						if (this.facingLeft()) {
							this.setAnim(151 + (swayAngle + 10 - 42) / 21, -1);
						} else {
							this.setAnim(151 + (2 - (swayAngle + 10 - 42) / 21), -1);
						}
						if (this.animId() == 153) {
							this.launchFromTarget();
						}
						break;
					case 52:
						if (sprite.isDone()) {
							this.changeState(53);
						}
						break;
					case 53:
						if (this.isReachable(117, super.posX, posY)) {
							this.lockOnTarget();
						}
						int aimAnim = 176;
						// While hanging, climbing up needs the line to be at least rangeLimit long
						// (when one is set). With no input the player slides down at 3584 while
						// the line is shorter than the limit (100 when none).
						if (Game.isHeld(3332)) {
							if (Game.isHeld(1028)) {
								int canMove = 1;
								if (rangeLimit >= 0 && Game.pixelDistance(targetX, targetY, grabX, grabY) < rangeLimit) {
									canMove = 0;
								}
								if (canMove != 0) {
									aimAnim = 162;
									velY = -1280;
								} else {
									velX = 0;
									super.pushX = 0;
									velY = 0;
									super.pushY = 0;
								}
							} else if (Game.isHeld(2304)) {
								aimAnim = 161;
							}
						} else {
							velX = 0;
							super.pushX = 0;
							velY = 0;
							super.pushY = 0;
							int dist = Game.pixelDistance(targetX, targetY, grabX, grabY);
							int limit;
							if ((limit = rangeLimit) <= 0) {
								limit = 100;
							}
							if (dist < limit) {
								velY = 3584;
								this.setAnim(176, 1);
								break;
							}
						}
						// Animation 161 climbs down. If the bottom centre can be stood on, the
						// player lands there and falls. Otherwise the player moves 1792 per frame
						// until the last frame.
						if (this.animId() == 161) {
							int midX = bounds[0] + bounds[2] >> 1;
							int bottomY = bounds[3];
							if (Actor.canStandAt(midX, bottomY)) {
								super.posX = midX;
								posY = bottomY;
								super.state = 29;
								this.setAnim(93, -1);
								break;
							}
							this.setAnim(aimAnim, 1);
							if (this.frameIndex() != this.stepCount() - 1) {
								velY = 1792;
								break;
							}
							velY = 0;
							break;
						}
						this.setAnim(aimAnim, 1);
						break;
					case 54:
						if (sprite.frame == 15) {
							Game.playSound(36);
						}
						if (sprite.isDone()) {
							this.changeState(55);
						}
						break;
					case 55:
						if (sprite.isDone()) {
							if (this.facingLeft()) {
								super.posX -= 12800;
							} else {
								super.posX += 12800;
							}
							this.setAnim(112, 1);
							super.state = 12;
						}
						break;
					// Climbing a kind-107 ride with vars[0] 9. Climbing past its top releases the
					// ride and starts state 57. Climbing below its bottom, where standing is
					// possible, places the player 1024 under the ride and goes idle.
					case 56:
						aimAnim = 179;
						if (Game.isHeld(3332)) {
							aimAnim = 178;
							if (Game.isHeld(1028)) {
								int canMove = 0;
								if (riding != null && riding.kind == 107 && riding.vars[0] == 9 && bounds[1] < riding.bounds[1]) {
									canMove = 1;
								}
								if (canMove != 0) {
									riding = null;
									velX = 0;
									super.pushX = 0;
									velY = 0;
									super.pushY = 0;
									posY -= 2560;
									this.changeState(57);
									break;
								} else {
									velY = -1024;
								}
							}
							if (Game.isHeld(2304)) {
								int midX = bounds[0] + bounds[2] >> 1;
								int heightY = posY;
								int canMove = 1;
								if (riding != null && riding.kind == 107 && riding.vars[0] == 9 && heightY < riding.bounds[3]) {
									canMove = 0;
								}
								if (canMove != 0 && Actor.canStandAt(midX, heightY)) {
									super.depth = 20;
									velX = 0;
									super.pushX = 0;
									velY = 0;
									super.pushY = 0;
									super.posX = midX;
									if (riding != null && riding.kind == 107) {
										posY = riding.bounds[3] + 1024;
									} else {
										posY = heightY;
									}
									this.changeState(1);
									riding = null;
									break;
								}
								velY = 1024;
							}
						} else {
							velX = 0;
							super.pushX = 0;
							velY = 0;
							super.pushY = 0;
						}
						this.setAnim(aimAnim, 1);
						break;
					case 57:
						if (sprite.isDone()) {
							velX = 0;
							super.pushX = 0;
							velY = 0;
							super.pushY = 0;
							super.depth = 20;
							posY -= 15360;
							this.changeState(1);
						}
						break;
					// Lowers the player at 1792 per frame until level with the ride, then waits
					// for press 4112 to start state 59.
					case 58:
						if (riding != null) {
							if (posY < riding.posY) {
								velY = 1792;
							} else {
								velY = 0;
								if (this.isReachable(26, super.posX, posY)) {
									this.lockOnTarget();
								}
								if (Game.wasPressed(4112)) {
									this.changeState(59);
								}
							}
						}
						break;
					case 59:
						if (this.animId() == 163) {
							if (sprite.isDone()) {
								Game.playSound(28);
								this.setAnim(164, 1);
							}
						} else if (this.animId() == 164) {
							this.alertNearbyActors();
							velX = 3584;
							if (sprite.isDone()) {
								posY = bounds[3];
								this.changeState(29);
							}
						}
						break;
					// Walks toward the anchor at 2048 per frame. When moveToward reports arrival
					// the anchor is released and the state is chosen from the floor.
					case 61:
						this.refreshFloor();
						if (!this.moveToward(anchor.x, anchor.y, super.posX > anchor.x ? -2048 : 2048)) {
							if (sprite.isDone()) {
								if (this.onStairs()) {
									anchor.release();
									anchor = null;
									this.setAnim(7, -1);
									super.state = 4;
								} else {
									this.setAnim(112, -1);
								}
							}
						} else {
							anchor.release();
							anchor = null;
							if (this.onStairs()) {
								this.setAnim(7, -1);
								super.state = 4;
							} else {
								this.setAnim(0, -1);
								super.state = 1;
							}
						}
						break;
					// Rise and fall arc. State 62 gains 256 per frame until vertical speed reaches
					// 0, then state 63 accelerates downward by 256 per frame up to 2560 and lands
					// in state 64.
					case 62:
						if (sprite.isDone()) {
							this.setAnim(241, -1);
						}
						if (velY < 0) {
							velY += 256;
							if (velY >= 0) {
								velY = 0;
							}
						}
						if (velY == 0) {
							super.state = 63;
							velY = 256;
						}
						break;
					case 63:
						if (velY > 0) {
							velY += 256;
							if (velY >= 2560) {
								velY = 2560;
							}
						}
						if (velY == 2560) {
							velX = 0;
							velY = 0;
							this.setAnim(242, 1);
							super.state = 64;
						}
						break;
					// Like the fall in state 29, but landing on open floor starts the mounted
					// run-up with the ride's animation 25.
					case 65:
						super.pushY = 512;
						this.refreshFloor();
						if (Actor.isOpenTile(tileFlags[8])) {
							velX = 2304;
							velY = 0;
							super.pushX = 0;
							super.pushY = 0;
							Game.playSound(17);
							this.setAnim(128, 1);
							riding.setAnim(25, 1);
							super.state = 66;
							Game.playTrack(10);
						}
						break;
					case 66:
						if (riding != null && riding.animId() == 25 && riding.sprite.isDone()) {
							super.state = 41;
						}
						break;
					case 67:
						if (riding != null && riding.kind == 26) {
							if (this.animId() != 23) {
								Game.player.riding.setAnim(23, -1);
							}
							Game.playTrack(10);
						}
						break;
					case 68:
						super.pushY = 512;
						if (sprite.isDone() && velY >= 0) {
							this.changeState(65);
						}
						break;
					case 69:
						overlaySprite = null;
						this.alertNearbyActors();
						this.changeState(68);
						break;
					// Waits for animation 239. Afterwards the player returns to idle and drops the
					// ride, or aims again when the interrupted state was 36 or 37.
					case 70:
						if (sprite.isDone()) {
							if (nextState != 37 && nextState != 36) {
								super.state = 1;
								Game.player.setAnim(0, 1);
								Game.player.riding = null;
							} else {
								this.beginAim(70);
							}
						}
						break;
					case 71:
						velY = 0;
						velX = 0;
						if (sprite.isDone() || this.animId() != 259) {
							this.finishAction();
						}
				}
				// Runs after every case that breaks. The early returns above skip it.
				this.settleIdle();
			}
		}
	}

	/**
	 * Places the slot-3 swing effect at the hit point (reachBox in pixels minus the frame origin)
	 * and mirrors it with the player's facing flag.
	 */
	private void updateSwingSprite() {
		if (swingSprite == null) {
			swingSprite = new Sprite(Game.imageBank[18], super.drawX, super.drawY);
		}
		int spriteX = (reachBox[0] >> 8) - Sprite.frameOriginX(0);
		int spriteY = (reachBox[1] >> 8) - Sprite.frameOriginY(0);
		swingSprite.setPosition(spriteX, spriteY);
		// Player frames from 243 map to effect frames from 5. This assumes sprite.anim is at
		// least 243 in the frames that call it.
		int frameIdx = sprite.anim - 243;
		swingSprite.setAnimation(5 + frameIdx, 1);
		if ((super.flags & 1) != 0) {
			swingSprite.flags |= 1;
		} else if ((super.flags & 1) == 0) {
			swingSprite.flags &= -2;
		}
	}

	/**
	 * Maps a frame for a layer kind. Kind 3 uses the sprite frame table and kind 4 the same
	 * entries shifted by 20. Unlisted frames give -1, and other kinds pass through.
	 */
	public final int remapFrame(int kind, int frame) {
		if (kind == 3) {
			return toSpriteFrame(frame);
		} else if (kind == 4) {
			if (toSpriteFrame(frame) < 0) {
				return -1;
			} else {
				return toSpriteFrame(frame) + 20;
			}
		} else {
			return frame;
		}
	}

	/**
	 * Lookup from player frames to layer frames. Several inputs share an output, and anything
	 * unlisted returns -1.
	 */
	private static int toSpriteFrame(int frame) {
		switch (frame) {
			case 10:
				return 243;
			case 11:
				return 244;
			case 12:
			case 79:
				return 245;
			case 13:
			case 77:
				return 246;
			case 14:
				return 249;
			case 15:
				return 250;
			case 16:
			case 17:
				return 251;
			case 18:
				return 252;
			case 19:
			case 20:
				return 253;
			case 21:
				return 254;
			case 78:
				return 247;
			case 80:
				return 248;
			default:
				return -1;
		}
	}

	/**
	 * Lookup from player animation ids to effect animations. Any id not listed returns -1.
	 */
	public static int toEffectFrame(int frame) {
		switch (frame) {
			case 0:
				return 279;
			case 1:
				return 277;
			case 2:
				return 283;
			case 4:
				return 278;
			case 5:
				return 284;
			case 7:
				return 281;
			case 8:
				return 282;
			case 9:
				return 287;
			case 36:
				return 286;
			case 54:
				return 285;
			case 87:
				return 293;
			case 88:
			case 91:
				return 289;
			case 90:
				return 290;
			case 92:
				return 291;
			case 93:
				return 292;
			case 112:
				return 280;
			default:
				return -1;
		}
	}

	/**
	 * Press 65536 swaps back to the previous slot, but only while no equip cursor animation is
	 * showing.
	 */
	private void tryQuickSwap() {
		if (Game.wasPressed(65536) && Game.cursorSprite == null) {
			this.equipSlot(previousSlot, 1);
		}
	}

	/**
	 * Adds one refill (slotStats +4) to the reserve of the current or previous slot. Unlimited
	 * reserves (-1) are left alone. Returns false for any other slot, so a caller can tell the
	 * pickup was not used.
	 */
	public final boolean consumeSlotAmmo(int slot) {
		if (slot != currentSlot && slot != previousSlot) {
			return false;
		} else {
			if (Game.player.vars[10] != -1 && slot == currentSlot) {
				Game.player.vars[10] += slotStats[currentSlot * 7 + 4];
			} else if (Game.player.vars[18] != -1 && slot == previousSlot) {
				Game.player.vars[18] += slotStats[previousSlot * 7 + 4];
			}
			return true;
		}
	}

	/**
	 * Mode 0 equips a new slot. Only the first equip saves the old slot's ammo into the
	 * vars[17]/vars[18] backup, and the new slot loads full. Mode 1 swaps current and backup ammo
	 * and needs a previous slot.
	 */
	public final void equipSlot(int slot, int mode) {
		if (!this.canSwitchWeapon()) {
		} else {
			switch (mode) {
				case 0:
					if (previousSlot == -1) {
						previousSlot = currentSlot;
						vars[17] = vars[9];
						vars[18] = vars[10];
					}
					currentSlot = slot;
					Game.player.loadSlotStats();
					break;
				case 1:
					// Leaves before the cursor and sound code, so a swap with nothing to swap to
					// has no effect.
					if (previousSlot == -1) return;
					previousSlot = currentSlot;
					currentSlot = slot;
					int swapA = vars[17];
					int swapB = vars[18];
					vars[17] = vars[9];
					vars[18] = vars[10];
					vars[9] = swapA;
					vars[10] = swapB;
					Game.soundFx.play(57, 1);
			}
			if (Game.cursorSprite == null) {
				Game.cursorSprite = new Sprite(Game.imageBank[16], 0, 0);
			}
			int effectFrame = 0;
			boolean showEffect = false;
			// Slot 1 shows cursor frame 52 and resets the animation. The other slots play an equip
			// animation (276 on stairs, 275 otherwise).
			switch (slot) {
				case 0:
					effectFrame = 49;
					showEffect = true;
					break;
				case 1:
					effectFrame = 52;
					this.setAnim(0, -1);
					break;
				case 2:
					effectFrame = 48;
					showEffect = true;
					break;
				case 3:
					effectFrame = 53;
					showEffect = true;
					break;
				case 4:
					effectFrame = 65;
					showEffect = true;
			}
			Game.playSound(13);
			if (showEffect) {
				if (this.onStairs()) {
					this.setAnim(276, 1);
				} else {
					this.setAnim(275, 1);
				}
			}
			Game.cursorSprite.setAnimation(effectFrame, 1);
		}
	}

	public final boolean canSwitchWeapon() {
		// Holding slot 1 in either slot blocks switching, and so does any state outside the listed
		// ground, stair, edge and platform states.
		if (currentSlot == 1 || previousSlot == 1) {
			return false;
		} else if (super.state != 4 && super.state != 1 && super.state != 2 && super.state != 3 && super.state != 71 && super.state != 34 && super.state != 35 && super.state != 6 && super.state != 7) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Swaps the sprite image to bank 0 while keeping the current animation id, then reloads full
	 * ammo. It only runs when vars[16] is 1.
	 */
	public final void refreshArmedSprite() {
		if (vars[16] == 1) {
			int savedAnim = sprite.anim;
			sprite.setImage(Game.imageBank[0]);
			sprite.setAnimation(savedAnim, -1);
			this.loadSlotStats();
		}
	}

	/**
	 * Only from the unarmed flag value 2: changes the image, marks the player armed (vars[16] = 1)
	 * and equips slot 2 with full ammo.
	 */
	public final void setWeaponSprite(int kind) {
		if (vars[16] == 2) {
			int savedAnim = sprite.anim;
			sprite.setImage(Game.imageBank[kind]);
			sprite.setAnimation(savedAnim, -1);
			vars[16] = 1;
			currentSlot = 2;
			this.loadSlotStats();
		}
	}

	/**
	 * Alerts every free kind-1 actor whose bounds overlap the player's.
	 */
	private void alertNearbyActors() {
		for (int i = 0; i < Game.actorCount; ++i) {
			Actor actor;
			if ((actor = Game.actors[i]).kind == 1 && !Actor.isOccupied(actor) && Game.overlaps(actor.bounds, bounds)) {
				actor.alert();
			}
		}
	}

	/**
	 * Sets the entry animation and side effects for the new state, then stores it. Nothing changes
	 * while the player is down (state 19). Cases without an entry leave the animation as it was.
	 */
	public final void changeState(int state) {
		if (super.state == 19) {
		} else {
			switch (state) {
				case 1:
					this.setAnim(0, -1);
					break;
				case 2:
					this.setAnim(1, -1);
					break;
				case 4:
					this.setAnim(7, -1);
					break;
				case 17:
					velX = 0;
					velY = 0;
					super.pushX = 0;
					super.pushY = 0;
					this.refreshFloor();
					if (this.onStairs()) {
						this.setAnim(120, 1);
					} else {
						this.setAnim(119, 1);
					}
					break;
				case 19:
					this.setAnim(36, 1);
					break;
				case 29:
					this.setAnim(93, -1);
					break;
				case 31:
					velX = 0;
					velY = 0;
					super.pushX = 0;
					super.pushY = 0;
					this.setAnim(96, 1);
					break;
				case 32:
					this.setAnim(97, -1);
					break;
				case 33:
					this.setAnim(98, 1);
					break;
				case 39:
				case 40:
					velX = 0;
					velY = 0;
					super.pushX = 0;
					super.pushY = 0;
					int fireAnim = 117;
					// Firing with 39 spends one vars[11] charge (never below 0) and picks the
					// hitFrames animation for the current aim angle. State 40 always uses
					// animation 117.
					if (state == 39) {
						vars[11]--;
						if (vars[11] <= 0) {
							vars[11] = 0;
						}
						int sector = (MathUtil.wrapAngle(aimAngle) + 30) / 60;
						fireAnim = hitFrames[sector];
					}
					this.setAnim(fireAnim, 1);
					break;
				case 41:
					this.setAnim(123, -1);
					if (riding != null && riding.kind == 26) {
						riding.setAnim(1, -1);
					}
					break;
				case 42:
					this.setAnim(142, 1);
					if (riding != null && riding.kind == 26) {
						riding.setAnim(19, 1);
					}
					velY = 0;
					super.pushY = 0;
					break;
				case 43:
					this.setAnim(129, -1);
					if (riding != null && riding.kind == 26) {
						riding.setAnim(7, -1);
					}
					break;
				case 44:
					vars[15] = 6;
					vars[14] = 100 + vars[15];
					velY = 0;
					super.pushY = 0;
					break;
				case 45:
					this.setAnim(132, -1);
					if (riding != null && riding.kind == 26) {
						riding.setAnim(10, -1);
					}
					velY = 0;
					super.pushY = 0;
					super.depth = 10;
					break;
				case 46:
					this.setAnim(133, 1);
					if (riding != null && riding.kind == 26) {
						riding.setAnim(11, 1);
					}
					velX = 0;
					super.pushX = 0;
					velY = 0;
					super.pushY = 0;
					break;
				// Starting a grab sets up the line from the hit point to pendingTarget. pullSpeed
				// is set so the line reaches it when the animation ends. Example: pullTotal 800
				// over 8 steps grows 100 per frame. From a fall, the vertical speed is reversed.
				case 47:
					if (super.state == 29) {
						this.setAnim(181, 1);
						velY = -velY;
					} else {
						this.setAnim(149, 1);
						velX = 0;
						super.pushX = 0;
						velY = 0;
						super.pushY = 0;
					}
					if (pendingTarget != null) {
						pullMode = pendingTarget.vars[1];
						this.updateBox(2);
						grabX = reachBox[0];
						grabY = reachBox[1];
						targetX = reachBox[0];
						targetY = reachBox[1];
						pullTotal = Game.pixelDistance(grabX, grabY, pendingTarget.posX, pendingTarget.posY);
						swayAngle = MathUtil.angleOf(pendingTarget.posX - grabX, pendingTarget.posY - grabY);
						pullSpeed = pullTotal / this.stepCount();
						pullDistance = 0;
					}
					break;
				case 48:
					Game.playSound(16);
					velX = 0;
					super.pushX = 0;
					velY = 0;
					super.pushY = 0;
					this.setAnim(150, -1);
					pullSpeed = 5;
					riding = null;
					break;
				// State 49 falls through to the break, so entering 56 or an unlisted state only
				// changes the state number.
				case 49:
					if (target != null) {
						if (target.posY > posY) {
							this.setAnim(145, 1);
						} else {
							this.setAnim(146, 1);
						}
					}
				case 56:
				default:
					break;
				case 50:
					this.setAnim(155, 1);
					if (this.facingLeft()) {
						velX = 1792;
					} else {
						velX = -1792;
					}
					this.moveWithVelocity();
					break;
				case 52:
					velX = 0;
					super.pushX = 0;
					velY = 0;
					super.pushY = 0;
					this.setAnim(165, 1);
					break;
				case 53:
					velX = 0;
					super.pushX = 0;
					velY = 0;
					super.pushY = 0;
					grabX = super.posX;
					grabY = posY;
					this.setAnim(176, 1);
					break;
				case 54:
					this.setAnim(157, 1);
					break;
				case 55:
					this.setAnim(158, 1);
					break;
				case 57:
					this.setAnim(177, 1);
					break;
				case 58:
					velX = 0;
					super.pushX = 0;
					velY = 0;
					super.pushY = 0;
					this.setAnim(176, 1);
					break;
				case 59:
					this.setAnim(163, 1);
					break;
				case 60:
					this.setAnim(180, -1);
					break;
				case 69:
					Game.player.setAnim(127, 1);
					if (Game.player.riding != null && Game.player.riding.kind == 26) {
						Game.player.riding.setAnim(24, 1);
					}
					super.pushY = 0;
					break;
				// Remembers the interrupted state so that finishAction returns to it after
				// animation 259.
				case 71:
					if (state != super.state) {
						nextState = super.state;
					}
					if (vars[16] == 2) {
						this.setAnim(259, 1);
					} else {
						this.setAnim(259, 1);
					}
			}
			super.state = state;
		}
	}

	/**
	 * Moves each axis in its own moveWithCollision call from the same starting position. Only the
	 * X call (checkLedge true) may add lean or write horizontal velocity.
	 */
	private void moveWithVelocity() {
		int baseX = super.posX;
		int baseY = posY;
		int dx = 0;
		int dy = 0;
		int pushX = 0;
		int pushY = 0;
		if (velX != 0 || super.pushX != 0) {
			this.moveWithCollision(baseX, baseY, velX, 0, super.pushX, 0, true);
		}
		if (velY != 0 || super.pushY != 0) {
			this.moveWithCollision(baseX, baseY, 0, velY, 0, super.pushY, false);
		}
	}

	/**
	 * Moves from (x, y) by the given deltas, handles stair and edge transitions that depend on
	 * state, blocks motion at clip edges and walls, then writes x and y (possibly snapped to a
	 * tile centre) and the possibly changed deltas back to the actor.
	 */
	private void moveWithCollision(int x, int y, int dx, int dy, int pushX, int pushY, boolean checkLedge) {
		int tileKind = this.refreshFloor();
		this.placeAt(pushX, pushY, dx, dy);
		this.updateLeanCache();
		sprite.setPosition(super.drawX, super.drawY);
		this.updateCollisionSprite();
		boolean ledgeFlag = false;
		// States 2 and 14 only check for stepping onto a stair. State 5 handles leaving along
		// stair and edge tiles.
		if (super.state != 2 && super.state != 14) {
			if (super.state == 5) {
				int tileX = (x >> 8) / 20;
				int tileY = (y >> 8) / 20;
				int stepX = 0;
				int stepY = 0;
				if (dx > 0) {
					stepX = 1;
				} else if (dx < 0) {
					stepX = -1;
				}
				if (dy > 0) {
					stepY = 1;
				} else if (dy < 0) {
					stepY = -1;
				}
				// Moving in state 5 toward a blocking neighbour snaps to the current tile centre
				// and turns the move into a step off the stair, or into edge walking (state 6)
				// when the move is sideways to the stair's exit.
				if (Game.tileAt(tileX + stepX, tileY + stepY) == 1 || Game.tileAt(tileX + stepX, tileY + stepY) >= 8 || Game.tileAt(tileX + stepX, tileY + stepY) >= 10) {
					x = tileX * 20 + 10 << 8;
					y = tileY * 20 + 10 << 8;
					switch (tileKind) {
						case 4:
						case 5:
							if (dy < 0 && tileKind == 4) {
								dx = 0;
								dy = 0;
								pushX = 0;
								pushY = 0;
								this.setAnim(9, 1);
								moveDirection = 1;
								super.state = 1;
								break;
							} else if (dy > 0 && tileKind == 5) {
								dx = 0;
								dy = 0;
								pushX = 0;
								pushY = 0;
								this.setAnim(9, 1);
								moveDirection = 3;
								super.state = 1;
								break;
							} else if (dx != 0) {
								if (dx < 0) {
									moveDirection = 2;
								} else if (dx > 0) {
									moveDirection = 4;
								}
								dx = 0;
								dy = 0;
								pushX = 0;
								pushY = 0;
								this.setAnim(54, 1);
								super.state = 6;
								vars[3] = -1;
							}
							break;
						case 6:
						case 7:
							if (dx < 0 && tileKind == 6) {
								dx = 0;
								dy = 0;
								pushX = 0;
								pushY = 0;
								this.setAnim(9, 1);
								moveDirection = 2;
								super.state = 1;
							} else if (dx > 0 && tileKind == 7) {
								dx = 0;
								dy = 0;
								pushX = 0;
								pushY = 0;
								this.setAnim(9, 1);
								moveDirection = 4;
								super.state = 1;
							} else if (dy != 0) {
								if (dy < 0) {
									moveDirection = 1;
								} else if (dy > 0) {
									moveDirection = 3;
								}
								dx = 0;
								dy = 0;
								pushX = 0;
								pushY = 0;
								this.setAnim(54, 1);
								super.state = 6;
								vars[3] = -1;
							}
					}
				}
				// On edge tiles 6 and 7, a vertical move next to the diagonal marker tiles 10 or 9
				// starts a slide to the diagonal tile through startDash.
				if (Game.tileAt(tileX + stepX, tileY + stepY) == 3 || Game.tileAt(tileX + stepX, tileY + stepY) == 2 || Game.tileAt(tileX + stepX, tileY + stepY) >= 8 || Game.tileAt(tileX + stepX, tileY + stepY) >= 10) {
					if (tileKind == 6) {
						if (stepY == -1 && Game.tileAt(tileX - 1, tileY) == 10) {
							this.startDash(-1, -1, x, y, tileX, tileY);
							return;
						}
						if (stepY == 1 && Game.tileAt(tileX, tileY + 1) == 10) {
							this.startDash(1, 1, x, y, tileX, tileY);
							return;
						}
					} else if (tileKind == 7) {
						if (stepY == -1 && Game.tileAt(tileX, tileY - 1) == 9) {
							this.startDash(-1, -1, x, y, tileX, tileY);
							return;
						}
						if (stepY == 1 && Game.tileAt(tileX + 1, tileY) == 9) {
							this.startDash(1, 1, x, y, tileX, tileY);
							return;
						}
					}
				}
			}
		} else if (this.onStairs()) {
			int tileX = (super.posX >> 8) / 20;
			int tileY = (posY >> 8) / 20;
			x = tileX * 20 + 10 << 8;
			y = tileY * 20 + 10 << 8;
			dx = 0;
			pushX = 0;
			dy = 0;
			pushY = 0;
			this.setAnim(5, 1);
			super.state = 4;
			moveDirection = 0;
			ledgeFlag = true;
		}
		// Positive velX checks direction 2, negative checks 0. Positive velY checks 3, negative
		// checks 1. A failed check removes that axis's delta and push.
		if ((this.velX <= 0 || this.canMoveTowardDir(2)) && (this.velX >= 0 || this.canMoveTowardDir(0))) {
		} else {
			dx = 0;
			pushX = 0;
		}
		if ((this.velY <= 0 || this.canMoveTowardDir(3)) && (this.velY >= 0 || this.canMoveTowardDir(1))) {
		} else {
			dy = 0;
			pushY = 0;
		}
		int tileX = (x >> 8) / 20;
		int tileY = (y >> 8) / 20;
		boolean leanFlag = false;
		// While walking sideways with a lean mode, a blocked tile above or below adds a vertical
		// nudge of 1280 (1792 when mounted on kind 26) so the player slides around the obstacle.
		if (checkLedge && !ledgeFlag) {
			if (sideMode == 1) {
				if (!PlayerActor.isWalkableTile(Game.tileAt(tileX, tileY - 1))) {
					dy = -1280;
					if (riding != null && riding.kind == 26) {
						dy = -1792;
					}
					leanFlag = true;
				}
			} else if (sideMode == 2 && !PlayerActor.isWalkableTile(Game.tileAt(tileX, tileY + 1))) {
				dy = 1280;
				if (riding != null && riding.kind == 26) {
					dy = 1792;
				}
				leanFlag = true;
			}
		}
		if (checkLedge) {
			velX = dx;
			super.pushX = pushX;
		}
		// Vertical velocity is written on the Y call, on an X call that added a lean while velY
		// was 0, or after the stair snap.
		if (!checkLedge || (leanFlag && velY == 0) || ledgeFlag) {
			velY = dy;
			super.pushY = pushY;
		}
		super.posX = x;
		posY = y;
	}

	/**
	 * Stores the centre of the diagonal tile as the state-16 target and sets the velocity to a
	 * tenth of the distance. Example: tile (5,3) with (-1,-1) targets (90<<8, 50<<8).
	 */
	private void startDash(int dirX, int dirY, int fromX, int fromY, int tileX, int tileY) {
		vars[6] = (tileX + dirX) * 20 + 10 << 8;
		vars[7] = (tileY + dirY) * 20 + 10 << 8;
		velX = (vars[6] - fromX) / 10;
		velY = (vars[7] - fromY) / 10;
		super.posX = fromX;
		posY = fromY;
		vars[8] = 0;
		super.state = 16;
	}

	/**
	 * A block can be pushed only when the next tile in the direction is type 3 and the tile three
	 * cells away is open. Then the player faces the push and plays animation 42 (or 43 when moving
	 * vertically).
	 */
	private boolean tryMoveToTile(int dir) {
		int tileX = (super.posX >> 8) / 20;
		int tileY = (posY >> 8) / 20;
		int stepX = 0;
		int stepY = 0;
		int pushXa = 0;
		int pushYa = 0;
		int anim = 42;
		switch (dir) {
			case 1:
				stepX = 0;
				stepY = -1;
				pushXa = 0;
				pushYa = -3;
				anim = 43;
				break;
			case 2:
				stepX = -1;
				stepY = 0;
				pushXa = -3;
				pushYa = 0;
				break;
			case 3:
				stepX = 0;
				stepY = 1;
				pushXa = 0;
				pushYa = 3;
				anim = 43;
				break;
			case 4:
				stepX = 1;
				stepY = 0;
				pushXa = 3;
				pushYa = 0;
			default:
				break;
		}
		if (Game.tileAt(tileX + stepX, tileY + stepY) == 3 && Actor.isOpenTile(Game.tileAt(tileX + pushXa, tileY + pushYa))) {
			if (dir == 4) {
				this.turn(false);
			} else if (dir == 2) {
				this.turn(true);
			}
			this.setAnim(anim, 1);
			moveDirection = dir;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The side flags in tileFlags 9 to 12 must show a type-3 neighbour on the side being pushed.
	 * Only the first matching key is tried.
	 */
	private boolean tryPushBlock() {
		this.updateCollisionSprite();
		if (Game.isHeld(8256)) {
			if (tileFlags[11] == 3) {
				return this.tryMoveToTile(4);
			}
		} else if (Game.isHeld(1028)) {
			if (tileFlags[9] == 3) {
				return this.tryMoveToTile(1);
			}
		} else if (Game.isHeld(4112)) {
			if (tileFlags[10] == 3) {
				return this.tryMoveToTile(2);
			}
		} else if (Game.isHeld(2304) && tileFlags[12] == 3) {
			return this.tryMoveToTile(3);
		}
		return false;
	}

	/**
	 * Tile types 0, 2 and 3 count as walkable for the lean probes.
	 */
	private static boolean isWalkableTile(int tile) {
		if (tile == 3 || tile == 2 || tile == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the walk animation. Reversing while a target is locked, pushCounter is negative and
	 * this is a walk starts push state 10 at 1024 instead of turning.
	 */
	private int handleSideSwing(boolean left, boolean isWalk, int speed) {
		boolean facingLeft = (super.flags & 1) != 0;
		boolean turning = false;
		if (left && !facingLeft || !left && facingLeft) {
			turning = true;
		}
		if (target != null && pushCounter < 0 && turning && isWalk) {
			if (left) {
				this.velX = -1024;
			} else {
				this.velX = 1024;
			}
			super.state = 10;
			pushCounter = 0;
			return 2;
		} else {
			if (pushCounter >= 0) {
				pushCounter = 0;
			}
			if (left) {
				this.velX = -speed;
			} else {
				this.velX = speed;
			}
			this.turn(left);
			this.faceSide(left);
			return 4;
		}
	}

	/**
	 * Probes the tile beyond the leading edge, 10 pixels to either side of centre: one tile ahead,
	 * or four when mounted on kind 26. It updates the lean mode unless riding the kind-4 ride with
	 * animation 58.
	 */
	private void faceSide(boolean left) {
		int tileX = ((super.posX >> 8) + 10) / 20;
		int tileY = (posY >> 8) / 20;
		if (left) {
			tileX = ((super.posX >> 8) - 10) / 20;
		}
		int lean = 0;
		int reach = 1;
		if (riding != null && riding.kind == 26) {
			reach = 4;
		}
		int tileKind;
		if (left) {
			tileKind = Game.tileAt(tileX - reach, tileY);
		} else {
			tileKind = Game.tileAt(tileX + reach, tileY);
		}
		if (riding != null && riding.kind == 4 && riding.animId() == 58) {
			return;
		} else {
			this.updateLeanFromTiles(tileKind, tileX, tileY);
		}
	}

	/**
	 * Scans up to two tiles up and down for walkable tiles and leans toward the nearer one, with
	 * ties going down (mode 2). Example: up 1, down 3 gives 2. A blocked probe tile clears the
	 * lean.
	 */
	private void updateLeanFromTiles(int tile, int tileX, int tileY) {
		if (sideMode == 0 && PlayerActor.isWalkableTile(tile)) {
			int upDist = 3;
			int step;
			for (step = 1; step <= 2; ++step) {
				if (PlayerActor.isWalkableTile(Game.tileAt(tileX, tileY - step))) {
					upDist = step;
					break;
				}
			}
			int downDist = 3;
			if (sideMode == 0) {
				for (step = 1; step <= 2; ++step) {
					if (PlayerActor.isWalkableTile(Game.tileAt(tileX, tileY + step))) {
						downDist = step;
						break;
					}
				}
			}
			if (upDist <= downDist) {
				sideMode = 2;
			} else if (upDist > downDist) {
				sideMode = 1;
			}
		} else if (!PlayerActor.isWalkableTile(tile)) {
			sideMode = 0;
		}
	}

	/**
	 * Direction codes: 0 hurt box left, 1 bounds top, 2 hurt box right, 3 hurt box bottom, each
	 * compared in pixels with clipBounds. Vertical moves also check three tile flags along the
	 * edge; horizontal moves check one.
	 */
	private boolean canMoveTowardDir(int dir) {
		if (riding != null && riding.kind == 4 && riding.animId() == 58) {
			if (posY >= riding.bounds[1] && posY <= riding.bounds[3]) {
				return true;
			} else {
				return false;
			}
		} else {
			switch (dir) {
				case 0:
					if (hurtBox[0] >> 8 <= clipBounds[0]) {
						return false;
					}
					break;
				case 1:
					if (bounds[1] >> 8 <= clipBounds[1]) {
						return false;
					}
					break;
				case 2:
					if (hurtBox[2] >> 8 >= clipBounds[2]) {
						return false;
					}
					break;
				case 3:
					if (hurtBox[3] >> 8 >= clipBounds[3]) {
						return false;
					}
			}
			if (dir == 1) {
				if (tileFlags[1] == 0 || tileFlags[1] == 2 || tileFlags[1] == 3 || tileFlags[4] == 0 || tileFlags[4] == 2 || tileFlags[4] == 3 || tileFlags[5] == 0 || tileFlags[5] == 2 || tileFlags[5] == 3) {
					return false;
				}
			} else if (dir == 3) {
				if (tileFlags[3] == 0 || tileFlags[3] == 2 || tileFlags[3] == 3 || tileFlags[6] == 0 || tileFlags[6] == 2 || tileFlags[6] == 3 || tileFlags[7] == 0 || tileFlags[7] == 2 || tileFlags[7] == 3) {
					return false;
				}
			} else if (tileFlags[dir] == 0 || tileFlags[dir] == 2 || tileFlags[dir] == 3) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Only an idle kind-19 actor with vars[0] 21 counts, and only while the player is standing
	 * still.
	 */
	private boolean isPullable(Actor other) {
		if (other.kind == 19 && other.sprite != null && other.vars[0] == 21 && other.animId() == 0 && velX == 0 && velY == 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isInRange160(Actor other) {
		if (Game.distanceTo(other, this) <= 160) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Distance is measured from the view centre (view origin plus 120, 160) in special aim mode,
	 * and from the player otherwise. A listed kind passes if it is not disabled and is acquirable
	 * or within reach.
	 */
	private boolean isTargetable(Actor other) {
		int dist;
		if (this.isSpecialMode()) {
			int viewPX = Game.viewX + 120 << 8;
			int viewPY = Game.viewY + 160 << 8;
			dist = Game.pixelDistance(other.posX, other.posY, viewPX, viewPY);
		} else {
			dist = Game.distanceTo(other, this);
		}
		if (other.kind == 1 && Game.overlaps(other.bounds, Game.camera) && other.vars[35] != 2 && other.state != 7 && (other.animId() == 100 || other.vars[19] != 34 && other.state != 40) && (other.flags & 0x20) == 0 || this.isPullable(other) || other.kind == 11 && other.vars[23] == 1 || other.kind == 22 && (Game.player.isSpecialMode() || !other.isLocked() || other.isOpen()) || other.kind == 21 && (other.state == 2 || other.state == 3) || other.kind == 12 || other.kind == 27 || other.kind == 28 || other.kind == 31 && (Actor.isPushState(other.state) || Actor.isPullState(other.state))) {
			if (Actor.isDisabled(other)) {
				return false;
			} else if (this.isAcquirable(other) || this.isWithinReach(other, dist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Guarded kind-1 actors are out of reach unless the player is mounted. Otherwise the reach is
	 * 40.
	 */
	private boolean isWithinReach(Actor other, int dist) {
		if (other.kind == 1 && other.isGuarded() && !this.isMounted()) {
			return false;
		} else if (dist <= 40) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Special aim and state 43 acquire in any direction; otherwise only actors the player faces.
	 */
	private boolean isAcquirable(Actor other) {
		if (this.isSpecialMode()) {
			return true;
		} else if (super.state == 43) {
			return true;
		} else {
			return this.isFacing(other);
		}
	}

	/**
	 * Returns the distance when it is within limit, or -1. Outside special aim it also rejects by
	 * the angle of the absolute distDeltaX/Y from the last angleToTarget call, compared against
	 * MathUtil.randomUpTo(180).
	 */
	private int rangeToTarget(Actor other, int limit) {
		int aimX = super.posX;
		int aimY = posY;
		if (this.isSpecialMode()) {
			aimX = Game.viewX + 120 << 8;
			aimY = Game.viewY + 160 << 8;
		}
		int dist;
		if ((dist = Game.pixelDistance(other.posX, other.posY, aimX, aimY)) > limit) {
			return -1;
		} else {
			int angleLimit = MathUtil.randomUpTo(180);
			if (!this.isSpecialMode() && MathUtil.angleOf(MathUtil.absOf(distDeltaX), MathUtil.absOf(distDeltaY)) > angleLimit) {
				return -1;
			} else {
				return dist;
			}
		}
	}

	/**
	 * Computes the aim angle with offsets for each kind: a kind-4 actor adds 7680 to the Y delta,
	 * and a kind-1 actor in state 40 shifts X by ±11520. The deltas are kept in the statics for
	 * rangeToTarget.
	 */
	private int angleToTarget(Actor other, int fromX, int fromY) {
		int offsetX = 0;
		int offsetY = 0;
		if (other.kind == 4) {
			offsetX = 7680;
		}
		if (other.kind == 1) {
			if (other.state == 40) {
				if (this.facingLeft()) {
					offsetY = -11520;
				} else {
					offsetY = 11520;
				}
				offsetX = 6400;
			} else if (other.vars[11] > 0 && other.vars[11] != 100) {
				// A kind-1 actor with partial vars[11] raises the aim point in proportion.
				// Example: range 10000 at vars[11] 40 offsets 6000.
				offsetX = other.range * (100 - other.vars[11]) / 100;
			}
		} else if (other.kind == 22) {
			if (other.isOpen()) {
				offsetX = 0;
			} else {
				offsetX = 5120;
			}
		} else if (other.kind == 21) {
			offsetX = 5120;
		} else if (other.kind == 12) {
			offsetX = 4096;
		} else if (other.kind == 19 && other.vars[0] == 21) {
			offsetX = other.bounds[3] - other.bounds[1] >> 1;
		}
		distDeltaX = other.posX + offsetY - fromX;
		distDeltaY = other.posY - (fromY - offsetX);
		return MathUtil.angleOf(distDeltaX, distDeltaY);
	}

	/**
	 * Targeting pauses during scripted, grab and summon states, and while carrying a kind-6 actor.
	 * Special aim always allows it.
	 */
	private boolean canAcquireTargets() {
		if (this.isSpecialMode()) {
			return true;
		} else if (super.state != 0 && super.state != 15 && super.state != 8 && super.state != 18 && super.state != 31 && super.state != 32 && super.state != 33 && super.state != 47 && super.state != 48 && super.state != 58) {
			if (carriedActor != null && carriedActor.kind == 6) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds nearbyActors and pendingTarget from all actors each frame, then lets chooseTarget
	 * pick. When paused, target is cleared, except in summon or prompt states, which keep it, and
	 * pendingTarget is also kept in the grab states 47 and 48.
	 */
	private void refreshTargets() {
		if (this.canAcquireTargets()) {
			pendingTarget = null;
			if (target != null && ((target.flags & 0x8000) != 0 || target.kind == 1 && target.vars[9] <= 0 || target.kind == 11 && target.vars[1] <= 0 || target.kind == 21 && target.state != 2 && target.state != 3)) {
				target = null;
			}
			for (int i = 0; i < nearbyActors.length; ++i) {
				nearbyActors[i] = null;
			}
			nearbyCount = 0;
			// Search radius 240, or 100 around the view centre in special aim.
			int bestDist = 240;
			if (this.isSpecialMode()) {
				bestDist = 100;
			}
			int rangeVal;
			for (int i = 0; i < Game.actorCount; ++i) {
				if (Game.actors[i] != null && this.isTargetable(Game.actors[i])) {
					rangeVal = this.rangeToTarget(Game.actors[i], bestDist);
					if (Game.actors[i].kind == 28 && Actor.actorBusy != 0) {
						rangeVal = -1;
					}
					if (rangeVal != -1) {
						// A kind-28 grab point counts only if it is at least 60 away and above the
						// player. Its distance then becomes the radius for later actors. Other
						// actors fill nearbyActors until it is full.
						if (pendingTarget == null && Game.actors[i].kind == 28 && rangeVal >= 60 && Game.actors[i].posY < posY && Game.actors[i].vars[1] != 2 && Game.actors[i].vars[1] != 3) {
							pendingTarget = Game.actors[i];
							bestDist = rangeVal;
						} else if (Game.actors[i].kind != 28 && nearbyCount < nearbyActors.length) {
							nearbyActors[nearbyCount++] = Game.actors[i];
						}
					}
				}
			}
			this.chooseTarget();
		} else if (super.state != 18 && super.state != 31 && super.state != 32) {
			target = null;
			if (super.state != 47 && super.state != 48) {
				pendingTarget = null;
			}
		}
	}

	/**
	 * Keeps or replaces the current target. Special aim prefers the closest idle vars[0] 21 actor
	 * to the view centre, press 524288 cycles to the nearest actor no closer than the current one,
	 * and with no target the nearest in range is taken.
	 */
	private void chooseTarget() {
		int i;
		int bestIdx;
		if (target != null) {
			if (!this.isAcquirable(target)) {
				target = null;
			}
			if (nearbyCount < 1) {
				target = null;
			}
			if (this.isSpecialMode() && nearbyCount > 0) {
				bestIdx = -1;
				int viewPX = Game.viewX + 120 << 8;
				int viewPY = Game.viewY + 160 << 8;
				int bestDist = Game.pixelDistance(viewPX, viewPY, target.posX, target.posY);
				Actor bestActor = target;
				for (i = 0; i < nearbyCount; ++i) {
					int candDist = Game.pixelDistance(viewPX, viewPY, nearbyActors[i].posX, nearbyActors[i].posY);
					if (nearbyActors[i].vars[0] == 21 && nearbyActors[i].vars[1] == 0) {
						if (bestActor.vars[0] != 21 || bestActor.vars[1] != 0) {
							bestDist = candDist;
							bestIdx = i;
							bestActor = nearbyActors[i];
						} else if (candDist < bestDist) {
							bestDist = candDist;
							bestIdx = i;
							bestActor = nearbyActors[i];
						}
					} else if (candDist < bestDist) {
						if (bestActor.vars[0] == 21 && bestActor.vars[1] == 0) {
							continue;
						}
						bestDist = candDist;
						bestIdx = i;
						bestActor = nearbyActors[i];
					}
				}
				if (bestIdx != -1) {
					target = nearbyActors[bestIdx];
				}
			} else if (target != null && nearbyCount > 1 && Game.wasPressed(524288)) {
				bestIdx = -1;
				int bestDist = 240;
				int candDist = 0;
				int baseDist = Game.pixelDistance(super.posX, posY, target.posX, target.posY);
				for (i = 0; i < nearbyCount; ++i) {
					if (nearbyActors[i] != null && nearbyActors[i].uid != target.uid && (candDist = Game.pixelDistance(super.posX, posY, nearbyActors[i].posX, nearbyActors[i].posY)) >= baseDist && bestDist > candDist) {
						bestDist = candDist;
						bestIdx = i;
					}
				}
				// bestDist still 240 means nothing farther was found, so the nearest acquirable
				// actor in range is taken instead.
				if (bestDist == 240) {
					int scan = 240;
					for (i = 0; i < nearbyCount; ++i) {
						if (nearbyActors[i] != null && this.isAcquirable(nearbyActors[i]) && (candDist = this.rangeToTarget(nearbyActors[i], scan)) != -1) {
							scan = candDist;
							bestIdx = i;
						}
					}
				}
				if (bestIdx == -1) {
					target = null;
				} else {
					target = nearbyActors[bestIdx];
				}
			}
			if (target != null) {
				aimAngle = this.angleToTarget(target, super.posX, posY);
			}
		}
		if (nearbyCount != 0 && target == null) {
			int bestDist = 240;
			int bestIdx2 = -1;
			int hitDist;
			for (int j = 0; j < nearbyCount; ++j) {
				if (nearbyActors[j] != null && this.isAcquirable(nearbyActors[j]) && (hitDist = this.rangeToTarget(nearbyActors[j], bestDist)) != -1) {
					bestDist = hitDist;
					bestIdx2 = j;
				}
			}
			if (bestIdx2 == -1) {
				target = null;
			} else {
				target = nearbyActors[bestIdx2];
				aimAngle = this.angleToTarget(target, super.posX, posY);
			}
		}
	}

	private void startFire() {
		if (!canAct) {
		} else {
			this.changeState(39);
		}
	}

	/**
	 * Starts an attack in state 3 and remembers the state to return to, unless it came from 3
	 * itself. A close, standing kind-1 target gets a melee finisher in state 20 instead. With no
	 * ammo the player falls straight back to the queued state.
	 */
	private void beginAim(int action) {
		if (!canAct) {
		} else {
			super.state = 3;
			range = 12800;
			if (action != 3) {
				this.nextState = action;
			}
			int stepCount = 0;
			if (currentSlot != -1) {
				// The slot's +3 entry is both the animation's step parameter and the ammo spent at
				// the end.
				stepCount = slotStats[7 * currentSlot + 3];
			}
			if (target == null) {
				if (vars[9] <= 0) {
					super.state = this.nextState;
					return;
				}
				if (this.nextState == 4) {
					this.setAnim(15, stepCount);
				} else {
					this.setAnim(11, stepCount);
				}
				// Without a target, the angle comes from facing: randomUpTo(0) facing one way,
				// randomUpTo(180) when flag bit 0 is set.
				aimAngle = MathUtil.randomUpTo(0);
				if ((super.flags & 1) != 0) {
					aimAngle = MathUtil.randomUpTo(180);
				}
			} else {
				int aimZoneVal = Game.distanceTo(target, this);
				// A melee needs a kind-1 target within 40 that is not down, guarded or busy and is
				// at full or unset vars[11] (or the player's vars[14] between 1 and 99), and the
				// queued state must be a ground or rest state.
				if (target.kind == 1 && target.state != 39 && !target.isDead() && !target.isGuarded() && target.state != 40 && aimZoneVal <= 40 && (target.vars[11] == 100 || target.vars[11] == -1 || vars[14] > 0 && vars[14] < 100) && (this.nextState == 1 || this.nextState == 2 || this.nextState == 4 || this.nextState == 37 || this.nextState == 36)) {
					velX = 0;
					velY = 0;
					if (!this.isFacing(target)) {
						if (this.facingLeft()) {
							this.turn(false);
						} else {
							this.turn(true);
						}
					}
					int animVal = 22;
					if (Game.luckyRoll && vars[16] == 1 && MathUtil.randomBetween(0, 100) % 2 == 1) {
						animVal = 256;
					}
					if (this.nextState == 37 || this.nextState == 36) {
						animVal = 258;
					}
					if (animVal != 22) {
						Game.playSound(39);
					}
					this.setAnim(animVal, 1);
					super.state = 20;
					target.state = 21;
					++Game.counters[3];
					return;
				}
				if (vars[9] <= 0) {
					super.state = this.nextState;
					return;
				}
				int aimVal = (MathUtil.wrapAngle(aimAngle) + 15) / 30;
				if (this.nextState != 4 && this.nextState != 70) {
					this.setAnim(attackFramesA[aimVal], stepCount);
				} else {
					this.setAnim(attackFramesB[aimVal], stepCount);
				}
				Actor.actorBusy = 2;
				shotLanded = true;
				if (!target.isFacing(this)) {
					shotLanded = false;
				}
			}
			shotAngle = aimAngle;
			vars[9] -= slotStats[7 * currentSlot + 3];
		}
	}

	/**
	 * Starts a reload when the magazine is empty in an ordinary state. On foot it stops and enters
	 * state 17. While mounted (41/43) the refill is immediate. Empty magazine and reserve zero
	 * both outside slot 1.
	 */
	private void updateBurstEffect() {
		if (!Game.cutscene && currentSlot != -1) {
			if (vars[10] <= 0 && vars[9] <= 0 && currentSlot != 1) {
				vars[9] = 0;
				vars[10] = 0;
			} else if (super.state == 32 || super.state == 33 || super.state == 31) {
			} else {
				if (vars[9] <= 0 && super.state != 0 && super.state != 17 && super.state != 3 && super.state != 20 && super.state != 19 && super.state != 11 && super.state != 53 && super.state != 58 && super.state != 59 && !this.isSpecialMode()) {
					Game.playSound(13);
					if (super.state != 41 && super.state != 43) {
						velX = 0;
						velY = 0;
						if (super.state == 4) {
							this.setAnim(7, -1);
							nextState = 4;
						} else {
							this.setAnim(0, -1);
							if (super.state != 34 && super.state != 35) {
								nextState = 1;
							} else {
								nextState = 34;
							}
						}
						this.changeState(17);
					} else if (vars[10] <= slotStats[currentSlot * 7 + 0] - vars[9] && vars[10] != -1) {
						vars[9] += vars[10];
						vars[10] = 0;
					} else {
						if (vars[10] != -1) {
							vars[10] -= slotStats[currentSlot * 7 + 0] - vars[9];
						}
						vars[9] = slotStats[currentSlot * 7 + 0];
					}
					// Shows reload effect 31 on the dust layer. hasAmmoReady waits for it to
					// finish before the mounted player can fire again.
					if (dust == null) {
						dust = new Sprite(Game.imageBank[7], super.drawX, super.drawY);
					} else if (dust.imageId != Game.imageBank[7]) {
						dust.setImage(Game.imageBank[7]);
					}
					this.updateLeanCache();
					dust.setPosition(super.drawX, super.drawY);
					dust.setAnimation(31, 1);
					vars[13] = slotStats[7 * currentSlot + 2];
				}
			}
		}
	}

	/**
	 * Enters the queued state with its resting animation, defaulting to idle. A moving kind-23
	 * ride forces the platform state 34, and queue 37 resolves to idle and drops the ride.
	 */
	private void finishAction() {
		if (nextState < 0) {
			nextState = 1;
		}
		if (riding != null && riding.kind == 23 && riding.velY != 0) {
			nextState = 34;
		}
		switch (nextState) {
			case 1:
				this.setAnim(0, -1);
				if (riding != null && riding.kind == 104 && riding.vars[2] == 10) {
					riding = null;
				}
				break;
			case 4:
				this.setAnim(7, -1);
				break;
			case 7:
				this.setAnim(54, -1);
				break;
			case 34:
				this.setAnim(0, -1);
				break;
			case 37:
				this.setAnim(0, -1);
				nextState = 1;
				riding = null;
				break;
			default:
				break;
		}
		super.state = nextState;
		nextState = -1;
	}

	/**
	 * Enemies of the listed vars[0] types that reach within the player's range and are inside the
	 * sightBox deal their damage once. Setting their state to 2 stops a repeat hit. The scan stops
	 * at the first null entry.
	 */
	private void autoAttackNearby() {
		if (Game.gamePaused) {
		} else {
			if (super.state != 9 && super.state != 19 && super.state != 20 && super.state != 39 && super.state != 40 && super.state != 48 && super.state != 47 && super.state != 24 && super.state != 18) {
				for (int i = 0; i < Game.enemyCount; ++i) {
					if (Game.enemies[i] == null) break;
					if ((Game.enemies[i].vars[0] == 1 || Game.enemies[i].vars[0] == 8 || Game.enemies[i].vars[0] == 9 || Game.enemies[i].vars[0] == 5 || Game.enemies[i].vars[0] == 10 || Game.enemies[i].vars[0] == 12) && Game.enemies[i].range <= range && Game.enemies[i].state != 2 && Game.actorInBox(Game.enemies[i], sightBox)) {
						int kindIdx = Game.enemies[i].vars[0];
						this.takeHit(Game.enemies[i], Actor.damageFor(kindIdx), 0);
						Game.enemies[i].state = 2;
					}
				}
			}
		}
	}

	/**
	 * Regains one point of vars[2] per frame, up to the cap vars[1], once hitCooldown has run out.
	 * It is clamped back if it is over the cap.
	 */
	private void regenStamina() {
		if (vars[2] < vars[1] && hitCooldown-- < 0) {
			++vars[2];
		} else if (vars[2] >= vars[1]) {
			vars[2] = vars[1];
		}
	}

	/**
	 * Ignored while paused, during immunity, while down or grabbing, and in special aim. Carrying
	 * a kind-6 actor halves damage, and kind 5 empties vars[2]. At zero the player goes down
	 * (mounted uses 46).
	 */
	final void takeHit(Actor other, int damage, int kind) {
		if (Game.gamePaused) {
		} else if (cooldownTicks > 0) {
		} else if (super.state != 9 && super.state != 19 && super.state != 48 && super.state != 47 && (super.state != 18 || Game.player.carriedActor != null && Game.player.carriedActor.kind == 20) && !this.isSpecialMode()) {
			Game.rumble(5);
			hitCooldown = 30;
			Game.playSound(23);
			Game.shakeScreen();
			if (carriedActor != null && carriedActor.kind == 6) {
				damage >>= 1;
			}
			vars[2] -= damage;
			if (kind == 5) {
				vars[2] = 0;
			}
			if (vars[2] <= 0) {
				vars[2] = 0;
				if (this.isMounted()) {
					this.changeState(46);
				} else {
					this.changeState(19);
				}
				Game.endCombat();
			} else {
				if (riding != null && riding.kind == 104 && riding.vars[2] == 2) {
					return;
				}
				// Knockback reactions are skipped in scripted states and on a kind-26 mount unless
				// kind is 9. Kinds 2, 7 and 8 play a hit animation in state 9, and kind 3 bounces
				// off a kind-13 source.
				if (super.state != 8 && super.state != 11 && super.state != 13 && super.state != 17 && (riding == null || riding.kind != 26 || kind == 9) && super.state != 18) {
					switch (kind) {
						case 2:
							if (other.posX < super.posX) {
								this.turn(true);
							} else {
								this.turn(false);
							}
							this.setAnim(26, 1);
							super.state = 9;
							break;
						case 3:
							if (other.kind == 13) {
								if (other.vars[1] == 0) {
									if (velY < 0) {
										velY = 1280;
									} else if (velY > 0) {
										velY = -1280;
									} else if (velY == 0) {
										if (other.posY > posY) {
											velY = -1280;
										} else {
											velY = 1280;
										}
									}
								} else {
									if (velX < 0) {
										this.turn(true);
										velX = 3584;
									} else if (velX > 0) {
										this.turn(false);
										velX = -3584;
									} else if (velX == 0) {
										if ((super.flags & 1) != 0) {
											velX = 3584;
										} else {
											velX = -3584;
										}
									} else if (velY < 0) {
										this.turn(false);
										velX = -3584;
									} else if (velY > 0) {
										this.turn(true);
										velX = 3584;
									}
								}
							}
							this.setAnim(25, 1);
							super.state = 9;
							break;
						case 7:
							this.setAnim(26, 1);
							super.state = 9;
							break;
						case 8:
							this.setAnim(25, 1);
							super.state = 9;
							break;
						case 9:
							// Kind 9 pushes the player 3584 vertically away from the source when
							// the wall 30 pixels away on that side is a non-zero type other than 2
							// or 3.
							int tileX = super.posX >> 8;
							int tileY = posY >> 8;
							int wallKind;
							if (other.posY > posY && other.kind != 5) {
								if ((wallKind = Game.wallKindAt(tileX, tileY - 30)) != 0 && wallKind != 3 && wallKind != 2) {
									super.pushY = -3584;
								}
							} else if ((wallKind = Game.wallKindAt(tileX, tileY + 30)) != 0 && wallKind != 3 && wallKind != 2) {
								super.pushY = 3584;
							}
							break;
						default:
							if (!comboStarted) {
								comboStarted = true;
								comboTimer = 6;
							}
							if (other != null && other.kind == 2 && (other.vars[3] < 0 && this.facingLeft() || other.vars[3] > 0 && !this.facingLeft()) && target == null && super.state == 1) {
								super.flags ^= 1;
							}
					}
				}
				if (super.state == 18) {
					addStatusCooldown(5);
				}
			}
		}
	}

	/**
	 * True only when calls are allowed, outside special aim, with input free, on a stage other
	 * than 6 and not mounted.
	 */
	final boolean canUseSkill() {
		if (callAllowed && !this.isSpecialMode() && !Game.isInputLocked() && Game.stage != 6 && !this.isMounted()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Action 38 enters special aim. Without a carried actor a summon starts when vars[19] has
	 * reached 10, and that charge is spent. Carrying a kind-20 actor starts summon mode 1.
	 */
	final void requestAction(int action) {
		if (!canAct) {
		} else {
			velX = 0;
			velY = 0;
			if (action != 18) {
				this.nextState = action;
			}
			if (action == 38) {
				this.enterSpecialAim();
			} else if (carriedActor == null) {
				if (callAllowed && Game.player.vars[19] >= 10) {
					this.startSummon(0);
					Game.player.vars[19] = 0;
				}
			} else if (carriedActor.kind == 20) {
				this.startSummon(1);
			}
		}
	}

	/**
	 * Mode 1 counts one point per 40 pixels between the carried actor and a spot 40 pixels to the
	 * player's side of it. Example: player at 300 pixels, carried at 100: |300-40-100| = 160, so 4
	 * points.
	 */
	private void startSummon(int mode) {
		summonPhase = 0;
		this.setAnim(57, 1);
		super.state = 18;
		summonCount = 11;
		summonMode = mode;
		if (mode == 1) {
			if (carriedActor != null) {
				int offsetX = 10240;
				if (super.posX - carriedActor.posX > 0) {
					offsetX = -10240;
				}
				summonCount = (MathUtil.absOf(super.posX + offsetX - carriedActor.posX) >> 8) / 40;
			} else {
				summonCount = 8;
			}
		}
	}

	/**
	 * Phase 0 waits for the start animation (mode 0) or goes to phase 3 (mode 1). Phase 4 lays out
	 * points and goes to 1, which releases phase 2 once the attack actor is gone. Phase 2 spawns
	 * one point per frame and finishes after 16 idle frames.
	 */
	private void runSummonSequence() {
		switch (summonPhase) {
			case 0:
				if (summonMode == 1) {
					this.setAnim(54, -1);
					summonPhase = 3;
				} else if (sprite.isDone()) {
					this.setAnim(54, -1);
					summonPhase = 2;
					summonIndex = 0;
					this.placeSummonPoints();
				}
				break;
			case 1:
				if (target == null || target.vars[0] == 1) {
					summonPhase = 2;
					Game.bossSpawned = true;
					if (Game.bossFacingRight) {
						Game.bossX = 334;
					} else {
						Game.bossX = -94;
					}
					Game.bossY = 160;
					dust = null;
					target = null;
					waitFrames = 0;
				}
				break;
			case 2:
				if (!Game.bossSpawned) {
					if (carriedActor != null) {
						Game.playTrack(1);
					}
					if (waitFrames == 0 && summonIndex == 0 && summonMode == 1) {
						Game.setHint(2);
					}
					++waitFrames;
					if (waitFrames > 16) {
						Game.endCombat();
					}
					// Each frame spawns one projectile from the camera top, carrying its landing
					// point in vars[15] and vars[16].
					if (summonIndex < summonCount) {
						int spawnPosY = Game.camera[1] + 1280;
						Actor spawned = Game.spawnProjectile(6, 64, summonPoints[summonIndex * 2], spawnPosY, 20, summonPoints[summonIndex * 2], spawnPosY, false, 0);
						spawnX = summonPoints[summonIndex * 2];
						if (spawned != null) {
							spawned.vars[15] = summonPoints[summonIndex * 2];
							spawned.vars[16] = summonPoints[summonIndex * 2 + 1];
						}
						++summonIndex;
						if (summonIndex >= summonCount) {
							waitFrames = 0;
						}
					} else if (waitFrames > 16) {
						if (carriedActor != null) {
							carriedActor.remove();
							carriedActor = null;
						}
						Game.cameraMode = 64;
						this.finishAction();
					}
				}
				break;
			case 3:
				// The timer only runs while the carried actor is within 160 pixels of the view,
				// and it tracks that actor's position.
				if (carriedActor == null || MathUtil.absOf(Game.viewX - (carriedActor.posX >> 8)) < 160) {
					if (carriedActor != null) {
						spawnX = carriedActor.posX;
						spawnY = carriedActor.posY;
					}
					timerMs -= MathUtil.frameTime;
				}
				break;
			case 4:
				summonIndex = 0;
				timerMs = 0;
				summonPhase = 1;
				this.layoutSummonPoints();
				target = createAttackActor();
		}
	}

	/**
	 * Spreads the points 20 pixels apart from the camera's left edge plus 20, at heights from 160
	 * to 320 pixels below its top, clamped into the camera rectangle.
	 */
	private void placeSummonPoints() {
		if (summonCount > summonPoints.length >> 1) {
			summonPoints = null;
			summonPoints = new int[summonCount << 1];
		}
		int baseX = (Game.camera[0] >> 8) + 20;
		int baseY = (Game.camera[1] >> 8) + 160;
		for (int i = 0; i < summonCount; ++i) {
			int px = baseX + i * 20;
			int py = baseY + MathUtil.randomBetween(0, 160);
			int clampedX = Game.clampToRange(px, Game.camera[0] >> 8, Game.camera[2] >> 8);
			int clampedY = Game.clampToRange(py, Game.camera[1] >> 8, Game.camera[3] >> 8);
			summonPoints[i * 2] = clampedX << 8;
			summonPoints[i * 2 + 1] = clampedY << 8;
		}
	}

	/**
	 * Lines the points up from spawnX and spawnY, 20 apart (40 in mode 1), away from the facing
	 * side, alternating up to 40 pixels above and below. On stage 2, while fleeing, the later half
	 * is raised to the camera top plus 20.
	 */
	private void layoutSummonPoints() {
		if (summonCount > summonPoints.length >> 1) {
			summonPoints = null;
			summonPoints = new int[summonCount << 1];
		}
		int spacing = 20;
		boolean fromRight = this.facingLeft();
		if (summonMode == 1) {
			spacing = 40;
			if (carriedActor != null) {
				fromRight = carriedActor.posX > super.posX;
			}
		}
		Game.bossFacingRight = fromRight;
		for (int i = 0; i < summonCount; ++i) {
			int tileBaseX = spawnX >> 8;
			int tileBaseY = spawnY >> 8;
			int px = tileBaseX + i * spacing;
			if (fromRight) {
				px = tileBaseX - i * spacing;
			}
			int py = tileBaseY + MathUtil.randomBetween(0, 40);
			if (i % 2 == 0) {
				py = tileBaseY - MathUtil.randomBetween(0, 40);
			}
			int clampedX = Game.clampToRange(px, clipBounds[0], clipBounds[2]);
			int clampedY = Game.clampToRange(py, Game.camera[1] >> 8, Game.camera[3] >> 8);
			if (Game.stage == 2 && Game.player.fleeing && i > summonCount >> 1) {
				clampedY = (Game.camera[1] >> 8) + 20;
			}
			summonPoints[i * 2] = clampedX << 8;
			summonPoints[i * 2 + 1] = clampedY << 8;
		}
	}

	/**
	 * Formats milliseconds as seconds, tenths and hundredths. Example: 12345 gives "12 . 34",
	 * drawn 40 pixels above the projected anchor.
	 */
	final void drawTimer(Graphics graphics) {
		int secs = timerMs / 1000;
		int tenths = timerMs / 100 % 10;
		int hundredths = timerMs / 10 % 10;
		String label = new StringBuffer().append(secs).append(" . ").append(tenths).append(hundredths).toString();
		int screenX = Game.projectX(spawnX);
		int screenY = Game.projectY(spawnY);
		Game.fonts[6].drawString(graphics, label, screenX, screenY - 40, 17);
	}

	private static Actor createAttackActor() {
		short[] spec = new short[4];
		spec[0] = 18;
		spec[1] = -1;
		spec[2] = 0;
		spec[3] = 0;
		return Actor.createActor(18, spec);
	}

	/**
	 * Each held direction sets a 7-pixel scroll on its axis. The later check wins when opposite
	 * keys are both held.
	 */
	private void readDirectionInput() {
		if (Game.isHeld(4242)) {
			cursorDX = -7;
		}
		if (Game.isHeld(8776)) {
			cursorDX = 7;
		}
		if (Game.isHeld(1038)) {
			cursorDY = -7;
		}
		if (Game.isHeld(2944)) {
			cursorDY = 7;
		}
	}

	/**
	 * Phase 0 scrolls the view by input (with an idle drift when no key is held) and, on press
	 * 16416, acts on the actor under the cursor. Phase 2 is a short settle after acting. Phase 3
	 * steers the view 5 pixels per frame to the target. Phase 1 exits.
	 */
	private void runAimMode() {
		switch (summonPhase) {
			case 0:
				if (Game.isHeld(1) || Game.gameState() == 8) {
					summonPhase = 1;
				} else {
					if (Game.isHeld(16350)) {
						idleTicks = 0;
						driftY = 0;
						driftX = 0;
						this.readDirectionInput();
					} else {
						if (idleTicks == 0) {
							driftY = driftY <= 0 ? 1 : -1;
							driftX = driftX <= 0 ? 1 : -1;
							driftX *= MathUtil.randomBetween(1, 3);
						}
						++idleTicks;
						cursorDX = cursorDX / 2;
						cursorDY = cursorDY / 2;
					}
					Game.viewX += cursorDX;
					Game.viewY += cursorDY;
					if (MathUtil.frameCount % 4 == 0) {
						Game.viewY += driftY;
						Game.viewX += driftX;
						if (idleTicks > 5) {
							idleTicks = 0;
						}
					}
					if (Game.isHeld(16416)) {
						summonPhase = 2;
						Game.playSound(10);
						cursorWorldX = Game.viewX + 120;
						cursorWorldY = Game.viewY + 160;
						int lastRes = 4;
						for (int idx = 0; idx < Game.actorCount; ++idx) {
							Actor prop;
							// Depending on kind, the point under the cursor flags a chest, sets a
							// kind-1 stance through aimZone, converts an idle kind-19 actor into a
							// new kind-6 actor, or advances a kind-19 switch frame.
							if ((prop = Game.actors[idx]).kind == 10 && prop.vars[5] == 3 && Game.pointInBox(cursorWorldX << 8, cursorWorldY << 8, prop.bounds)) {
								foundChest = true;
							} else if (prop.kind == 1 && !Actor.isOccupied(prop)) {
								if ((lastRes = aimZone(prop, cursorWorldX, cursorWorldY)) != 4) {
									prop.setStance(lastRes);
								} else {
									Object unusedObj = null;
									// Widens the actor's bounds by 40 pixels on every side in
									// place before testing the cursor, so its stored bounds stay
									// widened.
									int[] boxRef = prop.bounds;
									boxRef[0] = prop.bounds[0] - 10240;
									boxRef[1] = prop.bounds[1] - 10240;
									boxRef[2] = prop.bounds[2] + 10240;
									boxRef[3] = prop.bounds[3] + 10240;
									if (Game.pointInBox(cursorWorldX << 8, cursorWorldY << 8, boxRef)) {
										Actor.actorBusy = 2;
									}
								}
							} else if (prop.kind == 19) {
								if (prop.vars[0] == 21) {
									if (prop.vars[1] == 0 && Game.pointInBox(cursorWorldX << 8, cursorWorldY << 8, prop.bounds)) {
										prop.remove();
										Actor spawnedLink;
										if ((spawnedLink = Game.spawnActor(prop.posX, prop.posY, 6, 11)) != null) {
											spawnedLink.flags = Game.player.flags & 3;
											Game.stopWind();
											Game.spawnEffect(10, 10, 16);
										}
									}
								} else if ((prop.vars[0] == 34 || prop.vars[0] == 39 && (prop.vars[1] == 6 || prop.vars[1] == 9)) && Game.pointInBox(cursorWorldX << 8, cursorWorldY << 8, prop.bounds) && prop.vars[1] % 3 == 0) {
									++prop.vars[1];
									prop.sprite.setAnimation(prop.vars[1], 1);
								}
							}
						}
						// If no kind-1 zone was hit and the tile under the cursor is not type 0,
						// an impact actor is spawned there.
						if (lastRes == 4 && Game.tileAt(cursorWorldX / 20, cursorWorldY / 20) != 0) {
							Game.spawnActor(cursorWorldX << 8, cursorWorldY << 8, 9, 14);
						}
						driftY = -5;
						idleTicks = 0;
					}
				}
				break;
			case 1:
				this.exitAim();
				break;
			case 2:
				if (Game.wasPressed(1)) {
					summonPhase = 1;
				} else {
					++idleTicks;
					if (idleTicks > 3) {
						driftY = 3;
					}
					// After six frames of settling the view returns to free scrolling. Before that
					// it moves by driftY, which becomes 3 after three frames.
					if (idleTicks > 6) {
						summonPhase = 0;
					} else {
						Game.viewY += driftY;
					}
				}
				break;
			case 3:
				int viewPX = Game.viewX + 120 << 8;
				int viewPY = Game.viewY + 160 << 8;
				int moveX = 5;
				int moveY = 5;
				if (target != null) {
					int tgtX = target.posX;
					int tgtBaseY = target.posY;
					int tgtY;
					if (target.vars[0] == 21 && target.vars[1] == 0) {
						tgtY = tgtBaseY - 5120;
					} else {
						tgtY = tgtBaseY - 10240;
					}
					// Aims 20 pixels above an idle vars[0] 21 target and 40 pixels above anything
					// else. Each axis steps 5 pixels until within 5, and arrival within 7 returns
					// to free aim when no lock is running.
					int dist = Game.pixelDistance(viewPX, viewPY, tgtX, tgtY);
					int diffX = viewPX - tgtX >> 8;
					int diffY = viewPY - tgtY >> 8;
					if (MathUtil.absOf(diffX) <= 5) {
						moveX = 0;
					} else if (diffX > 0) {
						moveX = -5;
					}
					if (MathUtil.absOf(diffY) <= 5) {
						moveY = 0;
					} else if (diffY > 0) {
						moveY = -5;
					}
					if (dist <= 7) {
						if (aimPhase == -1) {
							summonPhase = 0;
						}
					} else {
						Game.viewX += moveX;
						Game.viewY += moveY;
					}
				} else if (aimPhase == -1) {
					summonPhase = 0;
				}
		}
	}

	/**
	 * Restores track 7 unless the game state is 8, returns to the queued state, and clears special
	 * aim.
	 */
	final void exitAim() {
		if (Game.gameState() != 8) {
			Game.playTrack(7);
		}
		this.finishAction();
		summonPhase = -1;
		specialAimActive = false;
	}

	/**
	 * Classifies the cursor against the sightBox stretched down to the hurt box bottom: top 30%
	 * gives 0, up to 60% gives 1, the rest gives 2, outside gives 4. Example: top 0, bottom 1000
	 * gives splits at 300 and 600.
	 */
	private static int aimZone(Actor other, int cx, int cy) {
		int cxShift = cx << 8;
		int cyShift = cy << 8;
		other.updateBox(0);
		other.updateBox(1);
		Object unusedZone = null;
		int[] sightRef = other.sightBox;
		sightRef[3] = other.hurtBox[3];
		int span = sightRef[3] - sightRef[1];
		int zone1 = sightRef[1] + span * 3 / 10;
		int zone2 = sightRef[1] + span * 6 / 10;
		int zone3 = sightRef[1] + span;
		if (Game.pointInBox(cxShift, cyShift, sightRef)) {
			if (cyShift < zone1) {
				return 0;
			}
			if (cyShift >= zone1 && cyShift <= zone2) {
				return 1;
			}
			if (cyShift > zone2 && cyShift <= zone3) {
				return 2;
			}
		}
		return 4;
	}

	/**
	 * Phase 0 acquires a target within 30 of the view centre (15 outside state 38), loses it
	 * beyond that, and after 28 ticks accepts press 16416. Phases 1 and 2 run the charge effect,
	 * and phase 3 applies damage.
	 */
	private void updateLock() {
		switch (aimPhase) {
			case 0:
				int range = 30;
				if (super.state != 38) {
					range = 15;
				}
				if (lockedTarget != null) {
					cursorWorldX = Game.viewX + 120;
					cursorWorldY = Game.viewY + 160;
					if (Game.pixelDistance(cursorWorldX << 8, cursorWorldY << 8, lockedTarget.posX, lockedTarget.posY) > range) {
						lockedTarget = null;
						lockTicks = 0;
					}
				} else if (target != null) {
					cursorWorldX = Game.viewX + 120;
					cursorWorldY = Game.viewY + 160;
					if (Game.pixelDistance(cursorWorldX << 8, cursorWorldY << 8, target.posX, target.posY) < range) {
						lockedTarget = target;
						lockTicks = 0;
					}
				}
				if (lockedTarget != null) {
					++lockTicks;
					if (lockTicks >= 28) {
						lockTicks = 28;
						if (Game.wasPressed(16416)) {
							aimPhase = 1;
							if (lockedTarget.kind == 11) {
								lockedTarget.setAnim(2, 1);
								lockedTarget.vars[5] = 30;
								lockedTarget.state = 4;
							}
						}
					}
				}
				break;
			case 1:
				lockTicks = 0;
				// The charge effect spawns at a fixed screen-derived point; its vars[3] starts at
				// 200 and shrinks by 10 per frame to 80.
				int lockX = 240 + Sprite.frameOriginX(0) << 8;
				int lockY = 245 + Sprite.frameOriginY(0) << 8;
				chargeEffect = Game.spawnActor(lockX, lockY, 6, 61);
				aimPhase = 2;
				chargeEffect.vars[3] = 200;
				break;
			case 2:
				if (chargeEffect.vars[3] > 80) {
					chargeEffect.vars[3] = chargeEffect.vars[3] - 10;
				}
				if (chargeEffect.sprite.isDone()) {
					chargeEffect.remove();
					chargeEffect = null;
					Game.spawnBurst(lockedTarget.posX, lockedTarget.posY, -1, false, false, false, 55);
					aimPhase = 3;
				}
				break;
			case 3:
				// Each pass removes 1000 from a kind-11 or kind-22 target's vars[1]. When it
				// reaches zero the lock ends and the player leaves aim. Otherwise tracking resumes
				// in phase 0.
				boolean fail = false;
				if (lockedTarget.kind == 11) {
					lockedTarget.vars[1] -= 1000;
					if (lockedTarget.vars[1] <= 0) {
						lockedTarget.vars[1] = 0;
						fail = true;
					}
				} else if (lockedTarget.kind == 22) {
					lockedTarget.vars[1] -= 1000;
					if (lockedTarget.vars[1] <= 0) {
						lockedTarget.vars[1] = 0;
						fail = true;
					}
				}
				if (fail) {
					aimPhase = -1;
					if (lockedTarget.kind == 11) {
						lockedTarget.setAnim(9, -1);
						lockedTarget.state = 5;
					}
					lockedTarget = null;
					nextState = -1;
					if (super.state == 38) {
						this.exitAim();
					} else {
						this.changeState(1);
					}
				} else {
					aimPhase = 0;
				}
		}
	}

	final boolean isAimingState() {
		switch (super.state) {
			case 31:
			case 32:
			case 33:
				return true;
			default:
				return false;
		}
	}

	final boolean isInteractionState() {
		if (super.state != 36 && super.state != 37) {
			return false;
		} else {
			return true;
		}
	}

	final boolean isStunned() {
		if (super.state == 14) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isChargeState() {
		if (super.state != 63 && super.state != 62) {
			return false;
		} else {
			return true;
		}
	}

	final boolean isSpecialMode() {
		if (super.state != 38 && !specialAimActive) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only starts immunity when none is running, so an ongoing window is never extended or
	 * shortened.
	 */
	static void addStatusCooldown(int ticks) {
		if (Game.player.cooldownTicks <= 0 && ticks > 0) {
			Game.player.cooldownTicks = ticks;
		}
	}

	/**
	 * Enters state 18 in aim mode. With a target the view first steers to it (phase 3); otherwise
	 * free aim starts unless a lock sequence is active.
	 */
	private void enterSpecialAim() {
		specialAimActive = true;
		MathUtil.lockFrame(4);
		Game.playTrack(7);
		if (target == null) {
			if (aimPhase == -1) {
				summonPhase = 0;
			}
		} else {
			summonPhase = 3;
		}
		super.state = 18;
	}

	/**
	 * Extends the line from the grab point by pullSpeed per frame along swayAngle, clamping to the
	 * target in the last step. A moving player re-measures the start and angle first.
	 */
	private void pursueTarget() {
		if (pendingTarget != null && (velX != 0 || velY != 0)) {
			pullMode = pendingTarget.vars[1];
			this.updateBox(2);
			grabX = reachBox[0];
			grabY = reachBox[1];
			swayAngle = MathUtil.angleOf(pendingTarget.posX - grabX, pendingTarget.posY - grabY);
		}
		pullDistance += pullSpeed;
		int stepX = pullDistance * MathUtil.sinOf(swayAngle);
		int stepY = pullDistance * MathUtil.cosOf(swayAngle);
		targetX = grabX + stepX;
		targetY = grabY + stepY;
		if (pullDistance + pullSpeed >= pullTotal) {
			targetX = pendingTarget.posX;
			targetY = pendingTarget.posY;
			pullDistance = pullTotal;
		}
		if (sprite.isDone()) {
			super.posX = grabX;
			posY = grabY;
			targetX = pendingTarget.posX;
			targetY = pendingTarget.posY;
			pullDistance = pullTotal;
			swayAngle = MathUtil.angleOf(super.posX - pendingTarget.posX, posY - pendingTarget.posY);
			// For modes 0, 1, 3 and 4 the swing starts. healRate spreads the change to vars[14]
			// over pullTotal/30 steps (at least 1). Example: target 160 from 100 over 300 gives 6
			// per step.
			if (pendingTarget != null && (pendingTarget.vars[1] == 0 || pendingTarget.vars[1] == 1 || pendingTarget.vars[1] == 3 || pendingTarget.vars[1] == 4)) {
				healTarget = pendingTarget.vars[2];
				int divisor;
				if ((divisor = pullTotal / 30) <= 0) {
					divisor = 1;
				}
				healRate = (healTarget - vars[14]) / divisor;
				this.changeState(48);
				swayDelta = MathUtil.randomUpTo(8);
				rangeLimit = 0;
				if (pendingTarget.vars[1] == 3 && pendingTarget.vars[0] == 5) {
					rangeLimit = 80;
				}
			}
		}
	}

	/**
	 * Draws the line in the grab states, or while a hazard timer shows. In the hanging states its
	 * start follows the live hit point when that point is non-zero.
	 */
	final void drawAimLine(Graphics graphics) {
		if (super.state == 47 || super.state == 48 || super.state == 51 || super.state == 53 || super.state == 58 || super.state == 59 || Game.hazard != null && HudState.showTimer) {
			if (super.state == 53 || super.state == 58 || super.state == 59 || Game.hazard != null && HudState.showTimer) {
				this.updateBox(2);
				if (reachBox[1] != 0 && reachBox[3] != 0 && reachBox[0] != 0 && reachBox[2] != 0) {
					grabX = reachBox[0];
					grabY = reachBox[1];
				}
			}
			int screenGX = Game.projectX(grabX);
			int screenGY = Game.projectY(grabY);
			int screenTX = Game.projectX(targetX);
			int screenTY = Game.projectY(targetY);
			graphics.setColor(4735494);
			MathUtil.drawLine(screenGX, screenGY, screenTX, screenTY);
		}
	}

	/**
	 * Advances the swing each frame: accelerates pullSpeed up to 30, changes pullDistance by mode,
	 * moves vars[14] toward healTarget, sways the angle around 64, then places the player on the
	 * line end.
	 */
	private void stepSwing(int pos, boolean isLeft, int sway) {
		pullSpeed += 5;
		if (pullSpeed >= 30) {
			pullSpeed = 30;
		}
		if (pullMode != 0 && pullMode != 4) {
			if (pullMode == 1) {
				if (pullDistance > pos) {
					pullDistance -= pullSpeed;
				} else if (pullDistance < pos) {
					pullDistance += pullSpeed;
				}
				if (MathUtil.absOf(pullDistance - pos) <= pullSpeed) {
					pullDistance = pos;
				}
			} else if (pullMode == 3) {
				pullDistance -= pullSpeed;
				if (pullDistance - pullSpeed < pullTotal - 100) {
					pullDistance = pullTotal - 100;
				}
			}
		} else {
			pullDistance -= pullSpeed;
			if (pullDistance < pos) {
				pullDistance = pos;
			}
			if (pullDistance - pullSpeed < pos && (pullMode == 0 || pullMode == 4)) {
				if (pendingTarget.vars[0] == 0) {
					this.turn(false);
				} else if (pendingTarget.vars[0] == 1) {
					this.turn(true);
				}
			}
		}
		vars[14] += healRate;
		if (healRate > 0) {
			if (vars[14] >= healTarget) {
				vars[14] = healTarget;
			}
		} else if (healRate < 0 && vars[14] <= healTarget) {
			vars[14] = healTarget;
		}
		// With isLeft, the angle bounces between 64-sway and 64+sway with random steps of 1 to 6,
		// turning at each limit. Otherwise it eases back to 64.
		if (isLeft) {
			if (swayAngle + swayDelta >= 64 + sway) {
				swayDelta = -MathUtil.randomBetween(1, 6);
				this.turn(false);
			} else if (swayAngle + swayDelta <= 64 - sway) {
				swayDelta = MathUtil.randomBetween(1, 6);
				this.turn(true);
			}
			swayAngle += swayDelta;
		} else {
			if (MathUtil.absOf(swayAngle - 64) <= swayDelta) {
				swayAngle = 64;
			}
			if (swayAngle > 64) {
				swayAngle -= swayDelta;
			} else {
				swayAngle += swayDelta;
			}
		}
		int stepXv = pullDistance * MathUtil.sinOf(swayAngle);
		int stepYv = pullDistance * MathUtil.cosOf(swayAngle);
		grabX = targetX + stepXv;
		grabY = targetY + stepYv;
		super.posX = grabX;
		posY = grabY;
	}

	/**
	 * Animation 151 leaves horizontally at 2560, while 152 and 153 also rise at 4096. The player
	 * starts from the bounds bottom and falls.
	 */
	private void launchFromTarget() {
		if (this.animId() == 151) {
			velX = 2560;
			if (this.facingLeft()) {
				velX = -2560;
			}
		} else if (this.animId() == 153 || this.animId() == 152) {
			velX = 2560;
			if (this.facingLeft()) {
				velX = -2560;
			}
			velY = -4096;
		}
		posY = bounds[3];
		this.changeState(29);
	}

	final void retreat() {
		velX = 0;
		velY = 0;
		super.state = 26;
		if (this.facingLeft()) {
			this.setAnim(94, 1);
			super.depth = -6;
		} else {
			this.setAnim(91, 1);
		}
	}

	final boolean isHanging() {
		if (super.state != 59 && super.state != 58 && super.state != 53) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isMounted() {
		if (riding != null && riding.kind == 26) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * False with no loaded or reserve ammo. While reload effect 31 plays on the dust layer, firing
	 * waits, and the layer is cleared once the effect ends.
	 */
	private boolean hasAmmoReady() {
		if (vars[9] <= 0 && vars[10] <= 0) {
			return false;
		} else if (dust != null && dust.imageId == Game.imageBank[7] && dust.anim == 31) {
			if (dust.isDone()) {
				dust = null;
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * A standing kind-1 target within 40 at full or unset vars[11] shows lock-on, and press 16416
	 * starts grab attack 49. Returns true only when the grab begins.
	 */
	private boolean tryInteractTarget() {
		if (target != null) {
			int dist = Game.distanceTo(target, this);
			if (target.kind == 1 && !target.isDead() && target.state != 40 && dist <= 40 && (target.vars[11] == 100 || target.vars[11] == -1)) {
				if (this.isReachable(124, super.posX, posY)) {
					this.lockOnTarget();
				}
				if (Game.wasPressed(16416)) {
					this.changeState(49);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Animation ids 166 to 175 are the frames where mounted shots fire.
	 */
	private static boolean isEquipFrame(int anim) {
		if (anim >= 166 && anim <= 175) {
			return true;
		}
		return false;
	}

}
