/*
 * A full-screen MIDP canvas that holds the game's screen-state numbers and draws its non-gameplay
 * screens: splash images, the main menu, scrolling credits and the shop's buy and sell panels. The
 * static state, page, frame and menuRow fields are shared by all of these. setScreen switches
 * the screen and zeroes page, and each timed screen then advances page once per call until it
 * moves on by itself. Almost all drawing goes through SpriteRenderer at positions offset by
 * TileMap.cameraX/cameraY, so the canvas origin follows the camera. The shop reads its item
 * tables, prices and money from the GameCanvas held in game.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas {
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style and small size, using the
	 * standard MIDP Font constant values.
	 */
	protected static final Font FONT = Font.getFont(0, 0, 8);
	/**
	 * The negative codes are handset-specific keys; the byte codes below are the character values
	 * of '0' to '9', '*' and '#', which match Canvas.KEY_NUM0 and the others.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;
	public static final byte KEY_0 = 48;
	public static final byte KEY_1 = 49;
	public static final byte KEY_2 = 50;
	public static final byte KEY_3 = 51;
	public static final byte KEY_4 = 52;
	public static final byte KEY_5 = 53;
	public static final byte KEY_6 = 54;
	public static final byte KEY_7 = 55;
	public static final byte KEY_8 = 56;
	public static final byte KEY_9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;
	protected static final byte STATE_SPLASH_FIRST = -3;
	protected static final byte STATE_SPLASH_SECOND = -2;
	protected static final byte STATE_SPLASH_THIRD = -1;
	protected static final byte STATE_0 = 0;
	protected static final byte STATE_1 = 1;
	protected static final byte STATE_2 = 2;
	protected static final byte STATE_3 = 3;
	protected static final byte STATE_4 = 4;
	protected static final byte STATE_5 = 5;
	protected static final byte STATE_6 = 6;
	protected static final byte STATE_7 = 7;
	protected static final byte STATE_8 = 8;
	protected static final byte STATE_9 = 9;
	protected static final byte STATE_10 = 10;
	protected static final byte STATE_11 = 11;
	protected static final byte STATE_12 = 12;
	protected static final byte STATE_13 = 13;
	protected static final byte STATE_14 = 14;
	protected static final byte STATE_15 = 15;
	protected static final byte STATE_16 = 16;
	protected static final byte STATE_17 = 17;
	protected static final byte STATE_18 = 18;
	protected static final byte STATE_19 = 19;
	protected static final byte STATE_20 = 20;
	protected static final byte STATE_21 = 21;
	protected static final byte STATE_22 = 22;
	protected static final byte STATE_23 = 23;
	protected static final byte STATE_24 = 24;
	protected static final byte STATE_25 = 25;
	protected static final byte STATE_26 = 26;
	protected static final byte STATE_29 = 29;
	protected static final byte STATE_32 = 32;
	protected static final byte STATE_33 = 33;
	protected static final byte STATE_35 = 35;
	protected static final byte STATE_37 = 37;
	static GameMIDlet midlet;
	String[] lines;
	String[][] dialogTexts;
	/**
	 * Starts at STATE_SPLASH_FIRST, so the first screen shown is the first splash image.
	 */
	static byte state = STATE_SPLASH_FIRST;
	/**
	 * setScreen stores here the state being left, so that the back keys can return to it.
	 */
	static byte previousState = STATE_SPLASH_FIRST;
	/**
	 * Counts calls made on the current screen; setScreen resets it to 0, and drawSplash and
	 * scrollCredits use it as their timer.
	 */
	static int page = 0;
	static int menuRow = 0;
	public static int frame = 0;
	public static boolean soundOn = false;
	public static boolean vibrationOn = false;
	GameCanvas game;
	static GameState instance;
	byte buttonOffset;
	byte blinkCounter;
	boolean initialized;
	String[] menuItems = { "新游戏", "读取存档", "帮助", "关于", "设置", "退出" };
	byte[] listIndexes = new byte[15];
	int mode = -1;
	byte revealedChars;
	byte[][] mapData;
	String[][] itemNames;
	short[][][] frameData;
	byte loadProgress;
	static int tick = 0;
	static final int MENU_ROWS = 7;
	static final int FRAME_STEP = 2;
	static int counter;
	static byte selectedOption;
	static byte optionCount;
	boolean loading;
	static final byte STEP = 1;
	static boolean exitRequested;
	byte lastKey;
	byte stripeCount = 8;
	byte stripeSpeed = 1;
	byte stripeLayers = 3;
	/**
	 * With 8 stripes: width 240 / 8 = 30, rows 320 / 30 + 1 = 11, and duration 11 * 1 + 30 / 2 + 2
	 * = 28.
	 */
	int stripeWidth = 240 / stripeCount;
	int stripeRows = 320 / stripeWidth + 1;
	int[] stripeOffsets = new int[stripeRows];
	int stripeDuration = stripeRows * stripeSpeed + stripeWidth / 2 + 2;
	private static final String[] contactInfo = { "客服电话：", "010-00000000",
			"客服邮箱：", "service@mail.", "company.example" };
	static final String[] helpText = { "导航键左右和数字键", "4和6控制人物左右移",
			"动导航键上和数字键", "2控制人物上跳数字", "键7数字键9控制人物",
			"使用绝招数字键0使", "用道具当人物升级后", "生命和技力值会自动",
			"提升且获得10点属性", "点属性点用于强化攻", "击、防御和各种技能" };
	private int helpScroll;
	int creditScroll = 0;
	boolean tabFocused;
	boolean dialogVisible;
	boolean menuVisible;
	byte direction;
	boolean pauseRequested = false;
	byte screenId;
	byte buyCursor;
	byte cellIndex;
	byte cursorSlot;
	byte firstVisibleRow;
	boolean itemListOpen;
	byte lastCell;
	boolean levelTooLow;
	byte subCursor;
	boolean selling;
	public byte menuTab;
	boolean confirmOpen;
	boolean promptPending;
	int mapPointIndex;
	final static byte DRIFT_SPRITE_COUNT = 3;
	/**
	 * Three drifting world-map sprites of nine shorts each, sized by DRIFT_SPRITE_COUNT.
	 */
	short driftSprites[][] = new short[DRIFT_SPRITE_COUNT][9];
	short mapPoints[][];
	byte labelFrames[][];
	byte buttonStyle;
	byte digitGlyphs[][];
	byte loadStep;
	byte statIndex;
	final static byte TAB_0 = 0;
	final static byte TAB_1 = 1;
	final static byte TAB_2 = 2;
	final static byte TAB_3 = 3;
	final static byte TAB_4 = 4;
	final static byte TAB_5 = 5;
	final static byte TAB_DEFAULT = 3;
	byte phase = 4;
	byte walkStep;
	byte pageFrameIndex;
	byte swayFrame;
	boolean heroMirrored;
	byte effectData[];
	byte heroOffsetsX[];
	byte bobOffsets[];
	short playerX;
	short playerY;
	byte playerState;
	byte playerFrames[][];
	byte pageFrames[][];
	byte swayFrames[][];
	byte cellTable[][];
	int bannerY;
	int leftPanelOffset;
	int rightPanelOffset;
	int centerY;
	byte levelIndex;
	final static byte MAX_LEVEL = 15;
	boolean levelCleared;
	int riseSpeed = 1;
	int fallSpeed = 1;
	int distance;
	int lineHeight = 110;
	boolean scrolling;
	byte scrollStep;
	byte timeLeft = 45;
	byte barLength;
	byte hintIndex;
	byte tipIndex;
	boolean runOver;
	short courseObjects[][];
	/** Remaining lives. */
	byte lives = 3;
	byte columnIndex;
	boolean active;

	public GameState() {
		setFullScreenMode(true);
		// instance is assigned before the GameCanvas is built, so it is already set while that
		// constructor runs.
		instance = this;
		game = new GameCanvas();
	}

	/**
	 * Zeroes page so the new screen's timers start again, and saves the current state in previousState
	 * before replacing it.
	 */
	public static void setScreen(byte screen) {
		page = 0;
		previousState = state;
		state = screen;
	}

	/**
	 * The two side sprites slide with their offsets: the left one is at x = -53 + leftPanelOffset, so
	 * leftPanelOffset 53 puts it at x 0, and the right one moves left from x 309 as rightPanelOffset grows.
	 */
	private void drawMenuBackdrop() {
		SpriteRenderer.addImage(53, 0, 0 + bannerY, 20, (byte) 0, 10);
		SpriteRenderer.addImage(54, 58, centerY, 36, (byte) 0, 12);
		SpriteRenderer.addImageRegion(68, -53 + leftPanelOffset, 270, 0, 0, 69, 157, 36,
				(byte) 0, 11);
		SpriteRenderer.addImageRegion(67, 309 - rightPanelOffset, 282, 0, 0, 53, 173, 36,
				(byte) 0, 11);
	}

	public void drawArrowButtons(int x, int y, int index, int layer) {
		Object none = null;
		// Nothing is drawn on any call where GameCanvas.verifyChecksum19() returns true.
		if (GameCanvas.verifyChecksum19())
			return;
		SpriteRenderer.addImage(58, x, y, 33, (byte) 0, layer);
		// Picks a 13-pixel-high strip from the sprite sheet at y = index * 13, so index 2 reads
		// rows 26 to 38.
		SpriteRenderer.addImageRegion(64, x, y - 10, 0, index * 13, 49, 13, 33,
				(byte) 0, layer);
		// every third frame the arrows are pushed inwards
		if (++blinkCounter == 3) {
			// The shift lasts one call only: the next call sets buttonOffset back to 0, so the
			// arrows twitch inwards by 5 pixels (left to x - 33, right to x + 33) and return.
			buttonOffset = 5;
			blinkCounter = 0;
		} else {
			buttonOffset = 0;
		}
		SpriteRenderer.addImage(126, x - 38 + buttonOffset, y - 17, 3,
				(byte) 1, layer);
		SpriteRenderer.addImage(126, x + 38 - buttonOffset, y - 17, 3,
				(byte) 0, layer);
	}

	public void drawMenu() {
		// An identity table, so menuRow must stay within 0 to 5 or the lookup throws
		// ArrayIndexOutOfBoundsException.
		byte[] frameOrder = { 0, 1, 2, 3, 4, 5 };
		drawMenuBackdrop();
		drawArrowButtons(120, 315, frameOrder[menuRow], 13);
	}

	private void drawSystemMenu() {
		int i = 0;

		int blinkOffset;
		// The shared frame counter is folded back only once it reaches 2 or more. For example,
		// frame 5 gives blinkOffset 1 and leaves frame at 1, so the cursor jitters one pixel
		// sideways.
		if (frame < 2)
			blinkOffset = 0;
		else {
			blinkOffset = 1;
			frame %= 4;
		}
		// The cursor sits 25 pixels per row below y 56, matching the row pitch of the seven label
		// strips drawn below.
		SpriteRenderer.addImage(69, TileMap.cameraX + 120 - 60 + blinkOffset,
				TileMap.cameraY + 44 + 12 + (menuRow * 25), 36, (byte) 0, 12);
		for (i = 0; i < 7; i++) {
			// Each label comes from the same sheet at source y = i * 13, so the rows must be
			// stored in menu order, 13 pixels apart.
			SpriteRenderer.addImageRegion(65, TileMap.cameraX + 93,
					TileMap.cameraY + 43 + (i * 25), 0, i * 13, 53, 13, 20,
					(byte) 0, 11);
		}
	}

	public void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		// The rectangle starts at the camera position and covers the 240x320 screen, so it clears
		// exactly the visible area wherever the camera is.
		graphics.fillRect(
				TileMap.cameraX,
				TileMap.cameraY,
				SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private void scrollCredits() {
		int y;
		page++;
		// The block rises 5 pixels per call. For example, page 64 gives y 0, and from page 68 on
		// the clamp holds it at -20, so the last of the nine lines stays visible at y 140.
		y = SCREEN_HEIGHT - page * 5;
		if (y < -20)
			y = -20;
		// After 100 calls the credits end and the screen switches to STATE_2, which also resets
		// page.
		if (page <= 100) {
			String credits[] = { "恭喜通关", "", "", "制作", "程序:", "美工:", "策划:", "开发公司:",
					"示例游戏工作室" };
			for (int i = 0; i < credits.length; i++) {
				SpriteRenderer.addText((byte) 4, credits[i], SCREEN_WIDTH / 2,
						y + i * 20, 33, 0xffffff, 0);
			}
		} else {
			setScreen(STATE_2);
		}
	}

	private void drawSplash(Graphics graphics, int splashState) {
		Image image = null;
		// Only the three splash states load an image. Any other state would leave image null, and
		// Graphics.drawImage would then throw NullPointerException.
		switch (splashState) {
		case STATE_SPLASH_FIRST:
			image = SpriteRenderer.getImage(15);
			break;
		case STATE_SPLASH_SECOND:
			image = SpriteRenderer.getImage(108);
			break;
		case STATE_SPLASH_THIRD:
			image = SpriteRenderer.getImage(23);
			break;
		}
		page++;
		// Each splash is shown for 19 calls on a white background. On the 20th call it hands over
		// to keyPressed with KEY_0, acting as though the 0 key had been pressed.
		if (page < 20) {
			fillScreen(graphics, 0xffffff);
			graphics.drawImage(image, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			keyPressed(KEY_0);
		}
	}

	private void drawShopPanel() {
		int count = 1;
		SpriteRenderer.addImage(88, 0 + TileMap.cameraX, 0 + TileMap.cameraY,
				20, (byte) 0, 10);
		SpriteRenderer.addImage(101, 2 + TileMap.cameraX,
				320 - 10 + TileMap.cameraY, 36, (byte) 0, 11);
		// mode -1: only the two top tabs; mode 0: buy list; mode 1: sell list
		if (mode == -1) {
			for (count = 0; count < 2; count++) {
				SpriteRenderer.addImageRegion(98, count * 55 + 9 + TileMap.cameraX,
						15 + TileMap.cameraY, 0, (count) * 13, 27, 13, 20,
						(byte) 0, 13);
				SpriteRenderer.addImage(102, count * 55 + 2 + TileMap.cameraX,
						10 + TileMap.cameraY, 20, (byte) 0, ((screenId == count) ? 12
								: 10));
				SpriteRenderer.addImageRegion(98, count * 55 + 9 + TileMap.cameraX,
						15 + TileMap.cameraY, 0, count == 0 ? 0 : 65, 27,
						13, 20, (byte) 0, 13);
			}
		} else {
			// The gold total shown is game.player.gold, the same value the red-price tests
			// below compare against.
			SpriteRenderer.addText((byte) 4, "总钱数:"
					+ game.player.gold + "金", 50 + TileMap.cameraX,
					130 + 15 + TileMap.cameraY, 20, 0, 11);
			int i = 0;
			byte row = 0;
			int blinkOffset = 0;
			if (frame < 2)
				blinkOffset = 0;
			else {
				blinkOffset = 1;
				frame %= 4;
			}
			// While the confirmation box is open, the list cursor stops jittering. Its y is 52 +
			// cursorSlot * 25, so cursorSlot is the visible row, not the list index.
			SpriteRenderer.addImage(69, 2 + TileMap.cameraX
					+ ((confirmOpen) ? 0 : 1 * (blinkOffset)), 50 + 2 + TileMap.cameraY
					+ (cursorSlot * 25), 20, (byte) 0, 11);
			// Scratch tables of 14 rows, refilled on every call. Rows that are not filled stay
			// zero or null.
			short shopIcons[][] = new short[5 * 3 - 1][4];
			String shopTexts[][] = new String[5 * 3 - 1][4];
			if (mode == 0) {
				switch (menuTab) {
				case TAB_0:
					// The buy list for this tab has a fixed size of 6. Its names come from
					// itemDescriptions offset by 10, while its sprites and prices come from
					// itemIcons and itemStats[2] without that offset.
					lastCell = 6;
					for (i = firstVisibleRow; i < firstVisibleRow + 4; i++) {
						// Four rows are shown from firstVisibleRow onwards, 25 pixels apart, so firstVisibleRow is
						// the top of the scrolling window.
						SpriteRenderer.addImageBytes(
								50,
								20 + TileMap.cameraX + 0,
								30 + TileMap.cameraY + 20
										+ (i - firstVisibleRow) * (25), game.itemIcons[i],
								20, (byte) 0, 11);
						SpriteRenderer
								.addText((byte) 4,
										game.itemDescriptions[i + 10][0],
										40 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - firstVisibleRow)
												* (25), 20, 0, 11);
						// prices the player cannot afford are drawn in red
						SpriteRenderer
								.addText(
										(byte) 4,
										game.itemStats[2][i][0] + "",
										120 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - firstVisibleRow)
												* (25),
										20,
										((game.player.gold - game.itemStats[2][i][0]) >= 0 ? 0
												: 0xff0000), 11);
					}
					drawTypewriterText(
							TileMap.cameraX + 4,
							TileMap.cameraY + 16 * 10 + 45,
							game.itemDescriptions,
							(cellIndex + (5 * 2)), 0, 8);
					break;
				case TAB_1:
					lastCell = -1;
					// Builds a compact list of the entries whose price field [4] is positive. For
					// example, if entries 0, 2 and 5 qualify, listIndexes becomes {0, 2, 5},
					// lastCell ends at 2, and their sprites come from equipmentIcons rows 0, 0 and
					// 1, because three entries share one row (count / 3). If none qualify,
					// lastCell stays -1.
					for (count = 0; count < game.itemStats[0].length; count++) {
						if (game.itemStats[0][count][4] > 0) {
							lastCell++;
							listIndexes[lastCell] = (byte) count;
							for (i = 0; i < game.equipmentIcons[0][count / 3].length; i++) {
								shopIcons[lastCell][i] = game.equipmentIcons[0][count
										/ 3][i];
							}
							shopTexts[lastCell][0] = game.equipmentTexts[0][count][0];
							shopTexts[lastCell][1] = game.equipmentTexts[0][count][1];
						}
					}
					for (i = firstVisibleRow; i < firstVisibleRow + 4 && i <= lastCell; i++) {
						SpriteRenderer.addImageShorts(33, 20 + TileMap.cameraX + 0,
								50 + TileMap.cameraY + 0 + row * (25),
								shopIcons[i], 20, (byte) 0, 11);
						SpriteRenderer.addText((byte) 4, shopTexts[i][0],
								40 + TileMap.cameraX, 50 + TileMap.cameraY
										+ row * (25), 20, 0, 11);
						SpriteRenderer
								.addText(
										(byte) 4,
										game.itemStats[0][listIndexes[i]][4] + "",
										120 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - firstVisibleRow)
												* (25),
										20,
										((game.player.gold - game.itemStats[0][listIndexes[i]][4]) >= 0 ? 0
												: 0xff0000), 11);
						// row counts the drawn lines from 0 for the sprite and name, while the
						// price uses i - firstVisibleRow; both give the same offset.
						row++;
					}
					drawTypewriterText(
							TileMap.cameraX + 4,
							TileMap.cameraY + 16 * 10 + 45,
							game.equipmentTexts[0],
							listIndexes[cellIndex], 0, 15);
					break;
				case TAB_2:
					lastCell = -1;
					for (count = 0; count < game.itemStats[0].length; count++) {
						if (game.itemStats[1][count][4] > 0) {
							lastCell++;
							listIndexes[lastCell] = (byte) count;
							// Same compaction as the tab above, but over the second item table,
							// and only the name is copied.
							for (i = 0; i < game.equipmentIcons[1][count / 3].length; i++) {
								shopIcons[lastCell][i] = game.equipmentIcons[1][count
										/ 3][i];
							}
							shopTexts[lastCell][0] = game.equipmentTexts[1][count][0];
						}
					}
					for (i = firstVisibleRow; i < firstVisibleRow + 4 && i <= lastCell; i++) {
						SpriteRenderer.addImageShorts(33, 20 + TileMap.cameraX + 0,
								50 + TileMap.cameraY + 0 + row * (25),
								shopIcons[i], 20, (byte) 0, 11);
						SpriteRenderer.addText((byte) 4, shopTexts[i][0],
								40 + TileMap.cameraX, 50 + TileMap.cameraY
										+ row * (25), 20, 0, 11);
						SpriteRenderer
								.addText(
										(byte) 4,
										game.itemStats[1][listIndexes[i]][4] + "",
										120 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - firstVisibleRow)
												* (25),
										20,
										((game.player.gold - game.itemStats[1][listIndexes[i]][4]) >= 0 ? 0
												: 0xff0000), 11);
						row++;
					}
					drawTypewriterText(
							TileMap.cameraX + 4,
							TileMap.cameraY + 16 * 10 + 45,
							game.equipmentTexts[1],
							listIndexes[cellIndex], 0, 15);
					break;
				}
			} else if (mode == 1) {
				switch (menuTab) {
				case TAB_0:
					count = 0;
					lastCell = -1;
					// lastCell ends one below the number of owned inventory entries (flag [0] ==
					// 1), so it is -1 when nothing is owned.
					for (i = 0; i < game.player.inventory.length; i++) {
						if (game.player.inventory[i][0] == 1) {
							lastCell++;
						}
					}
					for (i = firstVisibleRow; i < firstVisibleRow + 4; i++) {
						// Rows with flag 0 are skipped, and count advances only for drawn rows, so
						// icons, names and quantities pack upwards past the gaps.
						if (game.player.inventory[i][0] == 1) {
							SpriteRenderer.addText(
									(byte) 4,
									game.itemDescriptions[game.player.inventory[i][1]][0],
									20 + TileMap.cameraX + 35, 30
											+ TileMap.cameraY + 20
											+ count * (25), 20, 0, 12);
							SpriteRenderer.addImageBytes(50,
									20 + TileMap.cameraX + 10,
									30 + TileMap.cameraY + 20
											+ count * (25),
									game.itemIcons[game.player.inventory[i][1] - (10)],
									20, (byte) 0, 11);

							GameCanvas.drawNumber(game.player.inventory[i][2], TileMap.cameraX + 150,
									TileMap.cameraY + 65 + count * 25, digitGlyphs, 47, 11);
							if (cellIndex == i) {
								SpriteRenderer
										.addText(
												(byte) 4,
												"卖出价格:     "
														+ (game.itemStats[2][game.player.inventory[i][1] - 10][0] / 2)
														+ " 金", 20
														+ TileMap.cameraX,
												320 - 30 + TileMap.cameraY, 36,
												0, 11);
							}
							count++;
						}
					}
					break;
				case TAB_1:
					count = -1;
					lastCell = -1;
					byte weaponRows[] = new byte[10];
					// Collects equipment-bag ids below 50 into the front of weaponRows, shifted down by
					// 30 to index equipmentTexts[0], and leaves the other positions at -1. Each
					// position is cleared before it can be filled, and writes go only to
					// lastCell, which is never greater than i, so earlier entries survive.
					// equipmentBag must have at most 10 entries.
					for (i = 0; i < game.player.equipmentBag.length; i++) {
						weaponRows[i] = -1;
						if (game.player.equipmentBag[i][0] == 1
								&& game.player.equipmentBag[i][1] < 50) {
							lastCell++;
							weaponRows[lastCell] = (byte) (game.player.equipmentBag[i][1] - 30);
						}
					}
					for (i = firstVisibleRow; i < firstVisibleRow + 4; i++) {
						// Positions marked -1 are skipped. count starts at -1, so the first drawn
						// row lands at offset 0.
						if (weaponRows[i] < 0) {
							continue;
						}
						count++;
						SpriteRenderer.addImageShorts(33, 20 + TileMap.cameraX + 0,
								30 + TileMap.cameraY + 20 + count * (25),
								game.equipmentIcons[0][weaponRows[i] / 3], 20, (byte) 0, 11);
						SpriteRenderer.addText((byte) 4, game.equipmentTexts[0][weaponRows[i]][0],
								45 + 20 + TileMap.cameraX, 30 + TileMap.cameraY
										+ 20 + count * (25), 20, 0, 11);
						if (cellIndex == i) {
							SpriteRenderer.addText(
									(byte) 4,
									"卖出价格:     "
											+ Math.abs(game.itemStats[0][weaponRows[i]][4] / 2)
											+ " 金", 20 + TileMap.cameraX,
									320 - 30 + TileMap.cameraY, 36, 0, 11);
						}
					}
					break;
				case TAB_2:
					count = -1;
					lastCell = -1;
					byte armourRows[] = new byte[10];
					// The same compaction for ids from 50 to 69, shifted down by 50 to index the
					// second item table.
					for (i = 0; i < game.player.equipmentBag.length; i++) {
						armourRows[i] = -1;
						if (game.player.equipmentBag[i][0] == 1
								&& game.player.equipmentBag[i][1] >= 50
								&& game.player.equipmentBag[i][1] < 70) {
							lastCell++;
							armourRows[lastCell] = (byte) (game.player.equipmentBag[i][1] - 50);
						}
					}
					for (i = firstVisibleRow; i < firstVisibleRow + 4; i++) {

						if (armourRows[i] < 0) {
							continue;
						}
						count++;
						SpriteRenderer.addImageShorts(33, 20 + TileMap.cameraX + 0,
								30 + TileMap.cameraY + 20 + count * (25),
								game.equipmentIcons[1][armourRows[i] / 3], 20, (byte) 0, 11);
						SpriteRenderer.addText((byte) 4, game.equipmentTexts[1][armourRows[i]][0],
								55 + TileMap.cameraX, 30 + TileMap.cameraY
										+ 20 + count * (25), 20, 0, 11);
						if (cellIndex == i) {
							SpriteRenderer.addText(
									(byte) 4,
									"卖出价格:     "
											+ Math.abs(game.itemStats[1][armourRows[i]][4] / 2)
											+ " 金", 20 + TileMap.cameraX,
									320 - 30 + TileMap.cameraY, 36, 0, 11);
						}
					}
					break;
				}
			}
			// The three tab headers take strips starting at source y 26 on the same sheet as the
			// top tabs. The active menuTab is raised to layer 12.
			for (count = 0; count < 3; count++) {
				SpriteRenderer.addImageRegion(98, count * 55 + 9 + TileMap.cameraX,
						15 + TileMap.cameraY, 0, 26 + count * 13, 27,
						13, 20, (byte) 0, 13);
				SpriteRenderer.addImage(102, count * 55 + 2 + TileMap.cameraX,
						10 + TileMap.cameraY, 20, (byte) 0, (menuTab == count ? 12
								: 10));
			}
			// two-option confirmation box drawn above the list
			if (confirmOpen) {
				// The box is drawn at layers 99 and 100, above the list's layers 11 to 13.
				// buyCursor moves its cursor 25 pixels per option, with two options stacked 22
				// pixels apart.
				SpriteRenderer.addImage(69,
						(50 + 4) + TileMap.cameraX + 0 + (1 * blinkOffset),
						100 + 0 + TileMap.cameraY
								+ (buyCursor * 25) - 5 + 0, 36, (byte) 0, 100);
				for (i = 0; i < 2; i++) {
					SpriteRenderer.addImage(66, 50 + TileMap.cameraX + 0,
							100 + TileMap.cameraY + 0 + i * (22), 36, (byte) 0, 99);
					SpriteRenderer
							.addImageRegion(
									98,
									77 + 0 + TileMap.cameraX + 0,
									96 + 0 + TileMap.cameraY
											+ 0 + (i * 22), i == 0 ? 0 : 13,
									78, 13, 13, 36, (byte) 0, 100);
				}
			}
		}
	}

	/*
	 * Drives the game's screens as a Canvas whose static byte `state` picks what each `paint` call
	 * draws. Each paint first updates the game state's upgrades and bumps the shared `frame` counter,
	 * then shows a splash, menu, world view, prompt or other screen, and finally calls `drawSorted`.
	 * In states 10 and 12 a dialog panel or choice box is drawn over everything else. Dialog text is
	 * loaded into parallel arrays indexed by message (`messageId`) and page (`dialogPage`).
	 * `drawDialogPanel` scrolls through them and, after the last line of the last page, hands off to
	 * `advanceScript` or `applyStoryEvent`, depending on `game.variant`. The statics `page`, `frame`,
	 * `typewriterChunk` and `firstDialogLine` are reused by several screens, so each screen depends on the counters
	 * being reset when it is entered.
	 */
	protected static final Font defaultFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final int NONE = -1;
	public static final byte MARKER = 55;
	protected static final byte MENU_LOAD_ARCHIVE = 0x01;                          
	protected static final byte MENU_EXIT = 0x05;                       
	protected static final byte STATE_STORY_DIALOG = 0x0a;                 
	protected static final byte MODE_HELP = 0x11;                      
	static MidiPlayer musicPlayer;
	String[] choices;
	/**
	 * Stage loading-bar step. The bar is stageLoadStep * 240 / 15 px wide, so step 15 fills all 240
	 * px and step 1 triggers the menu setup.
	 */
	byte stageLoadStep;
	/**
	 * Type byte per [message][page]. It selects the item sprite and the portrait row in
	 * layoutTable, and types 0, 2, 3 and 4 draw no item.
	 */
	byte[][] dialogTypes;
	/**
	 * Source regions as {x, y, w, h}: row 0 holds item sprites and row 1 holds dialog portraits,
	 * both indexed by dialog type.
	 */
	short[][][] layoutTable;
	/**
	 * In drawTypewriterText it selects which speed-sized chunk of the text appears on the first
	 * line.
	 */
	static int typewriterChunk = 0;
	/**
	 * Index of the first dialog line shown in the panel. It advances one line per finished scroll.
	 */
	static int firstDialogLine;
	static byte messageId;
	static byte dialogPage;
	/**
	 * While true, the dialog panel scrolls one 5 px step per paint. Each exit path clears it.
	 */
	boolean dialogScrolling;
	boolean actionPending;	                        
	/** 客服联系方式 */
	private static final String[] supportContacts = {
		"客服电话：", "010-00000000",
		"客服邮箱：", "help@staff.", "mail.example"};	
	boolean waiting;
	byte[][] pendingFlag;
	
	boolean flagInt;

	protected void paint(Graphics g) {
		// Runs on every paint whatever the state, so upgrade updates continue during menus and
		// splashes too.
		game.player.updateUpgrades();
		frame++;
		g.setFont(defaultFont);
		switch (state) {
			case STATE_SPLASH_FIRST:
				drawSplash(g, state);
				break;
			case STATE_SPLASH_SECOND:
				drawSplash(g, state);
				break;
			case STATE_SPLASH_THIRD:
				drawSplash(g, state);
				break;
			case 0:
				drawSplash(g, state);
				break;
			case 1:
				// Shifts the origin by minus the camera. The draw methods add TileMap.cameraX/Y
				// back, so their output lands at fixed screen positions.
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawStageLoading(g);
				break;
			case 2:
				game.tileMap.setCamera(0, 0);
				previousState = 2;
				fillScreen(g, 0);
				drawMenu();
				break;
			case 4:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				drawSettingsScreen(g);
				break;
			case STATE_HELP:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				drawHelpScreen(g);
				break;
			case 6:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				drawAboutScreen(g, game.tileMap.cameraX, game.tileMap.cameraY);
				break;
			case 7:
				previousState = 7;
				game.updateWorld();
				game.drawWorld(g);
				// Checked after the world is drawn, so the paused frame shows the latest world
				// state.
				if (pauseRequested)
					state = 9;
				break;
			case 9:
				// Black text offset one pixel behind white text (0xFFFFFF) gives a drop shadow. 16
				// | 1 is TOP | HCENTER.
				g.setColor(0);
				g.drawString("暂 停", 120, 160, 16 | 1);
				g.setColor(16777215);
				g.drawString("暂 停", 121, 161, 16 | 1);
				break;
			case STATE_STORY_DIALOG:
			// In dialog (10) and choice (12) states the world is still drawn. Their overlays are
			// painted after drawSorted at the end of paint.
			case 12:
				// A dialog that cuts short an attack holding the keys (inputLocked) gives them back.
				if (game.player.action == Hero.STATE_ATTACK)
					game.inputLocked = false;
				game.player.setState((byte) 9);
				game.player.update();
				game.drawWorld(g);
				break;
			case 11:
				game.drawWorld(g);
				break;
			case 14:
				// Only stage 83 paints through paintMinigame here. Every other stage advances the game
				// state before the world and the stage intro are drawn.
				if (game.stage == 83)
					paintMinigame();
				else
					game.player.update();
				game.drawWorld(g);
				drawStageIntro(g);
				break;
			case 15:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawGridWipe(g);
				break;
			case 16:
				game.player.update();
				game.drawWorld(g);
				// Variant 0 uses walkInFirstHero's per-stage rules, and any other variant uses
				// walkInSecondHero.
				if (game.variant == 0)
					walkInFirstHero(g);
				else
					walkInSecondHero();
				break;
			case STATE_TITLE:
				advanceIntro();
				break;
			case 18:
				game.tileMap.setCamera(0, 0);
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				scrollCredits();
				break;
			case 19:
				game.updateWorld();
				game.drawWorld(g);
				runOffStage();
				break;
			case 20:
				g.translate(-game.tileMap.cameraX, -game.tileMap.cameraY);
				fillScreen(g, 0);
				drawContinuePrompt(g);
				break;
			case 21:
				fillScreen(g, 0);
				drawCredits(g);
				break;
			case 22:	 
				updateLoading();
				break;
			case 23:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				paintCurrentScreen();
				break;
			case 25:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				game.drawEffects(g);
				drawShopPanel();
				break;
			case 26:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				paintMinigame();
				break;
			case 29:
				drawHeroSelect();
				break;
			case 32:
				drawWorldMap(0, 0);
				break;
			case 33:
				drawSoundPrompt(g);
				break;
			case 37:	
				paintIntro(g);
				game.tileMap.setCamera(0, 0);
				break;
			default:
				break;
		}
		// Runs after every state's drawing, which is why the dialog and choice overlays below are
		// drawn after it to stay on top.
		drawSorted(g); 
		if (state == STATE_STORY_DIALOG) {
			drawDialogPanel(g, game.tileMap.cameraX, game.tileMap.cameraY);
		}
		if (state == 12) {
			drawChoiceBox(g, choices, dialogTypes[messageId][dialogPage]);
		}
	}

	/**
	 * Draws a yes/no prompt whose cursor row comes from page: page 0 puts it at y 80 beside "是",
	 * page 1 at y 100 beside "否".
	 */
	public void drawContinuePrompt(Graphics g) {
		SpriteRenderer.drawText(g, "是否继续游戏", 120 + TileMap.cameraX, 50 + TileMap.cameraY, Graphics.HCENTER | Graphics.TOP, 16777215);
		SpriteRenderer.drawText(g, "是", 120 + TileMap.cameraX, 80 + TileMap.cameraY, Graphics.HCENTER | Graphics.TOP, 16777215);
		SpriteRenderer.drawText(g, "否", 120 + TileMap.cameraX, 100 + TileMap.cameraY, Graphics.HCENTER | Graphics.TOP, 16777215);
		int j = 0;
		// Because paint increments frame first, frame takes 1, 2, 3, 4 in turn. j is 0 on the
		// paint where frame is 1 and 1 on the next three, and the %= 4 wraps frame to 0 so the
		// cursor bobs by one pixel.
		if (frame < 2) {
			j = 0;
		} else {
			j = 1;
			frame %= 4;
		}
		SpriteRenderer.addImage(69, 50 + TileMap.cameraX + j, 80 + 20 * page + TileMap.cameraY, 20, (byte) 0, 10);
	}

	/**
	 * Called once per paint in state 19. The comparison is ==, so page must be below 20 on entry
	 * for the switch to state 15 to fire.
	 */
	public void runOffStage() {
		// Sub-states 21 and 9 are both forced to 21 and the mirrored flag is cleared.
		if (this.game.player.action == 21 || this.game.player.action == 9) {
			game.player.mirrored = false;
			game.player.setState((byte) 21);
		}
		page++;
		if (page == 20) {
			setScreen((byte) 15);
		}
	}

	/**
	 * Used when game.variant is non-zero. Stage 13 sets arrivalPending while actor 0's column 11 is
	 * 0, and every stage returns to gameplay (state 7, sub-state 9) once the hero overlaps a 50x50
	 * box.
	 */
	private void walkInSecondHero() {
		switch (this.game.stage) {
			case 13:
				if (game.actorTable[0][11] == 0) {
					game.arrivalPending = true;
				} else {
					game.arrivalPending = false;
				}
				if (game.inputLocked && game.player.action != 21) {
					game.player.setState((byte) 21);
				}
				// The test box sits at x 100 and at the hero's own y. The default case uses x 80
				// instead.
				if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y, game.player.width, game.player.height, 100, game.player.y, 50, 50)) {
					game.inputLocked = false;
					setScreen((byte) 7);
					game.player.setState((byte) 0x09);
				}
				break;
			default:
				if (game.inputLocked && game.player.action != 21) {
					game.player.setState((byte) 21);
				}
				if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y, game.player.width, game.player.height, 80, game.player.y, 50, 50)) {
					game.inputLocked = false;
					setScreen((byte) 7);
					game.player.setState((byte) 0x09);
				}
				break;
		}
	}

	/**
	 * Used when game.variant is 0. Stage 82 returns to gameplay at once with arrivalPending set, and
	 * stage 0 sets arrivalPending when actor 4's column 11 is 0 or actor 6's is 1.
	 */
	private void walkInFirstHero(Graphics g) {
		switch (this.game.stage) {
			case 82:
				game.inputLocked = false;
				game.arrivalPending = true;
				setScreen((byte) 7);
				game.player.setState((byte) 0x09);
				break;
			case 0:
				if (game.actorTable[4][11] == 0 || game.actorTable[6][11] == 1) {
					game.arrivalPending = true;
				} else {
					game.arrivalPending = false;
				}
				if (game.inputLocked && game.player.action != 21) {
					game.player.setState((byte) 21);
				}
				if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y, game.player.width, game.player.height, 100, game.player.y, 50, 50)) {
					game.inputLocked = false;
					setScreen((byte) 7);
					game.player.setState((byte) 0x09);
				}
				break;
			default:
				if (game.inputLocked && game.player.action != 21) {
					game.player.setState((byte) 21);
				}
				if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y, game.player.width, game.player.height, 80, game.player.y, 50, 50)) {
					game.inputLocked = false;
					setScreen((byte) 7);
					game.player.setState((byte) 0x09);
				}
				break;
		}
	}


	/**
	 * Shows a red progress line at y 200 that grows by 16 px per paint. The first step calls
	 * initMenuState. Later steps poll game.loadStage(), and a true result moves to state 14,
	 * resets the timer and updates the sound.
	 */
	private void drawStageLoading(Graphics g) {
		fillScreen(g, 0);
		stageLoadStep++;
		SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 10);
		SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY + 200, stageLoadStep * 240 / 15, 1, true, 20, 0xff0000, 11);
		if (stageLoadStep == 1) {
			initMenuState();
		} else if (game.loadStage()) {
			setScreen((byte) 14);
			stageLoadStep = 0;
			updateSound();
			return;
		}
	}

	/**
	 * Reads dialog.dat as: a short message count, then per message an unsigned byte page count,
	 * then per page a type byte, a short byte length and that many UTF-8 bytes. The arrays are
	 * nulled first, and any exception is only printed, so a failed read leaves them null or partly
	 * filled.
	 */
	public void loadDialogs() {
		InputStream is = GameCanvas.openResource(getClass(), "dialog.dat");
		DataInputStream dis = new DataInputStream(is);
		dialogTypes = null;
		dialogTexts = null;
		try {
			int totalMessage = dis.readShort();
			dialogTypes = new byte[totalMessage][];
			dialogTexts = new String[totalMessage][];
			for (int i = 0; i < totalMessage; i++) {
				// Read as unsigned, so a message may hold up to 255 pages.
				int totalPage = SpriteRenderer.toUnsigned(dis.readByte());
				dialogTypes[i] = new byte[totalPage];
				dialogTexts[i] = new String[totalPage];
				for (int j = 0; j < totalPage; j++) {
					dialogTypes[i][j] = dis.readByte();
					byte[] message = new byte[dis.readShort()];
					dis.readFully(message);
					dialogTexts[i][j] = new String(message, "UTF-8");
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same format as loadDialogs but read from dialog1.dat. It replaces whichever dialog set was
	 * loaded before.
	 */
	public void loadSecondaryDialogs() {
		InputStream is = GameCanvas.openResource(getClass(), "dialog1.dat");
		DataInputStream dis = new DataInputStream(is);
		dialogTypes = null;
		dialogTexts = null;
		try {
			int totalMessage = dis.readShort();
			dialogTypes = new byte[totalMessage][];
			dialogTexts = new String[totalMessage][];
			for (int i = 0; i < totalMessage; i++) {
				int totalPage = SpriteRenderer.toUnsigned(dis.readByte());
				dialogTypes[i] = new byte[totalPage];
				dialogTexts[i] = new String[totalPage];
				for (int j = 0; j < totalPage; j++) {
					dialogTypes[i][j] = dis.readByte();
					byte[] message = new byte[dis.readShort()];
					dis.readFully(message);
					dialogTexts[i][j] = new String(message, "UTF-8");
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cuts text into pieces of i characters, with the remainder last: "abcdefghij" with i = 7
	 * gives "abcdefg", "hij". Empty text gives an empty Vector. i must be positive, because with 0
	 * the text never shrinks.
	 */
	public Vector splitText(String text, int i) {
		Vector strings = new Vector();
		while (!text.equals("")) {
			if (text.length() > i) {
				strings.addElement(text.substring(0, i));
				text = text.substring(i);
			} else {
				strings.addElement(text);
				text = "";
			}
		}
		return strings;
	}

	/**
	 * Draws the item bottom-right anchored at (x + 236, y + 278) from the layoutTable row 0 region
	 * for that type.
	 */
	public void drawItemSprite(Graphics g, int x, int y, int item) {
		if(item != 0 && item != 2 && item != 3 && item != 4)
		SpriteRenderer.drawImageRegion(g, 109, x + 240 - 4, y + 320 - 42, layoutTable[0][item][0], layoutTable[0][item][1], layoutTable[0][item][2],
				layoutTable[0][item][3], Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	/**
	 * The middle strip is 176 * fill / 8 px wide and centred at x + 120. Each 6 px end cap sits
	 * half that width away, so they frame it: fill 8 gives 176 px with caps at 120 ± 88.
	 */
	public void drawProgressBar(Graphics g, int fill, int x, int y) {
		SpriteRenderer.drawImageRegion(g, 17, x + 120, y, 6, 0, 176 * fill / 8, 54, Graphics.BOTTOM | Graphics.HCENTER, 0);
		SpriteRenderer.drawImageRegion(g, 17, x + 120 - fill * 176 / 16, y, 0, 0, 6, 54, Graphics.BOTTOM | Graphics.RIGHT, 0);
		SpriteRenderer.drawImageRegion(g, 17, x + 120 + fill * 176 / 16, y, 234, 0, 6, 54, Graphics.BOTTOM | Graphics.LEFT, 0);
	}

	/**
	 * Each call reveals one more character of text[row][1], in chunks of speed characters starting
	 * at chunk typewriterChunk. Example with speed 10, a 25-character text and typewriterChunk 0: after 5 calls line one
	 * shows chars 0–4. After 15 calls line one shows 0–9 and line two shows 10–14. Line two
	 * appears only while a further chunk exists: ceil(25 / 10) = 3 chunks, so typewriterChunk must be below
	 * 2.
	 */
	public void drawTypewriterText(int x, int y, String[][] text, int row, int color, int speed) {
		revealedChars = (byte) Math.min(++revealedChars, speed * 2);
		int textLength = text[row][1].length();
		SpriteRenderer.addText((byte) 4, text[row][1].substring(Math.min(typewriterChunk * speed, textLength), Math.min(textLength, typewriterChunk * speed + Math.min(revealedChars, speed))), x + 20, y - 20, Graphics.BOTTOM | Graphics.LEFT, color, 11);
		if (revealedChars >= speed && typewriterChunk < ((text[row][1].toCharArray().length + speed - 1) / speed - 1)) {
			SpriteRenderer.addText((byte) 4, text[row][1].substring(Math.min((typewriterChunk + 1) * speed, textLength), Math.min(textLength, (typewriterChunk + 1) * speed + Math.min(revealedChars - speed, speed))), x + 20, y, Graphics.BOTTOM | Graphics.LEFT, color, 5001);
		}
	}

	/**
	 * Draws the item sprite, the panel image, the portrait centred in a 60 px slot as x + (60 - w)
	 * / 2, and a blinking arrow. It then splits the current page into 7-character lines.
	 */
	public void drawDialogPanel(Graphics g, int x, int y) {
		drawItemSprite(g, x, y, dialogTypes[messageId][dialogPage]);
		g.drawImage(SpriteRenderer.getImage(17), x, y + 320, Graphics.BOTTOM | Graphics.LEFT);
		SpriteRenderer.drawImageRegion(g, 73, x + (60 - layoutTable[1][dialogTypes[messageId][dialogPage]][2]) / 2, y + 320 - 45, layoutTable[1][dialogTypes[messageId][dialogPage]][0],
				layoutTable[1][dialogTypes[messageId][dialogPage]][1], layoutTable[1][dialogTypes[messageId][dialogPage]][2], layoutTable[1][dialogTypes[messageId][dialogPage]][3], Graphics.BOTTOM | Graphics.LEFT, 0);
		SpriteRenderer.drawImageRegion(g, 19, x + 240 - 9, y + 320 - ((frame / 2 % 2 == 0) ? 8 : 7), (frame / 2 % 2 == 0) ? 14 : 0, 0, 14, 12,
				Graphics.BOTTOM | Graphics.RIGHT, 0);
		g.setColor(16777215);
		g.setFont(defaultFont);
		Vector vector = splitText(dialogTexts[messageId][dialogPage], 7);
		int lines = vector.size();
		// Scroll step: it clips to the 40 px text strip and draws three lines raised by page * 5
		// px, so the third line slides in from below.
		if (dialogScrolling) {
			g.setClip(x, (y + 320) - 39, 240, 40);
			for (int i = firstDialogLine; i < firstDialogLine + 2 + 1; i++) {
				if (i <= lines - 1) {
					g.drawString((String) vector.elementAt(i), x + 10, (((y + 320) - 39) + ((i - firstDialogLine) * 18)) - page * 5, Graphics.TOP | Graphics.LEFT);
				}
			}
			// On the last page, once no line follows the top visible one, the end-of-dialog event
			// runs according to the variant.
			if (dialogPage >= dialogTexts[messageId].length - 1) {
				if (firstDialogLine + 1 > lines - 1) {
					if (this.game.variant == 0) {
						applyStoryEvent();
					} else {
						advanceScript();
					}
					dialogScrolling = false;
					return;
				}
			} else if (firstDialogLine + 1 >= lines) {
				dialogPage++;
				firstDialogLine = 0;
				page = 0;
				dialogScrolling = false;
				return;
			}
			page++;
			// After four 5 px steps the text has moved about one 18 px line. If dialog continues,
			// firstDialogLine advances and scrolling stops until dialogScrolling is set again.
			if (page >= 4) {
				dialogScrolling = false;
				if (dialogPage >= dialogTexts[messageId].length - 1) {
					if (firstDialogLine + 1 > lines - 1) {
						if (this.game.variant == 0) {
							applyStoryEvent();
						} else {
							advanceScript();
						}
						dialogScrolling = false;
						page = 0;
						return;
					}
					firstDialogLine++;
				} else {
					if (firstDialogLine + 1 >= lines) {
						dialogPage++;
						firstDialogLine = 0;
						page = 0;
						dialogScrolling = false;
						return;
					}
					firstDialogLine++;
				}
				dialogScrolling = false;
			}
			return;
		}
		// Static view: the two lines from firstDialogLine are drawn without offset.
		for (int i = firstDialogLine; i < firstDialogLine + 2; i++) {
			if (i <= lines - 1) {
				g.drawString((String) vector.elementAt(i), x + 10, (((y + 320) - 39) + ((i - firstDialogLine) * 18)), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**对话结束事件*/
	public void advanceScript() {
		// Runs once per finished message, keyed by message index. The common pattern marks actor
		// n's column 11 as 1 and actor n + 1's as -1, handing progress to the next actor. Messages
		// 48 and 58 instead open a two-option choice box (state 12).
		switch (messageId) {
			case 45:
				this.game.actorTable[0][11] = -1;
				this.game.inputLocked = false;
				break;
			case 46:
				this.game.actorTable[0][11] = 1;
				this.game.actorTable[1][11] = -1;
				mapPoints[4][3]=0;
				break;
			case 47:
				this.game.actorTable[1][11] = 1;
				this.game.actorTable[2][11] = -1;
				mapPoints[7][3]=0;
				break;
			case 48:
				choices = new String[] { "给", "不给" };
				setScreen((byte) 12);
				break;
			case 49:
				this.game.actorTable[2][11] = 1;
				this.game.actorTable[3][11] = -1;
				break;
			case 51:
				this.game.sceneTable[9][7] = 1;
				this.game.sceneTable[9][4] = 0;
				this.game.sceneTable[9][5] = -1;
				this.game.sprites[0].actionStep = 2;
				break;
			case 52:
				this.game.actorTable[3][11] = -2;
				this.game.sceneTable[11][5] = 0;
				break;
			case 53:
				this.game.actorTable[3][11] = 1;
				this.game.actorTable[4][11] = -1;
				this.game.inputLocked = false;
				this.game.sceneTable[12][5] = 0;
				break;
			case 54:
				this.game.actorTable[4][11] = 1;
				this.game.actorTable[5][11] = -1;
				break;
			case 55:
				this.game.actorTable[5][11] = 1;
				this.game.actorTable[6][11] = -1;
				mapPoints[5][3]=0;
				break;
			case 56:
				this.game.sprites[0].actionStep = 3;
				this.game.actorTable[6][11] = -1;
				this.game.sceneTable[15][5] = -1;

				break;
			case 57:
				this.game.sprites[0].actionStep = -1;
				this.game.inputLocked = true;
				this.game.sceneTable[15][7] = 1;
				break;
			case 58:
				choices = new String[] { "给", "不给" };
				setScreen((byte) 12);
				break;
			case 59:
				this.game.actorTable[7][11] = 1;
				this.game.actorTable[8][11] = -1;
				break;
			case 61:
				this.game.sprites[0].actionStep = 3;
				break;
			case 62:
				this.game.sceneTable[11][5] = 0;
				this.game.actorTable[8][11] = 1;
				this.game.actorTable[9][11] = -1;
				break;
			case 63:
				this.game.actorTable[9][11] = -2;
				this.game.sprites[0].actionStep = -1;
				break;
			case 64:
				this.game.actorTable[10][11] = -2;
				break;
			case 65:
				this.game.actorTable[10][11] = 1;
				mapPoints[6][3]=0;
				this.game.sceneTable[20][5] = 0;
				this.game.actorTable[11][11] = -1;
				break;
			case 66:
				this.game.actorTable[11][11] = -2;
				break;
			case 74:
				this.game.sceneTable[15][5] = -1;
				this.game.actorTable[6][11] = 1;
				this.game.actorTable[7][11] = -1;
				mapPoints[8][3]=0;
				break;
			case 75:
				this.game.actorTable[9][11] = 1;
				this.game.actorTable[10][11] = -1;
				this.game.sceneTable[18][5] = 0;
				break;
			case 76:
				mapPoints[0][3]=0;
				break;
			default:
				break;
		}
		// arrivalPending is always cleared. Play returns to state 7 unless a choice box was just
		// opened, in which case state 12 is kept so the choice is shown.
		this.game.arrivalPending = false;
		if (state != 12)
			setScreen((byte) 0x07);
	}

    /*
     * Draws the game's menu and transition screens on a MIDP Canvas and applies story events to the
     * linked GameCanvas. The screens are choice boxes, a tile wipe, a stage intro, help, about,
     * settings and credits pages, and music is picked per stage. The static fields state and page are
     * shared by all of them: state is the current screen, and page is a per-screen frame counter or
     * page index that each draw method advances or wraps itself. Story events read messageId, edit the
     * GameCanvas's actor and spawn tables, then normally call setScreen(7). The wipe and the intro end
     * by choosing the next screen through setScreen, and on the way the wipe autosaves and advances
     * the stage.
     */
    protected static final byte MARGIN = 5;
    /**
     * 17 is Graphics.TOP | Graphics.HCENTER.
     */
    protected static final byte ANCHOR_TOP_CENTER = 17;

    byte subMode;

    // Tile grid for the wipe transition
    byte wipeColumns = 8;
    byte threshold = 1;
    /**
     * With wipeColumns 8, each cell is 240 / 8 = 30 px and wipeRows = 320 / 30 + 1 = 11 rows, so 8 by
     * 11 cells cover 240 by 330, and wipeDuration works out to 11 * 1 + 15 + 2 = 28.
     */
    int cellSize = 240 / wipeColumns;
    int wipeRows = 320 / cellSize + 1;
    /**
     * One growth counter per row; row r + 1 only starts counting once row r has passed threshold.
     */
    int[] tileOffsets = new int[wipeRows];
    // steps needed for the wipe to cover the screen
    int wipeDuration = wipeRows * threshold + cellSize / 2 + 2;

    /**
     * Help page count, recomputed on every help frame.
     */
    private int helpPageCount;


    /**
     * Applies the story effect that messageId selects, changing GameCanvas tables in place: column
     * 11 of actorTable rows, various columns of sceneTable, the inputLocked flag and sprite 0's
     * actionStep. Unlisted values fall through default and do nothing. Afterwards arrivalPending is
     * cleared, and setScreen(7) is called unless state is 12.
     */
    public void applyStoryEvent() {
        switch (messageId) {
            case 0:
                this.game.actorTable[0][11] = -1;
                this.game.actorTable[1][1] = -1;
                this.game.actorTable[2][1] = -1;
                this.game.actorTable[3][1] = -1;
                break;
            case 2:
                this.game.actorTable[3][11] = 1;
                break;
            case 3:
                this.game.actorTable[1][11] = 1;
                break;
            case 4:
                this.game.player.gold += 500;
                this.game.actorTable[0][11] = 1;
                break;
            case 5:
                // Case 5 returns, so it skips both the arrivalPending reset and the screen 7 call at the
                // end; case 59 breaks instead, so it still clears arrivalPending.
                this.choices = new String[]{"借", "不借"};
                setScreen((byte) 12);
                return;
            case 43:
                this.game.actorTable[4][11] = -1;
                this.game.inputLocked = false;
                this.game.player.setState((byte) 9);
                break;
            case 46:
                this.mapPoints[4][3] = 0;
                this.game.sceneTable[7][7] = 0;
                this.game.sceneTable[8][5] = 0;
                this.game.sceneTable[9][5] = 0;
                this.game.actorTable[4][11] = 1;
                this.game.actorTable[5][11] = -1;
                break;
            case 47:
                this.game.sprites[0].actionStep = 1;
                break;
            case 48:
                this.game.inputLocked = true;
                this.game.actorTable[5][11] = -3;
                this.game.sceneTable[9][7] = 1;
                break;
            case 50:
                this.mapPoints[7][3] = 0;
                this.game.sceneTable[14][7] = 0;
                this.game.actorTable[6][11] = -1;
                this.game.inputLocked = false;
                break;
            case 51:
                this.game.sceneTable[15][7] = 1;
                this.game.sceneTable[15][4] = 0;
                this.game.sceneTable[15][5] = -1;
                this.game.sprites[0].actionStep = 2;
                break;
            case 52:
                this.game.actorTable[6][11] = -2;
                this.game.inputLocked = true;
                this.game.player.mirrored = false;
                this.game.sceneTable[16][5] = 0;
                // Stores a coordinate 240 px right of game.player.x in column 0 of row 16.
                this.game.sceneTable[16][0] = (short) (this.game.player.x + 240);
                break;
            case 53:
                this.game.actorTable[7][11] = -1;
                this.game.inputLocked = false;
                this.game.player.setState((byte) 9);
                this.game.sceneTable[18][5] = 0;
                break;
            case 54:
                this.game.actorTable[7][11] = -1;
                this.game.sceneTable[7][5] = -1;
                this.game.actorTable[8][1] = -1;
                break;
            case 55:
                this.game.actorTable[8][11] = -1;
                this.mapPoints[6][3] = 0;
                break;
            case 56:
                this.game.sceneTable[19][5] = 0;
                this.game.actorTable[9][11] = -1;
                break;
            case 57:
                this.game.actorTable[9][11] = -2;
                this.game.sceneTable[20][5] = -1;
                this.game.sprites[0].actionStep = 3;
                break;
            case 58:
                this.game.sprites[0].actionStep = -1;
                this.game.inputLocked = true;
                this.game.sceneTable[20][7] = 1;
                break;
            case 59:
                this.choices = new String[]{"给", "不给"};
                setScreen((byte) 12);
                break;
            case 60:
                this.game.actorTable[10][11] = 1;
                this.game.actorTable[11][11] = -1;
                break;
            case 62:
                this.game.sprites[0].actionStep = 3;
                break;
            case 63:
                this.game.sprites[0].actionStep = -1;
                this.game.sprites[0].tick = 0;
                this.game.sprites[0].setState((byte) 7);
                this.game.addEffect(this.game.sprites[0].x, this.game.sprites[0].y + 10, (byte) 8,
                        this.heroMirrored ? 1 : 0, 0, 0);
                break;
            case 64:
                this.game.actorTable[12][11] = -1;

                this.game.sceneTable[25][5] = 0;
                this.game.inputLocked = false;
                break;
            case 65:
                this.game.actorTable[12][11] = 1;
                this.game.actorTable[13][11] = -1;
                this.game.sceneTable[25][3] = 1;
                this.game.sceneTable[25][7] = 1;
                this.game.inputLocked = true;
                break;
            case 66:
                this.game.actorTable[13][11] = -2;
                this.game.sceneTable[7][0] = -100;
                break;
            case 67:
                this.game.actorTable[13][11] = 1;
                this.game.actorTable[14][11] = -1;
                this.mapPoints[1][3] = 0;
                break;
            case 68:
                this.game.sprites[0].actionStep = 4;
                this.game.sceneTable[27][5] = -1;
                break;
            case 69:
                this.game.actorTable[14][11] = 1;
                this.game.sprites[0].actionStep = 0;
                this.game.sceneTable[0][5] = -1;
                this.game.sceneTable[2][5] = 0;
                break;
            case 70:
                this.game.actorTable[15][11] = -1;
                this.game.sceneTable[2][0] = -1000;
                break;
            case 71:
                this.game.actorTable[16][11] = -2;
                this.game.sceneTable[28][7] = 1;
                this.game.sceneTable[28][3] = 1;
                this.game.inputLocked = true;
                break;
            // Move the first sprite to the marked position
            case 72:
                // Row 29's spawn x and y (columns 0 and 1) give sprite 0 its new position.
                this.game.sprites[0].x = this.game.sceneTable[29][0];
                this.game.sprites[0].y = this.game.sceneTable[29][1];
                this.game.sprites[0].actionStep = 5;
                this.game.sceneTable[29][5] = -1;
                break;
            case 73:
                this.game.actorTable[16][11] = 1;
                this.game.sprites[0].actionStep = -1;
                // Row 30 records game.player's position, shifted 240 px right, in columns 0 and 1.
                this.game.sceneTable[30][0] = (short) (this.game.player.x + 240);
                this.game.sceneTable[30][1] = (short) this.game.player.y;
                this.game.sceneTable[30][7] = 2;
                this.game.inputLocked = true;
                break;
            case 74:
                this.game.actorTable[16][11] = 20;
                break;
            case 76:
                this.game.actorTable[5][11] = 1;
                this.game.actorTable[6][1] = -1;

                break;
            case 77:
                this.game.sprites[0].actionStep = 0;
                this.game.sceneTable[15][7] = 2;
                this.game.sceneTable[16][7] = 3;

                this.game.sceneTable[15][5] = 0;
                this.game.actorTable[6][11] = -3;
                break;
            case 80:
                this.game.sceneTable[2][5] = -1;
                this.game.actorTable[6][11] = 1;
                this.game.actorTable[7][1] = -1;

                break;
            case 81:
                this.game.actorTable[9][11] = 1;
                this.game.actorTable[10][11] = -1;
                this.mapPoints[8][3] = 0;

                break;

            case 83:
                this.game.actorTable[11][11] = 1;
                this.game.sceneTable[2][5] = 0;

                break;
            case 84:
                this.game.actorTable[13][11] = -3;
                this.game.sceneTable[7][5] = -1;
                this.game.inputLocked = false;
                this.game.sceneTable[26][5] = 0;

                break;
            case 85:
                this.game.actorTable[15][11] = 1;
                this.game.actorTable[16][11] = -1;
                this.game.sceneTable[2][5] = -1;
                this.mapPoints[9][3] = 0;

                break;
            case 86:
                this.game.actorTable[16][11] = 10;
                this.game.inputLocked = false;
                this.game.sprites[1].actionStep = 6;
                break;
            default:
                break;
        }
        this.game.arrivalPending = false;
        // No call to setScreen(7) while state is 12, the value case 59 passes to setScreen just
        // before.
        if (state != 12) {
            setScreen((byte) 7);
        }
    }


    /**
     * Draws a two-option prompt along the bottom of the 320-pixel view, with page as the
     * highlighted option.
     */
    public void drawChoiceBox(Graphics g2, String[] options, int dialogType) {
        int cameraX = TileMap.cameraX;
        int cameraY = TileMap.cameraY;
        // For dialogType values 0, 2, 3 and 4 no item sprite is drawn; any other value draws the sprite for
        // the current dialog row.
        if (!(dialogType == 0 || dialogType == 2 || dialogType == 3 || dialogType == 4)) {
            drawItemSprite(g2, cameraX, cameraY, this.dialogTypes[messageId][dialogPage]);
        }
        // Panel image 17 is anchored at BOTTOM | LEFT (36) on the view's bottom edge, cameraY +
        // 320.
        g2.drawImage(SpriteRenderer.getImage(17), cameraX, cameraY + SCREEN_HEIGHT, 36);
        // The region is centred in a 60-pixel slot, 41 px above the bottom; for example, a width
        // entry of 40 gives x = cameraX + 10.
        SpriteRenderer.drawImageRegion(g2, 73,
                cameraX + ((60 - this.layoutTable[1][this.dialogTypes[messageId][dialogPage]][2]) / 2),
                (cameraY + SCREEN_HEIGHT) - 41, this.layoutTable[1][this.dialogTypes[messageId][dialogPage]][0],
                this.layoutTable[1][this.dialogTypes[messageId][dialogPage]][1],
                this.layoutTable[1][this.dialogTypes[messageId][dialogPage]][2],
                this.layoutTable[1][this.dialogTypes[messageId][dialogPage]][3], 36, 0);

        // page 0 places the cursor at bottom - 37 and page 1 at bottom - 19, the same rows as the
        // two strings below; on even frames it shifts 2 px right, which makes it blink.
        g2.drawImage(SpriteRenderer.getImage(99),
                (cameraX + 5) + (frame % 2 == 0 ? 2 : 0), (cameraY + SCREEN_HEIGHT) - (37 - (page * 18)), 20);
        g2.setColor(16777215);

        g2.setFont(defaultFont);
        // Only the first two strings are drawn, so options needs at least two entries.
        g2.drawString(options[0], cameraX + 20, (cameraY + SCREEN_HEIGHT) - 37, 20);
        g2.drawString(options[1], cameraX + 20, (cameraY + SCREEN_HEIGHT) - 19, 20);
    }



    /**
     * Covers the view with growing squares until row 0's counter reaches wipeDuration. It then
     * resets the counters and leaves for the defeat, world-map or next-stage screen.
     */
    private void drawGridWipe(Graphics g2) {
        this.game.debugMode = false;
        if (this.tileOffsets[0] < this.wipeDuration) {
            // grid wipe: every tile grows from its centre, row by row
            for (int row = 0; row < this.wipeRows; row++) {
                // The outer loop covers wipeRows = 11 rows and the inner loop wipeColumns = 8 columns
                // of 30 px. Each square's side is min(2 * offset, 30) and stays centred in its
                // cell; for example, offset 6 gives a 12 px square starting 9 px into the cell.
                for (int col = 0; col < this.wipeColumns; col++) {
                    SpriteRenderer.addFilledBox(
                            (byte) 1,
                            TileMap.cameraX + (cellSize / 2) + (col * cellSize)
                                    - (this.tileOffsets[row] > cellSize / 2 ? cellSize / 2 : this.tileOffsets[row]),
                            TileMap.cameraY + (cellSize / 2) + (row * cellSize)
                                    - (this.tileOffsets[row] > cellSize / 2 ? cellSize / 2 : this.tileOffsets[row]),
                            this.tileOffsets[row] * 2 > cellSize ? cellSize : this.tileOffsets[row] * 2,
                            this.tileOffsets[row] * 2 > cellSize ? cellSize : this.tileOffsets[row] * 2,
                            true, 20, 0, 500);
                }
            }
        } else {
            try {
                // Any exception from autoSave is swallowed, so the wipe still finishes and picks
                // the next screen.
                this.game.autoSave();
            } catch (Exception e) {
            }
            // The shared increment at the end still runs on this frame, so row 0 begins the next
            // wipe at 1.
            for (int row = 0; row < this.wipeRows; row++) {
                this.tileOffsets[row] = 0;
            }
            this.game.tileMap.setCamera(0, 0);
            // Checked in order: a dead player goes to screen 20, set only once; a pending toWorldMap
            // goes to screen 32 with the player position restored; otherwise the wipe goes to
            // screen 1 and the stage advances, stopping at 83.
            if (this.game.player.health <= 0) {
                SpriteRenderer.clearAllImages();


                if (state != 20) {
                    setScreen((byte) 20);
                }
            } else if (this.game.toWorldMap) {
                SpriteRenderer.clearAllImages();
                setScreen((byte) 32);
                this.game.toWorldMap = false;
                this.playerX = this.mapPoints[this.mapPointIndex][0];
                this.playerY = this.mapPoints[this.mapPointIndex][1];
                this.game.player.animIndex = 0;
                this.game.player.action = 9;
            } else {
                setScreen((byte) 1);
                if (this.game.stage != 83) {
                    this.game.stage++;
                }
            }
        }
        // page advances on every wipe frame as well.
        page++;
        this.tileOffsets[0]++;
        // Rows are updated in order, and a row only gains once the row above exceeds 1, so row k
        // trails row 0 by k. When row 0 reaches 28, row 10 is at 18, past the 15 that a full 30 px
        // cell needs.
        for (int row = 0; row < this.tileOffsets.length - 1; row++) {
            if (this.tileOffsets[row] > threshold) {
                this.tileOffsets[row + 1]++;
            }

        }

    }

    /**
     * For ten frames draws four bursts 90 degrees apart, whose value (10 - page) * 9 falls from 90
     * to 9. It then goes to screen 26 on stage 83, or rebuilds health and goes to screen 16.
     */
    private void drawStageIntro(Graphics g2) {
        if (page < 10) {
            for (int quarter = 0; quarter < 4; quarter++)
                SpriteRenderer.addShape((byte) 2, (this.game.tileMap.cameraX - 200) + 120,
                        (this.game.tileMap.cameraY - 200) + 160, 400, 400, 90 * quarter, (10 - page) * 9, true, 20, 0, 3000);
        } else {
            if (this.game.stage == 83) {
                setScreen((byte) 26);
                this.active = true;
            } else {
                this.game.player.setLevelStats(this.game.player.level);
                // Health is baseHealth plus column 5 of the slot 0 entry, plus column 5 of the slot 1
                // entry when equipped[1] is not -1; energy uses baseEnergy and column 6 the same
                // way. For example, base 100 with slot 0 adding 20 and slot 1 empty gives 120.
                this.game.player.health = this.game.player.baseHealth
                        + this.game.itemStats[0][this.game.player.equipped[0]][5]
                        + (this.game.player.equipped[1] == -1 ? 0
                        : this.game.itemStats[1][this.game.player.equipped[1]][5]);
                this.game.player.energy = this.game.player.baseEnergy
                        + this.game.itemStats[0][this.game.player.equipped[0]][6]
                        + (this.game.player.equipped[1] == -1 ? 0
                        : this.game.itemStats[1][this.game.player.equipped[1]][6]);
                setScreen((byte) 16);
            }
        }
        page++;
    }


    private void drawAboutScreen(Graphics g2, int x, int y) {
        fillScreen(g2, 0);
        g2.setFont(defaultFont);
        SpriteRenderer.addText((byte) 4, "关      于",
                x + 120, y + 4, ANCHOR_TOP_CENTER, 16777215, 1);
        g2.setFont(defaultFont);
        for (int line = 0; line < supportContacts.length; line++)
            SpriteRenderer.addText((byte) 4, supportContacts[line], x + 120,
                    y + 25 + (line * 20), ANCHOR_TOP_CENTER, 16777215, 1);
        SpriteRenderer.addText((byte) 4, "返回", 239 + TileMap.cameraX, 319 + TileMap.cameraY,
                40, 15790335, 111);
    }


    /**
     * Seven lines per page, so helpPageCount is the ceiling of lines / 7; for example, 15 lines give 3
     * pages.
     */
    private void drawHelpScreen(Graphics g2) {
        fillScreen(g2, 0);
        this.helpPageCount = ((helpText.length - 1) / 7) + 1;
        // Wraps one step past either end: with 3 pages, page -1 becomes 2 and page 3 becomes 0.
        if (page >= this.helpPageCount || page < 0) {
            page = (page + this.helpPageCount) % this.helpPageCount;
        }
        int firstLine = page * 7;
        SpriteRenderer.addText((byte) 4, "游戏帮助", 121 + TileMap.cameraX, 30 + TileMap.cameraY, ANCHOR_TOP_CENTER, 15790335,
                111);
        g2.setFont(defaultFont);
        for (int line = 0; line < 7; line++) {
            // The last page may be short; the loop stops at the first missing line.
            if (firstLine + line < helpText.length) {
                SpriteRenderer.addText((byte) 4, helpText[firstLine + line], TileMap.cameraX + 120,
                        (55 + (line * 20)) + TileMap.cameraY, ANCHOR_TOP_CENTER, 15790335, 111);
            } else {
                break;
            }
        }
        // << is anchored TOP | RIGHT (24) at 119 and >> TOP | LEFT at 121, so they sit either side
        // of the centre line; each is hidden on the first or last page.
        if (page != 0) {
            SpriteRenderer.addText((byte) 4, "<<", 119 + TileMap.cameraX, 200 + TileMap.cameraY, 24, 15790335,
                    111);
        }
        if (page != this.helpPageCount - 1) {
            SpriteRenderer.addText((byte) 4, ">>", 121 + TileMap.cameraX, 200 + TileMap.cameraY, 20, 15790335,
                    111);
        }
        SpriteRenderer.addText((byte) 4, "返回", 239 + TileMap.cameraX, 319 + TileMap.cameraY,
                40, 15790335, 111);
    }


    /**
     * page rises by one per call, so the credit line shows until page passes 30, then the app
     * exits.
     */
    private void drawCredits(Graphics g2) {
        game.tileMap.setCamera(0,0);
        String[] credits = { "开发:示例工作室" };

        g2.setFont(defaultFont);
        for (int i = 0; i < credits.length; i++)
            SpriteRenderer.addText((byte) 4, credits[i], 120, 40 + i * 20, ANCHOR_TOP_CENTER, 16777215, 1);

        page++;
        if (page > 30) {
            GameMIDlet.exitApp();
        }
    }


    /**
     * The on or off label is read from soundOn on every frame.
     */
    private void drawSettingsScreen(Graphics g2) {
        fillScreen(g2, 0);
        SpriteRenderer.addText((byte) 4, "游戏设置", 121 + TileMap.cameraX, 30 + TileMap.cameraY, ANCHOR_TOP_CENTER, 15790335,
                1);
        SpriteRenderer.addText((byte) 4, "声音", 70 + TileMap.cameraX, 90 + TileMap.cameraY, ANCHOR_TOP_CENTER, 16777215,
                1);
        SpriteRenderer.addText((byte) 4, soundOn ? "开" : "关", 110 + TileMap.cameraX, 90 + TileMap.cameraY, ANCHOR_TOP_CENTER,
                16777215, 1);
        SpriteRenderer.addText((byte) 4, "返回", 239 + TileMap.cameraX, 319 + TileMap.cameraY, 40,
                15790335, 111);
    }



    /**
     * Does nothing with sound off. Otherwise stages 0, 1 and any unlisted stage play track 0,
     * stages 2, 3 and 5 to 16 play track 1, and stages 4 and 82 play track 2.
     */
    public void updateSound() {
        if (!this.soundOn) {
            return;
        }
        switch (this.game.stage) {
            case 0:
            case 1:
                this.musicPlayer.play(0);
                return;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                this.musicPlayer.play(1);
                return;
            case 4:
            case 82:
                this.musicPlayer.play(2);
                return;
            default:
                this.musicPlayer.play(0);
                return;
        }
    }

    /*
     * Routes every key press to the handler for the current screen. keyPressed first hands the raw key
     * code to game.markKeyHeld, then switches on the shared static state byte. Each screen branch
     * either moves a cursor, flips a setting, edits the player's items, equipment or gold, or calls
     * setScreen to go to another screen. Cursor and selection fields such as menuRow, page,
     * cellIndex, menuTab, buyCursor, screenId and confirmOpen keep their values between presses, so
     * each press acts on what earlier presses left. Inventory edits all follow one pattern: decrement
     * a stack count, clear the row's occupied flag at zero, then rebuild the array with occupied rows
     * packed to the front.
     */
    /*
     * Extends the MIDP Canvas so the platform delivers key events to keyPressed. state, previousState,
     * page, menuRow and messageId are static, so every instance shares them. The remaining cursor
     * and flag fields belong to this instance.
     */

    /**
     * The help screen.
     */
    protected static final byte STATE_HELP = 5;
    /**
     * The title screen, which the in-game menu, the defeat prompt and the system tab return to.
     */
    protected static final byte STATE_TITLE = 17;

    /**
     * Cleared by states 0 and 33 just before they move to screen 37.
     */
    boolean finished;
    /**
     * Gives the item popup three rows (hotkey, use, discard) instead of two. It changes both the
     * wrap limit of the up/down keys and which fire branch runs.
     */
    boolean threeOptions;
    boolean altOption;

    /**
     * Called by the platform for each press. game.markKeyHeld runs first with the raw code, then
     * the branch for the current state runs. The codes 48..57 are the Canvas KEY_NUM0..KEY_NUM9
     * values, and each numeric code shares a case with a negative device code, so a screen
     * responds to either. Branches that finish an inventory edit return at once rather than break,
     * which leaves the same result because nothing runs after the switch.
     */
    public void keyPressed(int keyCode) {
        game.markKeyHeld(keyCode);
        // This label lets the deeply nested shop code leave the whole state switch with break
        // handled instead of unwinding each inner switch.
        handled:
        switch (state) {
            // The three splash states each free their own image slot before moving on. With state
            // at -3, three presses clear slots 15, 108 and 23 and end on screen 22.
            case STATE_SPLASH_FIRST:
                SpriteRenderer.clearImage(15);
                setScreen(STATE_SPLASH_SECOND);
                break;
            case STATE_SPLASH_SECOND:
                SpriteRenderer.clearImage(108);
                setScreen(STATE_SPLASH_THIRD);
                break;
            case STATE_SPLASH_THIRD:
                SpriteRenderer.clearImage(23);
                setScreen((byte) 22);
                break;
            // Any key on state 0 clears finished and continues to screen 37.
            case 0:
                finished = false;
                setScreen((byte) 37);
                break;
            case 2:
                // main menu
                switch (keyCode) {
                    // Fire, -6 and KEY_NUM5 all pick the highlighted row. The -4/KEY_NUM6 pair
                    // moves forward and the -3/KEY_NUM4 pair moves back, wrapping at the ends.
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        switch (menuRow) {
                            case 0:
                                setScreen((byte) 29);
                                break;
                            // Runs the same table setup as a new game and then calls loadGame
                            // last. Because of this order, nothing later in this path overwrites
                            // the values that loadGame writes.
                            case MENU_LOAD_ARCHIVE:
                                game.initActorTable();
                                game.loadTables();
                                initGameData();
                                game.loadGame();
                                // After loading, a variant 1 game whose stage is 0 is moved to
                                // stage 13 before play starts on screen 1.
                                if (GameCanvas.stage == 0 && GameCanvas.variant == 1) {
                                    GameCanvas.stage = 13;
                                }
                                setScreen((byte) 1);
                                break;
                            case MENU_HELP:
                                setScreen(STATE_HELP);
                                break;
                            case MENU_ABOUT:
                                setScreen((byte) 6);
                                break;
                            case 4:
                                setScreen((byte) 4);
                                break;
                            case MENU_EXIT:
                                setScreen((byte) 21);
                                break;
                            default:
                                break;
                        }
                        // Resets the highlight to row 0 after any selection, including rows with
                        // no action.
                        menuRow = 0;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // Example: with 6 items and menuRow at 5, forward goes to 0. Pressing
                        // back from 0 goes to 5.
                        if (menuRow < menuItems.length - 1) {
                            menuRow++;
                            break;
                        }
                        menuRow = 0;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (menuRow > 0) {
                            menuRow--;
                            break;
                        }
                        menuRow = menuItems.length - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // in-game menu
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // The in-game menu has a fixed row range of 0..6 that does not depend on
                        // menuItems. Row 0 resumes play on screen 7. Row 1 returns to screen 17
                        // and restarts track 0 when sound is on. Rows 3..6 open the same screens
                        // as main-menu rows 2..5.
                        switch (menuRow) {
                            case 0:
                                setScreen((byte) 7);
                                break;
                            case 1:
                                setScreen(STATE_TITLE);
                                if (soundOn) {
                                    MidiPlayer.play(0);
                                }
                                break;
                            case 3:
                                setScreen(STATE_HELP);
                                break;
                            case 4:
                                setScreen((byte) 6);
                                break;
                            case 5:
                                setScreen((byte) 4);
                                break;
                            case 6:
                                setScreen((byte) 21);
                                break;
                            default:
                                break;
                        }
                        menuRow = 0;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // Wraps over the seven rows 0..6: forward from 6 goes to 0 and back from 0
                        // goes to 6.
                        if (menuRow < 6) {
                            menuRow++;
                            break;
                        }
                        menuRow = 0;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (menuRow > 0) {
                            menuRow--;
                            break;
                        }
                        menuRow = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // sound settings
                switch (keyCode) {
                    // Returns to whichever screen previousState names, so the same settings screen
                    // serves both the main menu and the in-game menu.
                    case KEY_SOFT_RIGHT:
                        setScreen(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // Turning sound on calls updateSound. Turning it off calls
                        // MidiPlayer.stopAll, so nothing keeps playing after the flag is cleared.
                        soundOn = !soundOn;
                        if (soundOn) {
                            updateSound();
                            break;
                        }
                        MidiPlayer.stopAll();
                        break;
                    default:
                        break;
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    // Resets the page before leaving, so help reopens on its first page.
                    case KEY_SOFT_RIGHT:
                        page = 0;
                        setScreen(previousState);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // The page stops at helpPageCount - 1 going forward and at 0 going back. Unlike
                        // the menus, it does not wrap.
                        if (page < helpPageCount - 1) {
                            page++;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (page > 0) {
                            page--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen(previousState);
                        break;
                    default:
                        break;
                }
                break;
            // During play every key is forwarded to the player's onKeyAction. Fire and KEY_NUM5 also
            // set game.firePressed.
            case 7:
                GameCanvas.player.onKeyAction(keyCode);
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                        game.firePressed = true;
                        break;
                    default:
                        break;
                }
                break;
            // Only -6 leaves this screen. It refreshes music through updateSound when sound is on
            // and then resumes play on screen 7.
            case 9:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        if (soundOn) {
                            updateSound();
                        }
                        setScreen((byte) 7);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_STORY_DIALOG:
                // Fire only acts the first time, while dialogScrolling is false. Once dialogScrolling is set, later
                // presses leave page as it is.
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                        if (!dialogScrolling) {
                            dialogScrolling = true;
                            page = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // page holds the answer, where 0 accepts. The -2/KEY_NUM8 and -1/KEY_NUM2 pairs toggle
            // it between 0 and 1.
            case 12:
                // yes/no purchase prompts
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                        if (GameCanvas.variant == 0) {
                            // Example for messageId 5 with page 0: with 650 gold the player pays
                            // 500, leaving 150, actorTable[2][11] becomes 1 and dialog 9 opens. With
                            // 400 gold, dialog 10 opens. In both cases every questLog row whose
                            // column 1 is 2 gets column 0 set to -1.
                            switch (messageId) {
                                case 5:
                                    if (page == 0) {
                                        if (GameCanvas.player.gold >= 500) {
                                            GameCanvas.player.gold -= 500;
                                            game.actorTable[2][11] = 1;
                                            game.openDialog(9);
                                        } else {
                                            game.openDialog(10);
                                        }
                                        for (int i = 0; i < game.questLog.length; i++) {
                                            if (game.questLog[i][1] == 2) {
                                                game.questLog[i][0] = -1;
                                            }
                                        }
                                        break;
                                    }
                                    // Declining messageId 5 (page 1) stores -1 in
                                    // actorTable[2][11] and opens dialog 11. The questLog update is
                                    // skipped on this path.
                                    game.actorTable[2][11] = -1;
                                    game.openDialog(11);
                                    break;
                                // Costs 1000 gold. Accepting with enough gold sets
                                // actorTable[10][11] to 1 and opens dialog 60. Too little gold or
                                // declining both open dialog 61.
                                case 59:
                                    if (page == 0) {
                                        if (GameCanvas.player.gold >= 1000) {
                                            GameCanvas.player.gold -= 1000;
                                            game.actorTable[10][11] = 1;
                                            game.openDialog(60);
                                            break;
                                        }
                                        game.openDialog(61);
                                        break;
                                    }
                                    game.openDialog(61);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Non-zero variants have only the messageId 48 prompt. Paying 500 gold
                        // opens dialog 49, while too little gold or declining opens dialog 50. No
                        // table flag is written.
                        switch (messageId) {
                            case 48:
                                if (page == 0) {
                                    if (GameCanvas.player.gold >= 500) {
                                        GameCanvas.player.gold -= 500;
                                        game.openDialog(49);
                                        break;
                                    }
                                    game.openDialog(50);
                                    break;
                                }
                                if (page == 1) {
                                    game.openDialog(50);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (page < 1) {
                            page++;
                            break;
                        }
                        page = 0;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (page > 0) {
                            page--;
                            break;
                        }
                        page = 1;
                        break;
                    default:
                        break;
                }
                break;
            // The defeat prompt frees all sprite images before either choice. Page 0 restarts the
            // stage on screen 1, page 1 returns to screen 17 with track 0 if sound is on, and page
            // is reset for next time.
            case 20:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        SpriteRenderer.clearAllImages();
                        switch (page) {
                            case 0:
                                game.restartStage();
                                setScreen((byte) 1);
                                break;
                            case 1:
                                setScreen(STATE_TITLE);
                                if (soundOn) {
                                    MidiPlayer.play(0);
                                }
                                break;
                            default:
                                break;
                        }
                        page = 0;
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (page < 1) {
                            page++;
                            break;
                        }
                        page = 0;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (page > 0) {
                            page--;
                            break;
                        }
                        page = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                // character screen: items, equipment, system menu
                switch (keyCode) {
                    // The -7 key backs out one level at a time. An open popup is closed first. If
                    // no tab is open (screenId 0 and the item list closed), the camera is re-centred and
                    // clamped on the player and play resumes. Otherwise the
                    // cursor state is reset so focus returns to the tab bar. Example: inside the
                    // item tab one press returns to the tab bar, and a second press resumes play.
                    case KEY_SOFT_RIGHT:
                        levelTooLow = false;
                        if (confirmOpen) {
                            menuTab = 0;
                            confirmOpen = false;
                            return;
                        }
                        if (screenId == 0 && !itemListOpen) {
                            TileMap.setCamera(GameCanvas.player.x, GameCanvas.player.y);
                            buyCursor = 0;
                            screenId = 0;
                            TileMap.cameraX = GameCanvas.tileMap.clampCameraX(GameCanvas.player.x);
                            TileMap.cameraY = GameCanvas.tileMap.clampCameraY(GameCanvas.player.y);
                            setScreen((byte) 7);
                            break;
                        }
                        screenId = 0;
                        cellIndex = 0;
                        cursorSlot = 0;
                        firstVisibleRow = 0;
                        menuTab = 0;
                        confirmOpen = false;
                        itemListOpen = false;
                        tabFocused = false;
                        menuRow = 0;
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // The first fire press moves focus from the tab bar into the tab under
                        // buyCursor. Entering tab 0 also sets itemListOpen, which the item actions
                        // require.
                        if (!tabFocused) {
                            tabFocused = true;
                            screenId = buyCursor;
                            if (screenId == 0) {
                                itemListOpen = true;
                            }
                            break;
                        }
                        switch (screenId) {
                            case 0: {
                                // In the item tab the first fire press only opens the popup, and
                                // only for an occupied row whose kind is 10 or more. Rows with a
                                // lower kind never get a popup.
                                if (!confirmOpen) {
                                    if (GameCanvas.player.inventory[cellIndex][0] == 1) {
                                        if (GameCanvas.player.inventory[cellIndex][1] >= 10) {
                                            confirmOpen = true;
                                        }
                                    }
                                    break;
                                }
                                // Kind 19 and kinds below 10 reach the final return with nothing
                                // changed. The popup actions run only for other kinds while
                                // itemListOpen is set.
                                if (GameCanvas.player.inventory[cellIndex][1] != 19) {
                                    if (GameCanvas.player.inventory[cellIndex][1] >= 10) {
                                        if (itemListOpen) {
                                            if (threeOptions) {
                                                // Three-row popup: row 0 binds the item to hotkey 0
                                                // and returns to play, row 1 consumes it as a
                                                // restoring item, and row 2 discards one.
                                                switch (menuTab) {
                                                    case 0: {
                                                        menuTab = 0;
                                                        confirmOpen = false;
                                                        // hotkeys[0] stores the item kind minus 10 and the
                                                        // row it sits in. Example: kind 12 in row 3 stores
                                                        // {2, 3}.
                                                        game.hotkeys[0][0] = (byte) (GameCanvas.player.inventory[cellIndex][1] - 10);
                                                        game.hotkeys[0][1] = cellIndex;
                                                        itemListOpen = false;
                                                        cellIndex = 0;
                                                        cursorSlot = 0;
                                                        screenId = 0;
                                                        cellIndex = 0;
                                                        cursorSlot = 0;
                                                        itemListOpen = false;
                                                        tabFocused = false;
                                                        setScreen((byte) 7);
                                                        break;
                                                    }
                                                    case 1: {
                                                        // use a restoring item
                                                        int hp = GameCanvas.player.health;
                                                        int maxHp = GameCanvas.player.maxHealth;
                                                        int mp = GameCanvas.player.energy;
                                                        int maxMp = GameCanvas.player.maxEnergy;
                                                        // The count drops before the effect is chosen, so
                                                        // kinds outside 10..15 are still used up without
                                                        // changing hp or mp.
                                                        GameCanvas.player.inventory[cellIndex][2]--;
                                                        menuTab = 0;
                                                        confirmOpen = false;
                                                        switch (GameCanvas.player.inventory[cellIndex][1]) {
                                                            case 10:
                                                                hp += 300;
                                                                if (hp >= maxHp) {
                                                                    hp = maxHp;
                                                                }
                                                                break;
                                                            case 11:
                                                                hp += 1000;
                                                                if (hp >= maxHp) {
                                                                    hp = maxHp;
                                                                }
                                                                break;
                                                            case 12:
                                                                // Kinds 12 and 15 set the value straight to its
                                                                // maximum instead of adding an amount.
                                                                hp = maxHp;
                                                                break;
                                                            case 13:
                                                                mp += 300;
                                                                if (mp >= maxMp) {
                                                                    mp = maxMp;
                                                                }
                                                                break;
                                                            case 14:
                                                                mp += 600;
                                                                if (mp >= maxMp) {
                                                                    mp = maxMp;
                                                                }
                                                                break;
                                                            case 15:
                                                                mp = maxMp;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        GameCanvas.player.health = hp;
                                                        GameCanvas.player.energy = mp;
                                                        // When the stack reaches zero, the row's flag is
                                                        // cleared. If hotkey 0 holds this kind, its row
                                                        // pointer becomes -1, which marks it as bound to no
                                                        // row while keeping the kind.
                                                        if (GameCanvas.player.inventory[cellIndex][2] <= 0) {
                                                            GameCanvas.player.inventory[cellIndex][0] = 0;
                                                            if (GameCanvas.player.inventory[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                                game.hotkeys[0][1] = -1;
                                                            }
                                                            // drop the emptied slot and pack the rest
                                                            byte[][] kept = new byte[20][3];
                                                            byte count = 0;
                                                            for (int i = 0; i < GameCanvas.player.inventory.length; i++) {
                                                                if (GameCanvas.player.inventory[i][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.inventory[i][0];
                                                                    kept[count][1] = GameCanvas.player.inventory[i][1];
                                                                    kept[count][2] = GameCanvas.player.inventory[i][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.inventory = new byte[20][3];
                                                            for (int i = 0; i < kept.length; i++) {
                                                                GameCanvas.player.inventory[i][0] = kept[i][0];
                                                                GameCanvas.player.inventory[i][1] = kept[i][1];
                                                                GameCanvas.player.inventory[i][2] = kept[i][2];
                                                            }
                                                            // Returns right after packing, so no later branch
                                                            // sees the repacked array with the old cellIndex.
                                                            return;
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        // discard one
                                                        confirmOpen = false;
                                                        menuTab = 0;
                                                        GameCanvas.player.inventory[cellIndex][2]--;
                                                        if (GameCanvas.player.inventory[cellIndex][2] <= 0) {
                                                            GameCanvas.player.inventory[cellIndex][0] = 0;
                                                            if (GameCanvas.player.inventory[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                                game.hotkeys[0][1] = -1;
                                                            }
                                                            byte[][] kept = new byte[20][3];
                                                            byte count = 0;
                                                            for (int i = 0; i < GameCanvas.player.inventory.length; i++) {
                                                                if (GameCanvas.player.inventory[i][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.inventory[i][0];
                                                                    kept[count][1] = GameCanvas.player.inventory[i][1];
                                                                    kept[count][2] = GameCanvas.player.inventory[i][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.inventory = new byte[20][3];
                                                            for (int i = 0; i < kept.length; i++) {
                                                                GameCanvas.player.inventory[i][0] = kept[i][0];
                                                                GameCanvas.player.inventory[i][1] = kept[i][1];
                                                                GameCanvas.player.inventory[i][2] = kept[i][2];
                                                            }
                                                            return;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // Two-row popup: row 0 either binds the hotkey or
                                            // consumes the item depending on direction, and row 1
                                            // discards one.
                                            switch (menuTab) {
                                                case 0:
                                                    if (direction == 1) {
                                                        confirmOpen = false;
                                                        menuTab = 0;
                                                        game.hotkeys[0][0] = (byte) (GameCanvas.player.inventory[cellIndex][1] - 10);
                                                        game.hotkeys[0][1] = cellIndex;
                                                        itemListOpen = false;
                                                        cellIndex = 0;
                                                        cursorSlot = 0;
                                                        screenId = 0;
                                                        cellIndex = 0;
                                                        cursorSlot = 0;
                                                        itemListOpen = false;
                                                        tabFocused = false;
                                                        menuTab = 0;
                                                        setScreen((byte) 7);
                                                        break;
                                                    }
                                                    // Consuming decrements first, then applies the
                                                    // kind's effect. Kind 16 frees all images and opens
                                                    // screen 32, kind 17 adds 300 gold and kind 18 adds
                                                    // 1000 gold. Other kinds are spent with no effect.
                                                    if (direction == -1) {
                                                        confirmOpen = false;
                                                        menuTab = 0;
                                                        GameCanvas.player.inventory[cellIndex][2]--;
                                                        switch (GameCanvas.player.inventory[cellIndex][1]) {
                                                            case 16:
                                                                SpriteRenderer.clearAllImages();
                                                                setScreen((byte) 32);
                                                                playerX = mapPoints[mapPointIndex][0];
                                                                playerY = mapPoints[mapPointIndex][1];
                                                                break;
                                                            case 17:
                                                                GameCanvas.player.gold += 300;
                                                                break;
                                                            case 18:
                                                                GameCanvas.player.gold += 1000;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // An emptied stack gets the same hotkey reset and
                                                        // packing as the other item actions. A stack that
                                                        // still has items keeps its row.
                                                        if (GameCanvas.player.inventory[cellIndex][2] <= 0) {
                                                            GameCanvas.player.inventory[cellIndex][0] = 0;
                                                            if (GameCanvas.player.inventory[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                                game.hotkeys[0][1] = -1;
                                                            }
                                                            byte[][] kept = new byte[20][3];
                                                            byte count = 0;
                                                            for (int i = 0; i < GameCanvas.player.inventory.length; i++) {
                                                                if (GameCanvas.player.inventory[i][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.inventory[i][0];
                                                                    kept[count][1] = GameCanvas.player.inventory[i][1];
                                                                    kept[count][2] = GameCanvas.player.inventory[i][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.inventory = new byte[20][3];
                                                            for (int i = 0; i < kept.length; i++) {
                                                                GameCanvas.player.inventory[i][0] = kept[i][0];
                                                                GameCanvas.player.inventory[i][1] = kept[i][1];
                                                                GameCanvas.player.inventory[i][2] = kept[i][2];
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    break;
                                                case 1: {
                                                    confirmOpen = false;
                                                    menuTab = 0;
                                                    GameCanvas.player.inventory[cellIndex][2]--;
                                                    if (GameCanvas.player.inventory[cellIndex][2] <= 0) {
                                                        GameCanvas.player.inventory[cellIndex][0] = 0;
                                                        if (GameCanvas.player.inventory[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                            game.hotkeys[0][1] = -1;
                                                        }
                                                        byte[][] kept = new byte[20][3];
                                                        byte count = 0;
                                                        for (int i = 0; i < GameCanvas.player.inventory.length; i++) {
                                                            if (GameCanvas.player.inventory[i][0] == 1) {
                                                                kept[count][0] = GameCanvas.player.inventory[i][0];
                                                                kept[count][1] = GameCanvas.player.inventory[i][1];
                                                                kept[count][2] = GameCanvas.player.inventory[i][2];
                                                                count++;
                                                            }
                                                        }
                                                        GameCanvas.player.inventory = new byte[20][3];
                                                        for (int i = 0; i < kept.length; i++) {
                                                            GameCanvas.player.inventory[i][0] = kept[i][0];
                                                            GameCanvas.player.inventory[i][1] = kept[i][1];
                                                            GameCanvas.player.inventory[i][2] = kept[i][2];
                                                        }
                                                        return;
                                                    }
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Every item-tab fire press ends here unless an earlier return
                                // already left, so nothing after the tab switch runs for tab 0.
                                return;
                            }
                            case 2:
                                // In the equipment tab the first fire press opens the popup for
                                // any occupied row. Row 0 of the popup equips, row 1 discards one.
                                if (!confirmOpen) {
                                    if (GameCanvas.player.equipmentBag[cellIndex][0] == 1) {
                                        confirmOpen = true;
                                    }
                                    break;
                                }
                                switch (menuTab) {
                                    case 0: {
                                        // equip the selected piece
                                        confirmOpen = false;
                                        menuTab = 0;
                                        // Equipment codes 30..49 are weapons and 50..69 are
                                        // armour. equipped[0] holds the worn weapon as code minus
                                        // 30 and equipped[1] holds the worn armour as code minus
                                        // 50, with -1 meaning nothing is worn.
                                        if (GameCanvas.player.equipmentBag[cellIndex][0] == 1) {
                                            weaponDone:
                                            if (GameCanvas.player.equipmentBag[cellIndex][1] >= 30
                                                    && GameCanvas.player.equipmentBag[cellIndex][1] < 50) {
                                                // The level requirement is column 0 of the weapon's
                                                // table row. Example: code 34 reads
                                                // itemStats[0][4][0]. If the player's level is
                                                // lower, levelTooLow is set and the method returns with
                                                // every count unchanged.
                                                if (GameCanvas.player.level < game.itemStats[0][GameCanvas.player.equipmentBag[cellIndex][1] - 30][0]) {
                                                    levelTooLow = true;
                                                    return;
                                                }
                                                // When a weapon is already worn, it goes back into
                                                // the first empty row and the chosen one is worn in
                                                // its place. If no row is empty, the loop ends,
                                                // break weaponDone skips the equip, and only the
                                                // shared packing step below runs.
                                                if (GameCanvas.player.equipped[0] != -1) {
                                                    for (int i = 0; i < GameCanvas.player.equipmentBag.length; i++) {
                                                        if (GameCanvas.player.equipmentBag[i][0] == 0) {
                                                            // swap with the worn weapon
                                                            byte newWeapon = GameCanvas.player.equipmentBag[cellIndex][1];
                                                            GameCanvas.player.equipmentBag[i][0] = 1;
                                                            GameCanvas.player.equipmentBag[i][1] = (byte) (GameCanvas.player.equipped[0] + 30);
                                                            GameCanvas.player.equipmentBag[i][2]++;
                                                            GameCanvas.player.equipped[0] = (byte) (newWeapon - 30);
                                                            GameCanvas.player.equipmentBag[cellIndex][2]--;
                                                            if (GameCanvas.player.equipmentBag[cellIndex][2] <= 0) {
                                                                GameCanvas.player.equipmentBag[cellIndex][0] = 0;
                                                            }
                                                            byte[][] kept = new byte[9][3];
                                                            byte count = 0;
                                                            for (int k = 0; k < GameCanvas.player.equipmentBag.length; k++) {
                                                                if (GameCanvas.player.equipmentBag[k][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.equipmentBag[k][0];
                                                                    kept[count][1] = GameCanvas.player.equipmentBag[k][1];
                                                                    kept[count][2] = GameCanvas.player.equipmentBag[k][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.equipmentBag = new byte[9][3];
                                                            for (int k = 0; k < kept.length; k++) {
                                                                GameCanvas.player.equipmentBag[k][0] = kept[k][0];
                                                                GameCanvas.player.equipmentBag[k][1] = kept[k][1];
                                                                GameCanvas.player.equipmentBag[k][2] = kept[k][2];
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    break weaponDone;
                                                }
                                                // With no weapon worn, the chosen one is worn
                                                // directly and its stack drops by one. The empty
                                                // check and packing below then tidy the row.
                                                GameCanvas.player.equipped[0] = (byte) (GameCanvas.player.equipmentBag[cellIndex][1] - 30);
                                                GameCanvas.player.equipmentBag[cellIndex][2]--;
                                            }
                                            armorDone:
                                            if (GameCanvas.player.equipmentBag[cellIndex][1] >= 50
                                                    && GameCanvas.player.equipmentBag[cellIndex][1] < 70) {
                                                // Same requirement check as for weapons, using
                                                // column 0 of the armour table row at code minus 50.
                                                if (GameCanvas.player.level < game.itemStats[1][GameCanvas.player.equipmentBag[cellIndex][1] - 50][0]) {
                                                    levelTooLow = true;
                                                    return;
                                                }
                                                // Mirrors the weapon swap: the worn armour returns
                                                // to the first empty row as equipped[1] + 50. With
                                                // no empty row, break armorDone leads only to the
                                                // shared packing.
                                                if (GameCanvas.player.equipped[1] != -1) {
                                                    for (int i = 0; i < GameCanvas.player.equipmentBag.length; i++) {
                                                        if (GameCanvas.player.equipmentBag[i][0] == 0) {
                                                            // swap with the worn armour
                                                            byte newArmor = GameCanvas.player.equipmentBag[cellIndex][1];
                                                            GameCanvas.player.equipmentBag[i][0] = 1;
                                                            GameCanvas.player.equipmentBag[i][1] = (byte) (GameCanvas.player.equipped[1] + 50);
                                                            GameCanvas.player.equipmentBag[i][2]++;
                                                            GameCanvas.player.equipped[1] = (byte) (newArmor - 50);
                                                            GameCanvas.player.equipmentBag[cellIndex][2]--;
                                                            if (GameCanvas.player.equipmentBag[cellIndex][2] <= 0) {
                                                                GameCanvas.player.equipmentBag[cellIndex][0] = 0;
                                                            }
                                                            byte[][] kept = new byte[9][3];
                                                            byte count = 0;
                                                            for (int k = 0; k < GameCanvas.player.equipmentBag.length; k++) {
                                                                if (GameCanvas.player.equipmentBag[k][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.equipmentBag[k][0];
                                                                    kept[count][1] = GameCanvas.player.equipmentBag[k][1];
                                                                    kept[count][2] = GameCanvas.player.equipmentBag[k][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.equipmentBag = new byte[9][3];
                                                            for (int k = 0; k < kept.length; k++) {
                                                                GameCanvas.player.equipmentBag[k][0] = kept[k][0];
                                                                GameCanvas.player.equipmentBag[k][1] = kept[k][1];
                                                                GameCanvas.player.equipmentBag[k][2] = kept[k][2];
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    break armorDone;
                                                }
                                                GameCanvas.player.equipped[1] = (byte) (GameCanvas.player.equipmentBag[cellIndex][1] - 50);
                                                GameCanvas.player.equipmentBag[cellIndex][2]--;
                                            }
                                            // Shared tail for a direct equip, or for a swap that
                                            // found no empty row. It clears the flag of an emptied
                                            // row and packs the nine rows.
                                            if (GameCanvas.player.equipmentBag[cellIndex][2] <= 0) {
                                                GameCanvas.player.equipmentBag[cellIndex][0] = 0;
                                            }
                                            byte[][] kept = new byte[9][3];
                                            byte count = 0;
                                            for (int i = 0; i < GameCanvas.player.equipmentBag.length; i++) {
                                                if (GameCanvas.player.equipmentBag[i][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.equipmentBag[i][0];
                                                    kept[count][1] = GameCanvas.player.equipmentBag[i][1];
                                                    kept[count][2] = GameCanvas.player.equipmentBag[i][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.equipmentBag = new byte[9][3];
                                            for (int i = 0; i < kept.length; i++) {
                                                GameCanvas.player.equipmentBag[i][0] = kept[i][0];
                                                GameCanvas.player.equipmentBag[i][1] = kept[i][1];
                                                GameCanvas.player.equipmentBag[i][2] = kept[i][2];
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // discard one
                                        confirmOpen = false;
                                        menuTab = 0;
                                        GameCanvas.player.equipmentBag[cellIndex][2]--;
                                        if (GameCanvas.player.equipmentBag[cellIndex][2] <= 0) {
                                            GameCanvas.player.equipmentBag[cellIndex][0] = 0;
                                        }
                                        byte[][] kept = new byte[9][3];
                                        byte count = 0;
                                        for (int i = 0; i < GameCanvas.player.equipmentBag.length; i++) {
                                            if (GameCanvas.player.equipmentBag[i][0] == 1) {
                                                kept[count][0] = GameCanvas.player.equipmentBag[i][0];
                                                kept[count][1] = GameCanvas.player.equipmentBag[i][1];
                                                kept[count][2] = GameCanvas.player.equipmentBag[i][2];
                                                count++;
                                            }
                                        }
                                        GameCanvas.player.equipmentBag = new byte[9][3];
                                        for (int i = 0; i < kept.length; i++) {
                                            GameCanvas.player.equipmentBag[i][0] = kept[i][0];
                                            GameCanvas.player.equipmentBag[i][1] = kept[i][1];
                                            GameCanvas.player.equipmentBag[i][2] = kept[i][2];
                                        }
                                        return;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            // Fire on tab 3 only raises actionPending. No screen or inventory
                            // change happens in this method.
                            case 3:
                                actionPending = true;
                                break;
                            case 6:
                                // System tab rows: 0 resumes play with the camera on the player, 1
                                // returns to screen 17 with music, 2 saves, and 3..6 open the same
                                // screens as main-menu rows 2..5. menuRow is then reset to 0.
                                switch (menuRow) {
                                    case 0:
                                        screenId = 0;
                                        cellIndex = 0;
                                        cursorSlot = 0;
                                        itemListOpen = false;
                                        tabFocused = false;
                                        TileMap.setCamera(GameCanvas.player.x, GameCanvas.player.y);
                                        setScreen((byte) 7);
                                        break;
                                    case 1:
                                        screenId = 0;
                                        cellIndex = 0;
                                        cursorSlot = 0;
                                        itemListOpen = false;
                                        tabFocused = false;
                                        setScreen(STATE_TITLE);
                                        if (soundOn) {
                                            MidiPlayer.play(0);
                                        }
                                        break;
                                    case 2:
                                        // Any exception from saveGame is caught and dropped, so a
                                        // failed save leaves the player on this tab with no screen
                                        // change.
                                        try {
                                            game.saveGame();
                                            break;
                                        } catch (Exception e) {
                                            break;
                                        }
                                    case 3:
                                        setScreen(STATE_HELP);
                                        break;
                                    case 4:
                                        setScreen((byte) 6);
                                        break;
                                    case 5:
                                        setScreen((byte) 4);
                                        break;
                                    case 6:
                                        setScreen((byte) 21);
                                        break;
                                    default:
                                        break;
                                }
                                menuRow = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // On the tab bar this moves buyCursor forward with modulo 7, so 6 goes to 0,
                    // and resets the cell cursor. In a popup it steps menuTab as 0 to 1, 1 to 0
                    // and 2 to 1. The equipment tab wraps cellIndex over 0..7.
                    case KEY_RIGHT:
                    case KEY_6:
                        levelTooLow = false;
                        if (!tabFocused) {
                            buyCursor++;
                            buyCursor %= 7;
                            cellIndex = 0;
                            cursorSlot = 0;
                            break;
                        }
                        if (confirmOpen) {
                            if (menuTab > 0) {
                                menuTab--;
                                break;
                            }
                            menuTab = 1;
                            break;
                        }
                        // A list with a single entry (lastCell 0) ignores the cursor keys.
                        // Returning here has the same result as break.
                        if (lastCell == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 2:
                                if (cellIndex < 7) {
                                    cellIndex++;
                                    cursorSlot++;
                                    break;
                                }
                                cursorSlot = 0;
                                cellIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        levelTooLow = false;
                        // Mirror of the forward key: the tab cursor goes back with 0 wrapping to
                        // 6. A popup row 0 goes to 1 and anything else to 0. The equipment cursor
                        // goes from 0 to 7.
                        if (!tabFocused) {
                            if (buyCursor > 0) {
                                buyCursor--;
                            } else {
                                buyCursor = 6;
                            }
                            cursorSlot = 0;
                            cellIndex = 0;
                            break;
                        }
                        if (confirmOpen) {
                            if (menuTab < 1) {
                                menuTab++;
                                break;
                            }
                            menuTab = 0;
                            break;
                        }
                        if (lastCell == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 2:
                                if (cellIndex > 0) {
                                    cellIndex--;
                                    cursorSlot--;
                                    break;
                                }
                                cursorSlot = 7;
                                cellIndex = 7;
                                break;
                            default:
                                break;
                        }
                        break;
                    // In a popup this cycles menuTab over 0..1, or 0..2 with three options. In the
                    // item grids the cursor advances, and once cellIndex equals lastCell the
                    // modulo sends it to 0. Example with lastCell 5: cellIndex 0..5 gives cursorSlot
                    // 0, 1, 2, 3, 3, 3 and firstVisibleRow 0, 0, 0, 0, 1, 2.
                    case KEY_DOWN:
                    case KEY_8:
                        levelTooLow = false;
                        if (confirmOpen) {
                            if (menuTab < (threeOptions ? 2 : 1)) {
                                menuTab++;
                                break;
                            }
                            menuTab = 0;
                            break;
                        }
                        if (lastCell == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 0:
                            case 1:
                                if (cellIndex < lastCell) {
                                    cellIndex++;
                                    if (cursorSlot < 3) {
                                        cursorSlot++;
                                        break;
                                    }
                                    cursorSlot = 3;
                                    firstVisibleRow++;
                                    break;
                                }
                                cellIndex %= lastCell;
                                firstVisibleRow = 0;
                                cursorSlot = 0;
                                break;
                            case 3:
                                // The action list steps one row at a time over 0..lastCell and
                                // does not track cursorSlot.
                                if (lastCell == 0) {
                                    return;
                                }
                                if (cellIndex < lastCell) {
                                    cellIndex++;
                                    break;
                                }
                                cellIndex = 0;
                                break;
                            case 6:
                                // The system tab reuses menuRow as its row and wraps over 0..6
                                // like the in-game menu.
                                if (menuRow < 6) {
                                    menuRow++;
                                    break;
                                }
                                menuRow = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Backward grid step. From 0 the cursor jumps to lastCell, at cursorSlot 3 and
                    // firstVisibleRow lastCell-3 when lastCell is above 3, or at cursorSlot lastCell
                    // and firstVisibleRow 0 otherwise. Example with lastCell 5: cellIndex 5, cursorSlot 3, firstVisibleRow 2,
                    // which matches the forward-key example.
                    case KEY_UP:
                    case KEY_2:
                        levelTooLow = false;
                        if (confirmOpen) {
                            if (menuTab > 0) {
                                menuTab--;
                                break;
                            }
                            menuTab = (byte) (threeOptions ? 2 : 1);
                            break;
                        }
                        if (lastCell <= 0) {
                            return;
                        }
                        switch (screenId) {
                            case 0:
                            case 1:
                                if (cellIndex > 0) {
                                    if (cursorSlot > 0) {
                                        cursorSlot--;
                                    } else {
                                        firstVisibleRow--;
                                        cursorSlot = 0;
                                    }
                                    cellIndex--;
                                    break;
                                }
                                cellIndex = lastCell;
                                if (lastCell > 3) {
                                    cursorSlot = 3;
                                    firstVisibleRow = (byte) (lastCell - 3);
                                    break;
                                }
                                cursorSlot = lastCell;
                                firstVisibleRow = 0;
                                break;
                            case 3:
                                if (cellIndex > 0) {
                                    cellIndex--;
                                    break;
                                }
                                cellIndex = lastCell;
                                break;
                            case 6:
                                if (menuRow > 0) {
                                    menuRow--;
                                    break;
                                }
                                menuRow = 6;
                                break;
                            default:
                                break;
                        }
                        break;
                    // KEY_NUM7 binds the selected skill to hotkeys[1]. It does so only on the skills
                    // tab (screenId 1), if skillsLearned marks that skill learned for the current variant
                    // and the skill is not already in hotkeys[2], so the two skill hotkeys never
                    // hold the same skill.
                    case KEY_7:
                        if (screenId == 1 && GameCanvas.player.skillsLearned[GameCanvas.variant][cellIndex] == 1 && game.hotkeys[2][0] != cellIndex) {
                            game.hotkeys[1][0] = cellIndex;
                        }
                        break;
                    case KEY_9:
                        // KEY_NUM9 mirrors KEY_NUM7 for hotkeys[2], checking hotkeys[1] for a
                        // duplicate.
                        if (screenId == 1 && GameCanvas.player.skillsLearned[GameCanvas.variant][cellIndex] == 1 && game.hotkeys[1][0] != cellIndex) {
                            game.hotkeys[2][0] = cellIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                // shop: mode 0 buys, mode 1 sells
                switch (keyCode) {
                    // The -7 key backs out one level at a time. An open popup is closed and its
                    // cursor reset. A chosen mode returns to the category choice with the grid and
                    // tab reset. Otherwise the camera is clamped around the player and
                    // play resumes.
                    case KEY_SOFT_RIGHT:
                        if (mode != -1) {
                            if (confirmOpen) {
                                buyCursor = 0;
                                confirmOpen = false;
                                break;
                            }
                            mode = -1;
                            cellIndex = 0;
                            cursorSlot = 0;
                            firstVisibleRow = 0;
                            menuTab = 0;
                            break;
                        }
                        screenId = 0;
                        menuTab = 0;
                        TileMap.cameraX = GameCanvas.tileMap.clampCameraX(GameCanvas.player.x);
                        TileMap.cameraY = GameCanvas.tileMap.clampCameraY(GameCanvas.player.y);
                        setScreen((byte) 7);
                        break;
                    case KEY_FIRE:
                    case KEY_5:
                        // The first fire press only commits the category under screenId as the
                        // shop mode.
                        if (mode == -1) {
                            mode = screenId;
                            break;
                        }
                        if (!confirmOpen) {
                            // When buying, the popup opens only if the player can afford the
                            // selection. Items are priced at itemStats[2][cellIndex][0]. Weapons
                            // and armour are priced at column 4 of their table rows, reached
                            // through listIndexes. Too little gold returns with no popup.
                            if (mode == 0) {
                                if (menuTab == 0) {
                                    if (GameCanvas.player.gold < game.itemStats[2][cellIndex][0]) {
                                        return;
                                    }
                                    confirmOpen = true;
                                    buyCursor = 0;
                                    break;
                                }
                                if (GameCanvas.player.gold < game.itemStats[0][listIndexes[cellIndex]][4] && menuTab == 1) {
                                    return;
                                }
                                if (GameCanvas.player.gold < game.itemStats[1][listIndexes[cellIndex]][4] && menuTab == 2) {
                                    return;
                                }
                                confirmOpen = true;
                                buyCursor = 0;
                                break;
                            }
                            // When selling, the popup opens if the player carries anything of the
                            // current tab's kind: any occupied item row for tab 0, codes 30..49
                            // for tab 1 and codes 50..69 for tab 2. The selected cell is not
                            // checked here.
                            for (int i = 0; i < GameCanvas.player.inventory.length; i++) {
                                if (GameCanvas.player.inventory[i][0] == 1 && menuTab == 0) {
                                    confirmOpen = true;
                                    buyCursor = 0;
                                }
                            }
                            for (int i = 0; i < GameCanvas.player.equipmentBag.length; i++) {
                                if (GameCanvas.player.equipmentBag[i][0] == 1) {
                                    if (GameCanvas.player.equipmentBag[i][1] >= 30) {
                                        if (GameCanvas.player.equipmentBag[i][1] < 50 && menuTab == 1) {
                                            confirmOpen = true;
                                            buyCursor = 0;
                                        }
                                    }
                                }
                                if (GameCanvas.player.equipmentBag[i][0] == 1) {
                                    if (GameCanvas.player.equipmentBag[i][1] >= 50) {
                                        if (GameCanvas.player.equipmentBag[i][1] < 70 && menuTab == 2) {
                                            confirmOpen = true;
                                            buyCursor = 0;
                                        }
                                    }
                                }
                            }
                            break handled;
                        }
                        // Every confirm closes the popup first. buyCursor 0 goes on to the trade,
                        // and any other value falls to the cancel branch at the end.
                        confirmOpen = false;
                        if (buyCursor == 0) {
                            if (mode == 0) {
                                switch (menuTab) {
                                    case 0: {
                                        // stack onto a matching item or take the first free slot
                                        byte slot = 0;
                                        int i = 0;
                                        while (true) {
                                            if (i >= GameCanvas.player.inventory.length) {
                                                break handled;
                                            }
                                            // Only rows up to inventory.length-5 are ever filled.
                                            // Example with 20 rows: if rows 0..15 are all taken,
                                            // the scan reaches 16, sets lastPickup to -2, adds the
                                            // effect once because bagFullShown guards it, and returns
                                            // without charging.
                                            if (i >= GameCanvas.player.inventory.length - 4) {
                                                GameCanvas.player.lastPickup = -2;
                                                if (!GameCanvas.player.bagFullShown) {
                                                    GameCanvas.addEffect(0, 0, (byte) 20, 0, 0, 20);
                                                }
                                                GameCanvas.player.bagFullShown = true;
                                                return;
                                            }
                                            GameCanvas.player.bagFullShown = false;
                                            if (GameCanvas.player.inventory[i][0] != 1) {
                                                break;
                                            }
                                            // The item kind is the shop row plus 10, so shop row 2
                                            // stacks onto kind 12. Gold is charged only after the
                                            // count has actually increased.
                                            if (GameCanvas.player.inventory[i][1] == cellIndex + 10) {
                                                if (GameCanvas.player.inventory[i][2] < 99) {
                                                    GameCanvas.player.inventory[i][2]++;
                                                    GameCanvas.player.gold -= game.itemStats[2][cellIndex][0];
                                                    return;
                                                }
                                            }
                                            slot++;
                                            i++;
                                        }
                                        // When the loop stops at a free row, slot has advanced in
                                        // step with i. The new stack takes that row with count 1,
                                        // assuming the row's count was 0, and the price is
                                        // charged.
                                        GameCanvas.player.inventory[slot][1] = (byte) (cellIndex + 10);
                                        GameCanvas.player.inventory[slot][0] = 1;
                                        GameCanvas.player.inventory[slot][2]++;
                                        GameCanvas.player.gold -= game.itemStats[2][cellIndex][0];
                                        return;
                                    }
                                    case 1: {
                                        // Weapons never stack. The first empty row gets code
                                        // listIndexes[cellIndex] + 30 and is charged its table
                                        // price, and the last equipment row is never filled, so
                                        // reaching it sets equipmentBagFullShown and lastPickup instead.
                                        int i = 0;
                                        while (true) {
                                            if (i >= GameCanvas.player.equipmentBag.length) {
                                                break handled;
                                            }
                                            if (i >= GameCanvas.player.equipmentBag.length - 1) {
                                                GameCanvas.player.lastPickup = -2;
                                                if (!GameCanvas.player.equipmentBagFullShown) {
                                                    GameCanvas.addEffect(0, 0, (byte) 20, 0, 0, 20);
                                                }
                                                GameCanvas.player.equipmentBagFullShown = true;
                                                return;
                                            }
                                            GameCanvas.player.equipmentBagFullShown = false;
                                            if (GameCanvas.player.equipmentBag[i][0] == 0) {
                                                GameCanvas.player.equipmentBag[i][1] = (byte) (listIndexes[cellIndex] + 30);
                                                GameCanvas.player.equipmentBag[i][0] = 1;
                                                GameCanvas.player.equipmentBag[i][2]++;
                                                GameCanvas.player.gold -= game.itemStats[0][listIndexes[cellIndex]][4];
                                                return;
                                            }
                                            i++;
                                        }
                                    }
                                    case 2: {
                                        int i = 0;
                                        // Same rules as weapons, storing the armour code
                                        // listIndexes[cellIndex] + 50 and charging the armour
                                        // table price.
                                        while (true) {
                                            if (i >= GameCanvas.player.equipmentBag.length) {
                                                break handled;
                                            }
                                            if (i >= GameCanvas.player.equipmentBag.length - 1) {
                                                GameCanvas.player.lastPickup = -2;
                                                if (!GameCanvas.player.equipmentBagFullShown) {
                                                    GameCanvas.addEffect(0, 0, (byte) 20, 0, 0, 20);
                                                }
                                                GameCanvas.player.equipmentBagFullShown = true;
                                                return;
                                            }
                                            GameCanvas.player.equipmentBagFullShown = false;
                                            if (GameCanvas.player.equipmentBag[i][0] == 0) {
                                                GameCanvas.player.equipmentBag[i][1] = (byte) (listIndexes[cellIndex] + 50);
                                                GameCanvas.player.equipmentBag[i][0] = 1;
                                                GameCanvas.player.equipmentBag[i][2]++;
                                                GameCanvas.player.gold -= game.itemStats[1][listIndexes[cellIndex]][4];
                                                return;
                                            }
                                            i++;
                                        }
                                    }
                                    default:
                                        break handled;
                                }
                            }
                            if (mode == 1) {
                                switch (menuTab) {
                                    case 0: {
                                        // sell for half the price
                                        GameCanvas.player.gold += game.itemStats[2][GameCanvas.player.inventory[cellIndex][1] - 10][0] / 2;
                                        GameCanvas.player.inventory[cellIndex][2]--;
                                        if (GameCanvas.player.inventory[cellIndex][2] <= 0) {
                                            GameCanvas.player.inventory[cellIndex][0] = 0;
                                            if (GameCanvas.player.inventory[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                game.hotkeys[0][1] = -1;
                                            }
                                            byte[][] kept = new byte[20][3];
                                            byte count = 0;
                                            for (int i = 0; i < GameCanvas.player.inventory.length; i++) {
                                                if (GameCanvas.player.inventory[i][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.inventory[i][0];
                                                    kept[count][1] = GameCanvas.player.inventory[i][1];
                                                    kept[count][2] = GameCanvas.player.inventory[i][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.inventory = new byte[20][3];
                                            for (int i = 0; i < kept.length; i++) {
                                                GameCanvas.player.inventory[i][0] = kept[i][0];
                                                GameCanvas.player.inventory[i][1] = kept[i][1];
                                                GameCanvas.player.inventory[i][2] = kept[i][2];
                                            }
                                            // The cursor moves up when the row it was on is gone.
                                            if (cellIndex >= count && cellIndex > 0) {
                                                cellIndex--;
                                                if (cursorSlot > 0) {
                                                    cursorSlot--;
                                                } else {
                                                    firstVisibleRow--;
                                                }
                                            }
                                            return;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // indices of carried weapons
                                        byte[] validIndices = new byte[10];
                                        byte found = 0;
                                        for (int j = 0; j < GameCanvas.player.equipmentBag.length; j++) {
                                            if (GameCanvas.player.equipmentBag[j][1] < 50) {
                                                if (GameCanvas.player.equipmentBag[j][0] == 1) {
                                                    validIndices[found] = (byte) j;
                                                    found++;
                                                }
                                            }
                                        }
                                        // Pays half of column 4 of the weapon's table row, taken
                                        // as an absolute value. The stack then drops by one and
                                        // the rows are packed when it empties.
                                        GameCanvas.player.gold += Math.abs(game.itemStats[0][GameCanvas.player.equipmentBag[validIndices[cellIndex]][1] - 30][4] / 2);
                                        GameCanvas.player.equipmentBag[validIndices[cellIndex]][2]--;
                                        if (GameCanvas.player.equipmentBag[validIndices[cellIndex]][2] <= 0) {
                                            GameCanvas.player.equipmentBag[validIndices[cellIndex]][0] = 0;
                                            byte[][] kept = new byte[9][3];
                                            byte count = 0;
                                            for (int k = 0; k < GameCanvas.player.equipmentBag.length; k++) {
                                                if (GameCanvas.player.equipmentBag[k][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.equipmentBag[k][0];
                                                    kept[count][1] = GameCanvas.player.equipmentBag[k][1];
                                                    kept[count][2] = GameCanvas.player.equipmentBag[k][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.equipmentBag = new byte[9][3];
                                            for (int k = 0; k < kept.length; k++) {
                                                GameCanvas.player.equipmentBag[k][0] = kept[k][0];
                                                GameCanvas.player.equipmentBag[k][1] = kept[k][1];
                                                GameCanvas.player.equipmentBag[k][2] = kept[k][2];
                                            }
                                            // The cursor moves up when the row it was on is gone.
                                            if (cellIndex >= found - 1 && cellIndex > 0) {
                                                cellIndex--;
                                                if (cursorSlot > 0) {
                                                    cursorSlot--;
                                                } else {
                                                    firstVisibleRow--;
                                                }
                                            }
                                            return;
                                        }
                                        // A stack that still has pieces stays in place, and the
                                        // method leaves the dispatch at once.
                                        break handled;
                                    }
                                    case 2: {
                                        // indices of carried armour
                                        byte[] validIndices2 = new byte[10];
                                        byte found2 = 0;
                                        for (int j = 0; j < GameCanvas.player.equipmentBag.length; j++) {
                                            if (GameCanvas.player.equipmentBag[j][1] < 70) {
                                                if (GameCanvas.player.equipmentBag[j][1] >= 50) {
                                                    if (GameCanvas.player.equipmentBag[j][0] == 1) {
                                                        validIndices2[found2] = (byte) j;
                                                        found2++;
                                                    }
                                                }
                                            }
                                        }
                                        GameCanvas.player.gold += Math.abs(game.itemStats[1][GameCanvas.player.equipmentBag[validIndices2[cellIndex]][1] - 50][4] / 2);
                                        GameCanvas.player.equipmentBag[validIndices2[cellIndex]][2]--;
                                        if (GameCanvas.player.equipmentBag[validIndices2[cellIndex]][2] <= 0) {
                                            GameCanvas.player.equipmentBag[validIndices2[cellIndex]][0] = 0;
                                            byte[][] kept = new byte[9][3];
                                            byte count = 0;
                                            for (int k = 0; k < GameCanvas.player.equipmentBag.length; k++) {
                                                if (GameCanvas.player.equipmentBag[k][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.equipmentBag[k][0];
                                                    kept[count][1] = GameCanvas.player.equipmentBag[k][1];
                                                    kept[count][2] = GameCanvas.player.equipmentBag[k][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.equipmentBag = new byte[9][3];
                                            for (int k = 0; k < kept.length; k++) {
                                                GameCanvas.player.equipmentBag[k][0] = kept[k][0];
                                                GameCanvas.player.equipmentBag[k][1] = kept[k][1];
                                                GameCanvas.player.equipmentBag[k][2] = kept[k][2];
                                            }
                                            // The cursor moves up when the row it was on is gone.
                                            if (cellIndex >= found2 - 1 && cellIndex > 0) {
                                                cellIndex--;
                                                if (cursorSlot > 0) {
                                                    cursorSlot--;
                                                } else {
                                                    firstVisibleRow--;
                                                }
                                            }
                                            return;
                                        }
                                        break handled;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // buyCursor 1 cancels: the popup closes with nothing bought or sold.
                        confirmOpen = false;
                        buyCursor = 0;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // While a popup is open, left/right are ignored. Otherwise they reset the
                        // grid and either flip the category cursor over 0..1, before a mode is
                        // chosen, or cycle the tab over 0..2.
                        if (confirmOpen) {
                            break;
                        }
                        cellIndex = 0;
                        cursorSlot = 0;
                        firstVisibleRow = 0;
                        if (mode == -1) {
                            if (screenId < 1) {
                                screenId++;
                                break;
                            }
                            screenId = 0;
                            break;
                        }
                        if (menuTab < 2) {
                            menuTab++;
                            break;
                        }
                        menuTab = 0;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (confirmOpen) {
                            break;
                        }
                        cellIndex = 0;
                        cursorSlot = 0;
                        firstVisibleRow = 0;
                        if (mode == -1) {
                            if (screenId > 0) {
                                screenId--;
                                break;
                            }
                            screenId = 1;
                            break;
                        }
                        if (menuTab > 0) {
                            menuTab--;
                            break;
                        }
                        menuTab = 2;
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        // With no mode chosen, up/down do nothing. In a popup they toggle
                        // buyCursor between 0 and 1. In the grid they step forward, keeping
                        // cursorSlot at 3 and growing firstVisibleRow, and go back to 0 after cellIndex has
                        // reached lastCell.
                        if (mode == -1) {
                            return;
                        }
                        if (confirmOpen) {
                            if (buyCursor == 0) {
                                buyCursor = 1;
                                break;
                            }
                            buyCursor = 0;
                            break;
                        }
                        if (cellIndex < lastCell) {
                            cellIndex++;
                            if (cursorSlot < 3) {
                                cursorSlot++;
                                break;
                            }
                            firstVisibleRow++;
                            break;
                        }
                        firstVisibleRow = 0;
                        cursorSlot = 0;
                        cellIndex = 0;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (mode == -1) {
                            return;
                        }
                        if (confirmOpen) {
                            if (buyCursor == 0) {
                                buyCursor = 1;
                                break;
                            }
                            buyCursor = 0;
                            break;
                        }
                        if (cellIndex > 0) {
                            cellIndex--;
                            if (cursorSlot > 0) {
                                cursorSlot--;
                                break;
                            }
                            firstVisibleRow--;
                            break;
                        }
                        // Backward wrap lands on lastCell. A lastCell below 4 puts it at cursorSlot
                        // lastCell, never below 0, with firstVisibleRow 0. Otherwise it goes to cursorSlot 3 and
                        // firstVisibleRow lastCell-3. Example with lastCell 6: cursorSlot 3, firstVisibleRow 3.
                        cellIndex = lastCell;
                        if (lastCell - 4 < 0) {
                            firstVisibleRow = 0;
                            cursorSlot = lastCell;
                            if (cursorSlot <= 0) {
                                cursorSlot = 0;
                            }
                            break;
                        }
                        firstVisibleRow = (byte) (lastCell - 3);
                        cursorSlot = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // The minigame's keys are handled entirely by handleMinigameKey.
                handleMinigameKey(keyCode);
                break;
            case 29:
                // version choice before a new game
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                        game.initActorTable();
                        game.loadTables();
                        setScreen((byte) 1);
                        initGameData();
                        break;
                    case KEY_RIGHT:
                    case KEY_LEFT:
                    case KEY_4:
                    case KEY_6:
                        if (GameCanvas.variant == 0) {
                            GameCanvas.variant = 1;
                            break;
                        }
                        GameCanvas.variant = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                // Screen 32, which an item of kind 16 can open, passes its keys to
                // handleWorldMapKey.
                handleWorldMapKey(keyCode);
                break;
            case 33:
                // sound on/off prompt
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen((byte) 37);
                        finished = false;
                        soundOn = false;
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        soundOn = true;
                        finished = false;
                        setScreen((byte) 37);
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                // This screen only listens for -7, which returns to previousState.
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScreen(previousState);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

   /*
    * Draws a set of menu panels on an MIDP Canvas and routes key releases and visibility changes to
    * the game. paintCurrentScreen picks one panel by screenId: the inventory list or a stats page,
    * skills, equipment quick slots, upgrades, the quest log, the world map, or the system menu. Each
    * panel is drawn through SpriteRenderer at offsets from the TileMap camera and reads player data
    * from game.player. Cursor fields such as cellIndex, cursorSlot, firstVisibleRow and buyCursor are shared
    * between painting and key handling. Painting also writes some of them (lastCell, direction,
    * threeOptions, specialItemSelected). The upgrade panel spends points inside the paint call itself
    * while actionPending is set, and keyReleased clears that flag.
    */
   protected static final byte MENU_HELP = 2;
   protected static final byte MENU_ABOUT = 3;
   String[][] questTexts;
   boolean menuActive;
   byte pageIndex;
   /**
    * Counts painted frames while levelTooLow is set. The warning is cleared after it passes 20, so it
    * shows for about 21 paints.
    */
   byte warningTimer;
   boolean specialItemSelected;
   byte[][] upgradeRows;
   boolean selectionChanged;
   boolean itemUsed;

   /**
    * Releasing any key stops a pending action, so upgrade spending in paintCurrentScreen ends at
    * once. The release is forwarded to game.player only in state 7, and resetAnimation always runs
    * last.
    */
   public void keyReleased(int keyCode) {
      this.actionPending = false;
      this.game.keyHeld = false;
      if (state == 7) {
         this.game.player.onKeyRelease(keyCode);
      }

      this.resetAnimation(keyCode);
   }

   /**
    * Always blits the same 177x47 region from the top-left of sprite 17 at x, y. Only the position
    * arguments affect the result.
    */
   public void drawLogo(Graphics g, int x, int y, int width, int height) {
      SpriteRenderer.addImageRegion(17, x, y, 0, 0, 177, 47, 20, (byte) 0, 100);
   }

   /**
    * The queue is emptied after drawing, so callers must enqueue every sprite again each frame.
    * Sorting first puts lower layers earlier in the queue so they are drawn before higher ones.
    */
   private void drawSorted(Graphics g) {
      this.sortDrawQueue();

      for (int i = 0; i < SpriteRenderer.slotQueueSize; ++i) {
         SpriteRenderer.drawEntry(g, SpriteRenderer.slotQueue[i]);
      }

      SpriteRenderer.slotQueueSize = 0;
   }

   // Insertion sort of the draw queue by layer.
   private void sortDrawQueue() {
      // Uses a strict less-than, so entries on equal layers keep their queue order. Example with
      // layers [12, 10, 11]: 10 moves ahead of 12, then 11 slots between them, giving [10, 11,
      // 12].
      for (int i = 1; i < SpriteRenderer.slotQueueSize; ++i) {
         if (SpriteRenderer.layer[SpriteRenderer.slotQueue[i]] < SpriteRenderer.layer[SpriteRenderer.slotQueue[i - 1]]) {
            int entry = SpriteRenderer.slotQueue[i];
            int j = i - 1;
            // Entry i is already known to be smaller than entry i-1, so at least one shift always
            // happens; that is why a do-while is used.
            do {
               SpriteRenderer.slotQueue[j + 1] = SpriteRenderer.slotQueue[j];
            } while (--j >= 0 && SpriteRenderer.layer[entry] < SpriteRenderer.layer[SpriteRenderer.slotQueue[j]]);

            SpriteRenderer.slotQueue[j + 1] = entry;
         }
      }

   }

   /**
    * Sound resumes only if it was on, so a player who turned it off stays silent when the canvas
    * comes back.
    */
   public void showNotify() {
      if (this.soundOn) {
         this.updateSound();
      }
   }

   /**
    * When the canvas is hidden during state 7, the game switches to screen 9 and all MIDI playback
    * stops.
    */
   public void hideNotify() {
      if (state == 7) {
         setScreen((byte) 9);
      }

      MidiPlayer.stopAll();
   }

   /**
    * The seven cursorPositions entries are the tab stops for buyCursor, which therefore must stay
    * in 0..6. smallDigits holds source rectangles for digit glyphs 0..9, used only by the upgrade
    * panel.
    */
   public void paintCurrentScreen() {
      short[][] cursorPositions = new short[][]{{32, 15}, {70, 15}, {115, 15}, {155, 15}, {50, 28}, {92, 28}, {137, 28}};
      byte[][] smallDigits = new byte[][]{{0, 0, 7, 10}, {8, 0, 5, 10}, {14, 0, 7, 10}, {22, 0, 7, 10}, {29, 0, 7, 10}, {36, 0, 7, 10}, {43, 0, 7, 10}, {50, 0, 7, 10}, {57, 0, 7, 10}, {64, 0, 7, 10}};
      SpriteRenderer.addImage(88, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 10);
      SpriteRenderer.addImage(21, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 12);
      int wobble;
      // Example: frame 5 gives wobble 1 and wraps frame to 1, so the next paint gives wobble 0.
      // Cursors drawn with wobble shift right by one pixel on alternate phases.
      if (frame < 2) {
         wobble = 0;
      } else {
         wobble = 1;
         frame %= 4;
      }

      byte row;
      int i;
      switch (this.screenId) {
         case 0:
            if (this.itemListOpen) {
               // Only items with an id of 10 or more are counted. The scroll marker appears only
               // when lastCell exceeds 3, which also keeps the later division by lastCell from
               // dividing by zero.
               this.lastCell = -1;
               row = -1;

               for (i = 0; i < this.game.player.inventory.length; ++i) {
                  if (this.game.player.inventory[i][0] == 1 && this.game.player.inventory[i][1] >= 10) {
                     ++this.lastCell;
                  }
               }

               SpriteRenderer.addImage(51, TileMap.cameraX + 67, TileMap.cameraY + 133, 20, (byte) 0, 11);
               SpriteRenderer.addImage(69, TileMap.cameraX + 70 + (this.confirmOpen ? 0 : wobble), TileMap.cameraY + 178 + this.cursorSlot * 20, 36, (byte) 0, 11);
               if (this.lastCell > 3) {
                  // The marker steps 100/lastCell px per entry. For example, lastCell 5 moves it
                  // 20 px per cellIndex step from y 58.
                  SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX + 154, TileMap.cameraY + 58 + this.cellIndex * (100 / this.lastCell), 4, 4, true, 20, 16768512, 12);
               }

               if (this.game.player.inventory[this.cellIndex][0] == 1) {
                  this.drawTypewriterText(TileMap.cameraX + 80, TileMap.cameraY + 300, this.game.itemDescriptions, this.game.player.inventory[this.cellIndex][1], 0, 6);
                  // Ids 10..15 set the selector to point up with direction 1, and ids 16..18 set
                  // it down with -1. Other ids leave both values as the last panel set them.
                  if (this.game.player.inventory[this.cellIndex][1] >= 10 && this.game.player.inventory[this.cellIndex][1] < 16) {
                     this.threeOptions = true;
                     this.direction = 1;
                  } else if (this.game.player.inventory[this.cellIndex][1] >= 16 && this.game.player.inventory[this.cellIndex][1] < 19) {
                     this.threeOptions = false;
                     this.direction = -1;
                  }

                  if (this.game.player.inventory[this.cellIndex][1] == 19) {
                     this.specialItemSelected = true;
                  } else {
                     this.specialItemSelected = false;
                  }

                  // Ids below 10 take their icon frame from storyItemIcons on sheet 49. Ids 10..19
                  // take it from itemIcons[id-10] on sheet 50, and id 20 draws no icon.
                  if (this.game.player.inventory[this.cellIndex][1] < 10) {
                     SpriteRenderer.addImageBytes(49, TileMap.cameraX + 74, TileMap.cameraY + 281, this.game.storyItemIcons[this.game.player.inventory[this.cellIndex][1]], 36, (byte) 0, 11);
                  } else if (this.game.player.inventory[this.cellIndex][1] != 20) {
                     SpriteRenderer.addImageBytes(50, TileMap.cameraX + 73, TileMap.cameraY + 281, this.game.itemIcons[this.game.player.inventory[this.cellIndex][1] - 10], 36, (byte) 0, 11);
                  }
               }

               // row counts only occupied slots, so empty slots inside the window do not leave
               // gaps. Names are drawn only for ids below 20, while the quantity in column 2 is
               // always drawn.
               for (i = this.firstVisibleRow; i < this.firstVisibleRow + 4; ++i) {
                  if (this.game.player.inventory[i][0] == 1) {
                     ++row;
                     if (this.game.player.inventory[i][1] < 20) {
                        SpriteRenderer.addText((byte) 4, this.game.itemDescriptions[this.game.player.inventory[i][1]][0], TileMap.cameraX + 80, TileMap.cameraY + 180 + row * 20, 36, 0, 12);
                     }

                     GameCanvas.drawNumber(this.game.player.inventory[i][2], TileMap.cameraX + 205, TileMap.cameraY + 180 + row * 20, this.digitGlyphs, 47, 11);
                  }
               }
            } else {
               // This is the stats page shown when not itemListOpen. Paired values share a row,
               // separated by glyph 10 of digitGlyphs. The portrait sheet and offset depend on
               // GameCanvas.variant.
               SpriteRenderer.addImage(83, TileMap.cameraX + 124, TileMap.cameraY + 134, 20, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.player.level, TileMap.cameraX + 200, TileMap.cameraY + 160, this.digitGlyphs, 47, 11);
               GameCanvas.drawNumber(this.game.player.health, TileMap.cameraX + 170, TileMap.cameraY + 195, this.digitGlyphs, 47, 11);
               SpriteRenderer.addImageBytes(47, TileMap.cameraX + 183, TileMap.cameraY + 195, this.digitGlyphs[10], 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.player.maxHealth, TileMap.cameraX + 220, TileMap.cameraY + 195, this.digitGlyphs, 47, 11);
               GameCanvas.drawNumber(this.game.player.energy, TileMap.cameraX + 170, TileMap.cameraY + 223, this.digitGlyphs, 47, 11);
               SpriteRenderer.addImageBytes(47, TileMap.cameraX + 183, TileMap.cameraY + 223, this.digitGlyphs[10], 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.player.maxEnergy, TileMap.cameraX + 220, TileMap.cameraY + 223, this.digitGlyphs, 47, 11);
               GameCanvas.drawNumber(this.game.player.experience, TileMap.cameraX + 170, TileMap.cameraY + 252, this.digitGlyphs, 47, 11);
               SpriteRenderer.addImageBytes(47, TileMap.cameraX + 183, TileMap.cameraY + 252, this.digitGlyphs[10], 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.player.nextExp, TileMap.cameraX + 220, TileMap.cameraY + 252, this.digitGlyphs, 47, 11);
               GameCanvas.drawNumber(this.game.player.attack, TileMap.cameraX + 200, TileMap.cameraY + 266, this.digitGlyphs, 47, 11);
               GameCanvas.drawNumber(this.game.player.defense, TileMap.cameraX + 200, TileMap.cameraY + 284, this.digitGlyphs, 47, 11);
               SpriteRenderer.addImage(46, TileMap.cameraX + 131, TileMap.cameraY + SCREEN_HEIGHT - 10, 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.player.gold, TileMap.cameraX + 205, TileMap.cameraY + SCREEN_HEIGHT - 10, this.digitGlyphs, 47, 11);
               if (GameCanvas.variant == 0) {
                  SpriteRenderer.addImageRegion(67, TileMap.cameraX + 4, TileMap.cameraY + SCREEN_HEIGHT, 0, 0, 53, 173, 36, (byte) 0, 11);
               } else {
                  SpriteRenderer.addImageRegion(68, TileMap.cameraX - 1, TileMap.cameraY + SCREEN_HEIGHT - 26, 0, 0, 69, 157, 36, (byte) 0, 11);
               }
            }
            break;
         case 1:
            byte[][] skillIcons = new byte[][]{{0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 20, 20}, {0, 20, 20, 20}, {20, 20, 20, 20}, {40, 20, 20, 20}, {0, 40, 20, 20}, {20, 40, 20, 20}, {40, 40, 20, 20}, {0, 60, 20, 20}, {20, 60, 20, 20}, {40, 60, 20, 20}};
            SpriteRenderer.addImage(105, TileMap.cameraX + 35, TileMap.cameraY + 133, 20, (byte) 0, 11);
            int rowOffset = 0;
            this.lastCell = 5;

            // There are six skill rows, 23 px apart. Rows 4 and 5 are nudged down by 1 and 2 px,
            // and rowOffset stays at 2 after the loop for the markers below.
            for (i = 0; i < 6; ++i) {
               if (i == 4) {
                  rowOffset = 1;
               } else if (i == 5) {
                  rowOffset = 2;
               }

               SpriteRenderer.addImage(69, TileMap.cameraX + 48 + wobble, TileMap.cameraY + 160 + this.cellIndex * 23 + rowOffset, 36, (byte) 0, 12);
               SpriteRenderer.addImageBytes(106, TileMap.cameraX + 60, TileMap.cameraY + 165 + i * 23 + rowOffset, skillIcons[i], 36, (byte) 0, 11);
            }

            // When hotkeys[1][0] and hotkeys[2][0] name the same row, the digits 7 and 9
            // sit side by side at x 41 and 50. Otherwise both are drawn at x 45 on their own rows.
            GameCanvas.drawNumber(7, TileMap.cameraX + (this.game.hotkeys[1][0] == this.game.hotkeys[2][0] ? 41 : 45), TileMap.cameraY + 160 + this.game.hotkeys[1][0] * 23 + rowOffset, this.digitGlyphs, 47, 11);
            GameCanvas.drawNumber(9, TileMap.cameraX + (this.game.hotkeys[1][0] == this.game.hotkeys[2][0] ? 50 : 45), TileMap.cameraY + 160 + this.game.hotkeys[2][0] * 23 + rowOffset, this.digitGlyphs, 47, 11);

            // A flag of 1 draws the skill name in colour 0 and a flag of 0 draws it in the other
            // colour. Any other flag value hides the name.
            for (i = 0; i < this.game.player.skillsLearned[0].length; ++i) {
               if (this.game.player.skillsLearned[GameCanvas.variant][i] == 1) {
                  SpriteRenderer.addText((byte) 4, this.game.skillNames[GameCanvas.variant][i], TileMap.cameraX + 82, TileMap.cameraY + 162 + i * 23 + rowOffset, 36, 0, 11);
               } else if (this.game.player.skillsLearned[GameCanvas.variant][i] == 0) {
                  SpriteRenderer.addText((byte) 4, this.game.skillNames[GameCanvas.variant][i], TileMap.cameraX + 82, TileMap.cameraY + 162 + i * 23 + rowOffset, 36, 12237498, 11);
               }
            }
            break;
         case 2:
            this.direction = 1;
            this.lastCell = 8;
            this.threeOptions = false;
            SpriteRenderer.addImage(34, TileMap.cameraX + SCREEN_WIDTH, TileMap.cameraY + 133, 24, (byte) 0, 11);
            if (GameCanvas.variant == 0) {
               SpriteRenderer.addImageRegion(67, TileMap.cameraX + 4, TileMap.cameraY + SCREEN_HEIGHT, 0, 0, 53, 173, 36, (byte) 0, 11);
            } else {
               SpriteRenderer.addImageRegion(68, TileMap.cameraX - 1, TileMap.cameraY + SCREEN_HEIGHT - 26, 0, 0, 69, 157, 36, (byte) 0, 11);
            }

            SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY + SCREEN_HEIGHT - 2, 240, 40, true, 36, 16770999, 11);
            SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY + SCREEN_HEIGHT - 1, 240, 42, false, 36, 0, 11);
            row = -1;

            int slot;
            // Ids 30..49 use equipmentIcons[0] and ids 50..69 use equipmentIcons[1], indexed by (id -
            // base)/3. Occupied slots fill a 4-column grid 25 px apart, with a second row 26 px
            // lower. Example: the sixth occupied slot (row 5) holding id 37 lands at column 1,
            // second row, with frame 2.
            for (slot = 0; slot < this.game.player.equipmentBag.length; ++slot) {
               if (this.game.player.equipmentBag[slot][0] == 1) {
                  ++row;
                  if (this.game.player.equipmentBag[slot][1] >= 30 && this.game.player.equipmentBag[slot][1] < 50) {
                     SpriteRenderer.addImageShorts(33, TileMap.cameraX + 129 + (row >= 4 ? row - 4 : row) * 25, TileMap.cameraY + 229 + (row < 4 ? 0 : 26), this.game.equipmentIcons[0][(this.game.player.equipmentBag[slot][1] - 30) / 3], 36, (byte) 0, 11);
                  } else if (this.game.player.equipmentBag[slot][1] >= 50 && this.game.player.equipmentBag[slot][1] < 70) {
                     SpriteRenderer.addImageShorts(33, TileMap.cameraX + 129 + (row >= 4 ? row - 4 : row) * 25, TileMap.cameraY + 229 + (row < 4 ? 0 : 26), this.game.equipmentIcons[1][(this.game.player.equipmentBag[slot][1] - 50) / 3], 36, (byte) 0, 11);
                  }
               }
            }

            byte[][] slotOffsets = new byte[][]{{0, 0}, {25, 0}, {50, 0}, {75, 0}, {0, 26}, {25, 26}, {50, 26}, {75, 26}};
            SpriteRenderer.addImage(69, TileMap.cameraX + 118 + (this.confirmOpen ? 0 : wobble) + slotOffsets[this.cursorSlot][0], TileMap.cameraY + 222 + slotOffsets[this.cursorSlot][1], 36, (byte) 0, 11);
            // The description is picked from the slot under the cursor, using the same two id
            // ranges with the base subtracted.
            if (this.game.player.equipmentBag[this.cursorSlot][0] == 1) {
               if (this.game.player.equipmentBag[this.cursorSlot][1] >= 30 && this.game.player.equipmentBag[this.cursorSlot][1] < 50) {
                  this.drawTypewriterText(TileMap.cameraX + 4, TileMap.cameraY + SCREEN_HEIGHT, this.game.equipmentTexts[0], this.game.player.equipmentBag[this.cursorSlot][1] - 30, 0, 15);
               } else if (this.game.player.equipmentBag[this.cursorSlot][1] >= 50 && this.game.player.equipmentBag[this.cursorSlot][1] < 70) {
                  this.drawTypewriterText(TileMap.cameraX + 4, TileMap.cameraY + SCREEN_HEIGHT, this.game.equipmentTexts[1], this.game.player.equipmentBag[this.cursorSlot][1] - 50, 0, 15);
               }
            }

            // A value of -1 marks an empty equipment slot. Otherwise the value indexes equipmentTexts
            // for the name and, divided by 3, equipmentIcons for the icon.
            if (this.game.player.equipped[0] != -1) {
               SpriteRenderer.addImageShorts(33, TileMap.cameraX + 120, TileMap.cameraY + 167, this.game.equipmentIcons[0][this.game.player.equipped[0] / 3], 36, (byte) 0, 11);
               SpriteRenderer.addText((byte) 4, this.game.equipmentTexts[0][this.game.player.equipped[0]][0], TileMap.cameraX + 140, TileMap.cameraY + 167, 36, 0, 11);
            }

            if (this.game.player.equipped[1] != -1) {
               SpriteRenderer.addImageShorts(33, TileMap.cameraX + 120, TileMap.cameraY + 199, this.game.equipmentIcons[1][this.game.player.equipped[1] / 3], 36, (byte) 0, 11);
               SpriteRenderer.addText((byte) 4, this.game.equipmentTexts[1][this.game.player.equipped[1]][0], TileMap.cameraX + 140, TileMap.cameraY + 199, 36, 0, 11);
            }

            // The warning is shown while levelTooLow is set and clears itself after 21 painted frames.
            if (this.levelTooLow) {
               ++this.warningTimer;
               if (this.warningTimer > 20) {
                  this.warningTimer = 0;
                  this.levelTooLow = false;
               }

               SpriteRenderer.addText((byte) 4, "等级不够", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16711680, 200);
            }
            break;
         case 3:
            this.lastCell = 3;
            // The four fixed row offsets allow at most four entries in upgrades.
            byte[] rowYOffsets = new byte[]{0, 30, 63, 94};
            SpriteRenderer.addImage(118, TileMap.cameraX + 63, TileMap.cameraY + 133, 20, (byte) 0, 11);

            for (i = 0; i < this.upgradeRows.length; ++i) {
               SpriteRenderer.addImageBytes(107, TileMap.cameraX + 76, TileMap.cameraY + 259 + i * 31, this.upgradeRows[i], 36, (byte) 0, 11);
            }

            for (i = 0; i < this.game.player.upgrades.length; ++i) {
               GameCanvas.drawNumber(this.game.player.upgrades[i], TileMap.cameraX + 155, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
               GameCanvas.drawNumber(this.game.player.upgrades[i] + 1, TileMap.cameraX + 204, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
               // upgradeProgress[i][0] is the current progress and [1] the amount needed. The bar
               // is 22*progress/needed px wide, and a zero divisor is skipped. Example: 3 of 6
               // gives an 11 px bar.
               if (this.game.player.upgradeProgress[i][1] != 0) {
                  GameCanvas.drawNumber(this.game.player.upgrades[i] + 1, TileMap.cameraX + 204, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
                  SpriteRenderer.addImageRegion(119, TileMap.cameraX + 175, TileMap.cameraY + 195 + rowYOffsets[i], 0, 0, 22 * this.game.player.upgradeProgress[i][0] / this.game.player.upgradeProgress[i][1], 7, 36, (byte) 0, 11);
               } else {
                  GameCanvas.drawNumber(this.game.player.upgrades[i], TileMap.cameraX + 204, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
               }
            }

            GameCanvas.drawNumber(this.game.player.upgradePoints, TileMap.cameraX + 108, TileMap.cameraY + 175, this.digitGlyphs, 47, 11);
            GameCanvas.drawNumber(this.game.player.upgradeProgress[this.cellIndex][1], TileMap.cameraX + 210, TileMap.cameraY + 175, this.digitGlyphs, 47, 11);
            SpriteRenderer.addImage(69, TileMap.cameraX + 68 + wobble, TileMap.cameraY + 194 + rowYOffsets[this.cellIndex], 36, (byte) 0, 11);
            // Spending happens once per painted frame while actionPending stays set. With upgradePoints
            // of zero or less the method returns early, so the warning and the shared cursor at
            // the end are not drawn that frame.
            if (this.actionPending) {
               if (this.game.player.upgradePoints <= 0) {
                  return;
               }

               // Rows 0 and 1 always cost one upgrade point. Rows 2 and 3 cost one only while their
               // level is below 3 and the hero's level reaches upgradeProgress[row][3]. Progress grows only
               // when level reaches that value; otherwise the warning starts.
               if (this.cellIndex < 2) {
                  --this.game.player.upgradePoints;
               } else if (this.game.player.upgrades[this.cellIndex] < 3 && this.game.player.level >= this.game.player.upgradeProgress[this.cellIndex][3]) {
                  --this.game.player.upgradePoints;
               }

               if (this.game.player.level >= this.game.player.upgradeProgress[this.cellIndex][3]) {
                  ++this.game.player.upgradeProgress[this.cellIndex][0];
               } else {
                  this.levelTooLow = true;
                  this.warningTimer = 0;
               }

               // Overflow carries over. With needed 5 and progress 5 the level rises and progress
               // returns to 0. Rows 2 and 3 are capped at level 3, stats are then recomputed from
               // level, and the pending action ends.
               if (this.game.player.upgradeProgress[this.cellIndex][0] >= this.game.player.upgradeProgress[this.cellIndex][1]) {
                  this.game.player.upgradeProgress[this.cellIndex][0] -= this.game.player.upgradeProgress[this.cellIndex][1];
                  ++this.game.player.upgrades[this.cellIndex];
                  if (this.game.player.upgrades[2] >= 3) {
                     this.game.player.upgrades[2] = 3;
                  }

                  if (this.game.player.upgrades[3] >= 3) {
                     this.game.player.upgrades[3] = 3;
                  }

                  this.game.player.setLevelStats(this.game.player.level);
                  this.actionPending = false;
               }
            }

            if (this.levelTooLow) {
               ++this.warningTimer;
               if (this.warningTimer > 20) {
                  this.warningTimer = 0;
                  this.levelTooLow = false;
               }

               SpriteRenderer.addText((byte) 4, "等级不够", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16711680, 200);
            }
            break;
         case 4:
            SpriteRenderer.addImage(110, TileMap.cameraX + 63, TileMap.cameraY + 133, 20, (byte) 0, 11);
            // A quest log entry with -1 at index 0 is empty. Entry 0 is drawn alone at y 190, and
            // later non-empty entries are packed 52 px apart starting at y 242.
            if (this.game.questLog[0][0] != -1) {
               this.drawTypewriterText(TileMap.cameraX + 65, TileMap.cameraY + 190, this.questTexts, this.game.questLog[0][1], 0, 6);
            }

            row = 0;

            for (i = 1; i < this.game.questLog.length; ++i) {
               if (this.game.questLog[i][0] != -1) {
                  this.drawTypewriterText(TileMap.cameraX + 65, TileMap.cameraY + 242 + row * 52, this.questTexts, this.game.questLog[i][1], 0, 6);
                  ++row;
               }
            }
            break;
         case 5:
            this.drawWorldMap(0, 0);
            break;
         case 6:
            this.lastCell = 6;
            this.drawSystemMenu();
            break;
         default:
            break;
      }

      // The tab cursor is drawn for every panel. tabFocused turns off its wobble, and the
      // selector is hidden when id 19 is highlighted.
      SpriteRenderer.addImage(69, TileMap.cameraX + cursorPositions[this.buyCursor][0] + (this.tabFocused ? 0 : wobble), TileMap.cameraY + cursorPositions[this.buyCursor][1], 36, (byte) 0, 12);
      if (this.confirmOpen && !this.specialItemSelected) {
         this.drawSelector(TileMap.cameraX + 110, TileMap.cameraY + 200, this.direction);
      }

   }

	/*
	 * A MIDP Canvas that runs a stage-select map screen. updateLoading is called once per frame and
	 * steps initStageData through its tables until it reports done. After that, drawWorldMap draws
	 * each frame: the background, a walking hero steered by handleWorldMapKey through the phase field, three
	 * drifting sprites, and the label of whichever map point the hero is standing on. Nothing is drawn
	 * directly; every call queues a piece on SpriteRenderer with a layer and an order value. The static frame
	 * counter is shared across the class and is wrapped back into 0..3 by drawSelector and drawHeroSelect.
	 */
	byte[] frameSequence;
	byte idleTicks;
	byte[][] spinFrames;

	public static final String intToString(int value) {
		return new Integer(value).toString();
	}

	public void drawPanel(int x, int y, int w, int h, int layer, boolean raised, int textColor, boolean flag) {
		if (raised) {
			SpriteRenderer.addShape((byte) 0, x, y, w, h, 4, 4, false, 20, 0x644543, layer);
			SpriteRenderer.addFilledBox((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 0x997776, layer - 1);
			SpriteRenderer.addBox((byte) 3, x + 2, y + h - 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, layer);
			SpriteRenderer.addBox((byte) 3, x + w - 2, y + 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, layer);
		} else {
			SpriteRenderer.addShape((byte) 0, x, y, w, h, 4, 4, true, 20, 0xB79A78, layer);
		}

	}

	public void drawLabeledPanel(int x, int y, int w, int h, int layer, boolean raised, String text,
			int textColor) {
		if (raised) {
			SpriteRenderer.addShape((byte) 0, x, y, w, h, 4, 4, false, 20, 0x644543, layer);
			SpriteRenderer.addFilledBox((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 0x997776, layer - 1);
			SpriteRenderer.addBox((byte) 3, x + 2, y + h - 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, layer);
			SpriteRenderer.addBox((byte) 3, x + w - 2, y + 2, x + w - 2, y + h - 2, 20, 0x7D6D7A, layer);
		} else {
			SpriteRenderer.addShape((byte) 0, x, y, w, h, 4, 4, true, 20, 0xB79A78, layer);
		}

		// The text is queued twice: first in colour 0 shifted one pixel right and down as a
		// shadow, then in textColor on top.
		SpriteRenderer.addText((byte) 4, text, x + w / 2 + 1, raised ? y + 2 : y + 1, ANCHOR_TOP_CENTER, 0, layer);

		SpriteRenderer.addText((byte) 4, text, x + w / 2, raised ? y + 1 : y, ANCHOR_TOP_CENTER, textColor, layer);
	}

	public void drawShadowedText(int layer, boolean raised, int x, int y, String text, int textColor) {
		SpriteRenderer.addText((byte) 4, text, x, raised ? y + 2 : y + 1, 20, 0, layer + 1);
		SpriteRenderer.addText((byte) 4, text, x, raised ? y + 1 : y, 20, textColor, layer + 1);
	}

	/**
	 * Differs from drawShadowedText only in passing 17 instead of 20, the Graphics HCENTER|TOP
	 * versus TOP|LEFT values.
	 */
	public void drawCenteredText(int layer, boolean raised, int x, int y, String text, int textColor) {
		SpriteRenderer.addText((byte) 4, text, x, raised ? y + 2 : y + 1, ANCHOR_TOP_CENTER, 0, layer + 1);
		SpriteRenderer.addText((byte) 4, text, x, raised ? y + 1 : y, ANCHOR_TOP_CENTER, textColor, layer + 1);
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
		SpriteRenderer.addImage(69, x + 4 + bob, y + menuTab * 22 - 5, 36, (byte) 0, 100);

		if (!threeOptions) {
			for (int i = 0; i < 2; i++) {
				SpriteRenderer.addImage(66, x, y + i * 22, 36, (byte) 0, 99);
				if (dir == 1) {
					SpriteRenderer.addImageRegion(70, x + 22, y - 4, 0, 0, 27, 13, 36, (byte) 0, 99);
				} else if (dir == -1) {
					SpriteRenderer.addImageRegion(70, x + 22, y - 4, dx, 14, 25, 13, 36, (byte) 0, 99);
				}
				SpriteRenderer.addImageRegion(70, x + 22, y + 22 - 4, dx, 28, 27, 13, 36, (byte) 0, 99);
			}
		} else {
			for (int i = 0; i < 3; i++) {
				SpriteRenderer.addImage(66, x, y + i * 22, 36, (byte) 0, 99);
				SpriteRenderer.addImageRegion(70, x + 22, y - 4, dx, 0, 27, 13, 36, (byte) 0, 99);
				SpriteRenderer.addImageRegion(70, x + 22, y + 18, dx, 14, 25, 13, 36, (byte) 0, 99);
				SpriteRenderer.addImageRegion(70, x + 22, y + 40, dx, 28, 27, 13, 36, (byte) 0, 99);
			}
		}
	}

	/**
	 * Draws value as glyphs cut from a strip where digit d starts at d*digitW. For example, 305
	 * with digitW 10 fills digits with 5,0,3 and draws 3, 0, 5 at x, x+10, x+20 from source x 30,
	 * 0, 50.
	 */
	public static void drawNumber(byte imageId, int value, int x, int y, int digitW, int anchor, int layer) {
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
			SpriteRenderer.addImageRegion(imageId, x + i * step, y, digits[count - 1 - i] * digitW, 0, digitW, digitH, anchor, (byte) 0, layer);
		}
	}

	public void drawWorldMap(int x, int y) {
		TileMap.setCamera(0, 0);
		SpriteRenderer.addImage(60, 0, 0, 20, (byte) 0, 10);
		if (frame % 2 == 0) {
			SpriteRenderer.addImage(121, 19, 79, 20, (byte) 0, 11);
		}

		if (frame % 2 == 0) {
			pageFrameIndex++;
			// Steps through pageFrames every other frame, wrapping at the table length.
			pageFrameIndex %= pageFrames.length;
		}

		SpriteRenderer.addImageRegion(37, 54, 194, 23, 0, 5, 39, 36, (byte) 0, 194);
		SpriteRenderer.addImageBytes(37, 32, 165, pageFrames[pageFrameIndex], 20, (byte) 0, 194);

		updatePlayerAnimation();
		updateSprites(140, 60, 35, 60);
		// Centres the touched point's label horizontally; a 46-wide label lands at (240-46)/2 =
		// 97.
		if (findTouchedIndex() != -1 && mapPoints[findTouchedIndex()][3] == 0) {
			SpriteRenderer.addImageBytes(63, (240 - labelFrames[findTouchedIndex()][2]) / 2, 17, labelFrames[findTouchedIndex()], 36, (byte) 0,
					11);
		}
	}

	/**
	 * Moves the three sprites inside the box x..x+w, y..y+h and queues each one.
	 */
	public void updateSprites(int x, int y, int w, int h) {
		for (int i = 0; i < driftSprites.length; i++) {
			// When the countdown reaches 0, it reloads to randomUpTo(10)+10 and picks new
			// directions.
			if (driftSprites[i][1] == 0) {
				driftSprites[i][1] = (short) (game.randomUpTo(10) + 10);
				driftSprites[i][2] = (short) game.randomUpTo(1);
				driftSprites[i][3] = (short) game.randomUpTo(1);
			} else {
				driftSprites[i][1]--;
			}

			// A new array is zeroed, so the first call seeds each sprite near the box centre with
			// a frame, speeds and position.
			if (driftSprites[i][4] == 0) {
				driftSprites[i][0] = (byte) game.randomUpTo(3);
				driftSprites[i][4] = (short) (game.randomUpTo(1) + 1);
				driftSprites[i][5] = (short) (game.randomUpTo(1) + 1);
				driftSprites[i][6] = (short) (game.randomUpTo(10) + x + w / 2);
				driftSprites[i][7] = (short) (game.randomUpTo(10) + y + h / 2);
			}

			driftSprites[i][0]++;
			driftSprites[i][0] %= spinFrames.length;

			// On leaving the box, the direction is turned back toward it and the countdown is
			// reloaded, so the random reset cannot immediately send the sprite out again.
			if (driftSprites[i][6] < x) {
				driftSprites[i][2] = 0;
				driftSprites[i][1] = (short) (game.randomUpTo(10) + 10);
			} else if (driftSprites[i][6] > x + w) {
				driftSprites[i][2] = 1;
				driftSprites[i][1] = (short) (game.randomUpTo(10) + 10);
			}

			if (driftSprites[i][7] < y) {
				driftSprites[i][3] = 0;
				driftSprites[i][1] = (short) (game.randomUpTo(10) + 10);
			} else if (driftSprites[i][7] > y + h) {
				driftSprites[i][3] = 1;
				driftSprites[i][1] = (short) (game.randomUpTo(10) + 10);
			}

			driftSprites[i][6] += driftSprites[i][2] == 0 ? driftSprites[i][4] : -driftSprites[i][4];
			driftSprites[i][7] += driftSprites[i][3] == 0 ? driftSprites[i][5] : -driftSprites[i][5];

			// Maps the direction pair to a transform: (0,1) gives 0, (0,0) gives 2, (1,1) gives 1,
			// (1,0) gives 3.
			if (driftSprites[i][2] == 0) {
				if (driftSprites[i][3] == 1) {
					driftSprites[i][8] = 0;
				} else {
					driftSprites[i][8] = 2;
				}
			} else if (driftSprites[i][3] == 1) {
				driftSprites[i][8] = 1;
			} else {
				driftSprites[i][8] = 3;
			}

			SpriteRenderer.addImageBytes(18, driftSprites[i][6], driftSprites[i][7], spinFrames[driftSprites[i][0]], 20, (byte) driftSprites[i][8], 500);
		}
	}

	/**
	 * Returns the first point whose 25x25 box overlaps the hero's box (current frame width, height
	 * 12), or -1. Callers call it again instead of caching the result.
	 */
	public int findTouchedIndex() {
		for (int i = 0; i < mapPoints.length; i++) {
			if (SpriteRenderer.rectsOverlap(playerX, playerY, playerFrames[frameSequence[walkStep]][2], 12, mapPoints[i][0],
					mapPoints[i][1], 25, 25)) {
				return i;
			}
		}
		return -1;
	}

	public void drawHeroSelect() {
		SpriteRenderer.addImage(88, 0, 0, 20, (byte) 0, 10);

		SpriteRenderer.addImageRegion(68, -53 + leftPanelOffset, 270, 69, 0, 69, 157, 36, (byte) 0, 11);
		SpriteRenderer.addImageRegion(67, 309 - rightPanelOffset, 282, 53, 0, 53, 173, 36, (byte) 0,
				11);

		// The hero type picks which of the two side images is queued again and where: type 0
		// reuses image 67 at 309-rightPanelOffset with size 53x173, and otherwise image 68 is used at
		// -53+leftPanelOffset with size 69x157.
		int portraitImage = GameCanvas.variant == 0 ? 67 : 68;
		int portraitX = GameCanvas.variant == 0 ? 309 - rightPanelOffset : -53 + leftPanelOffset;
		int portraitY = SCREEN_HEIGHT - (GameCanvas.variant == 0 ? 38 : 50);
		int portraitWidth = GameCanvas.variant == 0 ? 53 : 69;
		SpriteRenderer.addImageRegion(portraitImage, portraitX, portraitY, 0, 0, portraitWidth, GameCanvas.variant == 0 ? 173 : 157, 36, (byte) 0, 11);

		int arrowShift;
		// buttonStyle follows the frame counter: style 0 while frame is 0 or 1, style 1 otherwise.
		// In style 1 the arrows move 2 pixels apart and an extra region is queued.
		if (frame < 2) {
			buttonStyle = 0;
			arrowShift = 0;
		} else {
			buttonStyle = 1;
			arrowShift = 2;
			frame %= 4;
			SpriteRenderer.addImageRegion(20, TileMap.cameraX + 120 - 9, 198 + TileMap.cameraY, 69, 6, 15, 16, 36, (byte) 0, 13);
		}

		SpriteRenderer.addImage(89, 5 + TileMap.cameraX + arrowShift, 100 + TileMap.cameraY, 20, (byte) 1, 11);
		SpriteRenderer.addImage(89, 150 + TileMap.cameraX - arrowShift, 100 + TileMap.cameraY, 20, (byte) 0, 11);

		SpriteRenderer.addImageRegion(22, 5 + TileMap.cameraX, 20 + TileMap.cameraY, 0, 0, 26, 59, 20,
				(byte) 0, 12);
		SpriteRenderer.addImageRegion(22, 148 + TileMap.cameraX, 20 + TileMap.cameraY, 26, 0, 26, 60, 20, (byte) 0, 12);

		// buttonStyle selects both the source rectangle and the offsets. Style 0 uses {0,0,45,30}
		// with dx -11 and dy 7; style 1 uses {45,0,24,20} with no offset. The vertical offset sits
		// two slots after the horizontal one.
		byte[][] sizes = new byte[][] { { 0, 0, 45, 30 }, { 45, 0, 24, 20 } };
		byte[] dy = new byte[] { -11, 0, 7, 0 };
		SpriteRenderer.addImageBytes(20, TileMap.cameraX + 120 - 12 + dy[buttonStyle],
				200 + TileMap.cameraY + dy[buttonStyle + 2], sizes[buttonStyle], 36, (byte) 0, 12);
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
			courseObjects = new short[][] { { 68, 96, 0, 0 }, { 156, 188, 0, 0 },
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
			digitGlyphs = new byte[][] { { 0, 1, 9, 11 }, { 11, 1, 6, 11 },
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

			// Sets the per-frame x offsets for the starting walk sequence; a variant other than 0
			// or 1 leaves heroOffsetsX unchanged.
			switch (GameCanvas.variant) {
			case 0:
				heroOffsetsX = new byte[] { 1, 2, 1, 2 };
				break;
			case 1:
				heroOffsetsX = new byte[] { 0, 0, 0, 0 };
				break;
			}
			break;
		case 6:
			return true;
		case 4:
			// Loads the stage resources, then zeroes the first two player equipped entries.
			game.loadStageResources();
			GameCanvas.player.equipped[0] = 0;
			GameCanvas.player.equipped[1] = 0;
			break;
		}
		return false;
	}

	public void updateLoading() {
		// Clears the screen and queues a one-pixel red bar 200 pixels down whose width is
		// loadStep*240/6; at step 3, for example, it is 120 pixels wide.
		SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 10);
		SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY + 200, loadStep * 240 / 6, 1, true, 20,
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
		if (soundOn) {
			MidiPlayer.play(0);
		}
	}

	/**
	 * Takes both the negative codes and the digit characters ('5', '6', '4', '8', '2' as 53, 54,
	 * 52, 56, 50). Confirm enters the touched point's stage only if its [3] is 0; each direction
	 * sets a movement phase and the mirror flag.
	 */
	public void handleWorldMapKey(int key) {
		switch (key) {
		case KEY_FIRE:
		case KEY_5:
			if (findTouchedIndex() != -1 && mapPoints[findTouchedIndex()][3] == 0) {
				GameCanvas.stage = (byte) mapPoints[findTouchedIndex()][2];
				setScreen((byte) 1);
			}
			break;
		case KEY_RIGHT:
		case KEY_6:
			heroMirrored = true;
			phase = 3;
			break;
		case KEY_LEFT:
		case KEY_4:
			heroMirrored = false;
			phase = 2;
			break;
		case KEY_DOWN:
		case KEY_8:
			heroMirrored = false;
			phase = 1;
			break;
		case KEY_UP:
		case KEY_2:
			heroMirrored = false;
			phase = 0;
			break;
		}
	}

	/**
	 * Returns to the idle phase and clears the step and rising values; the argument is ignored.
	 */
	public void resetAnimation(int unused) {
		phase = 4;
		riseSpeed = 1;
		fallSpeed = 1;
		rising = false;
	}

	/**
	 * Per-frame hero update. The phase picks the move, the frame sequence, and the x offsets in
	 * heroOffsetsX, which are indexed by the same walkStep as the sequence. The hero then draws with a
	 * shadow, using playerY as the order value.
	 */
	public void updatePlayerAnimation() {
		switch (phase) {
		case 0:
			// movePlayer runs before frameSequence is replaced, so it measures the previous frame.
			// walkStep is still valid for that sequence because the end of the previous call wraps
			// it.
			movePlayer(0, -3);
			frameSequence = new byte[] { 3, 4, 3, 5 };
			switch (GameCanvas.variant) {
			case 0:
				heroOffsetsX = new byte[] { 1, 2, 1, 2 };
				break;
			case 1:
				heroOffsetsX = new byte[] { 0, 0, 0, 0 };
				break;
			}
			break;
		case 1:
			movePlayer(0, 3);
			frameSequence = new byte[] { 0, 1, 0, 2 };
			switch (GameCanvas.variant) {
			case 0:
				heroOffsetsX = new byte[] { 1, 2, 1, 2 };
				break;
			case 1:
				heroOffsetsX = new byte[] { -1, -1, -1, -1 };
				break;
			}
			break;
		case 2:
			movePlayer(-3, 0);
			frameSequence = new byte[] { 6, 7, 6, 8 };
			switch (GameCanvas.variant) {
			case 0:
				heroOffsetsX = new byte[] { 1, 1, 1, 1 };
				break;
			case 1:
				heroOffsetsX = new byte[] { 1, 1, 1, 1 };
				break;
			}
			break;
		case 3:
			movePlayer(3, 0);
			frameSequence = new byte[] { 6, 7, 6, 8 };
			switch (GameCanvas.variant) {
			case 0:
				heroOffsetsX = new byte[] { -1, -1, -1, -1 };
				break;
			case 1:
				heroOffsetsX = new byte[] { 1, 1, 1, 1 };
				break;
			}
			break;
		case 4:
			// The idle count is compared against a fresh random period of 30+randomUpTo(20) each
			// frame; a match starts the idle effect and restarts the count.
			if (++idleTicks % (30 + game.randomUpTo(20)) == 0) {
				phase = 5;
				swayFrame = 0;
				idleTicks = 0;
			}
			break;
		case 5:
			frameSequence = new byte[] { 9 };
			if (frame % 3 == 0) {
				swayFrame++;
			}
			// The effect frame advances every third frame. It is wrapped every frame so that a
			// value left over from earlier still indexes swayFrames and bobOffsets.
			swayFrame %= swayFrames.length;
			bobOffsets = new byte[] { 0, -5, -8, -5, 0, 0 };
			switch (GameCanvas.variant) {
			case 0:
				heroOffsetsX = new byte[] { 1 };
				break;
			case 1:
				heroOffsetsX = new byte[] { -1 };
				break;
			}
			SpriteRenderer.addImageBytes(74, playerX - 5 + bobOffsets[swayFrame],
					playerY - (GameCanvas.variant == 0 ? 8 : 9), swayFrames[swayFrame], 36, (byte) 0,
					playerY + 1);
			break;
		}
		if (frame % 2 == 0) {
			walkStep++;
		}
		// This wrap is needed because phase 5 switches to a one-entry sequence, which forces
		// walkStep to 0 before heroOffsetsX and frameSequence are indexed.
		walkStep %= frameSequence.length;
		SpriteRenderer.addShape((byte) 2, playerX - 1, playerY + 3, 20, 10, 0, 360, true,
				36, 12835, playerY);
		SpriteRenderer.addImageBytes(GameCanvas.variant == 0 ? 61 : 62, playerX + heroOffsetsX[walkStep], playerY,
				playerFrames[frameSequence[walkStep]], 36, !heroMirrored ? (byte) 0 : 1, playerY);
	}

	/**
	 * Applies the step only when SpriteRenderer.rectsOverlap reports an overlap between the hero's current
	 * frame box and a region. For the current phase, one side of that region is reduced by the
	 * frame's width or height.
	 */
	public void movePlayer(int dx, int dy) {
		byte w = playerFrames[frameSequence[walkStep]][2];
		byte h = playerFrames[frameSequence[walkStep]][3];
		if (SpriteRenderer.rectsOverlap(playerX, playerY, w, h,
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
		SpriteRenderer.addText((byte) 4, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 33, 0xFFFFFF, 50);
		SpriteRenderer.addText((byte) 4, "\u662f", 10, 305, 33, 0xFFFFFF, 50);
		SpriteRenderer.addText((byte) 4, "\u5426", 230, 305, 33, 0xFFFFFF, 50);
	}

	public void initGameData() {
		// Hero type 0 starts at stage 0 with mapPointIndex 0; any other type starts at stage 13 with
		// mapPointIndex 1.
		if (GameCanvas.variant == 0) {
			GameCanvas.stage = 0;
			mapPointIndex = 0;
		} else {
			GameCanvas.stage = 13;
			mapPointIndex = 1;
		}

		GameCanvas.player.level = 1;
		GameCanvas.player.experience = 0;
		GameCanvas.player.gold = 0;
		GameCanvas.player.nextExp = 50;
		GameCanvas.player.upgradePoints = 0;

		int i1 = 0;
		// The inventory grid and then the equipmentBag grid are cleared completely before the starting
		// item, unlocks and equipment are written. Clearing afterwards would wipe inventory[0].
		while (true) {
			if (i1 >= GameCanvas.player.inventory.length) {
				int i2 = 0;
				while (true) {
					if (i2 >= GameCanvas.player.equipmentBag.length) {
						GameCanvas.player.inventory[0][0] = 1;
						GameCanvas.player.inventory[0][1] = 10;
						GameCanvas.player.inventory[0][2] = 5;
						this.game.hotkeys[0][1] = 0;
						GameCanvas.player.upgrades = new byte[] { 1, 1, 1, 1 };
						GameCanvas.player.upgradeProgress = new byte[][] { { 0, 5, 0, 0 }, { 0, 5, 0, 0 },
								{ 0, 20, 0, 20 }, { 0, 20, 0, 20 } };
						GameCanvas.player.skillsLearned = new byte[][] { { 1, 0, 0, 1, 0, 0 }, { 1, 0, 0, 1, 0, 0 } };
						this.game.hotkeys[1][0] = 0;
						this.game.hotkeys[2][0] = 3;
						// Called last, after level is set to 1, so that it applies level 1 to the
						// state just reset.
						GameCanvas.player.setLevelStats(GameCanvas.player.level);
						break;
					}

					int i3 = 0;
					while (true) {
						if (i3 >= GameCanvas.player.equipmentBag[i2].length) {
							i2++;
							break;
						}
						GameCanvas.player.equipmentBag[i2][i3] = 0;

						i3++;
					}
				}
				break;
			}

			int i2 = 0;
			while (true) {
				if (i2 >= GameCanvas.player.inventory[i1].length) {
					i1++;
					break;
				}
				GameCanvas.player.inventory[i1][i2] = 0;

				i2++;
			}
		}
	}

	/*
	 * Runs a timed, auto-scrolling minigame and its intro on an MIDP canvas. advanceIntro draws a
	 * loading bar on each call until initStageData reports done, then switches to screen 2, while
	 * paintIntro slides a banner and two panels into place before doing the same. paintMinigame is called
	 * once per frame: it draws the HUD and, while active is set, scrolls the camera, moves and tests
	 * the courseObjects rows, and applies gravity to the player's vertical position, heroY. Once time runs
	 * out, lives run out or the player touches the line below the screen, runOver is set, pickups turn
	 * into gold, and after a delay every field is reset for the next run. handleMinigameKey starts a rise,
	 * but only while runOver is false.
	 */
	// Animation counters and misc.
	byte introPhase;
	byte coinFrame;
	/**
	 * Pickups gathered this run; the end sequence turns each one into 5 gold, one per frame.
	 */
	byte collected;
	byte endDelay;
	/**
	 * Frame counter for the countdown; it wraps at 10.
	 */
	byte timerTicks;

	/**
	 * riseSpeed and fallSpeed are the rise and fall speeds, and heroY is the player's screen y;
	 * heroY starts at 110 and is restored to it on reset.
	 */
	int heroY=110;
	int playerOffsetX;
	boolean  rising;

	byte hitFlash;
	boolean introMusicStarted;



	/** Performs one step of the intro loading sequence. */
	public void advanceIntro() {
		TileMap.setCamera(0, 0);
		SpriteRenderer.addFilledBox((byte)1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 10);
		// The bar grows by a sixth of the 240 px width per step, so at loadStep 3 it is 3 * 240 /
		// 6 = 120 px wide.
		SpriteRenderer.addFilledBox((byte)1, TileMap.cameraX, TileMap.cameraY+200, loadStep * 240 / 6, 1, true, 20, 0xFF0000, 11);
		// loadStep is cleared before the switch so that a later intro starts again from an empty
		// bar.
		if (initStageData()) {
			loadStep = 0;
			setScreen((byte)2);
		} else {
			loadStep++;
		}
	}

	/** Renders the intro screen showing a rolling background. */
	public void paintIntro(Graphics graphics) {
		if (soundOn && !introMusicStarted) {
			introMusicStarted = true;
			musicPlayer.play(0);
		}
		TileMap.setCamera(0, 0);
		// The banner rises 15 px per frame, 0, -15 and so on to -120, which takes 8 frames before
		// the panels start to move.
		if (bannerY > -109) {
			bannerY -= 15;
		} else {
			if (-69 + leftPanelOffset < 141) {
				leftPanelOffset += 15;
			}
			if (293 - rightPanelOffset > 17) {
				rightPanelOffset += 15;
			} else {
				if (centerY < 178) {
					centerY += 15;
				} else {
					// After centerY passes 178 the image bounces back 15 px, then down 2 px, and
					// on the third frame the screen changes.
					switch (introPhase) {
						case 0:
							centerY -= 15;
							introPhase = 1;
							break;
						case 1:
							centerY += 2;
							introPhase = 2;
							break;
						case 2:
							setScreen((byte)2);
							finished = true;
							break;
						default:
							break;
					}
				}
				SpriteRenderer.addImage(54, 58, centerY, 36, (byte)0, 12);
			}
			SpriteRenderer.addImageRegion(68, -53 + leftPanelOffset, 270, 0, 0, 69, 157, 36, (byte)0, 11);
			SpriteRenderer.addImageRegion(67, 309 - rightPanelOffset, 282, 0, 0, 53, 173, 36, (byte)0, 11);
		}
		SpriteRenderer.addImage(53, 0, 0 + bannerY, 20, (byte)0, 10);
	}


	/** Renders a minigame frame. */
	public void paintMinigame() {

		byte[][] coinFrames = {{0, 0, 15, 15}, {15, 0, 12, 15}, {27, 0, 4, 15}};
		byte[] coinOffsetsX = {0, 1, 4};
		byte[] hazardOffsetsX = {-19, -25, -19};
		TileMap.drawRepeatingLayer(6, TileMap.cameraY, 10, 4, true);
		SpriteRenderer.addImage(84, TileMap.cameraX +(25+playerOffsetX), TileMap.cameraY + (heroY-31),36, (byte)0, 20);
		SpriteRenderer.addImage(111, TileMap.cameraX + 5, TileMap.cameraY + 20,
				36, (byte) 0, 1001);
		game.drawNumber( timeLeft , TileMap.cameraX + 60, TileMap.cameraY + 20, digitGlyphs,47, 1001);
		coinFrame++;
		coinFrame %= coinFrames.length;
		SpriteRenderer.addImageBytes(72, TileMap.cameraX + SCREEN_WIDTH - 50 + coinOffsetsX[coinFrame], TileMap.cameraY + 20,
				coinFrames[coinFrame], 36, (byte) 0, 1001);
		SpriteRenderer.addImageRegion(47, TileMap.cameraX + SCREEN_WIDTH- 35 , TileMap.cameraY + 20,
				99, 0, 7, 12, 36, (byte) 0, 1001);
		SpriteRenderer.addImageRegion(47, TileMap.cameraX + SCREEN_WIDTH- 35, TileMap.cameraY + 20,
				99, 0, 7, 12, 36, (byte) 1, 1001);
		game.drawNumber( collected , TileMap.cameraX + SCREEN_WIDTH-15, TileMap.cameraY +20, digitGlyphs,47, 1001);

		if (GameCanvas.variant == 0) {
			SpriteRenderer.drawFrames((byte) 86, TileMap.cameraX + 30 + playerOffsetX, TileMap.cameraY + heroY, this.heroMirrored, GameCanvas.clips, GameCanvas.frames[5], 20);
		}else{
			SpriteRenderer.drawFrames((byte) 87, TileMap.cameraX + 30 + playerOffsetX, TileMap.cameraY + heroY, this.heroMirrored, GameCanvas.clips, GameCanvas.frames[9], 20);
		}



		if(! active )return;



		// At one step per 10 frames, the starting value of 45 lasts 450 frames.
		if (++timerTicks >= 10) {
			timerTicks = 0;
			timeLeft--;
			if (timeLeft <= 0) {
				timeLeft = 0;
			}
		}
		if(!SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+heroY - 15, 29, 45, TileMap.cameraX, TileMap.cameraY+SCREEN_HEIGHT+25, 240, 1) &&  timeLeft > 0 && !runOver){
			TileMap.cameraX +=8;
			for (int i = 0; i < courseObjects.length; i++) {
				// State 0 is a pickup, 1 is a hazard, and -1 means already taken, so that row is
				// skipped.
				if (courseObjects[i][2] == 0) {
					courseObjects[i][3]++;
					courseObjects[i][3] %= coinFrames.length;
					SpriteRenderer.addImageBytes(72, courseObjects[i][0] + coinOffsetsX[courseObjects[i][3]],
							courseObjects[i][1] + TileMap.cameraY, coinFrames[courseObjects[i][3]], 36, (byte) 0, 1001);
					if (SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+heroY - 15, 29, 45,
							courseObjects[i][0] + coinOffsetsX[courseObjects[i][3]],
							courseObjects[i][1] + TileMap.cameraY, 12, 12)) {
						collected++;
						courseObjects[i][2] = -1;
					}
				}else if (courseObjects[i][2] == 1) {
					byte[] bossFrames = {0, 1, 2};
					short[][] hazardRegions = {{0, 0, 19, 18}, {0, 18, 30, 22}, {30,
							0, 24, 33}, {31, 33, 12, 6}, {44, 33, 11, 6},
							{58, 0, 24, 54}, {82, 0, 16, 31}, {83, 32, 13, 21},
							{0, 40, 21, 22}, {21, 40, 25, 11}, {21, 51, 37, 20},
							{58, 54, 21, 25}, {79, 54, 27, 29}, {0, 62, 11, 16},
							{0, 78, 29, 27}, {29, 71, 29, 26}, {58, 83, 4, 11},
							{62, 83, 50, 15}, {29, 99, 34, 8}, {64, 99, 29, 18}};
					short[][] hazardFrames = {{0, 0, -4, 41, 0, 13, 19, -8,
							30, 0, 1, 30, 0, 0, 0}, {9, 0, -15, 51, 0, 14,
							25, 0, 22, 0, 10, 39, -17, 0, 0}, {8, 0, -19,
							31, 0, 15, 19, 0, 4, 0, 2, 28, -19, 0, 0}, {11,
							0, -28, 40, 0, 12, 20, -10, 14, 0, 6, 30, -32,
							15, 0, 7, 46, -37, 2, 0, 16, 16, -12, 41, 0, 3,
							49, -19, 0, 0, 4, 26, 0, 24, 0}, {5, 0, 0,
							0, 0}, {17, 4, -26, 0, 0, 18, 0, -18, 20, 0,
							19, 0, 0, 25, 0}};
					courseObjects[i][3]++;
					courseObjects[i][3] %= coinFrames.length;
					SpriteRenderer.drawFrames((byte) 30, courseObjects[i][0] + hazardOffsetsX[courseObjects[i][3]],
							courseObjects[i][1] + TileMap.cameraY, this.heroMirrored, hazardRegions, hazardFrames[bossFrames[courseObjects[i][3]]], 1001);
					if (SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+heroY - 15, 29, 45,
							courseObjects[i][0] + hazardOffsetsX[courseObjects[i][3]],
							courseObjects[i][1] + TileMap.cameraY, 76, 37)) {
						// A hit at zero lives ends the run; otherwise a life is lost only when no
						// flash is running, which gives 15 frames of immunity after each hit.
						if (lives <= 0) {
							runOver =true;
						} else if (hitFlash == 0) {
							lives--;
							hitFlash =15;
						}
					}
				}
			}
		}else{
			runOver =true;
			if (timeLeft <= 0) {
				playerOffsetX += 8;
				fallSpeed =0;
				riseSpeed =0;
			} else {
				fallSpeed =10;
				riseSpeed =1;
				rising =false;
			}
			// One pickup is paid out per frame, so 4 pickups take 4 frames and add 20 gold, after
			// which endDelay counts 21 more frames.
			if(collected > 0){
				this.game.player.gold+=5;
				collected--;
			}else{
				endDelay++;
			}
			SpriteRenderer.addImageBytes( 72, TileMap.cameraX+30+ coinOffsetsX[coinFrame],
					TileMap.cameraY+80, coinFrames[coinFrame], 36, (byte) 0, 1001);
			game.drawNumber( collected, TileMap.cameraX+100, TileMap.cameraY+80, digitGlyphs,47, 1001);
			SpriteRenderer.addImage(46,TileMap.cameraX+30,TileMap.cameraY+140,36, (byte)0,11);
			game.drawNumber(this.game.player.gold, TileMap.cameraX+100, TileMap.cameraY+140, digitGlyphs,47, 11);

			if (endDelay > 20) {
				setScreen((byte)15);
				if(GameCanvas.variant == 0) {
					GameCanvas.stage =81;
				}else{
					GameCanvas.stage =12;
				}
				// The next stage depends on variant; every field changed during the run is put
				// back to its starting value here.
				this.game.sceneTable[14][7] = 1;
				runOver = false;
				riseSpeed = 1;
				fallSpeed = 1;
				heroY = 110;
				rising = false;

				timerTicks = 0;
				timeLeft = 45;

				collected = 0;
				endDelay = 0;

				playerOffsetX=0;
				lives=3;
			}
		}

		if(hitFlash > 0){
			// A red overlay is drawn only on the odd values 9 down to 1, which makes the screen
			// blink during the last frames of the flash.
			if (hitFlash == 1 || hitFlash == 3 || hitFlash == 5 || hitFlash == 7 || hitFlash == 9){
				SpriteRenderer.addFilledBox((byte)1, TileMap.cameraX- 8, TileMap.cameraY, 240,
						320, false, 20, (0xff << 16) | (0x00 << 8) | 0x00, 1000);
			}
			hitFlash--;
		}
		for(int i=0;i<(lives);i++) {
			SpriteRenderer.addImage(41, TileMap.cameraX+(10+i*10),TileMap.cameraY+40,36, (byte)0, 1001);
		}

		//角色重力
		if(!rising){
			// Fall speed doubles, 1, 2, 4, 8, then stops at 10. During a rise it stays at the 1
			// set by the key, while the rise speed doubles the same way, so heroY changes by -1,
			// -3, -7 and then -9 each frame.
			fallSpeed += fallSpeed;//下落增量
			if (fallSpeed >= 10) {
				fallSpeed = 10;
			}
		}else{
			riseSpeed += riseSpeed;//上升减量
			if (riseSpeed >= 10) {
				riseSpeed = 10;
			}
		}

		if(rising){
			// Upward movement stops while the player's box touches the top line of the screen.
			if(!SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+heroY - 15, 29, 45,
					TileMap.cameraX, TileMap.cameraY, 240, 1) ){
				heroY +=  fallSpeed - riseSpeed;
			}
		}else{
			heroY +=  fallSpeed - riseSpeed;
		}

	}



	/** Handles key press events. */
	public void handleMinigameKey(int key) {
		switch (key) {
			case Canvas.KEY_NUM5:
			case KEY_FIRE:
				// Both speeds are reset to 1 so that every rise starts slowly, however fast the
				// player was falling.
				if(!runOver){
					fallSpeed =1;
					riseSpeed =1;
					rising =true;

				}
				break;
			default:
				break;
		}
	}
}
