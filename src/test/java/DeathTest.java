import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Dying wipes to the continue prompt; yes replays the stage, no returns to the title. */
public class DeathTest {
	static void die() {
		Phone.hero().health = 0;
		Phone.until(15, 20);
		Phone.until(20, 40);
	}

	@Test
	public void continueOrGiveUp() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(0);
		Phone.readDialogs();
		die();
		Phone.press(-1);
		Phone.press(-5);
		assertEquals("yes loads the same stage", 0, GameCanvas.stage);
		Phone.until(7, 80);
		assertEquals("with the hero alive at its start", Phone.hero().maxHealth, Phone.hero().health);
		Phone.readDialogs();
		die();
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(17, Phone.state());
		Phone.until(2, 20);
	}
}
