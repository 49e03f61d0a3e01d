/*
 * A full-screen MIDP canvas that holds the game's screen-state numbers and draws its non-gameplay
 * screens: splash images, the main menu, scrolling credits and the shop's buy and sell panels. The
 * static state, page, frame and animFrame fields are shared by all of these. setScreen switches
 * the screen and zeroes page, and each timed screen then advances page once per call until it
 * moves on by itself. Almost all drawing goes through SpriteRenderer at positions offset by
 * TileMap.cameraX/cameraY, so the canvas origin follows the camera. The shop reads its item
 * tables, prices and money from the GameCanvas held in game.
 */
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
	static GameMidlet midlet;
	String[] lines;
	String[][] dialogTexts;
	/**
	 * Starts at STATE_SPLASH_FIRST, so the first screen shown is the first splash image.
	 */
	static byte state = -3;
	/**
	 * Despite its name, setScreen stores the state being left here, not the one being entered.
	 */
	static byte nextState = -3;
	/**
	 * Counts calls made on the current screen; setScreen resets it to 0, and drawSplash and
	 * scrollCredits use it as their timer.
	 */
	static int page = 0;
	static int animFrame = 0;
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
	byte menuIndex;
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
	boolean facingRight;
	boolean dialogVisible;
	boolean menuVisible;
	byte direction;
	boolean enabled = false;
	byte screenId;
	byte buyCursor;
	byte cellIndex;
	byte cellColumn;
	byte cellRow;
	boolean dragging;
	byte cellCount;
	boolean blocked;
	byte subCursor;
	boolean selling;
	public byte menuTab;
	boolean confirmOpen;
	boolean promptPending;
	int animTick;
	final static byte MAX_PAGES = 3;
	/**
	 * Three pages of nine shorts each, sized by MAX_PAGES.
	 */
	short scores[][] = new short[MAX_PAGES][9];
	short flags[][];
	byte labelFrames[][];
	byte buttonStyle;
	byte backgroundRects[][];
	byte loadStep;
	byte rowSprites[][];
	byte statIndex;
	final static byte TAB_0 = 0;
	final static byte TAB_1 = 1;
	final static byte TAB_2 = 2;
	final static byte TAB_3 = 3;
	final static byte TAB_4 = 4;
	final static byte TAB_5 = 5;
	final static byte TAB_DEFAULT = 3;
	byte phase = 4;
	byte alignY;
	byte alignX;
	byte anchor;
	boolean facingLeft;
	byte effectData[];
	byte buffer[];
	byte bobOffsets[];
	short playerX;
	short playerY;
	byte playerState;
	byte playerFrames[][];
	byte pageFrames[][];
	byte swayFrames[][];
	byte cellTable[][];
	int bannerY;
	int offsetN;
	int offsetAQ;
	int centerY;
	byte levelIndex;
	final static byte MAX_LEVEL = 15;
	boolean levelCleared;
	int animStepA = 1;
	int animStepB = 1;
	int distance;
	int lineHeight = 110;
	boolean scrolling;
	byte scrollStep;
	byte maxRow = 45;
	byte barLength;
	byte hintIndex;
	byte tipIndex;
	boolean ready;
	short enemies[][];
	byte columns = 3;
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
	 * Zeroes page so the new screen's timers start again, and saves the current state in nextState
	 * before replacing it.
	 */
	public static void setScreen(byte screen) {
		page = 0;
		nextState = state;
		state = screen;
	}

	/**
	 * The two side sprites slide with their offsets: the left one is at x = -53 + offsetN, so
	 * offsetN 53 puts it at x 0, and the right one moves left from x 309 as offsetAQ grows.
	 */
	private void drawBottomButtons() {
		SpriteRenderer.drawSprite(53, 0, 0 + bannerY, 20, (byte) 0, 10);
		SpriteRenderer.drawSprite(54, 58, centerY, 36, (byte) 0, 12);
		SpriteRenderer.drawSprite(68, -53 + offsetN, 270, 0, 0, 69, 157, 36,
				(byte) 0, 11);
		SpriteRenderer.drawSprite(67, 309 - offsetAQ, 282, 0, 0, 53, 173, 36,
				(byte) 0, 11);
	}

	public void drawArrowButtons(int x, int y, int index, int layer) {
		Object none = null;
		// Nothing is drawn on any call where GameCanvas.verifyChecksum19() returns true.
		if (GameCanvas.verifyChecksum19())
			return;
		SpriteRenderer.drawSprite(58, x, y, 33, (byte) 0, layer);
		// Picks a 13-pixel-high strip from the sprite sheet at y = index * 13, so index 2 reads
		// rows 26 to 38.
		SpriteRenderer.drawSprite(64, x, y - 10, 0, index * 13, 49, 13, 33,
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
		SpriteRenderer.drawSprite(126, x - 38 + buttonOffset, y - 17, 3,
				(byte) 1, layer);
		SpriteRenderer.drawSprite(126, x + 38 - buttonOffset, y - 17, 3,
				(byte) 0, layer);
	}

	public void drawMenu() {
		// An identity table, so animFrame must stay within 0 to 5 or the lookup throws
		// ArrayIndexOutOfBoundsException.
		byte[] frameOrder = { 0, 1, 2, 3, 4, 5 };
		drawBottomButtons();
		drawArrowButtons(120, 315, frameOrder[animFrame], 13);
	}

	private void drawItemList() {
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
		SpriteRenderer.drawSprite(69, TileMap.cameraX + 120 - 60 + blinkOffset,
				TileMap.cameraY + 44 + 12 + (animFrame * 25), 36, (byte) 0, 12);
		for (i = 0; i < 7; i++) {
			// Each label comes from the same sheet at source y = i * 13, so the rows must be
			// stored in menu order, 13 pixels apart.
			SpriteRenderer.drawSprite(65, TileMap.cameraX + 93,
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
				SpriteRenderer.drawText((byte) 4, credits[i], SCREEN_WIDTH / 2,
						y + i * 20, 33, 0xffffff, 0);
			}
		} else {
			setScreen(STATE_2);
		}
	}

	private void drawSplash(Graphics graphics, int key) {
		Image image = null;
		// Only the three splash states load an image. Any other key would leave image null, and
		// Graphics.drawImage would then throw NullPointerException.
		switch (key) {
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
		SpriteRenderer.drawSprite(88, 0 + TileMap.cameraX, 0 + TileMap.cameraY,
				20, (byte) 0, 10);
		SpriteRenderer.drawSprite(101, 2 + TileMap.cameraX,
				320 - 10 + TileMap.cameraY, 36, (byte) 0, 11);
		// mode -1: only the two top tabs; mode 0: buy list; mode 1: sell list
		if (mode == -1) {
			for (count = 0; count < 2; count++) {
				SpriteRenderer.drawSprite(98, count * 55 + 9 + TileMap.cameraX,
						15 + TileMap.cameraY, 0, (count) * 13, 27, 13, 20,
						(byte) 0, 13);
				SpriteRenderer.drawSprite(102, count * 55 + 2 + TileMap.cameraX,
						10 + TileMap.cameraY, 20, (byte) 0, ((screenId == count) ? 12
								: 10));
				SpriteRenderer.drawSprite(98, count * 55 + 9 + TileMap.cameraX,
						15 + TileMap.cameraY, 0, count == 0 ? 0 : 65, 27,
						13, 20, (byte) 0, 13);
			}
		} else {
			// The gold total shown is game.state.frameCounter, the same value the red-price tests
			// below compare against.
			SpriteRenderer.drawText((byte) 4, "总钱数:"
					+ game.state.frameCounter + "金", 50 + TileMap.cameraX,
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
			// cellColumn * 25, so cellColumn is the visible row, not the list index.
			SpriteRenderer.drawSprite(69, 2 + TileMap.cameraX
					+ ((confirmOpen) ? 0 : 1 * (blinkOffset)), 50 + 2 + TileMap.cameraY
					+ (cellColumn * 25), 20, (byte) 0, 11);
			// Scratch tables of 14 rows, refilled on every call. Rows that are not filled stay
			// zero or null.
			short tempFrameSprites[][] = new short[5 * 3 - 1][4];
			String tempItemDescriptions[][] = new String[5 * 3 - 1][4];
			if (mode == 0) {
				switch (menuTab) {
				case TAB_0:
					// The buy list for this tab has a fixed size of 6. Its names come from
					// itemDescriptions offset by 10, while its sprites and prices come from
					// collisionMap and frameTimes[2] without that offset.
					cellCount = 6;
					for (i = cellRow; i < cellRow + 4; i++) {
						// Four rows are shown from cellRow onwards, 25 pixels apart, so cellRow is
						// the top of the scrolling window.
						SpriteRenderer.drawSprite(
								50,
								20 + TileMap.cameraX + 0,
								30 + TileMap.cameraY + 20
										+ (i - cellRow) * (25), game.collisionMap[i],
								20, (byte) 0, 11);
						SpriteRenderer
								.drawText((byte) 4,
										game.itemDescriptions[i + 10][0],
										40 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - cellRow)
												* (25), 20, 0, 11);
						// prices the player cannot afford are drawn in red
						SpriteRenderer
								.drawText(
										(byte) 4,
										game.frameTimes[2][i][0] + "",
										120 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - cellRow)
												* (25),
										20,
										((game.state.frameCounter - game.frameTimes[2][i][0]) >= 0 ? 0
												: 0xff0000), 11);
					}
					drawTypewriterText(
							TileMap.cameraX + 4,
							TileMap.cameraY + 16 * 10 + 45,
							game.itemDescriptions,
							(cellIndex + (5 * 2)), 0, 8);
					break;
				case TAB_1:
					cellCount = -1;
					// Builds a compact list of the entries whose price field [4] is positive. For
					// example, if entries 0, 2 and 5 qualify, listIndexes becomes {0, 2, 5},
					// cellCount ends at 2, and their sprites come from frameSprites rows 0, 0 and
					// 1, because three entries share one row (count / 3). If none qualify,
					// cellCount stays -1.
					for (count = 0; count < game.frameTimes[0].length; count++) {
						if (game.frameTimes[0][count][4] > 0) {
							cellCount++;
							listIndexes[cellCount] = (byte) count;
							for (i = 0; i < game.frameSprites[0][count / 3].length; i++) {
								tempFrameSprites[cellCount][i] = game.frameSprites[0][count
										/ 3][i];
							}
							tempItemDescriptions[cellCount][0] = game.itemTexts[0][count][0];
							tempItemDescriptions[cellCount][1] = game.itemTexts[0][count][1];
						}
					}
					for (i = cellRow; i < cellRow + 4; i++) {
						SpriteRenderer.drawSprite(33, 20 + TileMap.cameraX + 0,
								50 + TileMap.cameraY + 0 + row * (25),
								tempFrameSprites[i], 20, (byte) 0, 11);
						SpriteRenderer.drawText((byte) 4, tempItemDescriptions[i][0],
								40 + TileMap.cameraX, 50 + TileMap.cameraY
										+ row * (25), 20, 0, 11);
						SpriteRenderer
								.drawText(
										(byte) 4,
										game.frameTimes[0][listIndexes[i]][4] + "",
										120 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - cellRow)
												* (25),
										20,
										((game.state.frameCounter - game.frameTimes[0][listIndexes[i]][4]) >= 0 ? 0
												: 0xff0000), 11);
						// row counts the drawn lines from 0 for the sprite and name, while the
						// price uses i - cellRow; both give the same offset.
						row++;
					}
					drawTypewriterText(
							TileMap.cameraX + 4,
							TileMap.cameraY + 16 * 10 + 45,
							game.itemTexts[0],
							listIndexes[cellIndex], 0, 15);
					break;
				case TAB_2:
					cellCount = -1;
					for (count = 0; count < game.frameTimes[0].length; count++) {
						if (game.frameTimes[1][count][4] > 0) {
							cellCount++;
							listIndexes[cellCount] = (byte) count;
							// Same compaction as the tab above, but over the second item table,
							// and only the name is copied.
							for (i = 0; i < game.frameSprites[1][count / 3].length; i++) {
								tempFrameSprites[cellCount][i] = game.frameSprites[1][count
										/ 3][i];
							}
							tempItemDescriptions[cellCount][0] = game.itemTexts[1][count][0];
						}
					}
					for (i = cellRow; i < cellRow + 4; i++) {
						SpriteRenderer.drawSprite(33, 20 + TileMap.cameraX + 0,
								50 + TileMap.cameraY + 0 + row * (25),
								tempFrameSprites[i], 20, (byte) 0, 11);
						SpriteRenderer.drawText((byte) 4, tempItemDescriptions[i][0],
								40 + TileMap.cameraX, 50 + TileMap.cameraY
										+ row * (25), 20, 0, 11);
						SpriteRenderer
								.drawText(
										(byte) 4,
										game.frameTimes[1][listIndexes[i]][4] + "",
										120 + TileMap.cameraX,
										50 + TileMap.cameraY + (i - cellRow)
												* (25),
										20,
										((game.state.frameCounter - game.frameTimes[1][listIndexes[i]][4]) >= 0 ? 0
												: 0xff0000), 11);
						row++;
					}
					drawTypewriterText(
							TileMap.cameraX + 4,
							TileMap.cameraY + 16 * 10 + 45,
							game.itemTexts[1],
							listIndexes[cellIndex], 0, 15);
					break;
				}
			} else if (mode == 1) {
				switch (menuTab) {
				case TAB_0:
					count = 0;
					cellCount = -1;
					// cellCount ends one below the number of owned inventory entries (flag [0] ==
					// 1), so it is -1 when nothing is owned.
					for (i = 0; i < game.state.inventory.length; i++) {
						if (game.state.inventory[i][0] == 1) {
							cellCount++;
						}
					}
					for (i = cellRow; i < cellRow + 4; i++) {
						// Rows with flag 0 are skipped, and count advances only for drawn rows, so
						// names and quantities pack upwards past the gaps.
						if (game.state.inventory[i][0] == 1) {
							SpriteRenderer.drawText(
									(byte) 4,
									game.itemDescriptions[game.state.inventory[i][1]][0],
									20 + TileMap.cameraX + 35, 30
											+ TileMap.cameraY + 20
											+ count * (25), 20, 0, 12);
							SpriteRenderer.drawSprite(50,
									20 + TileMap.cameraX + 10,
									30 + TileMap.cameraY + 20
											+ (i - cellRow) * (25),
									game.collisionMap[game.state.inventory[i][1] - (10)],
									20, (byte) 0, 11);

							GameCanvas.drawNumber(game.state.inventory[i][2], TileMap.cameraX + 150,
									TileMap.cameraY + 65 + count * 25, backgroundRects, 47, 11);
							if (cellIndex == i) {
								SpriteRenderer
										.drawText(
												(byte) 4,
												"卖出价格:     "
														+ (game.frameTimes[2][game.state.inventory[i][1] - 10][0] / 2)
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
					cellCount = -1;
					byte lowItems[] = new byte[10];
					// Collects quick-slot ids below 50 into the front of lowItems, shifted down by
					// 30 to index itemTexts[0], and leaves the other positions at -1. Each
					// position is cleared before it can be filled, and writes go only to
					// cellCount, which is never greater than i, so earlier entries survive.
					// quickSlots must have at most 10 entries.
					for (i = 0; i < game.state.quickSlots.length; i++) {
						lowItems[i] = -1;
						if (game.state.quickSlots[i][0] == 1
								&& game.state.quickSlots[i][1] < 50) {
							cellCount++;
							lowItems[cellCount] = (byte) (game.state.quickSlots[i][1] - 30);
						}
					}
					for (i = cellRow; i < cellRow + 4; i++) {
						// Positions marked -1 are skipped. count starts at -1, so the first drawn
						// row lands at offset 0.
						if (lowItems[i] < 0) {
							continue;
						}
						count++;
						SpriteRenderer.drawSprite(33, 20 + TileMap.cameraX + 0,
								30 + TileMap.cameraY + 20 + count * (25),
								game.frameSprites[0][lowItems[i] / 3], 20, (byte) 0, 11);
						SpriteRenderer.drawText((byte) 4, game.itemTexts[0][lowItems[i]][0],
								45 + 20 + TileMap.cameraX, 30 + TileMap.cameraY
										+ 20 + count * (25), 20, 0, 11);
						if (cellIndex == i) {
							SpriteRenderer.drawText(
									(byte) 4,
									"卖出价格:     "
											+ Math.abs(game.frameTimes[0][lowItems[i]][4] / 2)
											+ " 金", 20 + TileMap.cameraX,
									320 - 30 + TileMap.cameraY, 36, 0, 11);
						}
					}
					break;
				case TAB_2:
					count = -1;
					cellCount = -1;
					byte highItems[] = new byte[10];
					// The same compaction for ids from 50 to 69, shifted down by 50 to index the
					// second item table.
					for (i = 0; i < game.state.quickSlots.length; i++) {
						highItems[i] = -1;
						if (game.state.quickSlots[i][0] == 1
								&& game.state.quickSlots[i][1] >= 50
								&& game.state.quickSlots[i][1] < 70) {
							cellCount++;
							highItems[cellCount] = (byte) (game.state.quickSlots[i][1] - 50);
						}
					}
					for (i = cellRow; i < cellRow + 4; i++) {

						if (highItems[i] < 0) {
							continue;
						}
						count++;
						SpriteRenderer.drawSprite(33, 20 + TileMap.cameraX + 0,
								30 + TileMap.cameraY + 20 + count * (25),
								game.frameSprites[1][highItems[i] / 3], 20, (byte) 0, 11);
						SpriteRenderer.drawText((byte) 4, game.itemTexts[1][highItems[i]][0],
								55 + TileMap.cameraX, 30 + TileMap.cameraY
										+ 20 + count * (25), 20, 0, 11);
						if (cellIndex == i) {
							SpriteRenderer.drawText(
									(byte) 4,
									"卖出价格:     "
											+ Math.abs(game.frameTimes[0][highItems[i]][4] / 2)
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
				SpriteRenderer.drawSprite(98, count * 55 + 9 + TileMap.cameraX,
						15 + TileMap.cameraY, 0, 26 + count * 13, 27,
						13, 20, (byte) 0, 13);
				SpriteRenderer.drawSprite(102, count * 55 + 2 + TileMap.cameraX,
						10 + TileMap.cameraY, 20, (byte) 0, (menuTab == count ? 12
								: 10));
			}
			// two-option confirmation box drawn above the list
			if (confirmOpen) {
				// The box is drawn at layers 99 and 100, above the list's layers 11 to 13.
				// buyCursor moves its cursor 25 pixels per option, with two options stacked 22
				// pixels apart.
				SpriteRenderer.drawSprite(69,
						(50 + 4) + TileMap.cameraX + 0 + (1 * blinkOffset),
						100 + 0 + TileMap.cameraY
								+ (buyCursor * 25) - 5 + 0, 36, (byte) 0, 100);
				for (i = 0; i < 2; i++) {
					SpriteRenderer.drawSprite(66, 50 + TileMap.cameraX + 0,
							100 + TileMap.cameraY + 0 + i * (22), 36, (byte) 0, 99);
					SpriteRenderer
							.drawSprite(
									98,
									77 + 0 + TileMap.cameraX + 0,
									96 + 0 + TileMap.cameraY
											+ 0 + (i * 22), i == 0 ? 0 : 13,
									78, 13, 13, 36, (byte) 0, 100);
				}
			}
		}
	}
}
