/*
 * Walks the stage's opening conversation and the timed bubbles over actors, reading SpeechBubble's
 * private fields by reflection. stage() calls game.init() again after Play.stage(), because
 * Play.stage() ends the opening dialog and these tests need it open. Each press of FIRE pages,
 * hands over to the next speaker's bubble, jumps, or ends the talk, and a step lets the hand-over
 * take effect.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class DialogTest
{
	PlayerActor p;
	SpeechBubble main;

	@Before
	public void stage()
	{
		Play.stage();
		Play.game.init();
		p = Game.player;
		main = Game.mainBubble;
	}

	/**
	 * Maps a Boolean to 1 or 0 and an Integer to its value, so one assertEquals form checks both
	 * flags and counters. A field of any other type throws ClassCastException.
	 */
	static int get(SpeechBubble b, String name) throws Exception
	{
		Field f = SpeechBubble.class.getDeclaredField(name);
		f.setAccessible(true);
		Object v = f.get(b);
		return v instanceof Boolean ? ((Boolean) v).booleanValue() ? 1 : 0 : ((Integer) v).intValue();
	}

	/**
	 * Follows the bubble's private next link to the bubble of the other speaker.
	 */
	static SpeechBubble next(SpeechBubble b) throws Exception
	{
		Field f = SpeechBubble.class.getDeclaredField("next");
		f.setAccessible(true);
		return (SpeechBubble) f.get(b);
	}

	@Test
	public void theStageConversationPagesHandsOverJumpsAndEnds() throws Exception
	{
		assertSame(main, Game.speech);
		assertTrue(p.inputLocked);
		// While the dialog locks input, holding right for three frames leaves the player where he
		// was.
		int x = p.posX;
		Play.hold(Canvas.RIGHT, 3);
		assertEquals(x, p.posX);

		Play.press(Canvas.FIRE);
		// The first FIRE pages within the same entry: index stays 0 and lineStart moves to 3.
		assertEquals(3, get(main, "lineStart"));
		assertEquals(0, get(main, "index"));

		// The next FIRE hands over to the linked bubble at entry 1. That bubble is shifted 220 and
		// the main bubble is hidden.
		Play.press(Canvas.FIRE);
		SpeechBubble lead = next(main);
		assertEquals(1, get(lead, "index"));
		assertEquals(220, get(lead, "shift"));
		assertEquals(0, get(main, "visible"));
		Play.press(Canvas.FIRE);
		assertEquals(2, get(lead, "index"));

		// Control speaks again: the same speaker moves on from the first page, with no jump.
		Play.press(Canvas.FIRE);
		assertEquals(0, get(main, "jumping"));
		Play.step(1);
		assertEquals(0, get(lead, "visible"));
		assertEquals(1, get(main, "visible"));
		assertEquals(3, get(main, "index"));
		assertEquals(0, get(main, "lineStart"));
		assertEquals(0, get(main, "shift"));

		// This time the speaker change is a jump, and the new index appears only after a step.
		Play.press(Canvas.FIRE);
		assertEquals(1, get(main, "jumping"));
		Play.step(1);
		assertEquals(4, get(main, "index"));
		Play.press(Canvas.FIRE);
		assertEquals(5, get(main, "index"));

		Play.press(Canvas.FIRE);
		Play.step(1);
		assertNull(Game.speech);
		assertFalse(p.inputLocked);
		Play.hold(Canvas.RIGHT, 3);
		assertTrue(p.posX > x);
	}

	@Test
	public void onlyAKeyDrivenDialogTellsTheObserver()
	{
		Game.endDialog();
		assertFalse(p.inputLocked);
		// The last argument of open decides the lock: 30 leaves the player free, and 0 locks
		// input.
		main.open(null, Game.fonts[0], false, 0, 1, 30);
		assertFalse(p.inputLocked);
		main.open(null, Game.fonts[0], false, 0, 1, 0);
		assertTrue(p.inputLocked);
	}

	@Test
	public void aBubbleOverAnActorPagesByTwoLinesOnItsDelayAndCloses() throws Exception
	{
		Game.endDialog();
		Actor guard = Game.actors[2];
		guard.bubble = new SpeechBubble();
		guard.bubble.open(guard, Game.fonts[0], true, 5, 5, 0);
		SpeechBubble bubble = guard.bubble;
		// Paging starts once a paint has sized the bubble.
		Play.step(31);
		// After 31 frames the bubble has paged by two lines. It is still there 30 frames later and
		// is gone one frame after that, 62 frames in.
		assertEquals(2, get(bubble, "lineStart"));
		Play.step(30);
		assertSame(bubble, guard.bubble);
		Play.step(1);
		assertNull(guard.bubble);

		p.bubble = new SpeechBubble();
		// A delay of 5 closes the player's bubble within seven frames.
		p.bubble.open(p, Game.fonts[0], true, 4, 4, 5);
		Play.step(7);
		assertNull(p.bubble);
	}

	@Test
	public void aPlayerPutDownEndsTheConversation()
	{
		// State 19 ends the conversation on the next step, clearing speech, the main bubble's
		// ready flag and the input lock.
		p.changeState(19);
		Play.step(1);
		assertNull(Game.speech);
		assertFalse(main.ready);
		assertFalse(p.inputLocked);
	}
}
