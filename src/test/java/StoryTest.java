/*
 * Follows stage 0's opening dialog, stage 1's loan choice and stage 4's boss, checking message
 * ids, story flags in actorTable and the boss's actionStep, and checks that a boss felled by a
 * skill still hands input back once its dialog ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dialogs opened by the world and by a boss, paged with FIRE; a choice that pays gold. */
public class StoryTest {
	@Test
	public void dialogsChoicesAndBossesDriveTheStory() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(0);
		Phone.frames(1);
		assertEquals("arriving on stage 0 opens its dialog", 10, Phone.state());
		assertEquals(43, GameState.messageId);
		Phone.readDialogs();
		assertEquals(7, Phone.state());
		// Column 11 of actorTable holds a row's story flag: -1 here, and 1 for row 2 after the
		// loan.
		assertEquals("its event starts the quest", -1, Phone.game().actorTable[4][11]);

		Phone.hero().gold = 600;
		Phone.enterStage(1);
		Phone.readDialogs();
		assertEquals("the loan dialog ends in a choice", 12, Phone.state());
		Phone.press(-5);
		// Starting from 600, taking the loan costs 500 and leaves 100.
		assertEquals("yes pays 500", 100, Phone.hero().gold);
		assertEquals(1, Phone.game().actorTable[2][11]);
		assertEquals(9, GameState.messageId);
		Phone.readDialogs();

		Phone.enterStage(4);
		assertEquals(62, GameState.messageId);
		Phone.readDialogs();
		Sprite boss = Phone.game().sprites[0];
		assertEquals(8, boss.kind);
		assertEquals("the dialog wakes the boss", 3, boss.actionStep);
		boss.hp = 1;
		// Hits stop once the state leaves 7, which happens when the boss's death opens its dialog.
		for (int i = 0; i < 20 && Phone.state() == 7; i++) {
			boss.x = Phone.hero().x + 30;
			Phone.press(-5);
		}
		assertEquals("defeating it opens its dialog", 63, GameState.messageId);
		Phone.readDialogs();
		assertEquals(-1, boss.actionStep);

		// Entering stage 4 again reloads the boss, now killed by skill key 7 instead of FIRE.
		Phone.enterStage(4);
		Phone.readDialogs();
		boss = Phone.game().sprites[0];
		boss.hp = 1;
		boss.x = Phone.hero().x + 30;
		Phone.press(55);
		Phone.until(10, 30);
		Phone.readDialogs();
		int x = Phone.hero().x;
		Phone.hold(-4, 10);
		// Moving right again proves that the dialog unlocked input after the skill kill.
		assertTrue("felled by skill 0, its dialog gives the keys back", Phone.hero().x > x);
	}
}
