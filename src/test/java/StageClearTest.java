import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage end runs the hero out and wipes to the next stage, or to the world map. */
public class StageClearTest {
	@Test
	public void exitRunWipeNextStageAndWorldMap() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(0);
		Phone.readDialogs();
		Phone.toStageEnd();
		assertEquals("the stage's report comes first", 10, Phone.state());
		Phone.readDialogs();
		assertEquals("then the exit run", 19, Phone.state());
		Phone.until(15, 20);
		Phone.until(1, 30);
		assertEquals("the wipe loads the next stage", 1, GameCanvas.stage);
		Phone.until(7, 80);
		Phone.frames(1);
		// Stage 1 opens with a dialog and a loan choice.
		for (int i = 0; i < 20 && Phone.state() != 7; i++) {
			Phone.press(-5);
		}
		Phone.toStageEnd();
		assertTrue("stage 1 is an area's last", Phone.state() == 19 && Phone.game().toWorldMap);
		Phone.until(32, 60);
		assertEquals("the map shows the hero at its home point", 0, Phone.canvas.findTouchedIndex());
		Phone.hold(-1, 20);
		Phone.hold(-4, 10);
		Phone.press(-5);
		assertEquals("FIRE on the point just opened enters its stage", 2, GameCanvas.stage);
		Phone.until(7, 80);
	}
}
