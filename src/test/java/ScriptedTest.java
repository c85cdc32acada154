/*
 * Runs the player's scripted states (rides, platforms, mounts, jumps, ledges, hops, ladders and
 * others) by spawning the actor a state works with, setting riding, target or anchor, forcing the
 * state, and stepping until the state changes. stage() places the player on tile (3, 18) and steps
 * two frames. until() waits at most 40 frames and then asserts, so a state that is never reached
 * fails instead of hanging. Speeds are 8.8 fixed point: 256 is 1 px a frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class ScriptedTest
{
	PlayerActor p;

	@Before
	public void stage()
	{
		Play.stage();
		p = Game.player;
		Play.place(p, 3, 18);
		Play.step(2);
	}

	/** Steps until the player is in the state, at most 40 frames. */
	void until(int state)
	{
		for (int i = 0; i < 40 && p.state != state; ++i)
			Play.step(1);
		assertEquals(state, p.state);
	}

	@Test
	public void ridesAreSteeredWalkedOnCarryHimAndTheMountRuns()
	{
		Actor ride = Game.spawnActor(p.posX, p.posY, 104, 0);
		ride.vars[2] = 2;
		p.riding = ride;
		// On a kind 104 ride, right steers at 5 px a frame in state 21. A second hold gives state
		// 22 at 10 px and spends 5 of the vars[5] gauge.
		Play.hold(Canvas.RIGHT, 2);
		assertEquals(21, p.state);
		assertEquals(5 * 256, p.velX);
		Play.step(1);
		Play.hold(Canvas.RIGHT, 2);
		assertEquals(22, p.state);
		assertEquals(10 * 256, p.velX);
		assertEquals(95, p.vars[5]);
		p.riding = null;
		Play.step(2);

		Actor platform = Game.spawnActor(p.posX, p.posY, 23, 0);
		platform.velX = 512;
		platform.vars[3] = platform.vars[4] = 1;
		p.riding = platform;
		p.changeState(34);
		int x = p.posX;
		// In state 34 the player moves with the platform's 512, 2 px a frame. Walking left in
		// state 35 keeps him within the platform's sightBox x span.
		Play.step(1);
		assertEquals(x + 512, p.posX);
		Play.hold(Canvas.LEFT, 3);
		assertEquals(35, p.state);
		assertTrue(p.posX >= platform.sightBox[0] && p.posX <= platform.sightBox[2]);
		p.riding = null;

		Play.place(p, 1, 18);
		Actor mount = Game.spawnActor(p.posX, p.posY, 26, 0);
		p.changeState(41);
		Play.step(1);
		assertSame(mount, p.riding);
		// In mount state 41 the speed depends on x: 4864 (19 px) at the start, 3584 at x 70 and
		// 2304 at x 150. UP sets a climb of −1792.
		assertEquals(4864, p.velX);
		p.posX = 70 << 8;
		Play.step(1);
		assertEquals(3584, p.velX);
		p.posX = 150 << 8;
		Play.step(1);
		assertEquals(2304, p.velX);
		Play.hold(Canvas.UP, 1);
		assertEquals(-1792, p.velY);

		Play.place(p, 1, 18);
		p.vars[9] = 5;
		Play.hold(Canvas.FIRE, 3);
		// A round a frame with a shot point: the frame the firing animation starts and the next.
		assertEquals(3, p.vars[9]);

		Actor guard = Game.actors[2];
		p.posX = guard.posX - (16 << 8);
		p.posY = guard.posY;
		p.target = guard;
		// From 16 px left of the guard, state 49 spawns a kind 41 actor on its first frame and
		// ends in state 41.
		p.changeState(49);
		Play.step(1);
		assertEquals(41, Game.actors[Game.actorCount - 1].kind);
		until(41);

		// Nothing collides in the bounce and the jump: they start on the left of the stage.
		Play.place(p, 1, 18);
		p.changeState(44);
		until(43);
		// Bounce state 44 ends in 43 with vars[14] at 100.
		assertEquals(100, p.vars[14]);

		Play.place(p, 1, 18);
		p.changeState(69);
		Play.step(1);
		// State 69 hands over to 68 after one frame and later reaches 41.
		assertEquals(68, p.state);
		until(41);
	}

	@Test
	public void heWalksToTheAnchorAndReleasesIt()
	{
		// Anchor state 61 walks 40 px to the anchor's x within five frames, frees it and drops the
		// reference.
		Anchor spot = new Anchor(p.posX + (40 << 8), p.posY);
		p.anchor = spot;
		p.state = 61;
		Play.step(5);
		assertEquals(1, p.state);
		assertEquals(spot.x, p.posX);
		assertTrue(spot.free);
		assertNull(p.anchor);
	}

	@Test
	public void theJumpSlowsToItsTopFallsToItsCapAndLands()
	{
		p.state = 62;
		p.velY = -1024;
		// Each frame adds 256 to velY: −1024 becomes −768. The fall starts at 256 in state 63 and
		// lands in state 64 with velY 0.
		Play.step(1);
		assertEquals(-768, p.velY);
		until(63);
		assertEquals(256, p.velY);
		Play.step(1);
		assertEquals(512, p.velY);
		until(64);
		assertEquals(0, p.velY);
		until(1);
	}

	@Test
	public void ledgesHopsAndCornerTurns()
	{
		// Left off an up exit stair is a ledge; with a ledge animation there, holding left climbs.
		Play.place(p, 5, 12);
		p.changeState(4);
		Play.game.keyPressed(Play.code(Canvas.LEFT));
		until(6);
		// vars[3] and vars[4] give the ledge animation 52 used by the climb. The climb ends 40 px
		// left and 60 px lower (10240 and 15360).
		p.vars[3] = 52;
		p.vars[4] = 4;
		int x = p.posX;
		int y = p.posY;
		until(12);
		assertEquals(52, p.animId());
		Play.game.keyReleased(Play.code(Canvas.LEFT));
		until(1);
		assertEquals(x - 10240, p.posX);
		assertEquals(y + 15360, p.posY);

		// Up from a left exit stair under an obstacle, beside a mark: a hop to the next stair.
		p.vars[3] = -1;
		Play.place(p, 9, 21);
		p.state = 5;
		Play.hold(Canvas.UP, 1);
		// UP gives hop state 16. Ten frames later he stands on stair state 4 at the centre of tile
		// (8, 20).
		assertEquals(16, p.state);
		Play.step(10);
		assertEquals(8 * 20 + 10 << 8, p.posX);
		assertEquals(20 * 20 + 10 << 8, p.posY);
		assertEquals(4, p.state);

		// A ledge on a left exit stair, turned toward the right.
		Play.place(p, 1, 14);
		p.state = 7;
		p.moveDirection = 3;
		Play.hold(Canvas.RIGHT, 1);
		assertEquals(15, p.state);
		until(1);
		// He ends 30 px right of tile 1's centre, on row 15.
		assertEquals(1 * 20 + 10 + 30 << 8, p.posX);
		assertEquals(15 * 20 + 10 << 8, p.posY);
	}

	@Test
	public void theRestReachTheirEnds()
	{
		p.target = Game.actors[2];
		p.state = 10;
		// pushCounter −3 limits the push to three frames of 1024 (4 px) within a four-frame hold,
		// then idle.
		p.pushCounter = -3;
		int x = p.posX;
		Play.hold(Canvas.LEFT, 4);
		assertEquals(1, p.state);
		assertEquals(x - 3 * 1024, p.posX);
		p.target = null;

		p.pendingAction = 0;
		// State 23 gives 24 on the next step, then 12 while moving right.
		p.state = 23;
		Play.step(1);
		assertEquals(24, p.state);
		x = p.posX;
		until(12);
		assertTrue(p.posX > x);
		until(1);

		p.changeState(29);
		// state is forced to 30 past changeState with a one-shot animation. Its end returns to 29,
		// then to idle.
		p.state = 30;
		p.setAnim(0, 1);
		until(29);
		until(1);

		p.changeState(2);
		// Right in state 36 gives 768 (3 px a frame), 37 one frame later, and FIRE gives 70, then
		// firing state 3.
		p.state = 36;
		Play.hold(Canvas.RIGHT, 2);
		assertEquals(768, p.velX);
		Play.step(1);
		assertEquals(37, p.state);
		Play.press(Canvas.FIRE);
		assertEquals(70, p.state);
		until(3);
		until(1);

		x = p.posX;
		p.changeState(50);
		until(1);
		assertTrue(p.posX < x);
		// State 50 moves him left and leaves a 32-tick cooldown.
		assertEquals(32, p.cooldownTicks);

		p.changeState(52);
		until(53);
		p.changeState(54);
		until(55);
		x = p.posX;
		until(12);
		// State 55 carries him 50 px (12800) right before state 12.
		assertEquals(x + 12800, p.posX);
		until(1);

		// A kind 107 actor 30 px above, with vars[0] 9, is climbed with UP from state 56 to 57.
		Actor ladder = Game.spawnActor(p.posX, p.posY - (30 << 8), 107, 0);
		ladder.vars[0] = 9;
		p.riding = ladder;
		p.state = 56;
		Play.game.keyPressed(Play.code(Canvas.UP));
		until(57);
		Play.game.keyReleased(Play.code(Canvas.UP));
		until(1);

		Play.place(p, 2, 18);
		// On a kind 4 actor 10 px below, state 58 holds velY at 0. LEFT gives 59, then 29, and
		// clearing riding lets him reach idle.
		Actor ledge = Game.spawnActor(p.posX, p.posY + (10 << 8), 4, 0);
		p.riding = ledge;
		p.changeState(58);
		Play.step(4);
		assertEquals(0, p.velY);
		Play.press(Canvas.LEFT);
		assertEquals(59, p.state);
		until(29);
		p.riding = null;
		until(1);

		p.changeState(4);
		// From stair state 4, state 71 returns to 4.
		p.changeState(71);
		until(4);
	}
}
