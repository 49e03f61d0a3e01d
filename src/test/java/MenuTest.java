/*
 * Opens the help, About, Settings and Exit entries from the main menu by index. It checks the
 * state each reaches, that -7 returns to state 2, and that Exit ends with no MIDlet instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help pages, About, Settings and Exit from the main menu. */
public class MenuTest {
	@Test
	public void helpAboutSettingsAndExit() throws Exception {
		Phone.toMenu(true);
		Phone.pick(2);
		assertEquals(5, Phone.state());
		Phone.press(-4);
		assertEquals("RIGHT turns the help page", 1, GameState.page);
		Phone.press(-3);
		assertEquals(0, GameState.page);
		Phone.press(-7);
		assertEquals(2, Phone.state());

		Phone.pick(3);
		assertEquals(6, Phone.state());
		Phone.press(-7);
		assertEquals(2, Phone.state());

		Phone.pick(4);
		assertEquals(4, Phone.state());
		assertTrue(GameState.soundOn);
		Phone.press(-5);
		assertFalse("FIRE turns sound off", GameState.soundOn);
		Phone.press(-5);
		assertTrue(GameState.soundOn);
		Phone.press(-7);
		assertEquals(2, Phone.state());

		Phone.pick(5);
		assertEquals(21, Phone.state());
		// The loop stops at 40 frames, or as soon as the instance is cleared, so a MIDlet that is
		// never destroyed fails the assertion instead of looping forever.
		for (int i = 0; i < 40 && GameMIDlet.instance != null; i++) {
			Phone.frames(1);
		}
		assertNull("the MIDlet is destroyed", GameMIDlet.instance);
	}
}
