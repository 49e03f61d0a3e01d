import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    static final int START_INDEX = 0;
    static int cameraX;
    static int cameraY;

    // Map geometry
    static int[] mapSize = new int[2];  // [0]=columns, [1]=rows

    // Tile data arrays
    short[] tileFlags;          // Collision/attribute flags per tile type
    String[] tileNames;
    byte[] tileData;            // The actual map layout (column-major)

    // Screen view dimensions
    static int viewWidth;
    static int viewHeight;

    // Unused byte/short fields, and the tile size
    byte unusedByte;
    short unusedShortC;
    short unusedShortD;
    static byte tileWidth;
    static byte tileHeight;
    short unusedShortW;

    // Background scroll offset
    static int bgOffset = 0;

    // Unused field
    static byte unusedFlag = 0;

    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;

    GameCanvas game; // GameCanvas reference

    // Y set when the hero stands on an entity
    int hitY;

    // Camera scroll margins (in pixels)
    int marginX = 45; // Horizontal margin from the screen edge
    int marginY = 160; // Vertical margin from the top of the view

    // Entity descriptor array
    // Each is {x, y, type, ...}; moving entities carry extra values at [7] and [8]
    short[][] entities;

    int probeOffsetX = 0;
    int probeOffsetY = 0;
    public static final byte MAX_TYPE = 0xA;
    byte hitEntityIndex = 0;
    boolean active = true;
    byte levelId;

    /**
     * Drops the level arrays so the memory can be reclaimed before the next level allocates its
     * own.
     */
    public void releaseData() {
        entities = null;
        tileData = null;
        System.gc();
    }

    public TileMap(int width, int height, GameCanvas game) {
        viewWidth = width;
        viewHeight = height;
        this.game = game;
    }

    public void onIdle() {
    }

    public void loadLevel(int level) {
        this.levelId = (byte) level;
        this.releaseData();

        // Entity rows are {x, y, type, state, frame, direction/flag, flip, ...}. Types 20 and 21
        // also carry a left bound at [7] and a travel range at [8]. Levels not listed here keep
        // entities null.
        switch (this.levelId) {
            case 0 -> {
                game.gameState.mapPointIndex = 0;
                entities = new short[][]{{-10, 265, 6, 0, 0, 0, 0}, {158, 265, 6, 0, 0, 0, 0}, {50, 265, 3, 0, 0, 0, 0}, {615, 292, 3, 0, 0, 0, 0}, {1396, 172, 3, 0, 0, 0, 0}, {145, 265, 0, 0, 0, 0, 0}, {580, 292, 1, 0, 0, 0, 1}, {626, 256, 7, 0, 0, 0, 0}, {890, 196, 0, 0, 0, 0, 0}, {1120, 244, 0, 0, 0, 0, 0}, {1350, 172, 0, 0, 0, 0, 1}, {870, 204, 5, 0, 0, 0, 0}, {778, 153, 5, 0, 0, 0, 0}, {1050, 272, 5, 0, 0, 0, 0}, {1495, 248, 5, 0, 0, 0, 0}, {1610, 294, 5, 0, 0, 0, 0}, {1839, 200, 5, 0, 0, 0, 0}, {813, 148, 2, 0, 0, 0, 0}, {1332, 242, 2, 0, 0, 0, 0}, {1522, 173, 2, 0, 0, 0, 1}, {1784, 291, 2, 0, 0, 0, 0}, {468, 338, 8, 0, 0, 0, 0}};
            }
            case 1 -> {
                entities = new short[][]{{23, 292, 4, 0, 0, 0, 0}, {390, 292, 4, 0, 0, 0, 0}, {885, 291, 4, 0, 0, 0, 0}, {1242, 268, 4, 0, 0, 0, 0}, {2540, 244, 4, 0, 0, 0, 0}, {178, 290, 6, 0, 0, 0, 0}, {678, 147, 6, 0, 0, 0, 0}, {34, 293, 0, 0, 0, 0, 0}, {572, 220, 0, 0, 0, 0, 0}, {1394, 221, 0, 0, 0, 0, 0}, {2312, 317, 0, 0, 0, 0, 0}, {2565, 243, 0, 0, 0, 0, 0}, {731, 148, 1, 0, 0, 0, 0}, {1263, 270, 1, 0, 0, 0, 0}, {2182, 149, 1, 0, 0, 0, 0}, {650, 220, 2, 0, 0, 0, 0}, {1370, 292, 2, 0, 0, 0, 0}, {2145, 292, 2, 0, 0, 0, 0}, {2669, 244, 2, 0, 0, 0, 0}, {175, 291, 5, 0, 0, 0, 0}, {685, 218, 5, 0, 0, 0, 0}, {1157, 290, 5, 0, 0, 0, 0}, {1459, 290, 5, 0, 0, 0, 0}, {2236, 218, 5, 0, 0, 0, 0}, {1890, 335, 20, 0, 0, 0, 0, 1890, 140}, {1990, 338, 8, 0, 0, 0, 0}, {1560, 335, 20, 0, 0, 0, 0, 1580, 90}, {1660, 338, 8, 0, 0, 0, 0}};
            }
            case 2 -> {
                game.gameState.mapPointIndex = 2;
                entities = new short[][]{{1250, 316, 20, 0, 0, 0, 0, 1250, 160}, {1400, 316, 8, 0, 0, 0, 0}, {652, 292, 9, 0, 0, 0, 0}, {111, 267, 9, 0, 0, 0, 0}, {907, 196, 9, 0, 0, 0, 0}, {1804, 292, 9, 0, 0, 0, 0}, {2397, 172, 9, 0, 0, 0, 0}, {1552, 292, 0, 0, 0, 0, 0}, {2734, 292, 0, 0, 0, 0, 0}, {2184, 243, 0, 0, 0, 0, 0}, {2025, 196, 2, 0, 0, 0, 0}, {2568, 292, 2, 0, 0, 0, 0}, {800, 291, 2, 0, 0, 0, 0}};
            }
            case 3 -> {
                entities = new short[][]{{155, 267, 6, 0, 0, 0, 0}, {550, 219, 6, 0, 0, 0, 0}, {1401, 291, 6, 0, 0, 0, 0}, {2546, 243, 6, 0, 0, 0, 0}, {1202, 358, 9, 0, 0, 0, 0}, {2030, 358, 9, 0, 0, 0, 0}, {2677, 358, 9, 0, 0, 0, 0}, {108, 267, 0, 0, 0, 0, 0}, {499, 219, 0, 0, 0, 0, 0}, {1292, 244, 0, 0, 0, 0, 0}, {1586, 243, 0, 0, 0, 0, 0}, {2499, 245, 0, 0, 0, 0, 0}, {2775, 267, 2, 0, 0, 0, 0}, {0, 291, 10, 0, 0, 0, 0}, {1833, 291, 10, 0, 0, 0, 0}, {2800, 267, 10, 0, 0, 0, 0}};
            }
            case 82 -> {
                // Level 82 uses the same entities and map as level 4
                game.gameState.mapPointIndex = 3;
                entities = new short[][]{{689, 312, 11, 0, 0, 0, 0}, {97, 264, 11, 0, 0, 0, 0}, {436, 217, 14, 0, 0, 0, 0}, {918, 247, 12, 0, 0, 0, 0}, {1236, 272, 12, 0, 0, 0, 0}, {416, 221, 15, 0, 0, 0, 0}, {830, 247, 15, 0, 0, 0, 0}, {857, 247, 13, 0, 0, 0, 0}, {1177, 272, 13, 0, 0, 0, 0}, {67, 265, 4, 0, 0, 0, 0}, {155, 266, 4, 0, 0, 0, 0}, {742, 314, 4, 0, 0, 0, 0}, {277, 221, 4, 0, 0, 0, 0}, {963, 316, 4, 0, 0, 0, 0}, {776, 317, 3, 0, 0, 0, 0}, {1061, 270, 0, 0, 0, 0, 0}, {299, 222, 0, 0, 0, 0, 0}, {12, 267, 0, 0, 0, 0, 0}, {785, 278, 7, 0, 0, 0, 0}};
            }
            case 4 -> {
                game.gameState.mapPointIndex = 3;
                entities = new short[][]{{689, 312, 11, 0, 0, 0, 0}, {97, 264, 11, 0, 0, 0, 0}, {436, 217, 14, 0, 0, 0, 0}, {918, 247, 12, 0, 0, 0, 0}, {1236, 272, 12, 0, 0, 0, 0}, {416, 221, 15, 0, 0, 0, 0}, {830, 247, 15, 0, 0, 0, 0}, {857, 247, 13, 0, 0, 0, 0}, {1177, 272, 13, 0, 0, 0, 0}, {67, 265, 4, 0, 0, 0, 0}, {155, 266, 4, 0, 0, 0, 0}, {742, 314, 4, 0, 0, 0, 0}, {277, 221, 4, 0, 0, 0, 0}, {963, 316, 4, 0, 0, 0, 0}, {776, 317, 3, 0, 0, 0, 0}, {1061, 270, 0, 0, 0, 0, 0}, {299, 222, 0, 0, 0, 0, 0}, {12, 267, 0, 0, 0, 0, 0}, {785, 278, 7, 0, 0, 0, 0}};
            }
            case 5 -> {
                game.gameState.mapPointIndex = 4;
                entities = new short[][]{{1800, 312, 20, 0, 0, 0, 0, 1800, 400}, {240, 287, 1, 0, 0, 0, 0}, {1130, 311, 4, 0, 0, 0, 0}, {1660, 287, 4, 0, 0, 0, 0}, {2430, 311, 10, 0, 0, 0, 0}};
            }
            case 6 -> {
                entities = new short[][]{{1870, 358, 20, 0, 0, 0, 0, 1870, 200}, {203, 335, 4, 0, 0, 0, 0}, {868, 359, 1, 0, 0, 0, 0}, {2500, 359, 4, 0, 0, 0, 0}, {2800, 359, 10, 0, 0, 0, 0}};
            }
            case 7 -> {
                game.gameState.mapPointIndex = 7;
                entities = new short[0][];
            }
            case 8 -> {
                entities = new short[0][];
            }
            case 9 -> {
                game.gameState.mapPointIndex = 6;
                // Here [3] = 4 is the base horizontal speed for the type 21 movers.
                entities = new short[][]{{788, 340, 21, 4, 0, 0, 0, 788, 100}, {890, 340, 21, 4, 0, 0, 0, 890, 150}, {1040, 340, 21, 4, 0, 0, 0, 1040, 150}, {1200, 340, 21, 4, 0, 0, 0, 1200, 120}, {1350, 340, 21, 4, 0, 0, 0, 1350, 150}, {1500, 340, 21, 4, 0, 0, 0, 1500, 100}, {1650, 340, 21, 4, 0, 0, 0, 1500, 150}, {1850, 340, 21, 4, 0, 0, 0, 1850, 150}, {2000, 340, 21, 4, 0, 0, 0, 2000, 150}, {2160, 340, 21, 4, 0, 0, 0, 2000, 150}, {2300, 340, 21, 4, 0, 0, 0, 2300, 240}, {490, 287, 4, 0, 0, 0, 0}};
            }
            case 10 -> {
                entities = new short[][]{{1900, 336, 20, 0, 0, 0, 0, 1900, 220}, {427, 335, 4, 0, 0, 0, 0}, {800, 287, 1, 0, 0, 0, 0}, {1730, 335, 4, 0, 0, 0, 0}, {1820, 335, 2, 0, 0, 0, 0}, {2520, 311, 10, 0, 0, 0, 0}, {2800, 311, 9, 0, 0, 0, 0}};
            }
            case 11 -> {
                game.gameState.mapPointIndex = 8;
                entities = new short[0][];
            }
            case 12 -> {
                entities = new short[0][];
            }
        }

        // Load the level's tile map data file (level 83 has none)
        if (this.levelId == 82) {
            this.loadMap("map4.dat");
        } else if (this.levelId != 83) {
            this.loadMap("map" + this.levelId + ".dat");
        }

        // Load all tile map images
        SpriteRenderer.loadMapImages(this.tileNames, 1);

        // Set initial camera position (except for level 83)
        if (this.levelId != 83) {
            // The camera starts with the hero marginX pixels from the left edge, clamped to 0 and
            // to the map width minus the view width.
            cameraX = game.player.x - this.marginX;
            cameraX = (short) Math.max(cameraX, 0);
            cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
            // Vertical start assumes 24px tiles and a 320px view, placing the camera at the bottom
            // of the map.
            cameraY = mapSize[1] * 24 - GameState.SCREEN_HEIGHT;
        } else {
            setCamera(0, 0);
        }
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void drawEntities(short[][] entities) {
        int imageId = 0;
        byte[] stepToFrame = null;
        if (entities == null) {
            return;
        }
        // Iterate over all entities and draw them
        // Entities with type < 20 are static/normal sprites
        // Entities with type >= 20 are special/animated entities
        for (int i = 0; i < entities.length; ++i) {
            if (entities[i][2] < 20) {
                // Static/normal entity types: determine sprite index from entity type
                switch (entities[i][2]) {
                    case 0: {
                        imageId = 113;
                        break;
                    }
                    case 1: {
                        imageId = 114;
                        break;
                    }
                    case 2: {
                        imageId = 115;
                        break;
                    }
                    case 3: {
                        imageId = 40;
                        break;
                    }
                    case 4: {
                        imageId = 123;
                        break;
                    }
                    case 5: {
                        imageId = 38;
                        break;
                    }
                    case 6: {
                        imageId = 120;
                        break;
                    }
                    case 7: {
                        imageId = 122;
                        break;
                    }
                    case 9: {
                        imageId = 59;
                        break;
                    }
                    case 10: {
                        imageId = 1;
                        break;
                    }
                    case 11: {
                        imageId = 7;
                        break;
                    }
                    case 12: {
                        imageId = 57;
                        break;
                    }
                    case 13: {
                        imageId = 100;
                        break;
                    }
                    case 14: {
                        imageId = 26;
                        break;
                    }
                    case 15: {
                        imageId = 112;
                        break;
                    }
                    case 16: {
                        imageId = 43;
                        break;
                    }
                    case 17: {
                        imageId = 44;
                        break;
                    }
                    case 18: {
                        imageId = 45;
                        break;
                    }
                }
                // Draw the entity sprite via SpriteRenderer.addImage
                if (entities[i][2] != 8) {
                    // Type 7 is drawn at its exact y; all other types snap y down to the 24px grid
                    // plus 4, for example y 265 is drawn at 268. A nonzero [6] flips the sprite.
                    SpriteRenderer.addImage(imageId, entities[i][0], entities[i][2] == 7 ? entities[i][1] : entities[i][1] / 24 * 24 + 4, 36, entities[i][6] == 0 ? (byte) 0 : 1, 18);
                    continue;
                }
                {
                    // Type 8 is drawn from frames and animates on a random trigger
                    short[][]fishFrames = {{0, 0, 6, 18}, {7, 0, 6, 18}, {14, 0, 10, 15}, {24, 0, 9, 8}, {34, 0, 10, 11}, {45, 0, 5, 19}, {0, 18, 22, 8}, {23, 15, 15, 12}, {39, 20, 15, 6}, {0, 0, 0, 0}};
                    // stepToFrame maps animation step [4] to a fishFrames row. Row 9 is the empty frame, so
                    // steps 0 and 8-10 draw nothing.
                    stepToFrame = new byte[]{9, 0, 1, 2, 3, 4, 5, 5, 9, 9, 9};
                    byte[] offsetX = {0, 0, 0, -3, -5, -5, -5, 0, 0, 0};
                    // offsetX has 10 entries while stepToFrame and offsetY have 11; the animation step
                    // wraps when it reaches stepToFrame.length - 1 = 10, so it never indexes offsetX[10].
                    byte[] offsetY = {0, -3, -15, -28, -36, -32, -19, 0, 0, 0, 0};
                    switch (entities[i][4]) {
                        case 1:
                        case 9: {
                            SpriteRenderer.addImageShorts(36, entities[i][0] - 9, entities[i][1] / 24 * 24 + 6, fishFrames[6], 36, (byte) 0, 18);
                            break;
                        }
                        case 2:
                        case 8: {
                            SpriteRenderer.addImageShorts(36, entities[i][0] - 7, entities[i][1] / 24 * 24 + 6, fishFrames[7], 36, (byte) 0, 18);
                            break;
                        }
                        case 3:
                        case 7: {
                            SpriteRenderer.addImageShorts(36, entities[i][0] - 5, entities[i][1] / 24 * 24 + 6, fishFrames[8], 36, (byte) 0, 18);
                            break;
                        }
                    }
                    SpriteRenderer.addImageShorts(36, entities[i][0] + offsetX[entities[i][4]], entities[i][1] / 24 * 24 + 4 + offsetY[entities[i][4]], fishFrames[stepToFrame[entities[i][4]]], 36, (byte) 0, 18);
                    // With [3] as an idle gate, an idle type 8 starts its animation with a 1-in-30
                    // chance per frame, provided random(30) returns 0-29.
                    if (entities[i][3] == 0 && game.random(30) == 1) {
                        entities[i][5] = 1;
                        entities[i][3] = 1;
                    }
                    if (entities[i][5] == 1) {
                        // The step advances once per draw call, so animation speed is tied to the
                        // frame rate.
                        entities[i][4] = (short) (entities[i][4] + 1);
                        if (entities[i][4] >= stepToFrame.length - 1) {
                            entities[i][4] = 0;
                            entities[i][3] = 0;
                            entities[i][5] = 0;
                        }
                    }
                    continue;
                }
            }
            // Special/extended entity types (type >= 20)
            switch (entities[i][2]) {
                case 20: { // 20 (0x14) — moving platform
                    short[][]platformFrames = {{0, 0, 74, 18}, {0, 18, 74, 13}, {0, 31, 68, 15}};
                    switch (entities[i][3]) {
                        case 0: {
                            stepToFrame = new byte[]{0, 0, 0, 0};
                            break;
                        }
                        case 1: {
                            stepToFrame = new byte[]{1, 1, 2, 2};
                            entities[i][4] = (short) (entities[i][4] + 1);
                            // Once the collapse animation reaches step 3, the platform stays in
                            // state 2 and keeps showing its last frame. The counter is not reset,
                            // so frame stays at 3 or more.
                            if (entities[i][4] >= stepToFrame.length - 1) {
                                entities[i][3] = 2;
                            }
                            break;
                        }
                        case 2: {
                            stepToFrame = new byte[]{2, 2, 2, 2};
                            break;
                        }
                    }
                    // In states 0 and 2 the frame counter [4] must stay between 0 and 3, or
                    // stepToFrame[...] throws.
                    SpriteRenderer.addImageShorts(8, entities[i][0], entities[i][1] + 10, platformFrames[stepToFrame[entities[i][4]]], 36, (byte) 0, 20);
                    break;
                }
                case 21: { // 21 (0x15) — animated moving entity
                    short[][]moverFrames = {{0, 0, 36, 28}, {37, 0, 35, 27}, {0, 29, 34, 27}, {35, 28, 32, 27}};
                    stepToFrame = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
                    entities[i][4] = (short) (entities[i][4] + 1);
                    // The counter wraps at 8 and cycles through frames 0,0,1,1,2,2,3,3.
                    entities[i][4] = (short) (entities[i][4] % stepToFrame.length);
                    SpriteRenderer.addImageShorts(85, entities[i][0], entities[i][1] + 10, moverFrames[stepToFrame[entities[i][4]]], 36, (byte) 0, 20);
                    break;
                }
            }
        }
    }

    public void updateEntities(short[][] entities) {
        if (entities == null) {
            return;
        }
        // Update all entity positions and behavior each frame
        for (int i = 0; i < entities.length; ++i) {
            // Each entity type has its own update logic based on entity type constant
            switch (entities[i][2]) {
                case 20: { // 20 (0x14) — moving platform (moves left/right between [7] and [7]+[8])
                    switch (entities[i][5]) {
                        case 0: {
                            // Move right until the far bound
                            if (entities[i][0] > entities[i][7] + entities[i][8]) {
                                entities[i][5] = 1;
                                break;
                            }
                            entities[i][0] = (short) (entities[i][0] + 3);
                            break;
                        }
                        case 1: {
                            // Move left until the start bound
                            if (entities[i][0] < entities[i][7]) {
                                entities[i][5] = 0;
                                break;
                            }
                            entities[i][0] = (short) (entities[i][0] - 3);
                            break;
                        }
                    }
                    break;
                }
                case 21: { // 21 (0x15) — moving entity the hero can ride
                    switch (entities[i][5]) {
                        case 0: {
                            // Moving right; if the hero is not on this entity, keep moving
                            if (this.findEntityAtHero() != i) {
                                if (entities[i][0] > entities[i][7] + entities[i][8]) {
                                    entities[i][5] = 1;
                                } else {
                                    // Speed is [3] plus a random extra step, so movers drift
                                    // slightly out of sync.
                                    entities[i][0] = (short) (entities[i][0] + (entities[i][3] + this.game.random(2)));
                                }
                                // Hitting the entity under the hero knocks it away and drops the hero
                                if (this.findEntityAtHero() == -1) break;
                                // A mover touching the entity the hero rides sends that entity
                                // into the knocked-away state 2 and drops the hero 10px.
                                if (SpriteRenderer.rectsOverlap(entities[this.findEntityAtHero()][0], entities[this.findEntityAtHero()][1], 28, 14, entities[i][0], entities[i][1], 28, 14)) {
                                    entities[this.findEntityAtHero()][5] = 2;
                                    this.game.player.y += 10;
                                    break;
                                }
                                break;
                            }
                            {
                                // While the hero rides this entity, it is pinned to the hero's x
                                // instead of patrolling.
                                entities[this.findEntityAtHero()][0] = (short) game.player.x;
                                break;
                            }
                        }
                        case 1: {
                            // Moving left; if the hero is not on this entity, keep moving
                            if (this.findEntityAtHero() != i) {
                                if (entities[i][0] < entities[i][7]) {
                                    entities[i][5] = 0;
                                } else {
                                    entities[i][0] = (short) (entities[i][0] - (entities[i][3] + this.game.random(2)));
                                }
                                if (this.findEntityAtHero() == -1) break;
                                if (SpriteRenderer.rectsOverlap(entities[this.findEntityAtHero()][0], entities[this.findEntityAtHero()][1], 28, 14, entities[i][0], entities[i][1], 28, 14)) {
                                    entities[this.findEntityAtHero()][5] = 2;
                                    this.game.player.y += 10;
                                    break;
                                }
                                break;
                            }
                            {
                                entities[this.findEntityAtHero()][0] = (short) game.player.x;
                                break;
                            }
                        }
                        case 2: {
                            // Knocked away: slide left
                            // State 2 slides left 20px per frame with no stop; x is a short and
                            // wraps once it passes -32768.
                            entities[i][0] = (short) (entities[i][0] - 20);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public int findEntityAtHero() {
        // When this canvas check is true, index 0 is reported regardless of position, so callers
        // treat the first entity as the one under the hero.
        if (GameCanvas.overridesEntityLookup()) {
            return 0;
        }
        if (this.entities == null) {
            return -1;
        }
        // Return the first moving entity the hero stands on
        for (int i = 0; i < this.entities.length; ++i) {
            switch (this.entities[i][2]) {
                case 20: { // 20 (0x14) — moving platform: check if hero is standing on it
                    // The hero's box is moved 12px down to test the feet, and action 5 never
                    // counts as standing.
                    if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y + 12, game.player.width, game.player.height, this.entities[i][0] + 10, this.entities[i][1], 42, 15) && game.player.action != 5) {
                        return i;
                    }
                    break;
                }
                case 21: { // 21 (0x15) — moving entity: check if hero's feet overlap it
                    if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y + 12, game.player.width, 5, this.entities[i][0] + 5, this.entities[i][1], 28, 14) && game.player.action != 5) {
                        return i;
                    }
                    break;
                }
            }
        }
        return -1;
    }

    public boolean isHeroOverEntity(short[][] entities) {
        if (GameCanvas.skipsStandCheck()) {
            return false;
        }
        if (entities == null) {
            return false;
        }
        // Check if a 10px high area at the hero's position overlaps any entity
        for (int i = 0; i < entities.length; ++i) {
            if (!SpriteRenderer.rectsOverlap(game.player.x, game.player.y, game.player.width, 10, entities[i][0], entities[i][1], 60, 17)) continue;
            // Stores the y to stand at, 14px above the entity top, along with the entity index,
            // for the caller to use after a true result.
            this.hitY = (short) (entities[i][1] - 14); // stand 14px above the entity's top
            this.hitEntityIndex = (byte) i; // remember which entity index was hit
            return true;
        }
        return false;
    }

    /**
     * Draws a horizontally repeated background image that scrolls by itself,
     * positioned relative to the camera.
     *
     * @param imageId image ID
     * @param y       Y position
     * @param speed   pixels to scroll per call
     * @param layer   last draw parameter passed to the renderer
     */
    public static void drawBackground(int imageId, int y, int speed, int layer) {
        // Get the width of the background image
        int width = SpriteRenderer.getImage(imageId).getWidth();
        // Move left by speed pixels per call
        bgOffset -= speed;
        // When background has scrolled a full image width, wrap around
        if (bgOffset <= -width) {
            bgOffset += width;
        }
        // Draw the background image repeated enough times to cover screen
        int i = 0;
        while (i < 5) {
            // cameraX is added because drawing happens in world coordinates.
            SpriteRenderer.addImage(imageId, bgOffset + i * width + cameraX, y, 36, (byte) 0, layer);
            ++i;
        }
    }

    public void drawTiles() {
        // Compute the starting tile index (top-left of the visible viewport)
        int start = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        // Calculate how many columns/rows to draw, with extra margin
        int columns = viewWidth / tileWidth + 2;  // columns to draw
        int rows = viewHeight / tileHeight + 2; // rows to draw

        // Iterate over each visible tile column
        int column = 0;
        while (column < columns) {
            // Draw a column of tiles starting from its first visible index
            int first = start;
            // Moving one column to the right skips a whole column of rows, which is mapSize[1]
            // entries in tileData.
            start += mapSize[1]; // advance to the next column
            int index = first;
            while (index < first + rows) {
                // Skip invalid tile indices
                if (index >= tileData.length || index < 0 || tileData[index] == -1) {
                    ++index;
                    continue;
                }
                // Decode the tile image index
                int tileIndex = getTileIndex(tileData[index]);
                // Tiles are stored column-major, so index / mapSize[1] is the column and index % mapSize[1] is
                // the row. Column is scaled by tileWidth and row by tileHeight, as in tileAt.
                int tileX = index / mapSize[1] * tileWidth;
                int tileY = index % mapSize[1] * tileHeight;
                // The tile kind picks the draw transform
                int transform = 0;
                switch (getTileKind(tileData[index])) {
                    case 0: {
                        transform = 0;
                        break;
                    }
                    case 1: {
                        transform = 1;
                        break;
                    }
                    case 2: {
                        transform = 2;
                        break;
                    }
                    case 3: {
                        transform = 3;
                        break;
                    }
                }
                // Each tile is its own map image, 300 + tileIndex
                SpriteRenderer.addImageRegion(300 + tileIndex, tileX, tileY, 0, 0, tileWidth, tileHeight, 20, (byte) transform, 10);
                ++index;
            }
            ++column;
        }
    }

    public void paint(Graphics graphics) {
        // Draw tile map layout
        if (tileData != null) {
            drawTiles();
        }
        // Draw background layers
        paintLayers(graphics);
        // Draw all entities
        drawEntities(entities);
    }

    public void paintLayers(Graphics graphics) {
        graphics.setColor(0);
        // Clears a fixed 240x220 area at the camera before the layers are drawn, whatever
        // viewWidth is.
        graphics.fillRect(cameraX, cameraY, GameState.SCREEN_WIDTH, 220);
        if (!game.inputLocked && GameState.state == 7) {
            onCameraMoved(mapSize[0] * 24 - 40, mapSize[1] * 24 - 72);
        }
        // Draw different background images based on current level
        switch (levelId) {
            // Levels not listed here, such as 83, use background image 2.
            default: {
                TileMap.drawRepeatingLayer(2, cameraY, 10, 4, true);
                break;
            }
            // Levels 0-1: extra layer at y 208
            case 0:
            case 1: {
                TileMap.drawRepeatingLayer(2, cameraY, 10, 4, true);
                TileMap.drawRepeatingLayer(3, 208, 7, 4, true);
                break;
            }
            case 2:
            case 3: {
                TileMap.drawRepeatingLayer(4, cameraY, 10, 4, true);
                break;
            }
            case 4:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 82: {
                TileMap.drawRepeatingLayer(5, cameraY, 10, 4, true);
                break;
            }
            case 5:
            case 6: {
                TileMap.drawRepeatingLayer(6, cameraY, 10, 4, true);
                break;
            }
            case 9:
            case 10: {
                TileMap.drawRepeatingLayer(4, cameraY, 10, 4, true);
                break;
            }
            case 14: {
                TileMap.drawRepeatingLayer(2, cameraY, 10, 4, true);
                break;
            }
        }
    }

    public boolean isBlockedAt(int x, int y) {
        if (this.entities == null) {
            return false;
        }
        return false;
    }

    public void scrollCamera(int targetX, int targetY, boolean alignRight) {
        // Disable scrolling during a specific game state
        if (game.player.action == 41 && game.variant == 0) {
            return;
        }
        // Horizontal scrolling of camera toward the target position
        if (alignRight) {
            // Keep the target at the right-hand margin
            if (Math.abs(targetX - (cameraX + viewWidth - marginX)) <= 10) {
                cameraX = targetX - (viewWidth - marginX);
            } else {
                if (targetX - cameraX < viewWidth - marginX) {
                    cameraX -= 10;
                }
                if (targetX - cameraX > viewWidth - marginX) {
                    cameraX += 10;
                }
            }
        } else {
            // Keep the target at the left-hand margin
            if (Math.abs(targetX - (cameraX + marginX)) <= 10) {
                cameraX = targetX - marginX;
            } else {
                if (targetX - cameraX > marginX) {
                    cameraX += 10;
                }
                if (targetX - cameraX < marginX) {
                    cameraX -= 10;
                }
            }
        }
        // Clamp horizontal camera to [0, mapWidth - viewWidth]
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);

        // Vertical scrolling of camera toward the target Y position
        if (Math.abs(targetY - cameraY - marginY) > 10) {
            if (targetY - cameraY - marginY >= 10) {
                cameraY += 10; // scroll down
            } else {
                cameraY -= 10; // scroll up
            }
        } else {
            cameraY = (short) (targetY - marginY);
        }
        // Clamp vertical camera to [0, mapHeight - viewHeight]
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
    }

    // Compute where the camera's left edge would be if the given world X is at the configured margin
    public int clampCameraX(int x) {
        // Same clamping as scrollCamera, but with a fixed 240px view width instead of viewWidth.
        return (short) Math.min((short) Math.max((short) (x - marginX), 0), mapSize[0] * tileWidth - GameState.SCREEN_WIDTH);
    }

    // Compute where the camera's top edge would be if the given world Y is at the configured margin
    public int clampCameraY(int y) {
        // Uses a fixed 320px view height instead of viewHeight.
        return (short) Math.min((short) Math.max((short) (y - marginY), 0), mapSize[1] * tileHeight - GameState.SCREEN_HEIGHT);
    }

    // Returns true if the tile at (x, y) has flag bit 12 and is of kind 0
    public boolean isFlag12Kind0(int x, int y) {
        if (tileData == null || tileAt(x, y) == -1) {
            return false;
        }
        if (SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 12) && TileMap.getTileKind(tileAt(x, y)) == 0) {
            return true;
        }
        return false;
    }

    // Returns true if the tile at (x, y) has flag bit 12 and is of kind 1
    public boolean isFlag12Kind1(int x, int y) {
        if (tileData == null || tileAt(x, y) == -1) {
            return false;
        }
        if (SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 12) && TileMap.getTileKind(tileAt(x, y)) == 1) {
            return true;
        }
        return false;
    }

    // Returns true if the tile at (x, y) has flag bit 11 set
    public final boolean hasFlag11(int x, int y) {
        if (tileData == null) {
            return false;
        }
        byte tile = tileAt(x, y);
        if (tile == -1) {
            return false;
        }
        if (SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tile)], (byte) 11)) {
            return true;
        }
        return false;
    }

    // Returns true if there is no tile at (x, y) or the tile has flag bit 13
    public boolean emptyOrFlag13(int x, int y) {
        // Unlike its neighbours, this method has no tileData null check, so it throws if no map is
        // loaded.
        if (tileAt(x, y) != -1 && !SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 13)) {
            return false;
        }
        return true;
    }

    // Returns true if the tile at (x, y) has flag bit 2 and x lies in the half
    // of the tile that matches its kind
    public final boolean isFlag2Half(int x, int y) {
        if (tileAt(x, y) == -1) {
            return false;
        }
        if (SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 2)) {
            // Right-half check for kind 0 tiles
            if (x - x / 24 * 24 > 12 && TileMap.getTileKind(tileAt(x, y)) == 0) {
                return true;
            }
            // Left-half check for kind 1 tiles
            if (x - x / 24 * 24 < 12 && TileMap.getTileKind(tileAt(x, y)) == 1) {
                return true;
            }
        }
        return false;
    }

    public final boolean emptyOrFlag14(int x, int y) {
        if (tileData == null) {
            return true;
        }
        if (tileAt(x, y) == -1) {
            return true;
        }
        if (!SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 14)) {
            return false;
        }
        return true;
    }

    // Returns true if the tile at (x, y) has flag bit 3
    public final boolean hasFlag3(int x, int y) {
        if (tileData == null) {
            return false;
        }
        if (tileAt(x, y) == -1) {
            return false;
        }
        if (SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 3)) {
            return true;
        }
        return false;
    }

    public boolean emptyOrFlag15(int x, int y) {
        if (tileData == null) {
            return true;
        }
        if (tileAt(x, y) == -1) {
            return true;
        }
        if (!SpriteRenderer.testBit(tileFlags[TileMap.getTileIndex(tileAt(x, y))], (byte) 15)) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for any point outside the map, so callers treat out-of-bounds points like empty
     * cells. Negative x or y only rejects when the division result is below zero; Java truncates
     * toward zero, so x from -23 to -1 still maps to column 0.
     */
    public byte tileAt(int x, int y) {
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column < 0 || column >= mapSize[0] || row < 0 || row >= mapSize[1]) {
            return -1;
        }
        // Same column-major layout as drawTiles: each column holds mapSize[1] consecutive bytes.
        return tileData[column * mapSize[1] + row];
    }

    /**
     * A tile byte packs its image index in bits 0-5 and its kind in bits 6-7. The byte is
     * sign-extended to an int, but the & 3 mask still yields 0-3; for example 0xC5 (-59) gives
     * kind 3.
     */
    public static int getTileKind(int tile) {
        return tile >> 6 & 3;
    }

    /**
     * Shifting left by 1 and then arithmetically right by 7 isolates bit 6 of the original byte;
     * the & 1 mask drops the sign bits.
     */
    public static int getTileSide(int tile) {
        return tile << 1 >> 7 & 1;
    }

    /**
     * Lower six bits give the tile image index, 0-63, which indexes tileFlags and tileNames. It is
     * also offset by 300 when drawing.
     */
    public static int getTileIndex(int tile) {
        return tile & 0x3F;
    }

    /**
     * Reads a byte as 0-255 so that map sizes up to 255 do not turn negative; for example -1
     * becomes 255.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Draws a repeating layer (used for backgrounds).
     * Offsets the image by a fraction of the camera position for a parallax effect.
     *
     * @param imageId image ID
     * @param y       Y position
     * @param factor  parallax factor (higher = slower apparent scroll)
     * @param layer   last draw parameter passed to the renderer
     * @param normal  true draws the image unflipped (flag 0), false passes flag 1
     */
    public static void drawRepeatingLayer(int imageId, int y, int factor, int layer, boolean normal) {
        // Get the width of the source image to know when to wrap around
        int width = SpriteRenderer.getImage(imageId).getWidth();
        // Calculate how many copies to draw to cover the view
        int count = viewWidth / width + 2;
        // X offset for scroll position (wrapped to image width)
        int offset = cameraX * factor * 10 / 800;
        // Pushes the first copy up so it starts within one image width to the left of the camera,
        // so count copies cover the view.
        while (cameraX - offset >= width) {
            offset += width;
        }
        // Draw each repeated copy of the image
        int i = 0;
        while (i < count) {
            SpriteRenderer.addImage(imageId, offset + i * width, y, 20, normal ? (byte) 0 : 1, layer);
            ++i;
        }
    }

    // Empty hook
    public void onCameraMoved(int x, int y) {
    }

    public void loadMap(String fileName) {
        // Old arrays are dropped first; if reading fails, the static sizes can stay half-updated
        // while tileData is partly filled or null.
        tileData = null;
        tileFlags = null;
        DataInputStream stream = new DataInputStream(GameCanvas.openResource(this.getClass(), fileName));
        try {
            // File layout is: columns (u8), rows (u8), tileWidth, tileHeight, then columns*rows
            // tile bytes, then a short count followed by count records, each a length-prefixed
            // name and a short of flags.
            mapSize[0] = toUnsigned(stream.readByte());
            mapSize[1] = toUnsigned(stream.readByte());
            TileMap.tileWidth = stream.readByte();
            TileMap.tileHeight = stream.readByte();
            // Array size is columns * rows, so at most 255 * 255 bytes. The tile indices built
            // elsewhere assume this column-major order.
            tileData = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(tileData);
            short count = stream.readShort();
            tileNames = new String[count];
            tileFlags = new short[count];
            for (int i = 0; i < count; ++i) {
                // The name length is a signed byte, so a length of 128 or more reads as negative
                // and makes this allocation throw.
                byte[] bytes = new byte[stream.readByte()];
                stream.readFully(bytes);
                tileNames[i] = new String(bytes);
                tileFlags[i] = stream.readShort();
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
