/*
 * Plays one balloon run at stage 83 with hero 0 and checks that key 5 lifts the hero, that each
 * coin pays 5 gold, that the run leads to stage 82, and that Continue resumes there after a return
 * to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The balloon minigame at stage 83. */
public class MinigameTest {
	/** Flies on until the run ends; returns the coins it collected. */
	static int fly() {
		int coins = 0;
		// Reads the count before each frame and stops once runOver is set; 500 frames bound a run
		// that never ends.
		for (int i = 0; i < 500 && !Phone.canvas.runOver; i++) {
			coins = Phone.canvas.collected;
			Phone.frames(1);
		}
		return coins;
	}

	@Test
	public void fireRisesCoinsPayAndTheNextStageFollows() throws Exception {
		Phone.toMenu(false);
		Phone.press(-5);
		Phone.canvas.keyPressed(-5);
		// Setting the stage between FIRE's press and release makes the hero select start stage 83,
		// the same trick Phone.startStage uses.
		GameCanvas.stage = 83;
		Phone.canvas.keyReleased(-5);
		Phone.until(26, 30);
		int y = Phone.canvas.heroY;
		Phone.hold(53, 20);
		assertTrue("5 rises", Phone.canvas.heroY < y - 40);
		int coins = fly();
		assertTrue("coins are collected", coins > 0);
		Phone.until(15, 60);
		// Gold is compared as a total, so it must be 0 when the run begins; 3 coins give 15.
		assertEquals("each pays 5 gold", 5 * coins, Phone.hero().gold);
		Phone.until(1, 30);
		assertEquals(82, GameCanvas.stage);
		Phone.until(7, 80);

		SaveTest.title();
		Phone.press(-4);
		Phone.press(-5);
		Phone.until(7, 100);
		assertEquals("Continue goes on from the stage after the minigame", 82, GameCanvas.stage);
	}
}
