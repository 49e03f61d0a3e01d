import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: clearing the hero's last stage rolls the credits, then the main menu returns. */
public class EndingTest {
	static void clearStage(int variant, int stage) {
		Phone.press(-5);
		if (GameCanvas.variant != variant) {
			Phone.press(-4);
		}
		Phone.canvas.keyPressed(-5);
		GameCanvas.stage = stage;
		Phone.canvas.keyReleased(-5);
		Phone.until(7, 80);
		Phone.readDialogs();
		Phone.hero().x = TileMap.mapSize[0] * 24 - 60;
		Phone.frames(1);
	}

	@Test
	public void eachHerosLastStageEndsInTheCredits() throws Exception {
		Phone.toMenu(false);
		clearStage(0, 12);
		assertEquals(18, Phone.state());
		Phone.frames(100);
		assertEquals("the credits roll for 10 s", 18, Phone.state());
		Phone.frames(1);
		assertEquals(2, Phone.state());
		clearStage(1, 18);
		assertEquals("stage 18 is the last of hero 1", 18, Phone.state());
		Phone.until(2, 110);
	}
}
