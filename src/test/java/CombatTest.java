/*
 * Drives the player's targeting, firing, reloading, takedowns and weapon slots through Play, which
 * steps the headless game one frame at a time. Each test starts from stage(), which resets the
 * stage, takes the first two kind 1 actors as near and far, puts the player on tile (1, 18) and
 * steps two frames so a target has been picked. count and last scan Game.actors by kind, so a test
 * can find the kind 2 shots and kind 9 actors that a step spawns. Assertions read the player's
 * numbered vars and state values directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class CombatTest
{
	PlayerActor p;
	Actor near;
	Actor far;

	@Before
	public void stage()
	{
		Play.stage();
		p = Game.player;
		// near is cleared because some tests call stage() again partway through. The first kind 1
		// actor in array order becomes near, and each later one overwrites far.
		near = null;
		for (int i = 0; i < Game.actorCount; ++i)
			if (Game.actors[i].kind == 1)
				if (near == null)
					near = Game.actors[i];
				else
					far = Game.actors[i];
		Play.place(p, 1, 18);
		// Two frames let the targeting run before any test asserts on p.target.
		Play.step(2);
	}

	static int count(int kind)
	{
		int n = 0;
		for (int i = 0; i < Game.actorCount; ++i)
			if (Game.actors[i].kind == kind)
				++n;
		return n;
	}

	/**
	 * Scans from the end, so it returns the most recently stored actor of the kind, or null when
	 * there is none. The tests treat the end of the array as the newest spawn.
	 */
	static Actor last(int kind)
	{
		for (int i = Game.actorCount - 1; i >= 0; --i)
			if (Game.actors[i].kind == kind)
				return Game.actors[i];
		return null;
	}

	@Test
	public void targetsTheNearestGuardInFrontAndTheSoftKeyMovesOn()
	{
		assertSame(near, p.target);
		// -6 is outside the Canvas game-action range, so Play.code passes it on as a raw key code.
		Play.press(-6);
		assertSame(far, p.target);
		far.remove();
		Play.step(1);
		assertSame(near, p.target);
		// With vars[9] at 0, near can no longer be targeted. After the player turns, the guard at
		// full value is behind him and is not picked either.
		near.vars[9] = 0;
		Play.step(1);
		assertNull(p.target);

		near.vars[9] = 30;
		p.turn(true);
		Play.step(1);
		assertNull(p.target);
	}

	@Test
	public void theNearestOfManyGuardsInFrontIsTargeted()
	{
		// The nearest guard comes after a farther one that misses the narrowed limit.
		Actor nearest = Game.spawnActor(50 << 8, p.posY, 1, 30);
		// Clearing the target forces a fresh search on the next step.
		p.target = null;
		Play.step(1);
		assertSame(nearest, p.target);

		// More guards in range than the search list holds.
		for (int i = 0; i < 8; ++i)
			Game.spawnActor(130 + i * 10 << 8, p.posY, 1, 30);
		// The guards go at x 130, 140 … 200 px, because + binds tighter than <<. Together they
		// hold more guards than the search list, yet the guard at 50 px must still win.
		Play.step(1);
		assertSame(nearest, p.target);
	}

	@Test
	public void fireShootsAlongTheAimAndHitsUntilTheGuardIsDown()
	{
		Play.game.keyPressed(Play.code(Play.FIRE));
		Play.step(2);
		assertEquals(3, p.state);
		// One round has left the magazine over the two frames.
		assertEquals(7, p.vars[9]);
		Actor shot = last(2);
		// The shot's x speed comes from the sine of aimAngle and its y speed from the cosine, each
		// scaled by 12.
		assertEquals(12 * MathUtil.sinOf(p.aimAngle), shot.velX);
		assertEquals(12 * MathUtil.cosOf(p.aimAngle), shot.velY);
		// The loop is capped at 40 frames, so a guard that never goes down fails the assertion
		// after it, not the loop.
		for (int i = 0; i < 40 && !near.isDead(); ++i)
			Play.step(1);
		Play.game.keyReleased(Play.code(Play.FIRE));
		assertTrue(near.isDead());
		assertTrue(p.vars[9] < 6);
		// Six frames later, targeting has moved on to the remaining guard.
		Play.step(6);
		assertSame(far, p.target);
	}

	@Test
	public void anEmptyMagazineReloadsFromTheReserve()
	{
		p.vars[9] = 0;
		p.vars[10] = 3;
		Play.step(1);
		assertEquals(17, p.state);
		// Reload state 17 lasts 16 frames and moves the whole reserve into the magazine: 0 + 3
		// rounds in, 3 − 3 = 0 left.
		Play.step(16);
		assertEquals(1, p.state);
		assertEquals(3, p.vars[9]);
		assertEquals(0, p.vars[10]);

		p.equipSlot(1, 0);
		// Slot 1 shows a reserve of -1. A reload then fills its magazine to 10 and leaves the -1
		// as it was.
		assertEquals(-1, p.vars[10]);
		p.vars[9] = 0;
		Play.step(13);
		assertEquals(10, p.vars[9]);
		assertEquals(-1, p.vars[10]);
	}

	@Test
	public void withNoRoundsNothingFires()
	{
		p.vars[9] = 0;
		p.vars[10] = 0;
		Play.hold(Canvas.FIRE, 6);
		assertEquals(1, p.state);
		assertEquals(0, count(2));
		// 30 is the guard's untouched value, so no shot landed.
		assertEquals(30, near.vars[9]);
	}

	@Test
	public void fireCloseBehindAnUnawareGuardTakesHimDown()
	{
		int takedowns = Game.counters[3];
		// Tile 2 is 20 px closer than the staged tile 1. At that range fire starts a takedown
		// (player state 20, guard state 21) instead of a shot.
		Play.place(p, 2, 18);
		Play.press(Canvas.FIRE);
		assertEquals(20, p.state);
		assertEquals(21, near.state);
		assertEquals(takedowns + 1, Game.counters[3]);
		Play.step(5);
		assertEquals(1, p.state);
		assertTrue(near.isDead());
	}

	@Test
	public void noTakedownOfAnAwareOrDistantGuard()
	{
		near.alert();
		Play.place(p, 2, 18);
		Play.press(Canvas.FIRE);
		assertEquals(3, p.state);
		assertEquals(0, near.state);

		// Restaging returns the player to tile 1, too far for a takedown, so fire shoots.
		stage();
		Play.press(Canvas.FIRE);
		assertEquals(3, p.state);
	}

	@Test
	public void specialFireSpendsAChargeAndHitsTheTarget()
	{
		Play.press(Canvas.KEY_STAR);
		assertEquals(39, p.state);
		// The special fire leaves vars[11] at 2. One frame later near's vars[9] has dropped from
		// 30 to 20, and a kind 9 actor sits at near's x.
		assertEquals(2, p.vars[11]);
		Play.step(1);
		assertEquals(20, near.vars[9]);
		assertEquals(near.posX, last(9).posX);
		Play.step(4);
		assertEquals(1, p.state);
	}

	@Test
	public void weaponSlotsEquipSwapAndRefuse()
	{
		Play.press(Canvas.KEY_POUND);
		assertEquals(2, p.currentSlot);

		p.equipSlot(0, 0);
		assertEquals(0, p.currentSlot);
		assertEquals(9, p.vars[9]);
		assertNotNull(Game.cursorSprite);
		// The slot key is refused while cursorSprite is up. Four frames later it is gone, and the
		// key swaps back to slot 2, keeping slot 0's 9 rounds in vars[17].
		Play.press(Canvas.KEY_POUND);
		assertEquals(0, p.currentSlot);
		Play.step(4);
		assertNull(Game.cursorSprite);
		Play.press(Canvas.KEY_POUND);
		assertEquals(2, p.currentSlot);
		assertEquals(0, p.previousSlot);
		assertEquals(8, p.vars[9]);
		assertEquals(9, p.vars[17]);

		assertTrue(p.consumeSlotAmmo(0));
		assertEquals(18 + 18, p.vars[18]);
		assertFalse(p.consumeSlotAmmo(4));

		// Both reload state 17 and holding slot 1 make canSwitchWeapon false.
		p.state = 17;
		assertFalse(p.canSwitchWeapon());
		p.state = 1;
		p.equipSlot(1, 0);
		assertFalse(p.canSwitchWeapon());
	}

	@Test
	public void anUnarmedPlayerIsArmedAndTheArmedSheetKeepsTheAnimation()
	{
		// The player starts unarmed in vars[16] with no slot. setWeaponSprite must arm him into
		// slot 2 without restarting animation 4.
		p.vars[16] = 2;
		p.currentSlot = -1;
		p.setAnim(4, -1);
		p.setWeaponSprite(5);
		assertEquals(1, p.vars[16]);
		assertEquals(2, p.currentSlot);
		assertEquals(5, p.sprite.imageId);
		assertEquals(4, p.animId());
		p.vars[9] = 1;
		// With 1 round left, refreshing puts back sheet 0 and refills the magazine to 8.
		p.refreshArmedSprite();
		assertEquals(0, p.sprite.imageId);
		assertEquals(4, p.animId());
		assertEquals(8, p.vars[9]);
	}

	@Test
	public void slotThreeFiresAShortShotWithItsSwingAndSlotFourHitsTheTarget()
	{
		p.equipSlot(3, 0);
		// Five frames clear the equip cursor, after the four seen above, before fire is held.
		Play.step(5);
		Play.hold(Canvas.FIRE, 2);
		assertEquals(244, p.animId());
		assertEquals(3, last(2).vars[2]);
		assertNotNull(p.swingSprite);
		assertEquals(6, p.swingSprite.anim);

		stage();
		p.equipSlot(4, 0);
		Play.step(5);
		Play.hold(Canvas.FIRE, 2);
		assertEquals(20, near.vars[9]);
		assertEquals(near.posX, last(9).posX);
	}
}
