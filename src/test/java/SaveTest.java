/*
 * Saves from the system tab and reads the save back with Continue, the main menu's second row,
 * checking that stage, hero, gold, level and bag rows come back; with no record store, Continue
 * starts stage 0 with starting stats instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** Save from the system menu, and Continue (读取存档) from the main menu with and without a save. */
public class SaveTest {
	/** The main menu: booted the first time, afterwards reached from play through 返回标题. */
	static void title() throws Exception {
		// Tests share one booted phone per JVM, so only the first caller boots; the rest return
		// from play through tab 6, whose second row leads to the title.
		if (Phone.canvas == null) {
			Phone.toMenu(false);
			return;
		}
		Phone.tab(6);
		Phone.press(-2);
		Phone.press(-5);
		Phone.until(2, 60);
	}

	@Test
	public void saveThenContinueBringsTheGameBack() throws Exception {
		title();
		Phone.startStage(1, 14);
		Hero hero = Phone.hero();
		hero.gold = 1234;
		hero.level = 4;
		hero.inventory[1] = new byte[] {1, 12, 3};
		hero.equipmentBag[0] = new byte[] {1, 35, 1};
		// Two rows down on tab 6 is the save row, one below the return to the title.
		Phone.tab(6);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		title();
		// Resetting the variant to 0 first shows that the 1 read below comes from the save.
		GameCanvas.variant = 0;
		Phone.press(-4);
		Phone.press(-5);
		Phone.until(7, 100);
		assertEquals("the saved hero", 1, GameCanvas.variant);
		assertEquals(14, GameCanvas.stage);
		// These read the Hero reference taken before saving, so Continue must load into that same
		// object.
		assertEquals(1234, hero.gold);
		assertEquals(4, hero.level);
		assertArrayEquals(new byte[] {1, 12, 3}, hero.inventory[1]);
		assertArrayEquals(new byte[] {1, 35, 1}, hero.equipmentBag[0]);
	}

	@Test
	public void continueWithoutASaveStartsTheFirstStage() throws Exception {
		title();
		try {
			// The catch covers a run where no save was ever written; either way Continue finds no
			// store.
			RecordStore.deleteRecordStore(GameCanvas.SAVE_NAME);
		} catch (RecordStoreNotFoundException e) {
		}
		GameCanvas.variant = 0;
		Phone.press(-4);
		Phone.press(-5);
		Phone.until(7, 100);
		Hero hero = Phone.hero();
		assertEquals(0, GameCanvas.stage);
		assertEquals(1, hero.level);
		assertEquals(0, hero.gold);
		// A fresh hero holds only 5 of item 10 in row 0, with row 1 empty.
		assertArrayEquals("only the starting potions", new byte[] {1, 10, 5}, hero.inventory[0]);
		assertEquals(0, hero.inventory[1][0]);
		// Paging through stage 0's opening dialog leaves play running for whichever test comes
		// next.
		Phone.readDialogs();
	}
}
