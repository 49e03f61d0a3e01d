/*
 * Drives each tab of the character screen through key presses against a hero whose bag, equipment,
 * level and points are set directly. Each check reads back hero fields or the game's itemStats and
 * hotkeys tables. The tests share one running canvas, so later steps depend on the state earlier
 * steps leave behind. They also back out with -7 so the next step starts from play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The character screen's tabs, from RSK in play, and the level check on equipment. */
public class CharacterScreenTest {
	/**
	 * Only the first caller boots to the menu and starts stage 2 of variant 0. Later calls reuse
	 * the running canvas and the same hero.
	 */
	static Hero start() throws Exception {
		if (Phone.canvas == null) {
			Phone.toMenu(false);
			Phone.startStage(0, 2);
		}
		return Phone.hero();
	}

	@Test
	public void eachTabDoesItsActions() throws Exception {
		Hero hero = start();
		short[][][] table = Phone.game().itemStats;
		hero.health = 100;
		hero.inventory[0] = new byte[] {1, 10, 5};
		hero.inventory[1] = new byte[] {1, 17, 1};
		hero.inventory[2] = new byte[] {1, 13, 2};
		hero.equipmentBag = new byte[9][3];
		hero.equipmentBag[0] = new byte[] {1, 31, 1};
		// Index 0 of an itemStats row is the required level. Setting the hero to exactly what item
		// 1 needs lets the 铁剑 at equipment bag slot 0 be worn.
		hero.level = table[0][1][0];
		hero.upgradePoints = 5;
		hero.skillsLearned[0][1] = 1;
		Phone.tab(0);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals("小还丹 heals 300", 400, hero.health);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertArrayEquals("the purse is thrown away", new byte[] {1, 13, 2}, hero.inventory[1]);

		// Subtracting the worn weapon's attack column leaves the base. Adding the 铁剑's attack then
		// predicts the total after the swap.
		int attack = hero.attack - table[0][hero.equipped[0]][1];
		Phone.tab(2);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("铁剑 is worn", 1, hero.equipped[0]);
		assertEquals("and gives its attack", attack + table[0][1][1], hero.attack);
		Phone.tab(1);
		Phone.press(-2);
		Phone.press(55);
		assertEquals("skill 1 on key 7", 1, Phone.game().hotkeys[1][0]);
		Phone.tab(3);
		// Holding FIRE for six frames spends the five points on upgrade 0, taking it to 2.
		Phone.hold(-5, 6);
		assertEquals("five points buy a level", 2, hero.upgrades[0]);
		Phone.tab(4);
		Phone.tab(5);
		Phone.frames(2);
		Phone.tab(6);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals("help", 5, Phone.state());
		Phone.press(-7);
		Phone.press(-5);
		assertEquals("resume", 7, Phone.state());

		hero.energy = 200;
		Phone.press(55);
		assertEquals("key 7 casts skill 1", 0, hero.energy);
		Phone.frames(20);
		Phone.tab(0);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("小回气丹 goes on key 0", 7, Phone.state());
		Phone.press(48);
		assertEquals(1, hero.inventory[1][2]);

		hero.health = 100;
		hero.inventory = new byte[20][3];
		hero.inventory[0] = new byte[] {1, 10, 1};
		hero.inventory[1] = new byte[] {1, 13, 5};
		hero.inventory[2] = new byte[] {1, 11, 3};
		Phone.tab(0);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-5);
		Phone.tab(0);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-7);
		Phone.press(-7);
		Phone.press(48);
		// The purse-free bag loses item 10 when its single count is used, so the 小回气丹 packs into
		// slot 0. Key 0 must follow it there, taking its count from 5 to 4.
		assertEquals("key 0 follows its item when the bag packs", 4, hero.inventory[0][2]);
		assertEquals(3, hero.inventory[1][2]);

		hero.inventory = new byte[20][3];
		hero.inventory[0] = new byte[] {1, 10, 1};
		Phone.tab(0);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-1);
		assertEquals("UP in an emptied bag keeps the cursor", 0, Phone.canvas.cellIndex);
		Phone.press(-7);
		Phone.press(-7);
	}

	@Test
	public void equipmentNeedsTheHeroLevel() throws Exception {
		Hero hero = start();
		// The level is one below armour item 2's requirement, so the first wear attempt sets
		// levelTooLow. After the level rises, the next attempt succeeds.
		hero.level = Phone.game().itemStats[1][2][0] - 1;
		hero.equipmentBag = new byte[9][3];
		hero.equipmentBag[0] = new byte[] {1, 52, 1};
		int worn = hero.equipped[1];
		Phone.tab(2);
		Phone.press(-5);
		Phone.press(-5);
		assertTrue("等级不够 for 铁甲 one level short", Phone.canvas.levelTooLow);
		hero.level++;
		Phone.press(-5);
		Phone.press(-5);
		assertEquals(2, hero.equipped[1]);
		assertArrayEquals("the worn armour goes to the bag", new byte[] {1, (byte) (50 + worn), 1}, hero.equipmentBag[0]);
		Phone.press(-7);
		Phone.press(-7);
		// Reaching nextExp makes the next frame level the hero up. That recomputes maxHealth from
		// baseHealth plus column 5 of the worn weapon and armour.
		hero.experience = hero.nextExp;
		Phone.frames(1);
		short[][][] table = Phone.game().itemStats;
		assertEquals("a level-up keeps the armour's health", hero.baseHealth + table[0][hero.equipped[0]][5] + table[1][2][5], hero.maxHealth);
		Phone.frames(20);
		int key7 = Phone.game().hotkeys[1][0];
		Phone.tab(2);
		Phone.press(-3);
		Phone.press(55);
		assertEquals("7 on the equipment tab binds no skill", key7, Phone.game().hotkeys[1][0]);
		Phone.press(-7);
		Phone.press(-7);
	}
}
