/*
 * Checks that LSK moves play (screen 7) to pause (screen 9) and back, that held keys move nothing
 * while paused, and that hideNotify pauses too.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** LSK pauses and resumes play; hiding the canvas pauses too. */
public class PauseTest {
	@Test
	public void softKeyAndHidingPause() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(0);
		Phone.readDialogs();
		Phone.press(-6);
		assertEquals(9, Phone.state());
		int x = Phone.hero().x;
		Phone.hold(-4, 5);
		assertEquals("nothing moves while paused", x, Phone.hero().x);
		Phone.press(-6);
		assertEquals(7, Phone.state());
		Phone.canvas.hideNotify();
		assertEquals(9, Phone.state());
	}
}
