/*
 * Runs hero 0 on stage 0 through movement, melee, skill and shot keys, the potion hotkey, a kill
 * that levels up, a pickup and a chase step, placing sprites and setting stats by hand so that
 * each effect appears within a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Running, jumping, crouching, attacks, skills, the item key, enemies, pickups and levels. */
public class PlayTest {
	@Test
	public void heroMovesFightsAndGrows() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(0);
		Phone.readDialogs();
		Hero hero = Phone.hero();
		int x = hero.x;
		Phone.hold(-4, 10);
		assertTrue("RIGHT runs", hero.x > x + 50);
		assertTrue("the camera follows", TileMap.cameraX > 0);
		// Two idle frames let the run stop before the jump is tested.
		Phone.frames(2);
		Phone.canvas.keyPressed(-1);
		Phone.frames(4);
		assertTrue("UP jumps", hero.y < 263);
		Phone.canvas.keyReleased(-1);
		// Fourteen frames after UP is released are enough to come back to the ground line, 263 on
		// stage 0.
		Phone.frames(14);
		assertEquals("and lands", 263, hero.y);
		Phone.canvas.keyPressed(-2);
		Phone.frames(1);
		assertEquals("DOWN crouches", 4, hero.action);
		Phone.canvas.keyReleased(-2);
		Phone.frames(1);

		Sprite enemy = Phone.game().sprites[0];
		// Moving the first sprite 30 px ahead puts it inside FIRE's reach; 400 px later takes it
		// out so it stops striking.
		enemy.x = hero.x + 30;
		int hp = enemy.hp;
		Phone.press(-5);
		assertTrue("FIRE hits the enemy in reach", enemy.hp < hp);
		int health = hero.health;
		Phone.frames(30);
		assertTrue("the enemy strikes back", hero.health < health);
		enemy.x = hero.x + 400;
		Phone.frames(8);

		int energy = hero.energy;
		// Key codes 55, 57 and 48 are the digits 7, 9 and 0.
		Phone.press(55);
		assertTrue("7 casts the skill bound to it", hero.energy < energy && hero.action == 12);
		Phone.frames(20);
		Phone.press(57);
		Phone.frames(5);
		assertEquals("9 fires the bound shot", 1, Phone.game().heroShots.size());

		hero.health = 100;
		Phone.press(48);
		// The potion lifts health from 100 to 400 and the stack from 5 to 4.
		assertEquals("0 drinks the potion on the hotkey", 400, hero.health);
		assertEquals(4, hero.inventory[0][2]);

		enemy.hp = 1;
		// Experience one short of nextExp means the kill's reward alone raises the level.
		hero.experience = hero.nextExp - 1;
		int gold = hero.gold;
		// Up to 20 hits, each with the sprite pulled back into reach, until its action is 19, the
		// death state.
		for (int i = 0; i < 20 && enemy.action != 19; i++) {
			enemy.x = hero.x + 30;
			Phone.press(-5);
		}
		assertEquals("the enemy dies", 19, enemy.action);
		assertTrue("and pays gold", hero.gold > gold);
		Phone.frames(3);
		assertEquals("enough experience raises the level", 2, hero.level);
		Phone.frames(20);
		Phone.canvas.keyPressed(-4);
		Phone.frames(2);
		// Reaching nextExp while RIGHT is held starts a level-up in mid-run; letting go during it
		// must still end the run, leaving action 9.
		hero.experience = hero.nextExp;
		Phone.frames(2);
		Phone.canvas.keyReleased(-4);
		Phone.frames(15);
		assertEquals("a run let go during a level-up stops", 9, hero.action);

		Phone.game().pickups.removeAllElements();
		// The pickup is 10 px ahead, and 12 frames pass before FIRE so the hero can stand on it.
		Phone.game().addPickup(hero.x + 10, hero.y, 11, 0);
		Phone.frames(12);
		Phone.press(-5);
		assertEquals("FIRE picks up what lies under the hero", 11, hero.inventory[1][1]);
		assertEquals(0, Phone.game().pickups.size());

		enemy.hp = 1;
		enemy.action = 22;
		enemy.y = hero.y + 10;
		// With action 22 and a sprite 10 px below, one chase step pulls the sprite onto the hero's
		// row.
		enemy.patrolAndChase(enemy, hero, 0);
		assertEquals("a sprite 10 px below the hero's row reaches it", hero.y, enemy.y);
		Image image = SpriteRenderer.getImage(61);
		// A transformed image is built anew each call, while getImage returns the cached one.
		assertNotSame("a mirrored image is a new one", image, SpriteRenderer.getTransformedImage(61, 1));
		assertSame(image, SpriteRenderer.getImage(61));
	}
}
