/*
 * Checks walking, blocking, wall-row leaning, dashing, stairs and vaulting on the stage's tile
 * map. Tiles are 20 px, and Play.place puts the player at tile × 20 + 10 px in 8.8 fixed point, so
 * (posX >> 8) / 20 gives back the tile. Each test places the player and holds keys for counted
 * frames, then checks positions against per-frame speeds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class MoveTest
{
	PlayerActor p;

	@Before
	public void stage()
	{
		Play.stage();
		p = Game.player;
	}

	@Test
	public void walksTurnsAndStops()
	{
		Play.place(p, 3, 7);
		int x = p.posX;
		Play.hold(Canvas.RIGHT, 5);
		assertEquals(2, p.state);
		// The walk speed is 1792, 7 px a frame, and the first held frame does not move him: five
		// frames move 4 × 7 = 28 px. The step after release brings him back to idle.
		assertEquals(x + 4 * 1792, p.posX);
		Play.step(1);
		assertEquals(1, p.state);
		assertEquals(0, p.velX);

		x = p.posX;
		int y = p.posY;
		// Key 7 walks down-left: three of four frames give −7 px in x and +5 px (1280) in y.
		Play.hold(Canvas.KEY_NUM7, 4);
		assertTrue(p.facingLeft());
		assertEquals(x - 3 * 1792, p.posX);
		assertEquals(y + 3 * 1280, p.posY);
	}

	@Test
	public void wallsAndTheStageEdgeStopHim()
	{
		Play.place(p, 1, 8);
		int x = p.posX;
		Play.hold(Canvas.LEFT, 5);
		assertEquals(x, p.posX);

		Play.place(p, 0, 7);
		Play.hold(Canvas.LEFT, 5);
		// At the stage's left edge, the hurt box stays right of x 0.
		assertTrue(p.hurtBox[0] > 0);

		Play.place(p, 5, 20);
		int y = p.posY;
		Play.hold(Canvas.UP, 5);
		assertEquals(y, p.posY);
	}

	@Test
	public void walkingAlongAWallRowLeansTowardTheOpenRow()
	{
		Play.place(p, 2, 10);
		int y = p.posY;
		// Along a wall row he switches to sideMode 2 and drifts down, then ends in tile row 11
		// past column 7.
		Play.hold(Canvas.RIGHT, 12);
		assertEquals(2, p.sideMode);
		assertTrue(p.posY > y);
		Play.hold(Canvas.RIGHT, 5);
		assertEquals(11, (p.posY >> 8) / 20);
		assertTrue((p.posX >> 8) / 20 > 7);
	}

	@Test
	public void aSecondPressDashesUntilTheGaugeRunsOutThenBrakes()
	{
		Play.place(p, 1, 20);
		// A press, one step, then a hold makes the second press, which starts dash state 14 at
		// 3584 (14 px a frame). After release, speed drops by 512 a frame.
		Play.press(Canvas.RIGHT);
		Play.step(1);
		Play.hold(Canvas.RIGHT, 2);
		assertEquals(14, p.state);
		assertEquals(3584, p.velX);
		Play.step(3);
		assertEquals(3584 - 3 * 512, p.velX);
		Play.step(4);
		assertEquals(1, p.state);
		assertEquals(0, p.velX);

		// Held on, the dash runs for the 100 point gauge, 5 a frame.
		Play.place(p, 10, 20);
		Play.press(Canvas.LEFT);
		Play.step(1);
		Play.hold(Canvas.LEFT, 2);
		int frames = 0;
		Play.game.keyPressed(Play.code(Canvas.LEFT));
		// The loop counts frames while the vars[5] gauge can still pay 5 a frame.
		while (p.vars[5] >= 5)
		{
			Play.step(1);
			++frames;
		}
		assertEquals(19, frames);
		Play.game.keyReleased(Play.code(Canvas.LEFT));
		Play.step(3);
		assertEquals(1, p.state);

		// With vars[16] set to 2, the double press only walks.
		p.vars[16] = 2;
		Play.press(Canvas.LEFT);
		Play.step(1);
		Play.hold(Canvas.LEFT, 2);
		assertEquals(2, p.state);
	}

	@Test
	public void stairsTakeHimOnAndOffAtTheirExit()
	{
		Play.place(p, 5, 13);
		Play.game.keyPressed(Play.code(Canvas.UP));
		while (p.state != 4)
			Play.step(1);
		Play.game.keyReleased(Play.code(Canvas.UP));
		// Stepping onto the stair snaps him to the centre of tile (5, 12).
		assertEquals(5 * 20 + 10 << 8, p.posX);
		assertEquals(12 * 20 + 10 << 8, p.posY);
		Play.step(5);
		Play.hold(Canvas.UP, 5);
		Play.step(1);
		assertEquals(1, p.state);
		assertEquals(11 * 20 + 10 << 8, p.posY);

		Play.place(p, 2, 14);
		Play.hold(Canvas.LEFT, 20);
		assertEquals(4, p.state);
		assertEquals(1 * 20 + 10 << 8, p.posX);
	}

	@Test
	public void fromARightExitStairHeVaultsTheBlock()
	{
		Play.place(p, 7, 16);
		Play.game.keyPressed(Play.code(Canvas.LEFT));
		int frames = 0;
		// The wait for vault state 8 is capped at 30 frames, so the animation check fails instead
		// of hanging.
		while (p.state != 8 && frames++ < 30)
			Play.step(1);
		assertEquals(42, p.animId());
		while (p.state == 8)
			Play.step(1);
		Play.game.keyReleased(Play.code(Canvas.LEFT));
		Play.step(1);
		assertEquals(1, p.state);
		assertEquals(2, (p.posX >> 8) / 20);
		assertEquals(16, (p.posY >> 8) / 20);
	}
}
