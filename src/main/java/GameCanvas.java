/*
 * The hub that GameState's screens run the game through. The first instance, built by
 * GameMIDlet.startApp, only starts the MIDlet; the second, built by the GameState constructor,
 * holds the world: the hero (player), the map (tileMap), the sprites spawned from sceneTable, the
 * effect, pickup and shot lists, and the item, quest and story tables that the character screen,
 * the shop and the story events read and change. updateWorld and drawWorld run one frame of
 * play, loadStage loads the stage in stage, and saveGame/loadGame keep a game in a RecordStore.
 * The game's own tables are not part of this repository: the item, equipment, quest, spawn, story
 * actor and world map tables here are plain stand-in values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas {
	static Hero player;
	static TileMap tileMap;
	static int stage;
	/**
	 * The hero chosen on screen 29: 0 starts at stage 0 and reads dialog.dat and role*0.dat, 1
	 * starts at stage 13 and reads dialog1.dat and role*1.dat.
	 */
	static int variant;
	static byte[][] clips;
	static byte[][] frames;
	static byte[][] indents;
	/**
	 * Shots fired by sprites, and the hero's shots in heroShots; entries are {x, y, image, flip,
	 * vx, vy, w, h, damage, age}, with y the bottom edge.
	 */
	static Vector spriteShots = new Vector();
	/**
	 * Entries are {x, y, type, dir, value, age}; drawEffects draws and ages them.
	 */
	static Vector effects = new Vector();
	/**
	 * Attack of the sprite being updated, given to the shots it fires.
	 */
	static int shooterAttack;
	static final String SAVE_NAME = "save";
	GameMIDlet midlet;
	GameState gameState;
	Sprite[] sprites;
	/**
	 * sceneTable row each sprite was spawned from, -1 for a free slot.
	 */
	byte[] spriteRows;
	/**
	 * Quest actors: {quest text, marker, quest-log slot type, stage, dialog on arrival, dialog at
	 * the stage end, 0, 0, 0, 0, 0, progress}. Progress 0 is not started, -1 active, and other
	 * values are set by the story events.
	 */
	byte[][] actorTable;
	byte[][] questLog;
	/**
	 * Spawn rows: {x, y, kind, facing, sightRange, present (0) or absent (-1), speed,
	 * attackType, stage}. The first present row of a stage becomes sprites[0], its story sprite.
	 */
	short[][] sceneTable;
	/**
	 * [0] = {item id - 10, inventory row or -1} for key 0; [1][0] and [2][0] are the skills on
	 * keys 7 and 9.
	 */
	byte[][] hotkeys = {{0, -1}, {0, 0}, {3, 0}};
	/**
	 * [0] weapons (code 30 + row) and [1] armour (code 50 + row): {level, attack or defence,
	 * reach, 0, price, health, energy}; [2] items (id 10 + row): {price}.
	 */
	short[][][] itemStats;
	short[][][] equipmentIcons;
	String[][][] equipmentTexts;
	String[][] itemDescriptions;
	byte[][] itemIcons;
	byte[][] storyItemIcons;
	String[][] skillNames;
	/**
	 * Pickups lying on the map, {x, y, item id, colour}.
	 */
	Vector pickups = new Vector();
	Vector heroShots = new Vector();
	int pickupIndex;
	boolean inputLocked;
	boolean arrivalPending;
	boolean debugMode;
	boolean toWorldMap;
	boolean firePressed;
	boolean keyHeld;
	Random generator = new Random();

	GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Builds the canvas, which builds the hub, starts the frame thread and shows the canvas.
	 */
	public void start() {
		midlet.initGame();
		midlet.showCanvas();
	}

	GameCanvas() {
		gameState = GameState.instance;
		player = new Hero(this);
		tileMap = new TileMap(GameState.SCREEN_WIDTH, GameState.SCREEN_HEIGHT, this);
		sprites = new Sprite[6];
		spriteRows = new byte[sprites.length];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(this);
			sprites[i].setState((byte) 19);
			spriteRows[i] = -1;
		}
	}

	/**
	 * Opens a bundled file by its bare name, read whole so that read(byte[]) always fills.
	 */
	public static InputStream openResource(Class c, String name) {
		InputStream in = c.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static boolean isStatsLocked() {
		return false;
	}

	public static boolean overridesEntityLookup() {
		return false;
	}

	public static boolean skipsStandCheck() {
		return false;
	}

	public static boolean verifyChecksum19() {
		return false;
	}

	public boolean ignoreDamage() {
		return false;
	}

	/**
	 * Uniform in 0..n.
	 */
	public int randomUpTo(int n) {
		return Math.abs(generator.nextInt() % (n + 1));
	}

	/**
	 * Uniform in 0..n-1.
	 */
	public int random(int n) {
		return Math.abs(generator.nextInt() % n);
	}

	public boolean randomAboveFive(int n) {
		return randomUpTo(n) > 5;
	}

	/**
	 * Reads a table written as a short row count, then per row an unsigned byte length and that
	 * many bytes.
	 */
	public byte[][] loadAnimData(String name) {
		DataInputStream in = new DataInputStream(openResource(getClass(), name));
		try {
			byte[][] rows = new byte[in.readShort()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new byte[in.readUnsignedByte()];
				in.readFully(rows[i]);
			}
			return rows;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public void markKeyHeld(int keyCode) {
		keyHeld = true;
	}

	public static void addEffect(int x, int y, byte type, int dir, int unused, int value) {
		effects.addElement(new int[] {x, y, type, dir, value, 0});
	}

	public static void addShot(int x, int y, int imageId, boolean flip, int vx, int vy, int w, int h, int extra, Vector list) {
		list.addElement(new int[] {x, y, imageId, flip ? 1 : 0, vx, vy, w, h, shooterAttack, 0});
	}

	/**
	 * Draws value right-aligned at x, one glyph region per decimal digit.
	 */
	public static void drawNumber(int value, int x, int y, byte[][] glyphs, int imageId, int layer) {
		String digits = String.valueOf(Math.abs(value));
		for (int i = digits.length() - 1; i >= 0; i--) {
			byte[] glyph = glyphs[digits.charAt(i) - '0'];
			x -= glyph[2];
			SpriteRenderer.addImageBytes(imageId, x, y, glyph, 36, (byte) 0, layer);
		}
	}

	/**
	 * The item, equipment, icon and skill tables, and the world map's hero frames, upgrade rows
	 * and quest texts; none of them change during a game.
	 */
	public void loadStageResources() {
		itemStats = new short[3][20][];
		equipmentTexts = new String[2][20][];
		String[] weaponNames = {"木剑", "铁剑", "钢剑", "青铜剑", "精钢剑", "寒铁剑", "玄铁剑", "紫金剑", "赤焰剑", "寒冰剑",
				"雷鸣剑", "风行剑", "龙泉剑", "干将剑", "莫邪剑", "太阿剑", "湛卢剑", "巨阙剑", "鱼肠剑", "轩辕剑"};
		String[] armourNames = {"布衣", "皮甲", "铁甲", "锁子甲", "鳞甲", "青铜甲", "精钢甲", "寒铁甲", "玄铁甲", "紫金甲",
				"赤焰甲", "寒冰甲", "雷鸣甲", "风行甲", "龙鳞甲", "凤羽甲", "金刚甲", "天蚕甲", "麒麟甲", "轩辕甲"};
		// Row i needs level 1 + 2i; the first 14 rows are sold for 100 (i + 1) gold.
		for (int i = 0; i < 20; i++) {
			short price = (short) (i < 14 ? 100 * (i + 1) : 0);
			itemStats[0][i] = new short[] {(short) (1 + 2 * i), (short) (100 + 25 * i), (short) (80 + 4 * i), 0, price, (short) (10 * i), (short) (5 * i)};
			itemStats[1][i] = new short[] {(short) (1 + 2 * i), (short) (50 + 15 * i), 0, 0, price, (short) (20 * i), (short) (10 * i)};
			equipmentTexts[0][i] = new String[] {weaponNames[i], "攻击+" + itemStats[0][i][1] + " 生命+" + itemStats[0][i][5] + " 技力+" + itemStats[0][i][6]};
			equipmentTexts[1][i] = new String[] {armourNames[i], "防御+" + itemStats[1][i][1] + " 生命+" + itemStats[1][i][5] + " 技力+" + itemStats[1][i][6]};
		}
		itemStats[2] = new short[][] {{50}, {150}, {400}, {50}, {150}, {400}, {300}, {0}, {0}, {0}};
		itemDescriptions = new String[20][];
		for (int i = 0; i < 10; i++) {
			itemDescriptions[i] = new String[] {"信物", "剧情所需的物品"};
		}
		itemDescriptions[10] = new String[] {"小还丹", "生命恢复300"};
		itemDescriptions[11] = new String[] {"大还丹", "生命恢复1000"};
		itemDescriptions[12] = new String[] {"九转丹", "生命全部恢复"};
		itemDescriptions[13] = new String[] {"小回气丹", "技力恢复300"};
		itemDescriptions[14] = new String[] {"大回气丹", "技力恢复600"};
		itemDescriptions[15] = new String[] {"九转回气丹", "技力全部恢复"};
		itemDescriptions[16] = new String[] {"地图", "打开世界地图"};
		itemDescriptions[17] = new String[] {"小钱袋", "金钱加300"};
		itemDescriptions[18] = new String[] {"大钱袋", "金钱加1000"};
		itemDescriptions[19] = new String[] {"宝物", "无法使用"};
		// Icons are 20 px cells: five to a row on the item sheets, four on the equipment sheet.
		itemIcons = new byte[10][];
		storyItemIcons = new byte[10][];
		gameState.playerFrames = new byte[10][];
		for (int i = 0; i < 10; i++) {
			itemIcons[i] = new byte[] {(byte) (i % 5 * 20), (byte) (i / 5 * 20), 20, 20};
			storyItemIcons[i] = itemIcons[i];
			gameState.playerFrames[i] = new byte[] {(byte) (i * 12), 0, 12, 20};
		}
		equipmentIcons = new short[2][7][];
		for (int i = 0; i < 7; i++) {
			equipmentIcons[0][i] = new short[] {(short) (i % 4 * 20), (short) (i / 4 * 20), 20, 20};
			equipmentIcons[1][i] = new short[] {(short) (i % 4 * 20), (short) (40 + i / 4 * 20), 20, 20};
		}
		// Four steps of the screen-wide sword dance, drawn from sheet 104.
		player.animFrames = new byte[][] {{0, 0, 34, 48}, {0, 0, 34, 48}, {0, 0, 34, 48}, {0, 0, 34, 48}};
		skillNames = new String[][] {{"剑气", "三叠剑", "剑舞", "飞剑", "三飞剑", "万剑"},
				{"掌风", "连环掌", "狂风掌", "飞镖", "连环镖", "暴雨镖"}};
		gameState.upgradeRows = new byte[4][];
		gameState.questTexts = new String[17][];
		for (int i = 0; i < 17; i++) {
			if (i < 4) {
				gameState.upgradeRows[i] = new byte[] {0, (byte) (i * 31), 100, 31};
			}
			gameState.questTexts[i] = new String[] {"任务", "任务" + (i + 1) + "：继续前进"};
		}
	}

	/**
	 * Fresh quest tables for a new or loaded game: no quest started, an empty quest log.
	 */
	public void initActorTable() {
		actorTable = new byte[17][12];
		questLog = new byte[3][13];
		for (int i = 0; i < actorTable.length; i++) {
			actorTable[i][0] = (byte) i;
			actorTable[i][3] = -1;
			actorTable[i][4] = actorTable[i][5] = -1;
		}
		for (int i = 0; i < questLog.length; i++) {
			questLog[i][0] = -1;
		}
	}

	/**
	 * The tables of the chosen hero: its dialogs, story actors, spawn rows and world map points.
	 */
	public void loadTables() {
		if (variant == 0) {
			gameState.loadDialogs();
			// {actor, stage, dialog on arrival, dialog at the stage end}
			setActors(new byte[][] {{4, 0, 43, 46}, {2, 1, 5, -1}, {10, 3, 59, -1}, {9, 4, 62, -1}, {13, 6, 67, -1}});
			// {x, y, stage, locked}, indexed as the story events open them; hero 0 starts on point 0.
			gameState.mapPoints = new short[][] {{40, 260, 0, 0}, {200, 110, 83, 1}, {70, 200, 2, 1}, {120, 170, 4, 1}, {170, 210, 5, 1},
					{200, 260, 82, 1}, {60, 110, 9, 1}, {120, 90, 7, 1}, {180, 60, 11, 1}, {90, 40, 12, 1}};
			// Spawn rows as Sprite.loadConfig reads them. Attack type 1 can start action 12, which
			// only kinds 1 and 2 play through, so other kinds take another type.
			sceneTable = new short[][] {
					{400, 263, 0, 0, 120, 0, 2, 0, 0}, {900, 263, 2, 0, 120, 0, 2, 1, 0},
					{400, 287, 0, 0, 120, 0, 2, 0, 1}, {900, 287, 1, 0, 120, 0, 2, 1, 1},
					{400, 263, 2, 0, 120, 0, 3, 0, 2}, {900, 263, 3, 0, 120, 0, 2, 0, 2},
					{400, 287, 1, 0, 120, 0, 3, 1, 3}, {900, 287, 4, 0, 120, 0, 2, 0, 3},
					{1300, 263, 8, 0, 150, 0, 2, 4, 4}, {400, 263, 0, 0, 120, 0, 3, 0, 4},
					{400, 263, 3, 0, 120, 0, 3, 0, 5}, {900, 263, 2, 0, 120, 0, 3, 0, 5},
					{400, 311, 4, 0, 120, 0, 3, 0, 6}, {900, 311, 7, 0, 120, 0, 2, 0, 6},
					{400, 263, 0, 0, 120, 0, 3, 0, 7}, {900, 263, 1, 0, 120, 0, 3, 0, 7},
					{400, 239, 2, 0, 120, 0, 3, 0, 8}, {900, 239, 7, 0, 120, 0, 3, 0, 8},
					{400, 287, 3, 0, 120, 0, 3, 0, 9}, {900, 287, 4, 0, 120, 0, 3, 1, 9},
					{400, 287, 1, 0, 120, 0, 3, 1, 10}, {900, 287, 7, 0, 120, 0, 3, 0, 10},
					{400, 287, 0, 0, 120, 0, 4, 0, 11}, {900, 287, 2, 0, 120, 0, 4, 1, 11},
					{400, 311, 7, 0, 120, 0, 4, 0, 12}, {900, 311, 3, 0, 120, 0, 4, 0, 12},
					{400, 263, 4, 0, 120, 0, 4, 0, 82}, {1300, 263, 0, 0, 120, 0, 4, 0, 82},
					{0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1}};
		} else {
			gameState.loadSecondaryDialogs();
			setActors(new byte[][] {{0, 13, 45, 46}, {1, 14, -1, 47}, {5, 14, 55, -1}, {8, 15, 48, -1}, {7, 16, 61, -1}});
			// Hero 1 starts on point 1; points 2, 3 and 9 are not on its way.
			gameState.mapPoints = new short[][] {{90, 40, 18, 1}, {200, 260, 13, 0}, {70, 200, -1, 1}, {120, 170, -1, 1}, {170, 210, 14, 1},
					{200, 110, 83, 1}, {60, 110, 16, 1}, {120, 90, 15, 1}, {180, 60, 17, 1}, {40, 260, -1, 1}};
			// Hero 1's story sprite stays hidden while actor 9 is not active (Hero.render).
			actorTable[9][11] = -1;
			sceneTable = new short[][] {
					{400, 287, 0, 0, 120, 0, 3, 0, 13}, {900, 287, 2, 0, 120, 0, 3, 1, 13},
					{400, 263, 1, 0, 120, 0, 3, 1, 14}, {900, 263, 3, 0, 120, 0, 3, 0, 14},
					{400, 239, 4, 0, 120, 0, 3, 0, 15}, {900, 239, 7, 0, 120, 0, 3, 0, 15},
					{700, 263, 8, 0, 150, 0, 2, 4, 16}, {400, 263, 0, 0, 120, 0, 3, 0, 16},
					{400, 239, 2, 0, 120, 0, 4, 1, 17}, {900, 239, 7, 0, 120, 0, 4, 0, 17},
					{400, 215, 3, 0, 120, 0, 4, 0, 18}, {900, 215, 4, 0, 120, 0, 4, 1, 18},
					{0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1},
					{0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1},
					{0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1}, {0, 0, 0, 0, 0, -1, 0, 0, -1}};
		}
		clips = loadAnimData("roleclip" + variant + ".dat");
		frames = loadAnimData("roleframe" + variant + ".dat");
		indents = loadAnimData("roleindent" + variant + ".dat");
	}

	/**
	 * Odd actors are side quests, which the quest log keeps in its slots 1 and 2.
	 */
	private void setActors(byte[][] actors) {
		for (int i = 0; i < actors.length; i++) {
			byte[] actor = actorTable[actors[i][0]];
			actor[2] = (byte) (actors[i][0] % 2);
			actor[3] = actors[i][1];
			actor[4] = actors[i][2];
			actor[5] = actors[i][3];
		}
	}

	/**
	 * Loads the stage in stage: the hero's start, the map, and a sprite for each present spawn
	 * row of the stage. The hero then walks in with inputLocked set.
	 */
	public boolean loadStage() {
		effects.removeAllElements();
		pickups.removeAllElements();
		heroShots.removeAllElements();
		spriteShots.removeAllElements();
		player.startLevel(stage);
		if (stage != 83) {
			tileMap.loadLevel(stage);
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].setState((byte) 19);
			spriteRows[i] = -1;
		}
		syncSprites();
		inputLocked = true;
		arrivalPending = true;
		return true;
	}

	/**
	 * Spawns the present rows of this stage that have no sprite, removes the sprites whose rows
	 * became absent, and passes the story's changes of attack type and sight to the others.
	 */
	private void syncSprites() {
		for (int r = 0; r < sceneTable.length; r++) {
			int k = 0;
			while (k < sprites.length && spriteRows[k] != r) {
				k++;
			}
			if (k == sprites.length) {
				if (sceneTable[r][8] != stage || sceneTable[r][5] != 0) {
					continue;
				}
				k = 0;
				while (k < sprites.length && spriteRows[k] != -1) {
					k++;
				}
				if (k == sprites.length) {
					continue;
				}
				sprites[k] = new Sprite(this);
				sprites[k].loadConfig(sceneTable[r]);
				spriteRows[k] = (byte) r;
			} else if (sceneTable[r][5] != 0) {
				sprites[k].setState((byte) 19);
				spriteRows[k] = -1;
			} else {
				sprites[k].attackType = (byte) sceneTable[r][7];
				sprites[k].sightRange = sceneTable[r][4];
			}
		}
	}

	/**
	 * One frame of play (screens 7 and 19).
	 */
	public void updateWorld() {
		player.update();
		tileMap.updateEntities(tileMap.entities);
		syncSprites();
		for (int i = 0; i < sprites.length; i++) {
			Sprite s = sprites[i];
			if (s.action == 19) {
				continue;
			}
			shooterAttack = s.attack;
			s.updateFrame();
			// The hero's blade reaches weaponWidth from its back edge in the facing direction.
			if (s.hp > 0 && (player.action == 10 || player.action == 41 || player.action == 25 || player.action == Hero.STATE_ATTACK)
					&& SpriteRenderer.rectsOverlap(player.mirrored ? player.x + player.width - player.weaponWidth : player.x, player.y, player.weaponWidth, player.height, s.x, s.y - 10, s.width, s.height)) {
				s.takeHit(player.action == Hero.STATE_ATTACK ? player.skillDamage : player.attack, s.defense);
			}
			if (s.hp > 0 && s.action == 10 && SpriteRenderer.rectsOverlap(player.x, player.y, player.width, player.height, s.x, s.y - 10, s.width, s.height)) {
				player.takeDamage(s.attack, player.defense);
			}
		}
		moveShots(heroShots, true);
		moveShots(spriteShots, false);
		for (int i = 0; i < actorTable.length; i++) {
			player.updateQuestLog(i);
		}
		tileMap.scrollCamera(player.x, player.y, player.mirrored);
		if (GameState.state == 7) {
			checkTriggers();
		}
		firePressed = false;
	}

	/**
	 * Moves each shot; a hero shot hits the first live sprite it touches, a sprite shot the
	 * hero. Shots leave after 30 frames.
	 */
	private void moveShots(Vector list, boolean fromHero) {
		for (int i = list.size() - 1; i >= 0; i--) {
			int[] shot = (int[]) list.elementAt(i);
			shot[0] += shot[4];
			shot[1] += shot[5];
			boolean hit = false;
			if (fromHero) {
				for (int k = 0; k < sprites.length && !hit; k++) {
					Sprite s = sprites[k];
					if (s.action != 19 && s.hp > 0 && SpriteRenderer.rectsOverlap(shot[0], shot[1], shot[6], shot[7], s.x, s.y - 10, s.width, s.height)) {
						s.takeHit(player.skillDamage, s.defense);
						hit = true;
					}
				}
			} else if (SpriteRenderer.rectsOverlap(shot[0], shot[1], shot[6], shot[7], player.x, player.y, player.width, player.height)) {
				player.takeDamage(shot[8], player.defense);
				hit = true;
			}
			if (hit || ++shot[9] > 30) {
				list.removeElementAt(i);
			}
		}
	}

	/**
	 * The story and stage triggers of screen 7: a dialog pending on arrival, the shop, and the
	 * stage end with its report dialog, the world map or the ending.
	 */
	private void checkTriggers() {
		if (arrivalPending) {
			arrivalPending = false;
			for (int i = 0; i < actorTable.length; i++) {
				if (actorTable[i][3] == stage && actorTable[i][11] == 0 && actorTable[i][4] != -1) {
					openDialog(actorTable[i][4]);
					return;
				}
			}
		}
		if (firePressed && tileMap.entities != null) {
			for (int i = 0; i < tileMap.entities.length; i++) {
				if (tileMap.entities[i][2] == 13 && SpriteRenderer.rectsOverlap(player.x, player.y, player.width, player.height, tileMap.entities[i][0] - 24, tileMap.entities[i][1] / 24 * 24 + 4, 48, 48)) {
					GameState.setScreen((byte) 25);
					return;
				}
			}
		}
		if (stage == 83 || player.x < TileMap.mapSize[0] * 24 - 40 - player.width) {
			return;
		}
		for (int i = 0; i < actorTable.length; i++) {
			if (actorTable[i][3] == stage && actorTable[i][11] == -1 && actorTable[i][5] != -1) {
				openDialog(actorTable[i][5]);
				return;
			}
		}
		if (stage == (variant == 0 ? 12 : 18)) {
			GameState.setScreen((byte) 18);
			return;
		}
		// The last stage of an area opens the next area's point and leaves for the world map.
		for (int i = 0; i < gameState.mapPoints.length; i++) {
			if (gameState.mapPoints[i][2] == stage + 1) {
				gameState.mapPoints[i][3] = 0;
				toWorldMap = true;
			}
		}
		GameState.setScreen((byte) 19);
	}

	/**
	 * Draws the world in world coordinates and leaves g translated by the camera.
	 */
	public void drawWorld(Graphics g) {
		g.translate(-TileMap.cameraX, -TileMap.cameraY);
		if (stage == 83) {
			return;
		}
		tileMap.paint(g);
		for (int i = 0; i < pickups.size(); i++) {
			int[] pickup = (int[]) pickups.elementAt(i);
			drawIcon(pickup[2], pickup[0], pickup[1]);
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].renderAndExpire();
		}
		player.render();
		drawShots(heroShots);
		drawShots(spriteShots);
		drawEffects(g);
	}

	private void drawShots(Vector list) {
		for (int i = 0; i < list.size(); i++) {
			int[] shot = (int[]) list.elementAt(i);
			SpriteRenderer.addImage(shot[2], shot[0], shot[1], 36, (byte) shot[3], 22);
		}
	}

	/**
	 * Icons as the character screen draws them: ids below 10 from sheet 49, 10 to 19 from sheet
	 * 50, weapons (30-49) and armour (50-69) from sheet 33.
	 */
	private void drawIcon(int id, int x, int y) {
		if (id < 10) {
			SpriteRenderer.addImageBytes(49, x, y, storyItemIcons[id], 36, (byte) 0, 19);
		} else if (id < 20) {
			SpriteRenderer.addImageBytes(50, x, y, itemIcons[id - 10], 36, (byte) 0, 19);
		} else if (id >= 30) {
			SpriteRenderer.addImageShorts(33, x, y, equipmentIcons[id < 50 ? 0 : 1][(id - (id < 50 ? 30 : 50)) / 3], 36, (byte) 0, 19);
		}
	}

	/**
	 * Draws and ages the effects: text for pickup notices (20) and damage (21), an image for the
	 * others. Each lasts 10 frames.
	 */
	public void drawEffects(Graphics g) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] effect = (int[]) effects.elementAt(i);
			switch (effect[2]) {
				case 20:
					// The notice of what was picked up or bought, or that the bag is full, stands
					// mid-screen; the shop gives no position.
					SpriteRenderer.addText((byte) 4, player.lastPickup < 0 ? "包裹已满" : itemName(player.lastPickup), TileMap.cameraX + 120, TileMap.cameraY + 120 - effect[5] * 2, 33, 0xffff00, 30);
					break;
				case 21:
					SpriteRenderer.addText((byte) 4, "-" + effect[4], effect[0], effect[1] - effect[5] * 2, 33, 0xff0000, 30);
					break;
				default:
					SpriteRenderer.addImage(effect[2] == 1 ? 27 : effect[2] == 5 ? 39 : effect[2] == 8 ? 24 : effect[2] == 22 ? 55 : effect[2] == 24 ? 56 : 35,
							effect[0], effect[1], 36, (byte) effect[3], 25);
					break;
			}
			if (++effect[5] >= 10) {
				effects.removeElementAt(i);
			}
		}
	}

	private String itemName(int id) {
		return id < 20 ? itemDescriptions[id][0] : equipmentTexts[id < 50 ? 0 : 1][id - (id < 50 ? 30 : 50)][0];
	}

	/**
	 * A defeated enemy drops a potion, the map or a purse one time in three.
	 */
	public void spawnDrops(int x, int y) {
		if (randomUpTo(2) == 0) {
			addPickup(x, y, 10 + randomUpTo(8), 0);
		}
	}

	public void addPickup(int x, int y, int itemId, int color) {
		pickups.addElement(new int[] {x, y, itemId, color});
	}

	/**
	 * The id of the first pickup under the hero, or -1; its index is left in pickupIndex.
	 */
	public int findPickup() {
		for (int i = 0; i < pickups.size(); i++) {
			int[] pickup = (int[]) pickups.elementAt(i);
			if (SpriteRenderer.rectsOverlap(player.x, player.y, player.width, player.height, pickup[0] - 10, pickup[1], 20, 20)) {
				pickupIndex = i;
				return pickup[2];
			}
		}
		return -1;
	}

	/**
	 * Starts message id on the dialog screen; a message already showing is left as it is.
	 */
	public void openDialog(int id) {
		if (GameState.state == 10 && GameState.messageId == id) {
			return;
		}
		GameState.messageId = (byte) id;
		GameState.dialogPage = 0;
		GameState.firstDialogLine = 0;
		gameState.dialogScrolling = false;
		GameState.setScreen((byte) 10);
	}

	/**
	 * Clears the stage's lists and flags before screen 1 loads the same stage again.
	 */
	public void restartStage() {
		effects.removeAllElements();
		pickups.removeAllElements();
		inputLocked = false;
		arrivalPending = false;
	}

	/**
	 * Every wipe keeps the game, as the system menu's save does. It runs before the wipe moves on,
	 * so a cleared stage is kept as the stage that the wipe leads to (after the minigame that is
	 * 82 or 13, not the 81 or 12 that the wipe counts up from).
	 */
	public void autoSave() throws Exception {
		int cleared = stage;
		if (player.health > 0 && !toWorldMap && stage != 83) {
			stage++;
		}
		try {
			saveGame();
		} finally {
			stage = cleared;
		}
	}

	public void saveGame() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(variant);
		out.writeByte(stage);
		out.writeByte(gameState.mapPointIndex);
		out.writeInt(player.level);
		out.writeInt(player.experience);
		out.writeInt(player.nextExp);
		out.writeInt(player.gold);
		out.writeShort(player.upgradePoints);
		write(out, new byte[][] {player.equipped, player.upgrades, player.skillTier});
		write(out, player.inventory);
		write(out, player.equipmentBag);
		write(out, player.upgradeProgress);
		write(out, player.skillsLearned);
		write(out, actorTable);
		write(out, questLog);
		write(out, hotkeys);
		for (int i = 0; i < sceneTable.length; i++) {
			for (int j = 0; j < sceneTable[i].length; j++) {
				out.writeShort(sceneTable[i][j]);
			}
		}
		for (int i = 0; i < gameState.mapPoints.length; i++) {
			out.writeShort(gameState.mapPoints[i][3]);
		}
		byte[] record = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(record, 0, record.length);
		} else {
			store.setRecord(1, record, 0, record.length);
		}
		store.closeRecordStore();
	}

	private void write(DataOutputStream out, byte[][] table) throws IOException {
		for (int i = 0; i < table.length; i++) {
			out.write(table[i]);
		}
	}

	/**
	 * Restores the saved game over the new game that the menu has just set up; with no save the
	 * new game stays.
	 */
	public void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			if (in.readByte() != variant) {
				variant = 1 - variant;
				loadTables();
			}
			stage = in.readUnsignedByte();
			gameState.mapPointIndex = in.readByte();
			player.level = in.readInt();
			player.experience = in.readInt();
			player.nextExp = in.readInt();
			player.gold = in.readInt();
			player.upgradePoints = in.readShort();
			read(in, new byte[][] {player.equipped, player.upgrades, player.skillTier});
			read(in, player.inventory);
			read(in, player.equipmentBag);
			read(in, player.upgradeProgress);
			read(in, player.skillsLearned);
			read(in, actorTable);
			read(in, questLog);
			read(in, hotkeys);
			for (int i = 0; i < sceneTable.length; i++) {
				for (int j = 0; j < sceneTable[i].length; j++) {
					sceneTable[i][j] = in.readShort();
				}
			}
			for (int i = 0; i < gameState.mapPoints.length; i++) {
				gameState.mapPoints[i][3] = in.readShort();
			}
			player.setLevelStats(player.level);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void read(DataInputStream in, byte[][] table) throws IOException {
		for (int i = 0; i < table.length; i++) {
			in.readFully(table[i]);
		}
	}
}
