import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts GameMIDlet once per test JVM in MicroEmulator's headless phone, as the
 * README's start command does with a window, and then drives it a frame at a time. The MIDlet's
 * own frame thread is held asleep, so every paint comes from here.
 */
class Phone {
	static GameState canvas;
	static Graphics g;

	static void boot() throws Exception {
		if (canvas != null) {
			return;
		}
		GameMIDlet.frameDelay = Short.MAX_VALUE;
		new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"})).start();
		for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); i++) {
			Thread.sleep(50);
		}
		canvas = GameMIDlet.instance.canvas;
		g = Image.createImage(240, 320).getGraphics();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			canvas.paint(g);
		}
		GameMIDlet.frameDelay = Short.MAX_VALUE;
	}

	/** Presses and releases a key, with a frame while it is held. */
	static void press(int key) {
		canvas.keyPressed(key);
		frames(1);
		canvas.keyReleased(key);
		frames(1);
	}

	static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frames(1);
	}

	static int state() {
		return GameState.state;
	}

	static GameCanvas game() {
		return canvas.game;
	}

	static Hero hero() {
		return GameCanvas.player;
	}

	/** Runs frames until the screen is s, failing after max frames. */
	static void until(int s, int max) {
		for (int i = 0; i < max && GameState.state != s; i++) {
			frames(1);
		}
		org.junit.Assert.assertEquals("screen", s, GameState.state);
	}

	/** Splashes, loader, music prompt (off unless asked) and intro, to the main menu. */
	static void toMenu(boolean music) throws Exception {
		boot();
		frames(1);
		press(-5);
		press(-5);
		press(-5);
		until(33, 20);
		press(music ? -6 : -7);
		until(2, 80);
	}

	/** From the main menu: a new game with the given hero, on to play once the walk-in ends. */
	static void newGame(int variant) {
		startStage(variant, variant == 0 ? 0 : 13);
	}

	/** From the main menu: a new game with the given hero, started on the given stage. */
	static void startStage(int variant, int stage) {
		press(-5);
		if (GameCanvas.variant != variant) {
			press(-4);
		}
		canvas.keyPressed(-5);
		GameCanvas.stage = stage;
		canvas.keyReleased(-5);
		until(7, 100);
	}

	/** From play: loads the given stage of the running game. */
	static void enterStage(int stage) {
		GameCanvas.stage = stage;
		GameState.setScreen((byte) 1);
		until(7, 80);
		frames(1);
	}

	/** Puts the hero at the right end of the stage, where it is cleared. */
	static void toStageEnd() {
		hero().x = TileMap.mapSize[0] * 24 - 60;
		frames(1);
	}

	/** The main menu row, counted from the first. */
	static void pick(int row) {
		for (int i = 0; i < row; i++) {
			press(-4);
		}
		press(-5);
	}

	/** From play: RSK opens the character screen, and FIRE opens its tab t. */
	static void tab(int t) {
		press(-7);
		for (int i = 0; i < 7 && canvas.buyCursor != t; i++) {
			press(-4);
		}
		press(-5);
	}

	/** Pages through the open dialog (and those it leads to) until play resumes. */
	static void readDialogs() {
		frames(1);
		for (int i = 0; i < 40 && GameState.state == 10; i++) {
			press(-5);
			frames(5);
		}
	}
}
