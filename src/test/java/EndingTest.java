/*
 * Starts a hero's final stage, reads its dialogs and plays to the stage end. It then checks that
 * the credits (state 18) hold for 100 frames before the menu (state 2) returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing the hero's last stage rolls the credits, then the main menu returns. */
public class EndingTest {
	static void clearStage(int variant, int stage) {
		Phone.startStage(variant, stage);
		Phone.readDialogs();
		Phone.toStageEnd();
	}

	@Test
	public void eachHerosLastStageEndsInTheCredits() throws Exception {
		Phone.toMenu(false);
		clearStage(0, 12);
		assertEquals(18, Phone.state());
		// The assert message ties 100 frames to 10 seconds; the 101st frame leaves the credits.
		Phone.frames(100);
		assertEquals("the credits roll for 10 s", 18, Phone.state());
		Phone.frames(1);
		assertEquals(2, Phone.state());
		clearStage(1, 18);
		assertEquals("stage 18 is the last of hero 1", 18, Phone.state());
		Phone.until(2, 110);
	}
}
