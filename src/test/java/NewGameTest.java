/*
 * Steps through hero select and the walk-in: LEFT and RIGHT switch the hero, FIRE starts hero 1 on
 * stage 13, input stays locked through screens 14 and 16, and play begins at level 1 on stage 13's
 * ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero select picks the hero, whose first stage loads, and the walk-in leads to play. */
public class NewGameTest {
	@Test
	public void eachHeroStartsOnItsOwnStage() throws Exception {
		Phone.toMenu(false);
		Phone.press(-5);
		assertEquals(29, Phone.state());
		Phone.press(-4);
		assertEquals("RIGHT picks the other hero", 1, GameCanvas.variant);
		Phone.press(-3);
		assertEquals(0, GameCanvas.variant);
		Phone.press(-4);
		Phone.press(-5);
		assertEquals(13, GameCanvas.stage);
		Phone.until(14, 20);
		Phone.until(16, 20);
		assertTrue("the hero walks in by itself", Phone.game().inputLocked);
		Phone.until(7, 60);
		assertEquals(1, Phone.hero().level);
		// Stage 13's ground is 287, unlike 263 on stage 0.
		assertEquals("standing on the ground of stage 13", 287, Phone.hero().y);

		Phone.readDialogs();
		Hero hero = Phone.hero();
		// An upgrade is set before the return to the title; the new game must not show it as a
		// learned skill in the same Hero's table.
		hero.upgrades[2] = 2;
		Phone.frames(1);
		SaveTest.title();
		Phone.newGame(1);
		assertEquals("a new game starts with no skill learned", 0, hero.skillsLearned[1][1]);
	}
}
