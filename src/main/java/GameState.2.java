/*
 * Drives the game's screens as a Canvas whose static byte `state` picks what each `paint` call
 * draws. Each paint first updates the game state's upgrades and bumps the shared `frame` counter,
 * then shows a splash, menu, world view, prompt or other screen, and finally calls `drawSorted`.
 * In states 10 and 12 a dialog panel or choice box is drawn over everything else. Dialog text is
 * loaded into parallel arrays indexed by message (`menuState`) and page (`dialogIndex`).
 * `drawDialogPanel` scrolls through them and, after the last line of the last page, hands off to
 * `advanceScript` or `applyStoryEvent`, depending on `game.variant`. The statics `page`, `frame`,
 * `gold` and `frameCounter` are reused by several screens, so each screen depends on the counters
 * being reset when it is entered.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas  {
	protected static final Font defaultFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final int NONE = -1;
	public static final byte MARKER = 55;
	protected static final byte MENU_LOAD_ARCHIVE = 0x01;                          
	protected static final byte MENU_EXIT = 0x05;                       
	protected static final byte STATE_STORY_DIALOG = 0x0a;                 
	protected static final byte MODE_HELP = 0x11;                      
	protected static final byte STATE_20 = 0x14;                    
	static MidiPlayer musicPlayer;
	String[] choices;
	/** 状态 */
	static byte state = -3, nextState = -3;
	/** 页 */
	static int page = 0;
	/** 帧 */
	public static int frame = 0;
	/** 实例 */
	GameCanvas game;
	/**
	 * Title loading-bar step. The bar is introTimer * 240 / 15 px wide, so step 15 fills all 240
	 * px and step 1 triggers the menu setup.
	 */
	byte introTimer;
	/**
	 * Type byte per [message][page]. It selects the item sprite and the portrait row in
	 * layoutTable, and types 0, 2, 3 and 4 draw no item.
	 */
	byte[][] dialogTypes;
	String[][] dialogTexts;
	/**
	 * Source regions as {x, y, w, h}: row 0 holds item sprites and row 1 holds dialog portraits,
	 * both indexed by dialog type.
	 */
	short[][][] layoutTable;
	/**
	 * Typewriter character counter, capped at twice the speed so that two chunks can be revealed.
	 */
	byte menuIndex;
	/**
	 * In drawTypewriterText it selects which speed-sized chunk of the text appears on the first
	 * line.
	 */
	static int gold = 0;
	/**
	 * Index of the first dialog line shown in the panel. It advances one line per finished scroll.
	 */
	static int frameCounter;
	static byte menuState;
	static byte dialogIndex;
	/**
	 * While true, the dialog panel scrolls one 5 px step per paint. Each exit path clears it.
	 */
	boolean dirty;
	boolean actionPending;	                        
	/** 客服联系方式 */
	private static final String[] supportContacts = {
		"客服电话：", "010-00000000",
		"客服邮箱：", "help@staff.", "mail.example"};	
	/**
	 * When set during gameplay (state 7), that frame's world is drawn and then the state switches
	 * to pause (9).
	 */
	boolean enabled = false;
	boolean waiting;
	short[][] scores = new short[3][9];
	/**
	 * advanceScript zeroes column 3 of several rows here as story events complete.
	 */
	short[][] flags;
	byte buttonStyle;
	byte[] buffer;
	byte[][] pendingFlag;
	
	static final byte MAX_LEVEL = 15;  
	boolean flagInt;
	boolean blocked;
	boolean ready;

	protected void paint(Graphics g) {
		// Runs on every paint whatever the state, so upgrade updates continue during menus and
		// splashes too.
		game.state.updateUpgrades();
		frame++;
		g.setFont(defaultFont);
		switch (state) {
			case -3:
				drawSplash(g, state);
				break;
			case -2:
				drawSplash(g, state);
				break;
			case -1:
				drawSplash(g, state);
				break;
			case 0:
				drawSplash(g, state);
				break;
			case 1:
				// Shifts the origin by minus the camera. The draw methods add TileMap.cameraX/Y
				// back, so their output lands at fixed screen positions.
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawTitleScreen(g);
				break;
			case 2:
				game.screen.setCamera(0, 0);
				nextState = 2;
				fillScreen(g, 0);
				drawMenu();
				break;
			case 4:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				drawSubScreen(g);
				break;
			case 5:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				drawHelpScreen(g);
				break;
			case 6:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				drawAboutScreen(g, game.screen.cameraX, game.screen.cameraY);
				break;
			case 7:
				nextState = 7;
				game.updateWorld();
				game.drawWorld(g);
				// Checked after the world is drawn, so the paused frame shows the latest world
				// state.
				if (enabled)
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
			case 10:
			// In dialog (10) and choice (12) states the world is still drawn. Their overlays are
			// painted after drawSorted at the end of paint.
			case 12:
				game.state.setState((byte) 9);
				game.state.update();
				game.drawWorld(g);
				break;
			case 11:
				game.drawWorld(g);
				break;
			case 14:
				// Only stage 83 paints through paintGame here. Every other stage advances the game
				// state before the world and the stage intro are drawn.
				if (game.stage == 83)
					paintGame();
				else
					game.state.update();
				game.drawWorld(g);
				drawStageIntro(g);
				break;
			case 15:
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				drawCircleWipe(g);
				break;
			case 16:
				game.state.update();
				game.drawWorld(g);
				// Variant 0 uses handleChoiceTouch's per-stage rules, and any other variant uses
				// handleMenuTouch.
				if (game.variant == 0)
					handleChoiceTouch(g);
				else
					handleMenuTouch();
				break;
			case 17:
				advanceIntro();
				break;
			case 18:
				game.screen.setCamera(0, 0);
				g.translate(-TileMap.cameraX, -TileMap.cameraY);
				fillScreen(g, 0);
				scrollCredits();
				break;
			case 19:
				game.updateWorld();
				game.drawWorld(g);
				tick();
				break;
			case 20:
				g.translate(-game.screen.cameraX, -game.screen.cameraY);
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
				paintGame();
				break;
			case 29:
				drawTopBar();
				break;
			case 32:
				drawMainMenu(0, 0);
				break;
			case 33:
				drawSoundPrompt(g);
				break;
			case 37:	
				paintIntro(g);
				game.screen.setCamera(0, 0);
				break;
			default:
				break;
		}
		// Runs after every state's drawing, which is why the dialog and choice overlays below are
		// drawn after it to stay on top.
		drawSorted(g); 
		if (state == 10) {
			drawDialogPanel(g, game.screen.cameraX, game.screen.cameraY);
		}
		if (state == 12) {
			drawChoiceBox(g, choices, dialogTypes[menuState][dialogIndex]);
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
		SpriteRenderer.drawCursor(69, 50 + TileMap.cameraX + j, 80 + 20 * page + TileMap.cameraY, 20, (byte) 0, 10);
	}

	/**
	 * Called once per paint in state 19. The comparison is ==, so page must be below 20 on entry
	 * for the switch to state 15 to fire.
	 */
	public void tick() {
		// Sub-states 21 and 9 are both forced to 21 and the hidden flag is cleared.
		if (this.game.state.subState == 21 || this.game.state.subState == 9) {
			game.state.hidden = false;
			game.state.setState((byte) 21);
		}
		page++;
		if (page == 20) {
			setScreen((byte) 15);
		}
	}

	/**
	 * Used when game.variant is non-zero. Stage 13 sets pendingFlag while actor 0's column 11 is
	 * 0, and every stage returns to gameplay (state 7, sub-state 9) once the hero overlaps a 50x50
	 * box.
	 */
	private void handleMenuTouch() {
		switch (this.game.stage) {
			case 13:
				if (game.actorTable[0][11] == 0) {
					game.pendingFlag = true;
				} else {
					game.pendingFlag = false;
				}
				if (game.loaded && game.state.subState != 21) {
					game.state.setState((byte) 21);
				}
				// The test box sits at x 100 and at the hero's own y. The default case uses x 80
				// instead.
				if (SpriteRenderer.rectsOverlap(game.state.heroX, game.state.heroY, game.state.heroW, game.state.heroH, 100, game.state.heroY, 50, 50)) {
					game.loaded = false;
					setScreen((byte) 7);
					game.state.setState((byte) 0x09);
				}
				break;
			default:
				if (game.loaded && game.state.subState != 21) {
					game.state.setState((byte) 21);
				}
				if (SpriteRenderer.rectsOverlap(game.state.heroX, game.state.heroY, game.state.heroW, game.state.heroH, 80, game.state.heroY, 50, 50)) {
					game.loaded = false;
					setScreen((byte) 7);
					game.state.setState((byte) 0x09);
				}
				break;
		}
	}

	/**
	 * Used when game.variant is 0. Stage 82 returns to gameplay at once with pendingFlag set, and
	 * stage 0 sets pendingFlag when actor 4's column 11 is 0 or actor 6's is 1.
	 */
	private void handleChoiceTouch(Graphics g) {
		switch (this.game.stage) {
			case 82:
				game.loaded = false;
				game.pendingFlag = true;
				setScreen((byte) 7);
				game.state.setState((byte) 0x09);
				break;
			case 0:
				if (game.actorTable[4][11] == 0 || game.actorTable[6][11] == 1) {
					game.pendingFlag = true;
				} else {
					game.pendingFlag = false;
				}
				if (game.loaded && game.state.subState != 21) {
					game.state.setState((byte) 21);
				}
				if (SpriteRenderer.rectsOverlap(game.state.heroX, game.state.heroY, game.state.heroW, game.state.heroH, 100, game.state.heroY, 50, 50)) {
					game.loaded = false;
					setScreen((byte) 7);
					game.state.setState((byte) 0x09);
				}
				break;
			default:
				if (game.loaded && game.state.subState != 21) {
					game.state.setState((byte) 21);
				}
				if (SpriteRenderer.rectsOverlap(game.state.heroX, game.state.heroY, game.state.heroW, game.state.heroH, 80, game.state.heroY, 50, 50)) {
					game.loaded = false;
					setScreen((byte) 7);
					game.state.setState((byte) 0x09);
				}
				break;
		}
	}


	/**
	 * Shows a red progress line at y 200 that grows by 16 px per paint. The first step calls
	 * initMenuState. Later steps poll game.changeState(), and a true result moves to state 14,
	 * resets the timer and updates the sound.
	 */
	private void drawTitleScreen(Graphics g) {
		fillScreen(g, 0);
		introTimer++;
		SpriteRenderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 10);
		SpriteRenderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY + 200, introTimer * 240 / 15, 1, true, 20, 0xff0000, 11);
		if (introTimer == 1) {
			initMenuState();
		} else if (game.changeState()) {
			setScreen((byte) 14);
			introTimer = 0;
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
					dis.read(message);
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
					dis.read(message);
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
	public void drawItemSprite(Graphics g, int characterX, int itemY, int item) {
		if(item != 0 && item != 2 && item != 3 && item != 4)
		SpriteRenderer.drawImageRegion(g, 109, characterX + 240 - 4, itemY + 320 - 42, layoutTable[0][item][0], layoutTable[0][item][1], layoutTable[0][item][2],
				layoutTable[0][item][3], Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	/**
	 * The middle strip is 176 * deltaY / 8 px wide and centred at x + 120. Each 6 px end cap sits
	 * half that width away, so they frame it: deltaY 8 gives 176 px with caps at 120 ± 88.
	 */
	public void drawProgressBar(Graphics g, int deltaY, int screenW, int screenH) {
		SpriteRenderer.drawImageRegion(g, 17, screenW + 120, screenH, 6, 0, 176 * deltaY / 8, 54, Graphics.BOTTOM | Graphics.HCENTER, 0);
		SpriteRenderer.drawImageRegion(g, 17, screenW + 120 - deltaY * 176 / 16, screenH, 0, 0, 6, 54, Graphics.BOTTOM | Graphics.RIGHT, 0);
		SpriteRenderer.drawImageRegion(g, 17, screenW + 120 + deltaY * 176 / 16, screenH, 234, 0, 6, 54, Graphics.BOTTOM | Graphics.LEFT, 0);
	}

	/**
	 * Each call reveals one more character of text[row][1], in chunks of speed characters starting
	 * at chunk gold. Example with speed 10, a 25-character text and gold 0: after 5 calls line one
	 * shows chars 0–4. After 15 calls line one shows 0–9 and line two shows 10–14. Line two
	 * appears only while a further chunk exists: ceil(25 / 10) = 3 chunks, so gold must be below
	 * 2.
	 */
	public void drawTypewriterText(int x, int y, String[][] text, int row, int color, int speed) {
		menuIndex = (byte) Math.min(++menuIndex, speed * 2);
		int textLength = text[row][1].length();
		SpriteRenderer.drawTextLine((byte) 4, text[row][1].substring(Math.min(gold * speed, textLength), Math.min(textLength, gold * speed + Math.min(menuIndex, speed))), x + 20, y - 20, Graphics.BOTTOM | Graphics.LEFT, color, 11);
		if (menuIndex >= speed && gold < ((text[row][1].toCharArray().length + speed - 1) / speed - 1)) {
			SpriteRenderer.drawTextLine((byte) 4, text[row][1].substring(Math.min((gold + 1) * speed, textLength), Math.min(textLength, (gold + 1) * speed + Math.min(menuIndex - speed, speed))), x + 20, y, Graphics.BOTTOM | Graphics.LEFT, color, 5001);
		}
	}

	/**
	 * Draws the item sprite, the panel image, the portrait centred in a 60 px slot as x + (60 - w)
	 * / 2, and a blinking arrow. It then splits the current page into 7-character lines.
	 */
	public void drawDialogPanel(Graphics g, int deltaX, int deltaY) {
		drawItemSprite(g, deltaX, deltaY, dialogTypes[menuState][dialogIndex]);
		g.drawImage(SpriteRenderer.getImage(17), deltaX, deltaY + 320, Graphics.BOTTOM | Graphics.LEFT);
		SpriteRenderer.drawImageRegion(g, 73, deltaX + (60 - layoutTable[1][dialogTypes[menuState][dialogIndex]][2]) / 2, deltaY + 320 - 45, layoutTable[1][dialogTypes[menuState][dialogIndex]][0],
				layoutTable[1][dialogTypes[menuState][dialogIndex]][1], layoutTable[1][dialogTypes[menuState][dialogIndex]][2], layoutTable[1][dialogTypes[menuState][dialogIndex]][3], Graphics.BOTTOM | Graphics.LEFT, 0);
		SpriteRenderer.drawImageRegion(g, 19, deltaX + 240 - 9, deltaY + 320 - ((frame / 2 % 2 == 0) ? 8 : 7), (frame / 2 % 2 == 0) ? 14 : 0, 0, 14, 12,
				Graphics.BOTTOM | Graphics.RIGHT, 0);
		g.setColor(16777215);
		g.setFont(defaultFont);
		Vector vector = splitText(dialogTexts[menuState][dialogIndex], 7);
		int lines = vector.size();
		// Scroll step: it clips to the 40 px text strip and draws three lines raised by page * 5
		// px, so the third line slides in from below.
		if (dirty) {
			g.setClip(deltaX, (deltaY + 320) - 39, 240, 40);
			for (int i = frameCounter; i < frameCounter + 2 + 1; i++) {
				if (i <= lines - 1) {
					g.drawString((String) vector.elementAt(i), deltaX + 10, (((deltaY + 320) - 39) + ((i - frameCounter) * 18)) - page * 5, Graphics.TOP | Graphics.LEFT);
				}
			}
			// On the last page, once no line follows the top visible one, the end-of-dialog event
			// runs according to the variant.
			if (dialogIndex >= dialogTexts[menuState].length - 1) {
				if (frameCounter + 1 > lines - 1) {
					if (this.game.variant == 0) {
						applyStoryEvent();
					} else {
						advanceScript();
					}
					dirty = false;
					return;
				}
			} else if (frameCounter + 1 >= lines) {
				dialogIndex++;
				frameCounter = 0;
				page = 0;
				dirty = false;
				return;
			}
			page++;
			// After four 5 px steps the text has moved about one 18 px line. If dialog continues,
			// frameCounter advances and scrolling stops until dirty is set again.
			if (page >= 4) {
				dirty = false;
				if (dialogIndex >= dialogTexts[menuState].length - 1) {
					if (frameCounter + 1 > lines - 1) {
						if (this.game.variant == 0) {
							applyStoryEvent();
						} else {
							advanceScript();
						}
						dirty = false;
						page = 0;
						return;
					}
					frameCounter++;
				} else {
					if (frameCounter + 1 >= lines) {
						dialogIndex++;
						frameCounter = 0;
						page = 0;
						dirty = false;
						return;
					}
					frameCounter++;
				}
				dirty = false;
			}
			return;
		}
		// Static view: the two lines from frameCounter are drawn without offset.
		for (int i = frameCounter; i < frameCounter + 2; i++) {
			if (i <= lines - 1) {
				g.drawString((String) vector.elementAt(i), deltaX + 10, (((deltaY + 320) - 39) + ((i - frameCounter) * 18)), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**对话结束事件*/
	public void advanceScript() {
		// Runs once per finished message, keyed by message index. The common pattern marks actor
		// n's column 11 as 1 and actor n + 1's as -1, handing progress to the next actor. Messages
		// 48 and 58 instead open a two-option choice box (state 12).
		switch (menuState) {
			case 45:
				this.game.actorTable[0][11] = -1;
				this.game.loaded = false;
				break;
			case 46:
				this.game.actorTable[0][11] = 1;
				this.game.actorTable[1][11] = -1;
				flags[4][3]=0;
				break;
			case 47:
				this.game.actorTable[1][11] = 1;
				this.game.actorTable[2][11] = -1;
				flags[7][3]=0;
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
				this.game.loaded = false;
				this.game.sceneTable[12][5] = 0;
				break;
			case 54:
				this.game.actorTable[4][11] = 1;
				this.game.actorTable[5][11] = -1;
				break;
			case 55:
				this.game.actorTable[5][11] = 1;
				this.game.actorTable[6][11] = -1;
				flags[5][3]=0;
				break;
			case 56:
				this.game.sprites[0].actionStep = 3;
				this.game.actorTable[6][11] = -1;
				this.game.sceneTable[15][5] = -1;

				break;
			case 57:
				this.game.sprites[0].actionStep = -1;
				this.game.loaded = true;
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
				flags[6][3]=0;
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
				flags[8][3]=0;
				break;
			case 75:
				this.game.actorTable[9][11] = 1;
				this.game.actorTable[10][11] = -1;
				this.game.sceneTable[18][5] = 0;
				break;
			case 76:
				flags[0][3]=0;
				break;
			default:
				break;
		}
		// pendingFlag is always cleared. Play returns to state 7 unless a choice box was just
		// opened, in which case state 12 is kept so the choice is shown.
		this.game.pendingFlag = false;
		if (state != 12)
			setScreen((byte) 0x07);
	}
}
