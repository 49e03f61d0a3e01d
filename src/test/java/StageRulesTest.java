/*
 * Opens the world map with hero 1 through the map item, checks that a locked point refuses FIRE
 * and an unlocked one enters the minigame at stage 83, and checks that the minigame's run, played
 * with no input, leads hero 1 to stage 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The world map opened by the map item enters only open points; the minigame leads on per hero. */
public class StageRulesTest {
	@Test
	public void mapItemOpenPointsAndTheMinigamesNextStage() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(1);
		Phone.readDialogs();
		// Item 16 in row 1 is the map item; RSK, FIRE, DOWN and FIRE twice use it.
		Phone.hero().inventory[1] = new byte[] {1, 16, 1};
		Phone.press(-7);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("the map item opens the world map", 32, Phone.state());
		assertEquals("at hero 1's home point", 1, Phone.canvas.findTouchedIndex());
		Phone.hold(-3, 10);
		Phone.hold(-1, 17);
		Phone.press(-5);
		assertEquals("a locked point does not open", 32, Phone.state());
		// A zero in column 3 of row 5 unlocks that map point.
		Phone.canvas.mapPoints[5][3] = 0;
		Phone.hold(-4, 10);
		Phone.hold(-1, 33);
		Phone.press(-5);
		assertEquals("the minigame point, once the story opens it, does", 83, GameCanvas.stage);
		Phone.until(26, 30);
		// Up to 400 frames are allowed, since no key is pressed and the balloon only falls until
		// the run ends.
		Phone.until(15, 400);
		Phone.until(1, 30);
		assertEquals("after the minigame hero 1 goes to stage 13", 13, GameCanvas.stage);
	}
}
