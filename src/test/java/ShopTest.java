/*
 * Works the shop through key presses on hero rows and bag rows set by hand, then compares gold
 * against the itemStats prices: buying pays a row's price, selling returns half, stacks cap at 99,
 * and full bags refuse goods.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The shop's buy and sell lists, and the rules of price, gold and bag space. */
public class ShopTest {
	/** Opens the shop from play (stage 2 has no story) with the given gold. */
	static Hero shop(int gold) throws Exception {
		// The phone is shared across test classes, so stage 2 is started only when this call boots
		// it; otherwise screen 25 opens over whatever play is running.
		if (Phone.canvas == null) {
			Phone.toMenu(false);
			Phone.startStage(0, 2);
		}
		Phone.hero().gold = gold;
		GameState.setScreen((byte) 25);
		Phone.frames(1);
		return Phone.hero();
	}

	@Test
	public void buyAndSellItemsWeaponsAndArmour() throws Exception {
		Hero hero = shop(1000);
		short[][][] price = Phone.game().itemStats;
		// Empty bags make each purchase land in row 0 of its bag.
		hero.inventory = new byte[20][3];
		hero.equipmentBag = new byte[9][3];
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-5);
		assertArrayEquals(new byte[] {1, 10, 1}, hero.inventory[0]);
		Phone.press(-4);
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-4);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-5);
		// The item's price sits at column 0 of table 2, while weapon and armour prices sit at
		// column 4 of tables 0 and 1.
		int gold = 1000 - price[2][0][0] - price[0][0][4] - price[1][1][4];
		assertEquals(gold, hero.gold);
		assertArrayEquals(new byte[] {1, 30, 1}, hero.equipmentBag[0]);
		assertArrayEquals(new byte[] {1, 51, 1}, hero.equipmentBag[1]);

		Phone.press(-7);
		Phone.press(-4);
		Phone.press(-5);
		Phone.press(-3);
		Phone.press(-5);
		Phone.press(-5);
		// Selling returns half the price with integer division, so a price of 75 would give back
		// 37.
		assertEquals("half the price back", gold + price[1][1][4] / 2, hero.gold);
		assertEquals(0, hero.equipmentBag[1][0]);

		hero.inventory[0] = new byte[] {1, 10, 5};
		hero.inventory[1] = new byte[] {1, 13, 1};
		// The cursor goes to the last filled row, item 13; after that row sells out, the cursor
		// rises and the next FIREs sell one of item 10, leaving 4.
		Phone.press(-4);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-5);
		assertArrayEquals("selling out the last row moves the cursor up to the one left", new byte[] {1, 10, 4}, hero.inventory[0]);
		Phone.press(-7);
		Phone.press(-7);
		assertEquals(7, Phone.state());
	}

	@Test
	public void pricesStackingAndAFullBag() throws Exception {
		Hero hero = shop(0);
		int price = Phone.game().itemStats[2][1][0];
		// One gold short of the price: FIRE must not open the confirm box.
		hero.gold = price - 1;
		hero.inventory[0] = new byte[] {1, 11, 98};
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertFalse("too little gold for 大还丹", Phone.canvas.confirmOpen);
		hero.gold = 3 * price;
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals("否 buys nothing", 3 * price, hero.gold);
		// Three purchases onto 98 fill row 0 to 99 and put the other two in row 1, spending all 3
		// × price.
		for (int i = 0; i < 3; i++) {
			Phone.press(-5);
			Phone.press(-5);
		}
		assertArrayEquals("stacks reach 99", new byte[] {1, 11, 99}, hero.inventory[0]);
		assertArrayEquals("then a new row", new byte[] {1, 11, 2}, hero.inventory[1]);
		assertEquals(0, hero.gold);

		hero.gold = 1000;
		hero.equipmentBag = new byte[9][3];
		// With 16 rows full the purchase is refused: lastPickup reads -2 and row 16 stays empty.
		for (int i = 0; i < 16; i++) {
			hero.inventory[i] = new byte[] {1, 11, 99};
		}
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("the bag is full", -2, hero.lastPickup);
		assertEquals(0, hero.inventory[16][0]);
		Phone.press(-4);
		// Nine weapon purchases against a 9-row bag leave row 8 empty and charge only 8 prices, so
		// 8 weapons are the limit here.
		for (int i = 0; i < 9; i++) {
			Phone.press(-5);
			Phone.press(-5);
		}
		assertEquals("eight weapons fit", 1000 - 8 * Phone.game().itemStats[0][0][4], hero.gold);
		assertEquals(0, hero.equipmentBag[8][0]);
		Phone.press(-7);
		Phone.press(-7);

		short[][] weapons = Phone.game().itemStats[0];
		// Zeroing every price past row 1 leaves two weapons for sale; itemStats is shared, so the
		// change lasts for the rest of the JVM.
		for (int i = 2; i < weapons.length; i++) {
			weapons[i][4] = 0;
		}
		shop(1000);
		Phone.press(-5);
		Phone.press(-4);
		assertEquals("a list of two weapons draws two rows", 1, Phone.canvas.lastCell);
		Phone.press(-7);

		hero.inventory = new byte[20][3];
		hero.inventory[0] = new byte[] {1, 10, 1};
		hero.inventory[2] = new byte[] {1, 13, 1};
		Phone.press(-4);
		Phone.press(-5);
		// Clearing imageId before one frame means only this frame's draws fill it.
		Arrays.fill(SpriteRenderer.imageId, (short) -1);
		Phone.frames(1);
		int icons = 0;
		for (int k = 0; k < SpriteRenderer.SLOT_LIMIT; k++) {
			if (SpriteRenderer.imageId[k] == 50) {
				// With row 1 empty, the icons of item 10 (image 50) must sit 25 px apart from
				// cameraY + 50, as the names do, not leave a gap.
				assertEquals("icons pack up past an empty bag row like their names", TileMap.cameraY + 50 + 25 * icons++, SpriteRenderer.drawY[k]);
			}
		}
		assertEquals(2, icons);
		Phone.press(-7);
		Phone.press(-7);
	}
}
