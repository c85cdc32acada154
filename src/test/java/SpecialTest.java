/*
 * Exercises the special actions: key 0 calling in bombs or a plane on a carried beacon, the scope
 * view with its locks and strikes, the grab line with its swing, the rope climb, and aiming a
 * carried kind 6 actor. stage() only resets the stage, so each test places the player itself.
 * bombs() and the contains helpers find spawned actors and visited states by scanning Game.actors
 * or recorded arrays. Screen views are 240 × 320, so a view's centre is viewX + 120, viewY + 160.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SpecialTest
{
	PlayerActor p;

	@Before
	public void stage()
	{
		Play.stage();
		p = Game.player;
	}

	static int bombs()
	{
		int n = 0;
		for (int i = 0; i < Game.actorCount; ++i)
			if (Game.actors[i].kind == 2 && Game.actors[i].vars[0] == 6)
				++n;
		return n;
	}

	@Test
	public void keyZeroCallsInElevenBombsThatGoOffAtTheirPoints()
	{
		Play.place(p, 5, 20);
		Play.step(2);
		Play.press(Canvas.KEY_NUM0);
		assertEquals(18, p.state);
		// Key 0 spends all of vars[19]. With 9 points it is refused, below.
		assertEquals(0, p.vars[19]);
		Actor[] dropped = new Actor[11];
		int n = 0;
		Actor guard = CombatTest.last(1);
		int health = guard.vars[9];
		// Bombs are gathered by identity over 60 frames in the order they appear, so dropped[i] is
		// the i-th bomb spawned.
		for (int i = 0; i < 60; ++i)
		{
			Play.step(1);
			for (int j = 0; j < Game.actorCount; ++j)
				if (Game.actors[j].kind == 2 && Game.actors[j].vars[0] == 6 && !contains(dropped, Game.actors[j]))
					dropped[n++] = Game.actors[j];
			if (n > 0 && dropped[0].isAlive())
			{
				// The first bomb's blast covers its tile: a guard 10 px beside its point is hit.
				guard.posX = dropped[0].vars[15] - (10 << 8);
				guard.posY = dropped[0].vars[16];
			}
		}
		assertEquals(11, n);
		// The guard is hurt exactly once, by one kind 6 blast.
		assertEquals(health - Actor.damageFor(6), guard.vars[9]);
		for (int i = 0; i < n; ++i)
		{
			assertFalse(dropped[i].isAlive());
			assertTrue(dropped[i].posY >= dropped[i].vars[16]);
			// Bomb i aims at the camera's whole-pixel x + 20 + 20i px: bomb 0 at +20, bomb 10 at
			// +220.
			assertEquals((Game.camera[0] >> 8) + 20 + i * 20 << 8, dropped[i].vars[15]);
		}
		assertEquals(1, p.state);
		assertEquals(0, Actor.actorBusy);
	}

	@Test
	public void noCallBelowTenPoints()
	{
		p.vars[19] = 9;
		Play.press(Canvas.KEY_NUM0);
		assertEquals(1, p.state);
		assertEquals(9, p.vars[19]);
	}

	@Test
	public void theBeaconCountsDownThenThePlaneComesFromItsSideAndBombsIt()
	{
		Play.place(p, 1, 20);
		Play.step(2);
		// The beacon is a kind 20 actor 100 px right of the player, carried when key 0 is pressed.
		Actor beacon = Game.spawnActor(p.posX + (100 << 8), p.posY, 20, 0);
		p.carriedActor = beacon;
		Play.press(Canvas.KEY_NUM0);
		Play.step(1);
		assertTrue(HudState.showTimer);
		int frames = 0;
		while (HudState.showTimer)
		{
			Play.step(1);
			++frames;
		}
		// The countdown is shown until the frame after it has run out.
		assertEquals((5000 + MathUtil.frameTime - 1) / MathUtil.frameTime + 1, frames);
		Actor attack = p.target;
		assertEquals(18, attack.kind);
		while (!Game.bossSpawned)
			Play.step(1);
		assertEquals(1, attack.vars[0]);
		// The plane enters at x 326 and is gone once past −94, after which one bomb falls. The
		// beacon dies within 20 frames.
		assertEquals(334 - 8, Game.bossX);
		while (Game.bossSpawned)
			Play.step(1);
		assertTrue(Game.bossX < -94);
		Play.step(1);
		assertEquals(1, bombs());
		Play.step(20);
		assertFalse(beacon.isAlive());
		assertEquals(1, p.state);
	}

	@Test
	public void theScopeMovesTheViewAndShootsAtItsCentre()
	{
		Play.place(p, 2, 18);
		Play.step(4);
		Actor guard = Game.actors[2];
		p.changeState(38);
		int x = Game.viewX;
		Play.hold(Canvas.LEFT, 3);
		// LEFT moves the scope's view 7 px a frame: three frames take viewX 21 px left.
		assertEquals(x - 21, Game.viewX);
		Play.press(Canvas.FIRE);
		assertEquals(18, p.state);
		assertTrue(p.specialAimActive);
		for (int i = 0; i < 30 && p.summonPhase != 0; ++i)
			Play.step(1);
		x = Game.viewX;
		int y = Game.viewY;
		Play.step(8);
		// Once summonPhase is back to 0, the view drifts on its own.
		assertTrue(Game.viewX != x || Game.viewY != y);

		// This centres the view on the guard, 4 px above his origin. FIRE then marks him in
		// vars[35] and makes him guarded.
		Game.viewX = (guard.posX >> 8) - 120;
		Game.viewY = (guard.posY >> 8) - 4 - 160;
		Play.press(Canvas.FIRE);
		assertEquals(1, guard.vars[35]);
		assertTrue(guard.isGuarded());
		Play.step(8);
		Game.viewX = 0;
		// Aimed at open ground, FIRE spawns a kind 9 actor with animation 14.
		Game.viewY = 400 - 160;
		Play.press(Canvas.FIRE);
		Actor impact = Game.actors[Game.actorCount - 1];
		assertEquals(9, impact.kind);
		assertEquals(14, impact.animId());

		Play.step(8);
		Play.press(Canvas.KEY_NUM0);
		// Key 0 leaves the aim but keeps the player in scope state 38.
		Play.step(1);
		assertEquals(38, p.state);
		assertFalse(p.specialAimActive);
	}

	/** The player in the scope with a kind 11 target under its cross. */
	Actor scopeTarget()
	{
		p.changeState(38);
		Play.step(1);
		// The target is placed at the view's centre pixel, (viewX + 120) << 8, under the cross.
		Actor target = Game.spawnActor(Game.viewX + 120 << 8, Game.viewY + 160 << 8, 11, 0);
		target.vars[23] = 1;
		return target;
	}

	@Test
	public void aScopeLockHeldTwentyEightFramesStrikesTheTargetUntilItIsSpent()
	{
		Actor target = scopeTarget();
		target.vars[1] = 2000;
		p.aimPhase = 0;
		// Holding the cross still for 28 frames locks the target.
		Play.step(28);
		assertSame(target, PlayerActor.lockedTarget);
		Play.press(Canvas.FIRE);
		assertEquals(4, target.state);
		Play.step(1);
		Actor charge = p.chargeEffect;
		assertEquals(61, charge.animId());
		Play.step(6);
		assertFalse(charge.isAlive());
		// Each strike takes 1000 from vars[1]. The first leaves 1000 and aimPhase 0, and the
		// second empties it, ending at aimPhase −1, target state 5 and idle.
		assertEquals(1000, target.vars[1]);
		assertEquals(0, p.aimPhase);

		Play.step(28);
		Play.press(Canvas.FIRE);
		Play.step(7);
		assertEquals(0, target.vars[1]);
		assertEquals(-1, p.aimPhase);
		assertEquals(5, target.state);
		assertEquals(1, p.state);
	}

	@Test
	public void theLockIsLostWhenTheCrossMovesOff()
	{
		Actor target = scopeTarget();
		p.aimPhase = 0;
		Play.step(10);
		assertSame(target, PlayerActor.lockedTarget);
		// Moving the cross right for five frames drops the lock.
		Play.hold(Canvas.RIGHT, 5);
		assertNull(PlayerActor.lockedTarget);
	}

	@Test
	public void fireShootsTheLineToTheGrabPointSwingsAndLandsPastThePit()
	{
		// The search's random angle test reads the deltas of the last aim, which earlier tests
		// leave behind; start from none, as a fresh run does.
		PlayerActor.distDeltaX = PlayerActor.distDeltaY = 0;
		Play.step(1);
		// One step is enough for the search to pick a kind 28 grab point and show its overlay.
		assertEquals(28, p.pendingTarget.kind);
		assertNotNull(p.overlaySprite);
		Play.press(Canvas.FIRE);
		assertEquals(47, p.state);
		Play.step(5);
		assertEquals(48, p.state);
		Image screen = Image.createImage(240, 320);
		Play.game.paint(screen.getGraphics());
		int[] rgb = new int[1];
		// The sample pixel is halfway between the projected grab and target points, and the
		// asserted RGB value is the line's colour.
		int midX = (Game.projectX(p.grabX) + Game.projectX(p.targetX)) / 2;
		int midY = (Game.projectY(p.grabY) + Game.projectY(p.targetY)) / 2;
		screen.getRGB(rgb, 0, 1, midX, midY, 1, 1);
		assertEquals(4735494, rgb[0] & 0xffffff);
		int[] seen = new int[80];
		for (int i = 0; i < seen.length; ++i)
		{
			Play.step(1);
			seen[i] = p.state;
		}
		assertTrue(contains(seen, 51));
		assertTrue(contains(seen, 29));
		assertEquals(1, p.state);
		// The swing passes states 51 and 29 and leaves him idle in tile row 2 or above.
		assertTrue((p.posY >> 8) / 20 <= 2);
	}

	/**
	 * Compares by reference, so only that very actor counts as already collected.
	 */
	static boolean contains(Object[] a, Object v)
	{
		for (int i = 0; i < a.length; ++i)
			if (a[i] == v)
				return true;
		return false;
	}

	static boolean contains(int[] a, int v)
	{
		for (int i = 0; i < a.length; ++i)
			if (a[i] == v)
				return true;
		return false;
	}

	@Test
	public void theRopeClimbStopsAtItsRangeLimit()
	{
		Play.place(p, 5, 7);
		p.changeState(53);
		p.targetX = p.posX;
		p.targetY = p.posY - (100 << 8);
		// The target is 100 px above and the range limit 80. Held UP climbs until the grab point
		// is 60–80 px from it, then stops.
		p.rangeLimit = 80;
		Play.game.keyPressed(Play.code(Canvas.UP));
		Play.step(30);
		int dist = Game.pixelDistance(p.targetX, p.targetY, p.grabX, p.grabY);
		assertTrue(dist < 80 && dist > 60);
		int y = p.posY;
		Play.step(5);
		assertEquals(y, p.posY);
	}

	@Test
	public void aCarriedActorAimsFiresAndIsDropped()
	{
		Play.place(p, 3, 7);
		Play.step(2);
		Actor gun = Game.spawnActor(p.posX, p.posY, 6, 11);
		gun.vars[1] = 1;
		p.carriedActor = gun;
		p.state = 11;
		Play.step(1);
		assertEquals(2, gun.state);
		assertEquals(1, gun.vars[3]);
		int x = gun.vars[5];
		Play.hold(Canvas.RIGHT, 4);
		// Right moves the aim point in vars[5] by 3328 (13 px) each of four frames.
		assertEquals(x + 4 * 3328, gun.vars[5]);
		// The gun's animation is 7 plus the aim angle rounded to 60° sectors. The player's is 61
		// plus that animation mod 7.
		assertEquals(7 + (MathUtil.wrapAngle(gun.vars[4]) + 30) / 60, gun.animId());
		assertEquals(61 + gun.animId() % 7, p.animId());

		Game.hazard = new Hazard();
		Game.hazard.active = true;
		Game.hazard.strength = 2;
		Game.windForce = 1;
		x = gun.vars[5];
		Play.step(1);
		// With the hazard active at strength 2 and wind 1, one frame shifts the aim 3 px.
		assertEquals(x + (3 << 8), gun.vars[5]);
		Game.hazard = null;
		Game.stopWind();

		// Key 0 drops the gun: the player goes idle, the gun resets to state 0 with vars[3] 0, and
		// sound 19 is the last one played.
		Play.press(Canvas.KEY_NUM0);
		assertEquals(1, p.state);
		assertNull(p.carriedActor);
		assertEquals(0, gun.state);
		assertEquals(0, gun.vars[3]);
		assertEquals(19, Game.soundFx.sound);
	}
}
