/*
 * Checks how the player takes damage: shots on contact, reactions by hit kind, cooldown and
 * regeneration, going down with the game over and restart, and the knocked-down prompt. stage()
 * puts the player on tile (2, 20) beside Game.actors[2], the guard passed as attacker to takeHit,
 * and steps two frames. Health is vars[2] and starts at 100. Positions are 8.8 fixed point, so n
 * << 8 is n pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class HurtTest
{
	PlayerActor p;
	Actor guard;

	@Before
	public void stage()
	{
		Play.stage();
		p = Game.player;
		guard = Game.actors[2];
		Play.place(p, 2, 20);
		Play.step(2);
	}

	@Test
	public void aHostileShotHurtsOnContactOnceAndShakesTheScreen()
	{
		// The shot starts 4 px above the player. It hits on the first step and moves to state 2,
		// is gone one step later, and does not hurt a second time.
		Actor shot = Game.spawnProjectile(1, 0, p.posX, p.posY - (4 << 8), 0, p.posX, p.posY, false, 0);
		Play.step(1);
		assertEquals(100 - Actor.damageFor(1), p.vars[2]);
		assertEquals(2, shot.state);
		Play.step(1);
		assertFalse(shot.isAlive());
		assertEquals(100 - Actor.damageFor(1), p.vars[2]);

		// A kind 6 projectile at the same spot takes no health.
		Game.spawnProjectile(6, 0, p.posX, p.posY - (4 << 8), 0, p.posX, p.posY, false, 0);
		Play.step(1);
		assertEquals(100 - Actor.damageFor(1), p.vars[2]);
	}

	@Test
	public void hitsReactByKind()
	{
		// An attacker 30 px to the left turns the player to face left. Hit kind 2 gives state 9
		// and animation 26, which end within five frames.
		guard.posX = p.posX - (30 << 8);
		p.takeHit(guard, 5, 2);
		assertTrue(p.facingLeft());
		assertEquals(9, p.state);
		assertEquals(26, p.animId());
		Play.step(5);
		assertEquals(1, p.state);

		Actor roller = Game.spawnActor(p.posX, p.posY + (30 << 8), 13, 0);
		p.takeHit(roller, 5, 3);
		// Kind 3 knocks him up at 1280 a frame, 5 px. The next step moves posY by exactly that
		// amount.
		assertEquals(-1280, p.velY);
		assertEquals(25, p.animId());
		int y = p.posY;
		Play.step(1);
		assertEquals(y - 1280, p.posY);
		Play.step(4);

		p.takeHit(roller, 5, 9);
		// Kind 9 from the roller pushes by 3584 (14 px). From the guard, with the player on tile
		// (2, 21), it pushes nothing.
		assertEquals(-3584, p.pushY);
		p.reset();
		Play.place(p, 2, 21);
		p.takeHit(guard, 5, 9);
		assertEquals(0, p.pushY);
	}

	@Test
	public void cooldownKindFiveCarryingAndRegenerationRules()
	{
		// While cooldownTicks is above 0, a hit takes no health.
		p.cooldownTicks = 3;
		p.takeHit(guard, 10, 0);
		assertEquals(100, p.vars[2]);
		p.cooldownTicks = 0;

		Actor gun = Game.spawnActor(p.posX, p.posY, 6, 0);
		p.carriedActor = gun;
		// While he carries a kind 6 actor, a 10-point hit costs only 5.
		p.takeHit(guard, 10, 0);
		assertEquals(95, p.vars[2]);
		p.carriedActor = null;

		// Health stays at 95 for 31 frames and is 98 three frames later.
		Play.step(31);
		assertEquals(95, p.vars[2]);
		Play.step(3);
		assertEquals(98, p.vars[2]);

		// A kind 5 hit of 1 point empties health outright and puts him down in state 19.
		p.takeHit(guard, 1, 5);
		assertEquals(0, p.vars[2]);
		assertEquals(19, p.state);
	}

	@Test
	public void emptyHealthPutsHimDownEndsTheGameAndFireStartsAFreshStage()
	{
		Actor.actorBusy = 2;
		// Going down clears actorBusy, and state 19 refuses changeState(1). Five frames later the
		// game state is 8.
		p.takeHit(guard, 200, 0);
		assertEquals(19, p.state);
		assertEquals(0, Actor.actorBusy);
		p.changeState(1);
		assertEquals(19, p.state);
		Play.step(5);
		assertEquals(8, Game.gameState());
		// A paint is needed before FIRE restarts. The restart builds a new player at 100 health
		// with the opening dialog open.
		Play.paint();
		Play.press(Canvas.FIRE);
		assertEquals(1, Game.gameState());
		assertNotSame(p, Game.player);
		assertEquals(100, Game.player.vars[2]);
		assertNotNull(Game.speech);

		Game.endDialog();
		Play.step(1);
		// Riding a kind 26 actor, the same fatal hit gives state 46 instead of 19 but still ends
		// the game.
		Game.player.riding = Game.spawnActor(Game.player.posX, Game.player.posY, 26, 0);
		Game.player.takeHit(guard, 200, 0);
		assertEquals(46, Game.player.state);
		Play.step(5);
		assertEquals(8, Game.gameState());
	}

	@Test
	public void theKnockedDownPromptWakesTheGuardOrPutsHimDown()
	{
		p.target = guard;
		guard.state = 21;
		// State 31 turns into 32 after five frames and opens the menu one frame later.
		p.changeState(31);
		Play.step(5);
		assertEquals(32, p.state);
		Play.step(1);
		assertTrue(Game.menuOpen);
		// DOWN then FIRE picks the second choice: the guard returns to state 0, guarded, and the
		// player recovers facing left. FIRE on the default choice leads to state 19.
		Play.press(Canvas.DOWN);
		Play.press(Canvas.FIRE);
		assertEquals(33, p.state);
		assertFalse(Game.menuOpen);
		assertEquals(0, guard.state);
		assertTrue(guard.isGuarded());
		Play.step(5);
		assertEquals(1, p.state);
		assertTrue(p.facingLeft());

		p.changeState(31);
		Play.step(5);
		Play.press(Canvas.FIRE);
		assertEquals(19, p.state);
	}
}
