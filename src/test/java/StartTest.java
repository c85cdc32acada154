/*
 * Runs the MIDlet through launch, dialog paging with FIRE, pause, resume and destroy, checking
 * MathUtil.frameCount stalls, advances, then stalls.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void theMidletRunsPausesResumesAndEnds() throws Exception
	{
		Play.launch();
		Game game = Play.game;
		assertEquals(0, Game.player.state);
		// The stage's dialog holds the player until FIRE has paged it to its end.
		for (int i = 0; i < 60 && Game.speech != null; ++i)
		{
			game.keyPressed(Play.code(Play.FIRE));
			game.keyReleased(Play.code(Play.FIRE));
			Thread.sleep(200);
		}
		Thread.sleep(200);
		assertNull(Game.speech);
		assertEquals(1, Game.player.state);

		MIDletAccess access = MIDletBridge.getMIDletAccess(GloftSAN2.instance);
		access.pauseApp();
		// Waiting before sampling lets the pause take effect, so the unchanged count shows no
		// frames ran.
		Thread.sleep(200);
		int frames = MathUtil.frameCount;
		Thread.sleep(400);
		assertEquals(frames, MathUtil.frameCount);

		access.startApp();
		Thread.sleep(400);
		assertTrue(MathUtil.frameCount > frames);

		access.destroyApp(true);
		Thread.sleep(300);
		frames = MathUtil.frameCount;
		Thread.sleep(400);
		assertEquals(frames, MathUtil.frameCount);
	}
}
