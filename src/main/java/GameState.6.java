/*
 * A MIDP Canvas that runs a stage-select map screen. updateLoading is called once per frame and
 * steps initStageData through its tables until it reports done. After that, drawMainMenu draws
 * each frame: the background, a walking hero steered by handleKey through the phase field, three
 * drifting sprites, and the label of whichever map point the hero is standing on. Nothing is drawn
 * directly; every call queues a piece on Painter with a layer and an order value. The static frame
 * counter is shared across the class and is wrapped back into 0..3 by drawSelector and drawTopBar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas {
	protected static final byte MENU_HELP = 2;
	protected static final byte MENU_EXIT = 5;
	protected static final byte MODE_HELP = 17;

	static MidiPlayer musicPlayer;
	public static int frame = 0;

	GameCanvas game;
	short[][][] layoutTable;
	int cellSize = 240 / columns;

	/** 客服联系方式 */
	private static final String[] supportContacts = { "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55501234", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "help@mail.",
			"games.example" };

	boolean musicEnabled;
	public byte menuTab;
	boolean selectedIndex;
	int animTick;

	/**
	 * Three sprites, each a row of nine values used by updateSprites: [0] frame index, [1]
	 * countdown before new random directions, [2] and [3] horizontal and vertical direction (0
	 * adds, 1 subtracts), [4] and [5] speeds, [6] and [7] position, [8] draw transform.
	 */
	short[][] scores = new short[3][9];
	/**
	 * Map points; findTouchedIndex uses [0] and [1] as position, handleKey copies [2] into
	 * GameCanvas.stage, and a point only reacts when [3] is 0.
	 */
	short[][] flags;
	byte[][] labelFrames;

	byte buttonStyle;

	byte[][] backgroundRects;
	byte loadStep;
	/**
	 * 0 to 3 are movement phases set by handleKey, 4 is idle, and 5 plays the idle effect; starts
	 * idle.
	 */
	byte phase = 4;
	byte alignY;
	byte alignX;
	byte anchor;

	boolean facingLeft;

	byte[] frameSequence;
	byte[] buffer;
	byte[] bobOffsets;

	short playerX;
	short playerY;
	byte idleTicks;

	/**
	 * Rows of four values; the third and fourth are read as the frame's width and height.
	 */
	byte[][] playerFrames;
	byte[][] pageFrames;
	byte[][] swayFrames;
	byte[][] spinFrames;

	int leftOffset;
	int rightOffset;
	int animStepA = 1;
	int animStepB = 1;

	boolean animating, ready;

	short[][] enemies;

	public static final String intToString(int value) {
		return new Integer(value).toString();
	}

	public void drawPanel(int x, int y, int w, int h, int color, boolean raised, int textColor, boolean flag) {
		if (raised) {
			Painter.queueShape((byte) 0, x, y, w, h, 4, 4, false, 20, 0x644543, color);
			Painter.queueRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 0x997776, color - 1);
			Painter.queueLine((byte) 3, x + 2, y + h - 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, color);
			Painter.queueLine((byte) 3, x + w - 2, y + 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, color);
		} else {
			Painter.queueShape((byte) 0, x, y, w, h, 4, 4, true, 20, 0xB79A78, color);
		}

	}

	public void drawLabeledPanel(int x, int y, int w, int h, int color, boolean raised, String text,
			int textColor) {
		if (raised) {
			Painter.queueShape((byte) 0, x, y, w, h, 4, 4, false, 20, 0x644543, color);
			Painter.queueRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 0x997776, color - 1);
			Painter.queueLine((byte) 3, x + 2, y + h - 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, color);
			Painter.queueLine((byte) 3, x + w - 2, y + 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, color);
		} else {
			Painter.queueShape((byte) 0, x, y, w, h, 4, 4, true, 20, 0xB79A78, color);
		}

		// The text is queued twice: first in colour 0 shifted one pixel right and down as a
		// shadow, then in textColor on top.
		Painter.queueText((byte) 4, text, x + w / 2 + 1, raised ? y + 2 : y + 1, 17, 0, color);

		Painter.queueText((byte) 4, text, x + w / 2, raised ? y + 1 : y, 17, textColor, color);
	}

	public void drawShadowedText(int color, boolean raised, int x, int y, String text, int textColor) {
		Painter.queueText((byte) 4, text, x, raised ? y + 2 : y + 1, 20, 0, color + 1);
		Painter.queueText((byte) 4, text, x, raised ? y + 1 : y, 20, textColor, color + 1);
	}

	/**
	 * Differs from drawShadowedText only in passing 17 instead of 20, the Graphics HCENTER|TOP
	 * versus TOP|LEFT values.
	 */
	public void drawCenteredText(int color, boolean raised, int x, int y, String text, int textColor) {
		Painter.queueText((byte) 4, text, x, raised ? y + 2 : y + 1, 17, 0, color + 1);
		Painter.queueText((byte) 4, text, x, raised ? y + 1 : y, 17, textColor, color + 1);
	}

	public void drawSelector(int x, int y, int dir) {
		int dx = 0;
		int bob;
		// The bob is 0 while frame is 0 or 1 and 1 at 2 or 3; at 4 the modulo sends frame back to
		// 0, so this also keeps the shared counter cycling.
		if (frame < 2) {
			bob = 0;
		} else {
			bob = 1;
			frame %= 4;
		}
		Painter.queueImage(69, x + 4 + bob, y + menuTab * 22 - 5, 36, (byte) 0, 100);

		if (!selectedIndex) {
			for (int i = 0; i < 2; i++) {
				Painter.queueImage(66, x, y + i * 22, 36, (byte) 0, 99);
				if (dir == 1) {
					Painter.queueRegion(70, x + 22, y - 4, 0, 0, 27, 13, 36, (byte) 0, 99);
				} else if (dir == -1) {
					Painter.queueRegion(70, x + 22, y - 4, dx, 14, 25, 13, 36, (byte) 0, 99);
				}
				Painter.queueRegion(70, x + 22, y + 22 - 4, dx, 28, 27, 13, 36, (byte) 0, 99);
			}
		} else {
			for (int i = 0; i < 3; i++) {
				Painter.queueImage(66, x, y + i * 22, 36, (byte) 0, 99);
				Painter.queueRegion(70, x + 22, y - 4, dx, 0, 27, 13, 36, (byte) 0, 99);
				Painter.queueRegion(70, x + 22, y + 18, dx, 14, 25, 13, 36, (byte) 0, 99);
				Painter.queueRegion(70, x + 22, y + 40, dx, 28, 27, 13, 36, (byte) 0, 99);
			}
		}
	}

	/**
	 * Draws value as glyphs cut from a strip where digit d starts at d*digitW. For example, 305
	 * with digitW 10 fills digits with 5,0,3 and draws 3, 0, 5 at x, x+10, x+20 from source x 30,
	 * 0, 50.
	 */
	public static void drawNumber(byte layer, int value, int x, int y, int digitW, int color, int clip) {
		int digitH = 19;
		int step = digitW;
		int count = 0;
		int[] digits = new int[10];
		// The do-while makes a value of 0 still produce one glyph; ten slots cover every positive
		// int.
		do {
			digits[count] = value % 10;
			value /= 10;
			count++;
		} while (value > 0);

		for (int i = 0; i < count; i++) {
			Painter.queueRegion(layer, x + i * step, y, digits[count - 1 - i] * digitW, 0, digitW, digitH, color, (byte) 0, clip);
		}
	}

	public void drawMainMenu(int x, int y) {
		GameCanvas game = this.game;
		Viewport map = GameCanvas.viewport;
		Viewport.setOrigin(0, 0);
		Painter.queueImage(60, 0, 0, 20, (byte) 0, 10);
		if (frame % 2 == 0) {
			Painter.queueImage(121, 19, 79, 20, (byte) 0, 11);
		}

		if (frame % 2 == 0) {
			alignX++;
			// Steps through pageFrames every other frame, wrapping at the table length.
			alignX %= pageFrames.length;
		}

		Painter.queueRegion(37, 54, 194, 23, 0, 5, 39, 36, (byte) 0, 194);
		Painter.queueFrame(37, 32, 165, pageFrames[alignX], 20, (byte) 0, 194);

		updatePlayerAnimation();
		updateSprites(140, 60, 35, 60);
		// Centres the touched point's label horizontally; a 46-wide label lands at (240-46)/2 =
		// 97.
		if (findTouchedIndex() != -1 && flags[findTouchedIndex()][3] == 0) {
			Painter.queueFrame(63, (240 - labelFrames[findTouchedIndex()][2]) / 2, 17, labelFrames[findTouchedIndex()], 36, (byte) 0,
					11);
		}
	}

	/**
	 * Moves the three sprites inside the box x..x+w, y..y+h and queues each one.
	 */
	public void updateSprites(int x, int y, int w, int h) {
		for (int i = 0; i < scores.length; i++) {
			// When the countdown reaches 0, it reloads to randomUpTo(10)+10 and picks new
			// directions.
			if (scores[i][1] == 0) {
				scores[i][1] = (short) (game.randomUpTo(10) + 10);
				scores[i][2] = (short) game.randomUpTo(1);
				scores[i][3] = (short) game.randomUpTo(1);
			} else {
				scores[i][1]--;
			}

			// A new array is zeroed, so the first call seeds each sprite near the box centre with
			// a frame, speeds and position.
			if (scores[i][4] == 0) {
				scores[i][0] = (short) (byte) game.randomUpTo(3);
				scores[i][4] = (short) (game.randomUpTo(1) + 1);
				scores[i][5] = (short) (game.randomUpTo(1) + 1);
				scores[i][6] = (short) (game.randomUpTo(10) + x + w / 2);
				scores[i][7] = (short) (game.randomUpTo(10) + y + h / 2);
			}

			scores[i][0]++;
			scores[i][0] %= spinFrames.length;

			// On leaving the box, the direction is turned back toward it and the countdown is
			// reloaded, so the random reset cannot immediately send the sprite out again.
			if (scores[i][6] < x) {
				scores[i][2] = 0;
				scores[i][1] = (short) (game.randomUpTo(10) + 10);
			} else if (scores[i][6] > x + w) {
				scores[i][2] = 1;
				scores[i][1] = (short) (game.randomUpTo(10) + 10);
			}

			if (scores[i][7] < y) {
				scores[i][3] = 0;
				scores[i][1] = (short) (game.randomUpTo(10) + 10);
			} else if (scores[i][7] > y + h) {
				scores[i][3] = 1;
				scores[i][1] = (short) (game.randomUpTo(10) + 10);
			}

			scores[i][6] += scores[i][2] == 0 ? (int) scores[i][4] : -scores[i][4];
			scores[i][7] += scores[i][3] == 0 ? (int) scores[i][5] : -scores[i][5];

			// Maps the direction pair to a transform: (0,1) gives 0, (0,0) gives 2, (1,1) gives 1,
			// (1,0) gives 3.
			if (scores[i][2] == 0) {
				if (scores[i][3] == 1) {
					scores[i][8] = 0;
				} else {
					scores[i][8] = 2;
				}
			} else if (scores[i][3] == 1) {
				scores[i][8] = 1;
			} else {
				scores[i][8] = 3;
			}

			Painter.queueFrame(18, scores[i][6], scores[i][7], spinFrames[scores[i][0]], 20, (byte) scores[i][8], 500);
		}
	}

	/**
	 * Returns the first point whose 25x25 box overlaps the hero's box (current frame width, height
	 * 12), or -1. Callers call it again instead of caching the result.
	 */
	public int findTouchedIndex() {
		for (int i = 0; i < flags.length; i++) {
			if (Painter.hitTest(playerX, playerY, playerFrames[frameSequence[alignY]][2], 12, flags[i][0],
					flags[i][1], 25, 25)) {
				return i;
			}
		}
		return -1;
	}

	public void drawTopBar() {
		Painter.queueImage(88, 0, 0, 20, (byte) 0, 10);

		Painter.queueRegion(68, -53 + leftOffset, 270, 69, 0, 69, 157, 36, (byte) 0, 11);
		Painter.queueRegion(67, 309 - rightOffset, 282, 53, 0, 53, 173, 36, (byte) 0,
				11);

		GameCanvas game = this.game;
		// The hero type picks which of the two side images is queued again and where: type 0
		// reuses image 67 at 309-rightOffset with size 53x173, and otherwise image 68 is used at
		// -53+leftOffset with size 69x157.
		int left = GameCanvas.heroType == 0 ? 67 : 68;
		GameCanvas game1 = this.game;
		int top = GameCanvas.heroType == 0 ? 309 - rightOffset : -53 + leftOffset;
		GameCanvas game2 = this.game;
		int right = 320 - (GameCanvas.heroType == 0 ? 38 : 50);
		GameCanvas game3 = this.game;
		int w = GameCanvas.heroType == 0 ? 53 : 69;
		GameCanvas game4 = this.game;
		Painter.queueRegion(left, top, right, 0, 0, w, GameCanvas.heroType == 0 ? 173 : 157, 36, (byte) 0, 11);

		int i5 = 0;
		int i6;
		// buttonStyle follows the frame counter: style 0 while frame is 0 or 1, style 1 otherwise.
		// In style 1 the arrows move 2 pixels apart and an extra region is queued.
		if (frame < 2) {
			buttonStyle = 0;
			i6 = 0;
		} else {
			buttonStyle = 1;
			i6 = 2;
			frame %= 4;
			Painter.queueRegion(20, Viewport.originX + 120 - 9, 198 + Viewport.originY, 69, 6, 15, 16, 36, (byte) 0, 13);
		}

		Painter.queueImage(89, 5 + Viewport.originX + i6, 100 + Viewport.originY, 20, (byte) 1, 11);
		Painter.queueImage(89, 150 + Viewport.originX - i6, 100 + Viewport.originY, 20, (byte) 0, 11);

		Painter.queueRegion(22, 5 + Viewport.originX, 20 + Viewport.originY, 0, 0, 26, 59, 20,
				(byte) 0, 12);
		Painter.queueRegion(22, 148 + Viewport.originX, 20 + Viewport.originY, 26, 0, 26, 60, 20, (byte) 0, 12);

		// buttonStyle selects both the source rectangle and the offsets. Style 0 uses {0,0,45,30}
		// with dx -11 and dy 7; style 1 uses {45,0,24,20} with no offset. The vertical offset sits
		// two slots after the horizontal one.
		byte[][] sizes = new byte[][] { { 0, 0, 45, 30 }, { 45, 0, 24, 20 } };
		byte[] dy = new byte[] { -11, 0, 7, 0 };
		Painter.queueFrame(20, Viewport.originX + 120 - 12 + dy[buttonStyle],
				200 + Viewport.originY + dy[buttonStyle + 2], sizes[buttonStyle], 36, (byte) 0, 12);
	}

	/**
	 * Does one step of loading per call, selected by loadStep, so that each frame can redraw the
	 * progress bar. It returns true only at step 6; step 5 and any other value do nothing and
	 * return false.
	 */
	public boolean initStageData() {
		switch (loadStep) {
		case 0:
			// Rows of {x, y, kind, 0}; all rows of kind 0 come first, followed by the rows of kind
			// 1.
			enemies = new short[][] { { 68, 96, 0, 0 }, { 156, 188, 0, 0 },
					{ 250, 48, 0, 0 }, { 370, 100, 0, 0 }, { 480, 180, 0, 0 },
					{ 560, 116, 0, 0 }, { 660, 184, 0, 0 }, { 760, 190, 0, 0 },
					{ 840, 40, 0, 0 }, { 990, 135, 0, 0 }, { 1120, 88, 0, 0 },
					{ 1200, 152, 0, 0 }, { 1300, 30, 0, 0 }, { 1350, 190, 0, 0 },
					{ 1460, 200, 0, 0 }, { 1620, 40, 0, 0 }, { 1680, 116, 0, 0 },
					{ 1720, 50, 0, 0 }, { 1900, 186, 0, 0 }, { 1890, 130, 0, 0 },
					{ 2000, 155, 0, 0 }, { 2130, 70, 0, 0 },
					{ 2200, 40, 0, 0 }, { 2270, 175, 0, 0 }, { 2325, 95, 0, 0 },
					{ 2420, 185, 0, 0 }, { 2470, 35, 0, 0 },
					{ 2550, 70, 0, 0 }, { 2630, 195, 0, 0 }, { 2670, 136, 0, 0 },
					{ 2820, 40, 0, 0 }, { 3000, 182, 0, 0 }, { 3030, 40, 0, 0 },
					{ 3165, 140, 0, 0 }, { 3175, 110, 0, 0 }, { 3300, 180, 0, 0 },
					{ 3320, 50, 0, 0 },
					{ 3400, 150, 0, 0 }, { 3450, 40, 0, 0 }, { 212, 116, 1, 0 },
					{ 420, 30, 1, 0 }, { 700, 92, 1, 0 }, { 980, 200, 1, 0 },
					{ 1070, 35, 1, 0 }, { 1345, 120, 1, 0 },
					{ 1760, 188, 1, 0 }, { 2010, 40, 1, 0 }, { 2300, 110, 1, 0 },
					{ 2600, 200, 1, 0 }, { 2750, 60, 1, 0 },
					{ 2930, 150, 1, 0 }, { 3100, 92, 1, 0 }, { 3300, 50, 1, 0 }
			};
			break;
		case 1:
			musicPlayer = new MidiPlayer();
			break;
		case 2:
			backgroundRects = new byte[][] { { 0, 1, 9, 11 }, { 11, 1, 6, 11 },
					{ 19, 1, 9, 11 }, { 29, 1, 9, 11 }, { 39, 1, 9, 11 },
					{ 49, 1, 9, 11 }, { 59, 1, 9, 11 },
					{ 69, 1, 9, 11 }, { 79, 1, 9, 11 }, { 89, 1, 9, 11 },
					{ 99, 0, 7, 12 } };
			break;
		case 3:
			layoutTable = new short[][][] {
					{
							{ 0, 0, 0, 0 }, { 0, 0, 36, 33 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
							{ 0, 0, 0, 0 },

							{ 0, 33, 34, 30 }, { 36, 1, 33, 31 }, { 69, 1, 29, 31 },

							{ 98, 0, 40, 32 }, { 138, 0, 26, 33 }, { 34, 32, 29, 39 },
							{ 63, 32, 33, 38 }, { 96, 32, 35, 36 }, { 131, 33, 31, 33 }, { 0, 71, 37, 32 },
							{ 37, 71, 26, 30 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 63, 70, 56, 42 }
					},
					{
							{ 0, 0, 0, 0 }, { 111, 0, 41, 13 }, { 59, 78, 39, 13 }, { 4, 78, 40, 13 }, { 58, 65, 40, 13 },
							{ 112, 65, 40, 13 }, { 58, 39, 40, 13 }, { 4, 65, 40, 13 }, { 112, 52, 39, 13 },

							{ 0, 0, 52, 13 }, { 58, 13, 41, 13 }, { 0, 39, 52, 13 }, { 56, 26, 44, 13 },

							{ 3, 26, 43, 13 }, { 5, 52, 39, 13 }, { 111, 13, 41, 13 }, { 111, 26, 41, 13 },
							{ 59, 52, 38, 13 }, { 105, 39, 51, 13 }, { 0, 13, 52, 13 }, { 58, 0, 41, 13 }
					}
			};
			spinFrames = new byte[][] { { 15, 0, 8, 8 }, { 6, 0, 8, 8 }, { 0, 0, 5, 7 } };
			swayFrames = new byte[][] { { 0, 0, 10, 8 }, { 0, 8, 15, 12 }, { 15, 0, 18, 15 }, { 0, 8, 15, 12 },
					{ 0, 0, 10, 8 }, { 0, 0, 0, 0 } };

			pageFrames = new byte[][] { { 0, 2, 22, 9 }, { 0, 11, 22, 9 }, { 0, 20, 22, 11 }, { 0, 31, 23, 11 } };

			labelFrames = new byte[][] { { 0, 0, 46, 15 }, { 0, 15, 46, 15 }, { 46, 45, 46, 15 },
					{ 46, 0, 61, 15 }, { 0, 60, 45, 15 }, { 46, 15, 60, 15 }, { 46, 60, 46, 15 },
					{ 46, 30, 61, 15 }, { 0, 45, 46, 15 },
					{ 0, 30, 46, 15 } };

			// Sets the per-frame x offsets for the starting walk sequence; a heroType other than 0
			// or 1 leaves buffer unchanged.
			switch (GameCanvas.heroType) {
			case 0:
				buffer = new byte[] { 1, 2, 1, 2 };
				break;
			case 1:
				buffer = new byte[] { 0, 0, 0, 0 };
				break;
			}
			break;
		case 6:
			return true;
		case 4:
			// Loads the stage resources, then zeroes the first two player counters.
			game.loadStageResources();
			GameCanvas game = this.game;
			GameCanvas.playerState.counters[0] = 0;
			GameCanvas game1 = this.game;
			GameCanvas.playerState.counters[1] = 0;
			break;
		}
		return false;
	}

	public void updateLoading() {
		// Clears the screen and queues a one-pixel red bar 200 pixels down whose width is
		// loadStep*240/6; at step 3, for example, it is 120 pixels wide.
		Painter.queueRect((byte) 1, Viewport.originX, Viewport.originY, 240, 320, true, 20, 0, 10);
		Painter.queueRect((byte) 1, Viewport.originX, Viewport.originY + 200, loadStep * 240 / 6, 1, true, 20,
				0xFF0000, 11);
		// Once loading finishes, loadStep is set back to 0 so that a later load starts from the
		// first table, and the screen switches to 33.
		if (initStageData()) {
			loadStep = 0;
			setScreen((byte) 33);
			return;
		}
		loadStep++;
	}

	/**
	 * Starts the hero on the walking sequence and plays track 0 only if music is enabled.
	 */
	public void initMenuState() {
		frameSequence = new byte[] { 0, 1, 0, 2 };
		if (musicEnabled) {
			MidiPlayer musicPlayer1 = musicPlayer;
			MidiPlayer.play(0);
		}
	}

	/**
	 * Takes both the negative codes and the digit characters ('5', '6', '4', '8', '2' as 53, 54,
	 * 52, 56, 50). Confirm enters the touched point's stage only if its [3] is 0; each direction
	 * sets a movement phase and the mirror flag.
	 */
	public void handleKey(int key) {
		switch (key) {
		case -5:
		case 53:
			if (findTouchedIndex() != -1 && flags[findTouchedIndex()][3] == 0) {
				GameCanvas game = this.game;
				GameCanvas.stage = (byte) flags[findTouchedIndex()][2];
				setScreen((byte) 1);
			}
			break;
		case -4:
		case 54:
			facingLeft = true;
			phase = 3;
			break;
		case -3:
		case 52:
			facingLeft = false;
			phase = 2;
			break;
		case -2:
		case 56:
			facingLeft = false;
			phase = 1;
			break;
		case -1:
		case 50:
			facingLeft = false;
			phase = 0;
			break;
		}
	}

	/**
	 * Returns to the idle phase and clears the step and animating values; the argument is ignored.
	 */
	public void resetAnimation(int unused) {
		phase = 4;
		animStepA = 1;
		animStepB = 1;
		animating = false;
	}

	/**
	 * Per-frame hero update. The phase picks the move, the frame sequence, and the x offsets in
	 * buffer, which are indexed by the same alignY as the sequence. The hero then draws with a
	 * shadow, using playerY as the order value.
	 */
	public void updatePlayerAnimation() {
		switch (phase) {
		case 0:
			// movePlayer runs before frameSequence is replaced, so it measures the previous frame.
			// alignY is still valid for that sequence because the end of the previous call wraps
			// it.
			movePlayer(0, -3);
			frameSequence = new byte[] { 3, 4, 3, 5 };
			switch (GameCanvas.heroType) {
			case 0:
				buffer = new byte[] { 1, 2, 1, 2 };
				break;
			case 1:
				buffer = new byte[] { 0, 0, 0, 0 };
				break;
			}
			break;
		case 1:
			movePlayer(0, 3);
			frameSequence = new byte[] { 0, 1, 0, 2 };
			switch (GameCanvas.heroType) {
			case 0:
				buffer = new byte[] { 1, 2, 1, 2 };
				break;
			case 1:
				buffer = new byte[] { -1, -1, -1, -1 };
				break;
			}
			break;
		case 2:
			movePlayer(-3, 0);
			frameSequence = new byte[] { 6, 7, 6, 8 };
			switch (GameCanvas.heroType) {
			case 0:
				buffer = new byte[] { 1, 1, 1, 1 };
				break;
			case 1:
				buffer = new byte[] { 1, 1, 1, 1 };
				break;
			}
			break;
		case 3:
			movePlayer(3, 0);
			frameSequence = new byte[] { 6, 7, 6, 8 };
			switch (GameCanvas.heroType) {
			case 0:
				buffer = new byte[] { -1, -1, -1, -1 };
				break;
			case 1:
				buffer = new byte[] { 1, 1, 1, 1 };
				break;
			}
			break;
		case 4:
			// The idle count is compared against a fresh random period of 30+randomUpTo(20) each
			// frame; a match starts the idle effect and restarts the count.
			if (++idleTicks % (30 + game.randomUpTo(20)) == 0) {
				phase = 5;
				anchor = 0;
				idleTicks = 0;
			}
			break;
		case 5:
			frameSequence = new byte[] { 9 };
			if (frame % 3 == 0) {
				anchor++;
			}
			// The effect frame advances every third frame. It is wrapped every frame so that a
			// value left over from earlier still indexes swayFrames and bobOffsets.
			anchor %= swayFrames.length;
			bobOffsets = new byte[] { 0, -5, -8, -5, 0, 0 };
			switch (GameCanvas.heroType) {
			case 0:
				buffer = new byte[] { 1 };
				break;
			case 1:
				buffer = new byte[] { -1 };
				break;
			}
			Painter.queueFrame(74, playerX - 5 + bobOffsets[anchor],
					playerY - (GameCanvas.heroType == 0 ? 8 : 9), swayFrames[anchor], 36, (byte) 0,
					playerY + 1);
			break;
		}
		if (frame % 2 == 0) {
			alignY++;
		}
		// This wrap is needed because phase 5 switches to a one-entry sequence, which forces
		// alignY to 0 before buffer and frameSequence are indexed.
		alignY %= frameSequence.length;
		Painter.queueShape((byte) 2, playerX - 1, playerY + 3, 20, 10, 0, 360, true,
				36, 12835, playerY);
		Painter.queueFrame(GameCanvas.heroType == 0 ? 61 : 62, playerX + buffer[alignY], playerY,
				playerFrames[frameSequence[alignY]], 36, !facingLeft ? (byte) 0 : 1, playerY);
	}

	/**
	 * Applies the step only when Painter.hitTest reports an overlap between the hero's current
	 * frame box and a region. For the current phase, one side of that region is reduced by the
	 * frame's width or height.
	 */
	public void movePlayer(int dx, int dy) {
		byte w = playerFrames[frameSequence[alignY]][2];
		byte h = playerFrames[frameSequence[alignY]][3];
		if (Painter.hitTest(playerX, playerY, w, h,
				0 + (phase == 2 ? w : 0),
				320 - (phase == 1 ? h : 0), 240 - (phase == 3 ? w : 0),
				302 - (phase == 0 ? h : 0))) {
			playerX += dx;
			playerY += dy;
		}
	}

	/**
	 * Queues the prompt text at the centre and two choice labels in the bottom corners over a
	 * filled screen.
	 */
	public void drawSoundPrompt(Graphics graphics) {
		fillScreen(graphics, 0);
		Painter.queueText((byte) 4, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 33, 0xFFFFFF, 50);
		Painter.queueText((byte) 4, "\u662f", 10, 305, 33, 0xFFFFFF, 50);
		Painter.queueText((byte) 4, "\u5426", 230, 305, 33, 0xFFFFFF, 50);
	}

	public void initGameData() {
		GameCanvas game = this.game;
		// Hero type 0 starts at stage 0 with animTick 0; any other type starts at stage 13 with
		// animTick 1.
		if (GameCanvas.heroType == 0) {
			GameCanvas game1 = this.game;
			GameCanvas.stage = 0;
			animTick = 0;
		} else {
			GameCanvas game1 = this.game;
			GameCanvas.stage = 13;
			animTick = 1;
		}

		GameCanvas game2 = this.game;
		GameCanvas.playerState.level = 1;
		GameCanvas game3 = this.game;
		GameCanvas.playerState.experience = 0;
		GameCanvas game4 = this.game;
		GameCanvas.playerState.money = 0;
		GameCanvas game5 = this.game;
		GameCanvas.playerState.energy = 50;
		GameCanvas game6 = this.game;
		GameCanvas.playerState.kills = 0;

		int i1 = 0;
		// The items grid and then the records grid are cleared completely before the starting
		// item, unlocks and equipment are written. Clearing afterwards would wipe items[0].
		while (true) {
			GameCanvas game7 = this.game;
			if (i1 >= GameCanvas.playerState.items.length) {
				int i2 = 0;
				while (true) {
					GameCanvas game8 = this.game;
					if (i2 >= GameCanvas.playerState.records.length) {
						GameCanvas game9 = this.game;
						GameCanvas.playerState.items[0][0] = 1;
						GameCanvas game10 = this.game;
						GameCanvas.playerState.items[0][1] = 10;
						GameCanvas game11 = this.game;
						GameCanvas.playerState.items[0][2] = 5;
						this.game.stageRecords[0][1] = 0;
						GameCanvas game12 = this.game;
						GameCanvas.playerState.unlocked = new byte[] { 1, 1, 1, 1 };
						GameCanvas game13 = this.game;
						GameCanvas.playerState.equipment = new byte[][] { { 0, 5, 0, 0 }, { 0, 5, 0, 0 },
								{ 0, 20, 0, 20 }, { 0, 20, 0, 20 } };
						GameCanvas game14 = this.game;
						PlayerState state = GameCanvas.playerState;
						GameCanvas game15 = this.game;
						// Called last, after level is set to 1, so that it applies level 1 to the
						// state just reset.
						state.applyLevel(GameCanvas.playerState.level);
						break;
					}

					int i3 = 0;
					while (true) {
						GameCanvas game16 = this.game;
						if (i3 >= GameCanvas.playerState.records[i2].length) {
							i2++;
							break;
						}
						GameCanvas game17 = this.game;
						GameCanvas.playerState.records[i2][i3] = 0;

						i3++;
					}
				}
				break;
			}

			int i2 = 0;
			while (true) {
				GameCanvas game18 = this.game;
				if (i2 >= GameCanvas.playerState.items[i1].length) {
					i1++;
					break;
				}
				GameCanvas game19 = this.game;
				GameCanvas.playerState.items[i1][i2] = 0;

				i2++;
			}
		}
	}
}
