/*
 * Walks a fresh boot through the splash states -3, -2 and -1, the loader at 22, the music prompt
 * at 33 and the title intro at 37 to the main menu at 2. It then checks that restartGame leaves
 * the previous frame thread finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splashes, loading bar, music prompt, title intro, main menu. */
public class BootTest {
	@Test
	public void splashesLoaderPromptAndIntroLeadToTheMenu() throws Exception {
		Phone.boot();
		assertEquals(-3, Phone.state());
		Phone.frames(20);
		assertEquals("the first splash times out", -2, Phone.state());
		Phone.press(-5);
		assertEquals(-1, Phone.state());
		Phone.press(-5);
		assertEquals(22, Phone.state());
		Phone.until(33, 10);
		Phone.press(-5);
		assertTrue("FIRE turns music on", GameState.soundOn);
		assertEquals(37, Phone.state());
		Phone.until(2, 60);

		Thread frames = GameMIDlet.instance.thread;
		GameMIDlet.instance.restartGame();
		// The join is capped at one second, so a thread that keeps running fails the assertion
		// instead of hanging the test.
		frames.interrupt();
		frames.join(1000);
		assertFalse("a restart ends the old frame thread", frames.isAlive());
	}
}
