/*
 * Queues draw commands into fixed parallel arrays and replays them onto an MIDP Graphics, with
 * lazy image caches behind them. Each add method writes one entry at slotIndex, sets its entryType
 * and calls advanceSlot, which appends that slot to slotQueue and wraps slotIndex at SLOT_COUNT.
 * drawEntry later reads one slot back and dispatches on its type to shapes, text, image regions or
 * scaled pixel copies. Image ids below 300 are positions in imageNames, loaded into imageCache on
 * first use, while ids from 300 upward index the map tile groups. Visibility tests compare
 * positions against TileMap.cameraX/cameraY and the GameState screen size, and scaled drawing
 * keeps up to ten decoded ARGB buffers keyed by packed id and size.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
	public static final int GROUP_SIZE = 20;
	public static final int PAGE_SIZE = 5;
	/**
	 * Ring size for slotIndex in advanceSlot, and the id threshold at which drawImageRegion
	 * switches from imageCache to map tiles.
	 */
	public static final int SLOT_COUNT = 300;
	
	/**
	 * An image id is its position in this array, and the name maps to /images/<name>.png;
	 * inserting a name shifts the ids of every later entry, while appending keeps existing ids.
	 */
	public static final String[] imageNames = { "back", "bamboo", "bg1_0",
		"bg1_1", "bg2", "bg3", "bg6", "bicycles", "boat", "boss1", "boss1_1",
		"boss1_2", "boss2", "boss3", "boss4", "monternet", "boss4_1", "box",
		"butterfly", "button", "button1", "choosemenu", "choosename", "cp",
		"dead", "defend", "divination", "dust", "enemy1", "enemy2", "enemy4",
		"enemy6", "enemy7", "equip", "equipframe", "fire", "fish", "flag",
		"flowers", "hit", "house", "hp", "if", "img1", "img2", "img3",
		"ingot", "ingotnum", "interface", "item", "item2", "itemframe",
		"jian", "kjbg", "kjchar", "light", "lightn", "liquor", "logo2",
		"luwei", "map", "map_role0", "map_role1", "mapname", "menu",
		"menuchar", "menuframe", "menurole0", "menurole1", "menuselect",
		"menustr", "miss", "money", "name", "nose", "npc1", "npc2", "npc3",
		"npc4", "npc5", "number", "number2", "paopao", "prop", "qiqiu",
		"rock", "role", "role1", "rolebg0", "roleselect", "roleshot1_0",
		"roleshot1_1", "rsk1_3", "rsk1_1", "rsk1_2", "rsk2_1", "rsk2_2",
		"rsk2_3", "salechar", "select", "shop", "shopframe", "shopframe1",
		"shot", "skill3", "skillframe", "skillico", "skillname", "sp",
		"talkicon", "task", "time", "tomatoes", "tree1", "tree2", "tree3",
		"up", "up2", "upframe", "upselect", "wall", "water", "wuba",
		"zhalan", "zhuzi", "zm","menusel", "npc6" };
	/**
	 * Each TYPE constant equals its own number; drawEntry only acts on entry types 0 to 6.
	 */
	public static final byte TYPE_0 = 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_4 = 4;
	public static final byte TYPE_5 = 5;
	public static final byte TYPE_6 = 6;
	public static final byte TYPE_7 = 7;
	public static final byte TYPE_8 = 8;
	public static final byte TYPE_9 = 9;
	public static final byte TYPE_10 = 10;
	public static final byte TYPE_11 = 11;
	public static final byte TYPE_12 = 12;
	public static final byte TYPE_13 = 13;
	public static final byte TYPE_14 = 14;
	public static final byte TYPE_15 = 15;
	public static final byte TYPE_16 = 16;
	public static final byte TYPE_17 = 17;
	public static final byte TYPE_18 = 18;
	public static final byte TYPE_19 = 19;
	public static final byte TYPE_20 = 20;
	public static final byte TYPE_21 = 21;
	public static final byte TYPE_22 = 22;
	public static final byte TYPE_23 = 23;
	public static final byte TYPE_24 = 24;
	public static final byte TYPE_25 = 25;
	public static final byte TYPE_26 = 26;
	public static final byte TYPE_27 = 27;
	public static final byte TYPE_28 = 28;
	public static final byte TYPE_29 = 29;
	public static final byte TYPE_30 = 30;
	public static final byte TYPE_31 = 31;
	public static final byte TYPE_32 = 32;
	public static final byte TYPE_33 = 33;
	public static final byte TYPE_34 = 34;
	public static final byte TYPE_35 = 35;
	public static final byte TYPE_36 = 36;
	public static final byte TYPE_37 = 37;
	public static final byte TYPE_38 = 38;
	public static final byte TYPE_39 = 39;
	public static final byte TYPE_40 = 40;
	public static final byte TYPE_41 = 41;
	public static final byte TYPE_42 = 42;
	public static final byte TYPE_43 = 43;
	public static final byte TYPE_44 = 44;
	public static final byte TYPE_45 = 45;
	public static final byte TYPE_46 = 46;
	public static final byte TYPE_47 = 47;
	public static final byte TYPE_48 = 48;
	public static final byte TYPE_49 = 49;
	public static final byte TYPE_50 = 50;
	public static final byte TYPE_51 = 51;
	public static final byte TYPE_52 = 52;
	public static final byte TYPE_53 = 53;
	public static final byte TYPE_54 = 54;
	public static final byte TYPE_55 = 55;
	public static final byte TYPE_56 = 56;
	public static final byte TYPE_57 = 57;
	public static final byte TYPE_58 = 58;
	public static final byte TYPE_59 = 59;
	public static final byte TYPE_60 = 60;
	public static final byte TYPE_61 = 61;
	public static final byte TYPE_62 = 62;
	public static final byte TYPE_63 = 63;
	public static final byte TYPE_64 = 64;
	public static final byte TYPE_65 = 65;
	public static final byte TYPE_66 = 66;
	public static final byte TYPE_67 = 67;
	public static final byte TYPE_68 = 68;
	public static final byte TYPE_69 = 69;
	public static final byte TYPE_70 = 70;
	public static final byte TYPE_71 = 71;
	public static final byte TYPE_72 = 72;
	public static final byte TYPE_73 = 73;
	public static final byte TYPE_74 = 74;
	public static final byte TYPE_75 = 75;
	public static final byte TYPE_76 = 76;
	public static final byte TYPE_77 = 77;
	public static final byte TYPE_78 = 78;
	public static final byte TYPE_79 = 79;
	public static final byte TYPE_80 = 80;
	public static final byte TYPE_81 = 81;
	public static final byte TYPE_82 = 82;
	public static final byte TYPE_83 = 83;
	public static final byte TYPE_84 = 84;
	public static final byte TYPE_85 = 85;
	public static final byte TYPE_86 = 86;
	public static final byte TYPE_87 = 87;
	public static final byte TYPE_88 = 88;
	public static final byte TYPE_89 = 89;
	public static final byte TYPE_90 = 90;
	public static final byte TYPE_91 = 91;
	public static final byte TYPE_92 = 92;
	public static final byte TYPE_93 = 93;
	public static final byte TYPE_94 = 94;
	public static final byte TYPE_95 = 95;
	public static final byte TYPE_96 = 96;
	public static final byte TYPE_97 = 97;
	public static final byte TYPE_98 = 98;
	public static final byte TYPE_99 = 99;
	public static final byte TYPE_100 = 100;
	public static final byte TYPE_101 = 101;
	public static final byte TYPE_102 = 102;
	public static final byte TYPE_103 = 103;
	public static final byte TYPE_104 = 104;
	public static final byte TYPE_105 = 105;
	public static final byte TYPE_106 = 106;
	public static final byte TYPE_107 = 107;
	public static final byte TYPE_108 = 108;
	public static final byte TYPE_109 = 109;
	public static final byte TYPE_110 = 110;
	public static final byte TYPE_111 = 111;
	public static final byte TYPE_112 = 112;
	public static final byte TYPE_113 = 113;
	public static final byte TYPE_114 = 114;
	public static final byte TYPE_115 = 115;
	public static final byte TYPE_116 = 116;
	public static final byte TYPE_117 = 117;
	public static final byte TYPE_118 = 118;
	public static final byte TYPE_119 = 119;
	public static final byte TYPE_120 = 120;
	public static final byte TYPE_121 = 121;
	public static final byte TYPE_122 = 122;
	public static final byte TYPE_123 = 123;
	public static final byte TYPE_124 = 124;
	public static final byte TYPE_125 = 125;
	public static final byte TYPE_126 = 126;
	public static final byte TYPE_127 = 127;
	/**
	 * Equals Graphics.TOP | Graphics.LEFT (16 + 4), so y is the top edge.
	 */
	public static final int ANCHOR_20 = 20;
	/**
	 * Equals Graphics.BOTTOM | Graphics.LEFT (32 + 4), so y is the bottom edge; drawFrames always
	 * uses this anchor.
	 */
	public static final int ANCHOR_36 = 36;
	/**
	 * Slot i matches imageNames[i]; null means not loaded yet, cleared, or a failed load.
	 */
	private static Image[] imageCache = new Image[imageNames.length];
	private static Image[] mirroredImageCache = new Image[imageNames.length];
	/**
	 * Ten tile groups, filled by loadMapImages or cutMapImages; getMapImage reads a group
	 * directly, so it must be filled before its ids are drawn.
	 */
	private static Image[][] mapImageCache = new Image[10][];
	/**
	 * drawImageRegion maps code 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180 and 3 to TRANS_ROT180;
	 * 0 and any other code draw untransformed.
	 */
	public static final byte TRANSFORM_0 = Sprite.TRANS_NONE;
	public static final byte TRANSFORM_1 = 1;
	public static final byte TRANSFORM_2 = 2;
	public static final byte TRANSFORM_3 = 3;
	/**
	 * drawScaledImage handles modes 0 to 3; higher modes leave its buffer all zero, which drawRGB
	 * with alpha processing draws as fully transparent.
	 */
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;
	public static final byte MODE_6 = 6;
	/**
	 * Output buffer of drawScaledImage, replaced with a new array on every call.
	 */
	static int[] pixelBuffer = null;
	/**
	 * Decoded ARGB pixels for up to ten images; cacheKeys[i] describes pixelCache[i], and -1 marks
	 * a free slot.
	 */
	static int[][] pixelCache = new int[10][];
	static int[] cacheKeys = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Sizes every per-slot array; it must not be smaller than SLOT_COUNT, or advanceSlot would
	 * hand out indices past their ends.
	 */
	public static final int SLOT_LIMIT = 300;
	/**
	 * Next slot to write; after slot 299 it wraps to 0, so the 301st entry reuses slot 0.
	 */
	static int slotIndex = 0;
	/**
	 * Slot indices in the order entries were added; slotQueueSize counts them and is the next
	 * write position.
	 */
	public static int[] slotQueue = new int[SLOT_LIMIT];
	public static short slotQueueSize = 0;
	/**
	 * Per-slot columns whose meaning depends on entryType: for lines drawWidth/drawHeight hold the
	 * end point, for arcs arcWidth/arcHeight hold start and arc angles, and for scaled images srcX
	 * holds the scale. An add method that skips a column leaves the value from the slot's previous
	 * use.
	 */
	static short[] srcX = new short[SLOT_LIMIT];
	static short[] srcY = new short[SLOT_LIMIT];
	static short[] srcW = new short[SLOT_LIMIT];
	static short[] srcH = new short[SLOT_LIMIT];
	static short[] drawX = new short[SLOT_LIMIT];
	static short[] drawY = new short[SLOT_LIMIT];
	static short[] drawWidth = new short[SLOT_LIMIT];
	static short[] drawHeight = new short[SLOT_LIMIT];
	static short[] arcWidth = new short[SLOT_LIMIT];
	static short[] arcHeight = new short[SLOT_LIMIT];
	static short[] layer = new short[SLOT_LIMIT];
	static short[] imageId = new short[SLOT_LIMIT];
	static int[] anchors = new int[SLOT_LIMIT];
	static byte[] transforms = new byte[SLOT_LIMIT];
	static boolean[] filled = new boolean[SLOT_LIMIT];
	static int[] color = new int[SLOT_LIMIT];
	static String[] texts = new String[SLOT_LIMIT];
	static byte[] entryType = new byte[SLOT_LIMIT];
	public static final byte LEVEL_15 = 15;
	public static final byte LEVEL_14 = 14;
	public static final byte LEVEL_13 = 13;
	public static final byte LEVEL_12 = 12;
	public static final byte LEVEL_11 = 11;
	public static final byte LEVEL_10 = 10;
	public static final byte LEVEL_9 = 9;
	public static final byte LEVEL_8 = 8;
	public static final byte LEVEL_7 = 7;
	public static final byte LEVEL_6 = 6;
	public static final byte LEVEL_5 = 5;
	public static final byte LEVEL_4 = 4;
	public static final byte LEVEL_3 = 3;
	public static final byte LEVEL_2 = 2;
	public static final byte LEVEL_1 = 1;
	public static final byte LEVEL_0 = 0;

	// frameData holds records of 5: region index, x offset, y offset,
	// mirrored x offset, transform
	public static void drawFrames(byte image, int x, int y, boolean mirror,
			byte[][] frameGroups, byte[] frameData, int z) {
		// Each 5-byte record picks a row of frameGroups whose four unsigned bytes are the source
		// x, y, width and height, so each is 0..255. The row index itself is read signed, so only
		// rows 0..127 are reachable. Mirroring takes the x offset at i + 3 and flips the low
		// transform bit: 0 becomes 1 (mirror) and 2 (mirror-rot180) becomes 3 (rot180).
		for (int i = 0; i < frameData.length; i += 5) {
			addImageRegion(
					image,
					x + frameData[i + (mirror ? 3 : 1)],
					y + frameData[i + 2],
					toUnsigned(frameGroups[frameData[i]][0]),
					toUnsigned(frameGroups[frameData[i]][1]),
					toUnsigned(frameGroups[frameData[i]][2]),
					toUnsigned(frameGroups[frameData[i]][3]),
					ANCHOR_36,
					(mirror ? (byte) (frameData[i + 4] ^ 1)
							: frameData[i + 4]), z);
		}
	}

	public static void drawFrames(byte image, int x, int y, boolean mirror,
			short[][] frameGroups, short[] frameData, int z) {
		// Same record layout as the byte version, but region values are used as stored without
		// unsigned conversion and the transform is narrowed to a byte.
		for (int i = 0; i < frameData.length; i += 5) {
			addImageRegion(image, x + frameData[i + (mirror ? 3 : 1)], y
					+ frameData[i + 2], frameGroups[frameData[i]][0],
					frameGroups[frameData[i]][1],
					frameGroups[frameData[i]][2],
					frameGroups[frameData[i]][3],
					ANCHOR_36, (mirror ? (byte) (frameData[i + 4] ^ 1)
							: (byte) frameData[i + 4]), z);
		}
	}

	/**
	 * Reads a byte as 0..255: -1 gives 255 and -128 gives 128, while 0..127 pass through.
	 */
	public static int toUnsigned(byte value) {
		int result = value;
		if (value < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Loads on first request and caches the result; a failed load caches null, so the next call
	 * tries again. index must be within imageNames.
	 */
	public static Image getImage(int index) {
		Image image = imageCache[index];
		if (image == null) {
			imageCache[index] = loadImage(imageNames[index]);
			image = imageCache[index];
		}
		return image;
	}

	/**
	 * Builds a new image mirrored left to right.
	 */
	public static Image mirrorImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), Sprite.TRANS_MIRROR);
	}

	/**
	 * Mirror plus a 180 degree turn, which turns the image upside down.
	 */
	public static Image flipImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), Sprite.TRANS_MIRROR_ROT180);
	}

	/**
	 * Builds a new image turned by 180 degrees.
	 */
	public static Image rotateImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), Sprite.TRANS_ROT180);
	}

	/**
	 * Codes 1 to 3 build a new Image on each call; code 0 and any code above 3 return the cached
	 * image itself.
	 */
	public static Image getTransformedImage(int index, int transform) {
		// The transformed copy is returned without replacing the cached image; a failed load
		// returns null.
		Image image = getImage(index);
		if (image != null) {
			switch (transform) {
			case 0:
				return image;
			case 1:
				image = mirrorImage(image);
				break;
			case 2:
				image = flipImage(image);
				break;
			case 3:
				image = rotateImage(image);
				break;
			default:
				break;
			}
		}
		return image;
	}

	// ids from 300 upward address map tiles: group * 300 + item
	public static Image getMapImage(int index) {
		// For example id 615 gives group 2 and item 15. The group array must be loaded, or the
		// read throws NullPointerException.
		int group = index / 300;
		int item = index % 300;
		return mapImageCache[group][item];
	}

	/**
	 * Replaces the group's array, and a tile whose load throws IOException stays null. The return
	 * value is always null; tiles are reached through getMapImage.
	 */
	public static Image[] loadMapImages(String[] names, int group) {
		// Drops the reference to the old array before the new one is allocated.
		mapImageCache[group] = null;
		mapImageCache[group] = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				mapImageCache[group][i] = Image
						.createImage("/images/map/" + names[i] + ".png");
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * MIDP creates mutable images filled with white, ready to be drawn on.
	 */
	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Any exception while loading is printed with the name and turned into null, so callers that
	 * read the size directly need the resource to exist.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			System.out.println("imgName=" + name);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Cuts each region out of the image with the given id into the group; the region values are
	 * signed bytes, so each is limited to 0..127.
	 */
	public static void cutMapImages(int index, byte[][] regions, int group) {
		mapImageCache[group] = new Image[regions.length];
		for (int i = 0; i < regions.length; i++) {
			mapImageCache[group][i] = Image.createImage(getImage(index),
					regions[i][0], regions[i][1], regions[i][2],
					regions[i][3], Sprite.TRANS_NONE);
		}
		// The full source image is dropped after cutting, so only the tiles stay cached; a later
		// getImage on this id loads it again.
		clearImage(index);
	}

	public static void clearImage(int index) {
		imageCache[index] = null;
	}

	/**
	 * Only map group 1 is cleared here; other groups keep their tiles.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			clearImage(i);
		}
		mapImageCache[1] = null;
	}

	/**
	 * drawEntry only draws text for type 4; the slot's string is released after it is drawn once.
	 */
	public static void addText(byte type, String text, int x, int y,
			int anchor, int col, int z) {
		// Text is queued without a visibility test. z becomes the layer.
		texts[slotIndex] = text;
		entryType[slotIndex] = type;
		drawX[slotIndex] = (short) x;
		drawY[slotIndex] = (short) y;
		anchors[slotIndex] = anchor;
		color[slotIndex] = col;
		layer[slotIndex] = (short) z;
		advanceSlot();
	}

	/**
	 * drawEntry draws type 0 as a rounded rectangle, 1 as a rectangle, 2 as an arc with arcW/arcH
	 * as start and arc angles, and 3 as a line with w/h as the end point. Every value is narrowed
	 * to short.
	 */
	public static void addShape(byte type, int x, int y, int w, int h,
			int arcW, int arcH, boolean fill, int anchor, int col, int lay) {
		if (inScreen(x, y, w, h, anchor)) {
			entryType[slotIndex] = type;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			drawWidth[slotIndex] = (short) w;
			drawHeight[slotIndex] = (short) h;
			arcWidth[slotIndex] = (short) arcW;
			arcHeight[slotIndex] = (short) arcH;
			filled[slotIndex] = fill;
			anchors[slotIndex] = anchor;
			color[slotIndex] = col;
			layer[slotIndex] = (short) lay;
			advanceSlot();
		}
	}

	/**
	 * drawEntry reads this layout for type 6. The image id is a byte, so only ids 0..127 can be
	 * given.
	 */
	public static void addImageRef(byte type, byte image, int x, int y, int scale,
			int anchor, byte mode, int z) {
		imageId[slotIndex] = image;
		drawX[slotIndex] = (short) x;
		drawY[slotIndex] = (short) y;
		srcX[slotIndex] = (short) scale;
		// The entry is written without a visibility test. scale is stored in srcX and mode in
		// transforms, which differs from the field use in addImageRegion.
		anchors[slotIndex] = anchor;
		transforms[slotIndex] = mode;
		layer[slotIndex] = (short) z;
		entryType[slotIndex] = type;
		advanceSlot();
	}

	/**
	 * Writes neither filled nor the arc values, so for types 0 to 2 those come from whatever entry
	 * last used this slot.
	 */
	public static void addBox(byte type, int x, int y, int w, int h,
			int anchor, int col, int lay) {
		if (inScreen(x, y, w, h, anchor)) {
			entryType[slotIndex] = type;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			drawWidth[slotIndex] = (short) w;
			drawHeight[slotIndex] = (short) h;
			anchors[slotIndex] = anchor;
			color[slotIndex] = col;
			layer[slotIndex] = (short) lay;
			advanceSlot();
		}
	}

	/**
	 * Sets filled but leaves the arc values untouched, which suits type 1 rectangles.
	 */
	public static void addFilledBox(byte type, int x, int y, int w, int h,
			boolean fill, int anchor, int col, int lay) {
		if (inScreen(x, y, w, h, anchor)) {
			entryType[slotIndex] = type;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			drawWidth[slotIndex] = (short) w;
			drawHeight[slotIndex] = (short) h;
			anchors[slotIndex] = anchor;
			color[slotIndex] = col;
			filled[slotIndex] = fill;
			layer[slotIndex] = (short) lay;
			advanceSlot();
		}
	}

	/**
	 * Queues the whole image as a type 5 region from (0, 0). The image must load, since its width
	 * and height are read directly, and the visibility test uses its full size.
	 */
	public static void addImage(int image, int x, int y, int anchor,
			byte transform, int z) {
		if (inScreen(x, y, getImage(image).getWidth(),
				getImage(image).getHeight(), anchor)) {
			imageId[slotIndex] = (short) image;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			srcX[slotIndex] = 0;
			srcY[slotIndex] = 0;
			srcW[slotIndex] = (short) getImage(image).getWidth();
			srcH[slotIndex] = (short) getImage(image).getHeight();
			anchors[slotIndex] = anchor;
			transforms[slotIndex] = transform;
			layer[slotIndex] = (short) z;
			entryType[slotIndex] = 5;
			advanceSlot();
		}
	}

	/**
	 * The source width and height double as the on-screen size for the visibility test, since no
	 * scaling happens on this path.
	 */
	public static void addImageRegion(int image, int x, int y, int sx, int sy,
			int sw, int sh, int anchor, byte transform, int z) {
		if (inScreen(x, y, sw, sh, anchor)) {
			imageId[slotIndex] = (short) image;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			srcX[slotIndex] = (short) sx;
			srcY[slotIndex] = (short) sy;
			srcW[slotIndex] = (short) sw;
			srcH[slotIndex] = (short) sh;
			anchors[slotIndex] = anchor;
			transforms[slotIndex] = transform;
			layer[slotIndex] = (short) z;
			entryType[slotIndex] = 5;
			advanceSlot();
		}
	}

	/**
	 * Region bytes are read signed, so each of x, y, width and height is limited to 0..127.
	 */
	public static void addImageBytes(int image, int x, int y, byte[] region,
			int anchor, byte transform, int z) {
		if (inScreen(x, y, region[2], region[3], anchor)) {
			imageId[slotIndex] = (short) image;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			srcX[slotIndex] = region[0];
			srcY[slotIndex] = region[1];
			srcW[slotIndex] = region[2];
			srcH[slotIndex] = region[3];
			anchors[slotIndex] = anchor;
			transforms[slotIndex] = transform;
			layer[slotIndex] = (short) z;
			entryType[slotIndex] = 5;
			advanceSlot();
		}
	}

	public static void addImageShorts(int image, int x, int y,
			short[] region, int anchor, byte transform, int z) {
		if (inScreen(x, y, region[2], region[3], anchor)) {
			imageId[slotIndex] = (short) image;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			srcX[slotIndex] = region[0];
			srcY[slotIndex] = region[1];
			srcW[slotIndex] = region[2];
			srcH[slotIndex] = region[3];
			anchors[slotIndex] = anchor;
			transforms[slotIndex] = transform;
			layer[slotIndex] = (short) z;
			entryType[slotIndex] = 5;
			advanceSlot();
		}
	}

	/**
	 * Region ints are narrowed to short when stored.
	 */
	public static void addImageInts(int image, int x, int y, int[] region,
			int anchor, byte transform, int z) {
		if (inScreen(x, y, region[2], region[3], anchor)) {
			imageId[slotIndex] = (short) image;
			drawX[slotIndex] = (short) x;
			drawY[slotIndex] = (short) y;
			srcX[slotIndex] = (short) region[0];
			srcY[slotIndex] = (short) region[1];
			srcW[slotIndex] = (short) region[2];
			srcH[slotIndex] = (short) region[3];
			anchors[slotIndex] = anchor;
			transforms[slotIndex] = transform;
			layer[slotIndex] = (short) z;
			entryType[slotIndex] = 5;
			advanceSlot();
		}
	}

	public static void drawImageRegion(Graphics graphics, int image, int x,
			int y, int sx, int sy, int sw, int sh, int anchor, int transform) {
		// Ids of SLOT_COUNT and above are map tiles; lower ids come from imageCache.
		Image img = (image >= SLOT_COUNT) ? (getMapImage(image))
				: (getImage(image));
		if (inScreen(x, y, sw, sh, anchor)) {
			int trans = 0;
			switch (transform) {
			case 1:
				trans = Sprite.TRANS_MIRROR;
				break;
			case 2:
				trans = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3:
				trans = Sprite.TRANS_ROT180;
				break;
			default:
				break;
			}
			// clip the source region to the image bounds
			if ((sx + sw) >= img.getWidth()) {
				// Trims the width to the image edge: width 100 with sx 90 and sw 20 gives sw 10.
				// Graphics.drawRegion throws if the source region leaves the image.
				sw = img.getWidth() - sx;
			}
			if ((sy + sh) >= img.getHeight()) {
				sh = img.getHeight() - sy;
			}
			// A region that is empty after trimming, or starts at a negative coordinate, is
			// skipped.
			if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0) {
				return;
			}
			graphics.drawRegion(img, sx, sy, sw, sh,
					trans, x, y, anchor);
		}
	}

	// visibility test against the 240x320 screen relative to the camera;
	// other anchors are always treated as visible
	public static final boolean inScreen(int x, int y, int w, int h,
			int anchor) {
		// For ANCHOR_20 the rectangle must reach into the screen: with w 32 and cameraX 100, x 70
		// gives -30 and is visible, while x 68 gives -32 and is not. For ANCHOR_36 y is the bottom
		// edge, so it must lie strictly between the top and the screen height plus h.
		switch (anchor) {
			case ANCHOR_20: {
		        if (((x - TileMap.cameraX) > -w)
		                && ((x - TileMap.cameraX) < GameState.SCREEN_WIDTH)
		                && ((y - TileMap.cameraY) > -h)
		                && ((y - TileMap.cameraY) < GameState.SCREEN_HEIGHT))
		        {
				    return true;
		        }
		        break;
			}
            
			case ANCHOR_36: {
		        if (((x - TileMap.cameraX) > -w)
		                && ((x - TileMap.cameraX) < GameState.SCREEN_WIDTH)
		                && ((y - TileMap.cameraY) > 0)
		                && ((y - TileMap.cameraY) < GameState.SCREEN_HEIGHT + h))
		        {
		            return true;
		        }
		        break;
			}

			default:
				return true;
		}
		
		return false;
	}
	
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// Both y values are bottom edges, so the tops are y minus height. All tests use <=, so
		// touching edges count as overlap: (0,10,5,10) and (5,20,5,10) meet at one corner and
		// return true.
		int top1 = y1 - h1;
		int top2 = y2 - h2;
		return x1 <= x2 + w2 && x2 <= x1 + w1 && top1 <= top2 + h2
				&& top2 <= top1 + h1;
	}

	/**
	 * Uses the Rect's x, y, width and height with the same bottom-edge rule as rectsOverlap.
	 */
	public static boolean collides(Rect rect1, Rect rect2) {
		if (rectsOverlap(rect1.x, rect1.y, rect1.width, rect1.height,
				rect2.x, rect2.y, rect2.width, rect2.height)) {
			return true;
		}
		return false;
	}

	public static void drawText(Graphics graphics, String text, int x, int y,
			int anchor, int col) {
		// Leaves the color set on the Graphics afterwards.
		graphics.setColor(col);
		graphics.drawString(text, x, y, anchor);
	}

	// scale is a percentage; mode selects horizontal/vertical flipping
	static void drawScaledImage(Graphics graphics, int index, int x, int y,
			int scale, int anchor, int mode) {
		// info gives the pixel cache slot and the source size; the id is cast to byte.
		int[] info = getImageInfo((byte) index);
		int srcWidth = info[1];
		int srcHeight = info[2];
		int base = 100;
		// Percentage scaling: 40x30 at scale 50 gives 20x15. Scale 0 gives 0x0, so no loop runs
		// and nothing is drawn.
		int outWidth = ((srcWidth * scale) / base);
		int outHeight = ((srcHeight * scale) / base);
		pixelBuffer = null;
		pixelBuffer = new int[outWidth * outHeight];
		for (int row = 0; row < outHeight; row++) {
			int dstRow = row * outWidth;
			// Nearest source row: at scale 50 output row 3 reads source row 6.
			int srcRow = ((row * base) / scale) * srcWidth;
			// Mode 0 copies as is, 1 mirrors each row, 2 flips rows upside down and 3 does both.
			int flippedRow = (outHeight - row - 1) * outWidth;
			for (int col = 0; col < outWidth; col++) {
				switch (mode) {
				case 0:
					pixelBuffer[dstRow + col] = pixelCache[info[0]][srcRow
							+ ((col * srcWidth) / outWidth)];
					break;
				case 1:
					pixelBuffer[dstRow + (outWidth - 1) - col] = pixelCache[info[0]][srcRow
							+ ((col * srcWidth) / outWidth)];
					break;
				case 2:
					pixelBuffer[flippedRow + col] = pixelCache[info[0]][srcRow
							+ ((col * srcWidth) / outWidth)];
					break;
				case 3:
					pixelBuffer[flippedRow + (outWidth - 1) - col] = pixelCache[info[0]][srcRow
							+ ((col * srcWidth) / outWidth)];
					break;
				default:
					break;
				}
			}
		}
		// x is the horizontal centre. The test always uses y - outHeight, but the drawn top is y
		// for ANCHOR_20 and y - outHeight otherwise; getRGB alpha is kept because drawRGB
		// processes alpha.
		if (x - outWidth / 2 > 0 && y - outHeight > 0 && outWidth > 0
				&& outHeight > 0) {
			graphics.drawRGB(pixelBuffer, 0, outWidth, x - outWidth / 2,
					anchor == ANCHOR_20 ? y : y - outHeight, outWidth, outHeight,
					true);
		}
	}

	// returns { cache slot, width, height }; keys pack index << 24 | width << 12 | height
	public static int[] getImageInfo(byte index) {
		// If all ten keys are taken and none match, the scan ends with free still 0, so slot 0 is
		// overwritten.
		int free = 0;
		for (int i = 0; i < cacheKeys.length; i++) {
			// A key of -1 shifts to -1, so an empty slot never matches an index of 0 or more. The
			// index is read back from bits 24 and up.
			if ((cacheKeys[i] >> 24) == index) {
				return new int[] { i, (cacheKeys[i] >> 12) & 4095,
						cacheKeys[i] & 4095 };
			}
			// Slots fill in order, so the first free key ends the search; setting i to the length
			// stops the loop.
			if (cacheKeys[i] == -1) {
				free = i;
				i = cacheKeys.length;
			}
		}
		// The image must load and index must be 0 or more, since a null image or negative index
		// throws here.
		Image image = loadImage(imageNames[index]);
		int width = image.getWidth();
		int height = image.getHeight();
		// Copies the whole image as ARGB ints, row by row, width pixels per row.
		pixelCache[free] = new int[width * height];
		image.getRGB(pixelCache[free], 0, width, 0, 0, width, height);
		// Width and height each keep 12 bits, up to 4095. For example, index 3 at 40x30 gives
		// 3<<24 + 40<<12 + 30 = 50495518.
		cacheKeys[free] = (index << 24) + (width << 12) + height;
		// Returns the same triple a cache hit returns.
		return new int[] { free, (cacheKeys[free] >> 12) & 4095,
				cacheKeys[free] & 4095 };
	}

	private static void advanceSlot() {
		// The slot is queued before slotIndex moves on; from 299 it queues 299 and wraps to 0.
		slotQueue[slotQueueSize++] = slotIndex;
		if (++slotIndex == SLOT_COUNT) {
			slotIndex = 0;
		}
	}

	public static void drawEntry(Graphics graphics, int index) {
		switch (entryType[index]) {
		case 0: {
			int y = drawY[index];
			// Any anchor other than top-left is treated as bottom-left: drawY 100 with height 20
			// draws from y 80.
			if (anchors[index] != (Graphics.TOP | Graphics.LEFT)) {
				y = drawY[index] - drawHeight[index];
			}
			graphics.setColor(color[index]);
			if (filled[index]) {
				graphics.fillRoundRect((drawX[index]), y,
						(drawWidth[index]), (drawHeight[index]),
						(arcWidth[index]), (arcHeight[index]));
				break;
			}
			graphics.drawRoundRect((drawX[index]), y,
					(drawWidth[index]), (drawHeight[index]),
					(arcWidth[index]), (arcHeight[index]));
			break;
		}
		case 1: {
			int y = drawY[index];
			if (anchors[index] != (Graphics.TOP | Graphics.LEFT)) {
				y = drawY[index] - drawHeight[index];
			}
			graphics.setColor(color[index]);
			if (filled[index]) {
				graphics.fillRect((drawX[index]), y,
						(drawWidth[index]), (drawHeight[index]));
				break;
			}
			graphics.drawRect((drawX[index]), y,
					(drawWidth[index]), (drawHeight[index]));
			break;
		}
		case 2: {
			int y = drawY[index];
			// ANCHOR_20 has the same value as Graphics.TOP | Graphics.LEFT, so arcs follow the
			// same anchor rule as rectangles.
			if (anchors[index] != ANCHOR_20) {
				y = drawY[index] - drawHeight[index];
			}
			graphics.setColor(color[index]);
			if (filled[index]) {
				graphics.fillArc(drawX[index], y,
						drawWidth[index], drawHeight[index],
						arcWidth[index], arcHeight[index]);
				break;
			}
			graphics.drawArc(drawX[index], y, drawWidth[index],
					drawHeight[index], arcWidth[index],
					arcHeight[index]);
			break;
		}
		case 3:
			graphics.setColor(color[index]);
			// drawWidth and drawHeight are the line's end point, not a size, and the anchor is
			// ignored.
			graphics.drawLine(drawX[index], drawY[index],
					drawWidth[index], drawHeight[index]);
			break;
		case 4:
			drawText(graphics, texts[index], drawX[index], drawY[index],
					anchors[index], color[index]);
			// Frees the string after drawing; drawing this slot again before a new addText would
			// pass null to drawString, which throws.
			texts[index] = null;
			break;
		case 5:
			// For image entries, transforms carries the transform code 0..3 consumed by
			// drawImageRegion.
			drawImageRegion(graphics, imageId[index], drawX[index],
					drawY[index], srcX[index], srcY[index],
					srcW[index], srcH[index], anchors[index], transforms[index]);
			break;
		case 6:
			// For scaled entries, srcX holds the scale percentage, anchors the anchor and transforms the
			// flip mode.
			drawScaledImage(graphics, imageId[index], drawX[index],
					drawY[index], srcX[index], anchors[index], transforms[index]);
			break;
		// Types 7 and up draw nothing.
		default:
			break;
		}
	}

	/**
	 * Arithmetic shift then mask: value 5 (binary 101) gives true for bit 2 and false for bit 1;
	 * bit 15 is the sign bit.
	 */
	public static boolean testBit(short value, byte bit) {
        return (value >> bit & 0x1) == 1;
    }
}
