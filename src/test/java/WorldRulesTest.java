/*
 * Changes world tables by hand during play on stages 0, 9 and 4 and then checks the outcome: scene
 * rows that remove or add sprites, a sprite's shot that deals attack minus defence, a raft knocked
 * off by a jump, and the shop door opened by FIRE.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the world runs on: story rows add and remove sprites, shots, the shop door. */
public class WorldRulesTest {
	@Test
	public void storyRowsShotsAndShop() throws Exception {
		Phone.toMenu(false);
		Phone.newGame(0);
		Phone.readDialogs();
		GameCanvas game = Phone.game();
		Hero hero = Phone.hero();

		// Column 5 set to -1 marks row 0 absent; the next frame must kill its sprite (action 19).
		game.sceneTable[0][5] = -1;
		Phone.frames(1);
		assertEquals("an absent row loses its sprite", 19, game.sprites[0].action);
		game.sceneTable[28] = new short[] {600, 263, 7, 0, 120, 0, 2, 1, 0};
		Phone.frames(1);
		int spawned = 0;
		for (int i = 0; i < game.sprites.length; i++) {
			// Only live kind-7 sprites from row 28 are counted, so a second spawn from the same
			// row would show up as 2.
			if (game.spriteRows[i] == 28 && game.sprites[i].kind == 7 && game.sprites[i].action != 19) {
				spawned++;
			}
		}
		assertEquals("a row made present spawns once", 1, spawned);

		int health = hero.health;
		GameCanvas.shooterAttack = 150;
		GameCanvas.addShot(hero.x - 10, hero.y, 103, false, 5, 0, 10, 10, 0, GameCanvas.spriteShots);
		Phone.frames(2);
		// Damage is attack less defence: with defense 20, a 150 shot takes 130 health, and the hit
		// shot leaves the list.
		assertEquals("a sprite's shot deals its attack less defence", health - (150 - hero.defense), hero.health);
		assertEquals(0, GameCanvas.spriteShots.size());

		Phone.enterStage(9);
		Phone.readDialogs();
		short[] raft = GameCanvas.tileMap.entities[0];
		hero.x = raft[0];
		// Raises the hero 15 px above the raft's y and allows two frames for it to settle on the
		// raft before jumping.
		hero.y = raft[1] - 15;
		Phone.frames(2);
		Phone.press(-1);
		assertEquals("jumping off a raft knocks it away", 2, raft[5]);

		Phone.enterStage(4);
		Phone.readDialogs();
		// x = 1170 is the shop door on stage 4; 12 frames let the hero settle there before FIRE.
		hero.x = 1170;
		Phone.frames(12);
		Phone.press(-5);
		assertEquals("FIRE at the shop enters it", 25, Phone.state());
	}
}
