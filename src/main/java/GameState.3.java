/*
 * Draws the game's menu and transition screens on a MIDP Canvas and applies story events to the
 * linked GameCanvas. The screens are choice boxes, a tile wipe, a stage intro, help, about,
 * settings and credits pages, and music is picked per stage. The static fields state and page are
 * shared by all of them: state is the current screen, and page is a per-screen frame counter or
 * page index that each draw method advances or wraps itself. Story events read menuState, edit the
 * GameCanvas's actor and tile tables, then normally call setScreen(7). The wipe and the intro end
 * by choosing the next screen through setScreen, and on the way the wipe saves units and advances
 * the stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas {
    boolean active;
    boolean flagInt;
    /**
     * Global frame count; its parity makes the choice cursor blink.
     */
    public static int frame = 0;

    short[][] scores = new short[3][9];

    // step counter shared by the transitions and the paged screens
    static int page = 0;


    byte[] buffer;


    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    protected static final Font defaultFont = Font.getFont(0, 0, 8);
    protected static final byte MARGIN = 5;
    /**
     * 17 is Graphics.TOP | Graphics.HCENTER.
     */
    protected static final byte ANCHOR_TOP_CENTER = 17;

    /**
     * Shared player; updateSound chooses its track from the stage number.
     */
    static MusicPlayer musicPlayer;
    /**
     * The two option labels that story events 5 and 59 set before passing 12 to setScreen.
     */
    String[] choices;
    byte subMode;
    /**
     * Indexed [menuState][dialogIndex]; drawChoiceBox uses the value as the layoutTable row and as
     * the item sprite id.
     */
    byte[][] dialogTypes;
    /**
     * layoutTable[1][t] holds the four numbers passed to drawImageRegion; entry 2 also centres
     * that region in a 60-pixel slot.
     */
    short[][][] layoutTable;

    /**
     * playerX and playerY are reloaded from flags[animTick] columns 0 and 1 when a wipe ends in
     * the paused2 branch.
     */
    short playerX;
    short playerY;

    boolean facingLeft;

    int animTick;
    // current story event, also selects the dialogue row
    static byte menuState;
    static byte dialogIndex;
    // main state machine controlling menus and gameplay
    static byte state = -3;

    GameCanvas game;

    // Tile grid for the wipe transition
    byte tileSize = 8;
    byte threshold = 1;
    /**
     * With tileSize 8, each cell is 240 / 8 = 30 px and columns2 = 320 / 30 + 1 = 11 rows, so 8 by
     * 11 cells cover 240 by 330, and viewOffset works out to 11 * 1 + 15 + 2 = 28.
     */
    int cellSize = 240 / tileSize;
    int columns2 = 320 / cellSize + 1;
    /**
     * One growth counter per row; row r + 1 only starts counting once row r has passed threshold.
     */
    int[] tileOffsets = new int[columns2];
    // steps needed for the wipe to cover the screen
    int viewOffset = columns2 * threshold + cellSize / 2 + 2;

    /**
     * Shown one entry per line on the about screen, 20 px apart.
     */
    private static final String[] supportContacts = { "客服电话：", "010-12345678", "客服邮箱：",
            "support@mail.", "studio.example"};

    /**
     * Help page count, recomputed on every help frame.
     */
    private int listSize;
    boolean soundOn;
    /**
     * Rows of shorts: columns 0 and 1 give a position that is restored after a wipe, and several
     * story events clear column 3.
     */
    short[][] flags;


    /**
     * Applies the story effect that menuState selects, changing GameCanvas tables in place: column
     * 11 of actorTable rows, various columns of blockedTiles, the loaded flag and sprite 0's
     * actionStep. Unlisted values fall through default and do nothing. Afterwards redraw is
     * cleared, and setScreen(7) is called unless state is 12.
     */
    public void applyStoryEvent() {
        switch (menuState) {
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
                this.game.state.money += 500;
                this.game.actorTable[0][11] = 1;
                break;
            case 5:
                // Case 5 returns, so it skips both the redraw reset and the screen 7 call at the
                // end; case 59 breaks instead, so it still clears redraw.
                this.choices = new String[]{"借", "不借"};
                setScreen((byte) 12);
                return;
            case 43:
                this.game.actorTable[4][11] = -1;
                this.game.loaded = false;
                this.game.state.setState((byte) 9);
                break;
            case 46:
                this.flags[4][3] = 0;
                this.game.blockedTiles[7][7] = 0;
                this.game.blockedTiles[8][5] = 0;
                this.game.blockedTiles[9][5] = 0;
                this.game.actorTable[4][11] = 1;
                this.game.actorTable[5][11] = -1;
                break;
            case 47:
                this.game.sprites[0].actionStep = 1;
                break;
            case 48:
                this.game.loaded = true;
                this.game.actorTable[5][11] = -3;
                this.game.blockedTiles[9][7] = 1;
                break;
            case 50:
                this.flags[7][3] = 0;
                this.game.blockedTiles[14][7] = 0;
                this.game.actorTable[6][11] = -1;
                this.game.loaded = false;
                break;
            case 51:
                this.game.blockedTiles[15][7] = 1;
                this.game.blockedTiles[15][4] = 0;
                this.game.blockedTiles[15][5] = -1;
                this.game.sprites[0].actionStep = 2;
                break;
            case 52:
                this.game.actorTable[6][11] = -2;
                this.game.loaded = true;
                this.game.state.visible = false;
                this.game.blockedTiles[16][5] = 0;
                // Stores a coordinate 240 px right of game.state.x in column 0 of row 16.
                this.game.blockedTiles[16][0] = (short) (this.game.state.x + 240);
                break;
            case 53:
                this.game.actorTable[7][11] = -1;
                this.game.loaded = false;
                this.game.state.setState((byte) 9);
                this.game.blockedTiles[18][5] = 0;
                break;
            case 54:
                this.game.actorTable[7][11] = -1;
                this.game.blockedTiles[7][5] = -1;
                this.game.actorTable[8][1] = -1;
                break;
            case 55:
                this.game.actorTable[8][11] = -1;
                this.flags[6][3] = 0;
                break;
            case 56:
                this.game.blockedTiles[19][5] = 0;
                this.game.actorTable[9][11] = -1;
                break;
            case 57:
                this.game.actorTable[9][11] = -2;
                this.game.blockedTiles[20][5] = -1;
                this.game.sprites[0].actionStep = 3;
                break;
            case 58:
                this.game.sprites[0].actionStep = -1;
                this.game.loaded = true;
                this.game.blockedTiles[20][7] = 1;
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
                this.game.sprites[0].animFrame = 0;
                this.game.sprites[0].setState((byte) 7);
                this.game.addEffect(this.game.sprites[0].x, this.game.sprites[0].y + 10, (byte) 8,
                        this.facingLeft ? 1 : 0, 0, 0);
                break;
            case 64:
                this.game.actorTable[12][11] = -1;

                this.game.blockedTiles[25][5] = 0;
                this.game.loaded = false;
                break;
            case 65:
                this.game.actorTable[12][11] = 1;
                this.game.actorTable[13][11] = -1;
                this.game.blockedTiles[25][3] = 1;
                this.game.blockedTiles[25][7] = 1;
                this.game.loaded = true;
                break;
            case 66:
                this.game.actorTable[13][11] = -2;
                this.game.blockedTiles[7][0] = -100;
                break;
            case 67:
                this.game.actorTable[13][11] = 1;
                this.game.actorTable[14][11] = -1;
                this.flags[1][3] = 0;
                break;
            case 68:
                this.game.sprites[0].actionStep = 4;
                this.game.blockedTiles[27][5] = -1;
                break;
            case 69:
                this.game.actorTable[14][11] = 1;
                this.game.sprites[0].actionStep = 0;
                this.game.blockedTiles[0][5] = -1;
                this.game.blockedTiles[2][5] = 0;
                break;
            case 70:
                this.game.actorTable[15][11] = -1;
                this.game.blockedTiles[2][0] = -1000;
                break;
            case 71:
                this.game.actorTable[16][11] = -2;
                this.game.blockedTiles[28][7] = 1;
                this.game.blockedTiles[28][3] = 1;
                this.game.loaded = true;
                break;
            // Move the first sprite to the marked position
            case 72:
                // Row 29 columns 0 and 1 hold coordinates here, not tile codes.
                this.game.sprites[0].x = this.game.blockedTiles[29][0];
                this.game.sprites[0].y = this.game.blockedTiles[29][1];
                this.game.sprites[0].actionStep = 5;
                this.game.blockedTiles[29][5] = -1;
                break;
            case 73:
                this.game.actorTable[16][11] = 1;
                this.game.sprites[0].actionStep = -1;
                // Row 30 records game.state's position, shifted 240 px right, in columns 0 and 1.
                this.game.blockedTiles[30][0] = (short) (this.game.state.x + 240);
                this.game.blockedTiles[30][1] = (short) this.game.state.y;
                this.game.blockedTiles[30][7] = 2;
                this.game.loaded = true;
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
                this.game.blockedTiles[15][7] = 2;
                this.game.blockedTiles[16][7] = 3;

                this.game.blockedTiles[15][5] = 0;
                this.game.actorTable[6][11] = -3;
                break;
            case 80:
                this.game.blockedTiles[2][5] = -1;
                this.game.actorTable[6][11] = 1;
                this.game.actorTable[7][1] = -1;

                break;
            case 81:
                this.game.actorTable[9][11] = 1;
                this.game.actorTable[10][11] = -1;
                this.flags[8][3] = 0;

                break;

            case 83:
                this.game.actorTable[11][11] = 1;
                this.game.blockedTiles[2][5] = 0;

                break;
            case 84:
                this.game.actorTable[13][11] = -3;
                this.game.blockedTiles[7][5] = -1;
                this.game.loaded = false;
                this.game.blockedTiles[26][5] = 0;

                break;
            case 85:
                this.game.actorTable[15][11] = 1;
                this.game.actorTable[16][11] = -1;
                this.game.blockedTiles[2][5] = -1;
                this.flags[9][3] = 0;

                break;
            case 86:
                this.game.actorTable[16][11] = 10;
                this.game.loaded = false;
                this.game.sprites[1].actionStep = 6;
                break;
            default:
                break;
        }
        this.game.redraw = false;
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
    public void drawChoiceBox(Graphics g2, String[] strs1, int i) {
        int cameraX = Camera.cameraX;
        int cameraY = Camera.cameraY;
        // For i values 0, 2, 3 and 4 no item sprite is drawn; any other value draws the sprite for
        // the current dialog row.
        if (!(i == 0 || i == 2 || i == 3 || i == 4)) {
            drawItemSprite(g2, cameraX, cameraY, this.dialogTypes[menuState][dialogIndex]);
        }
        // Panel image 17 is anchored at BOTTOM | LEFT (36) on the view's bottom edge, cameraY +
        // 320.
        g2.drawImage(SpriteRenderer.getImage(17), cameraX, cameraY + 320, 36);
        // The region is centred in a 60-pixel slot, 41 px above the bottom; for example, a width
        // entry of 40 gives x = cameraX + 10.
        SpriteRenderer.drawImageRegion(g2, 73,
                cameraX + ((60 - this.layoutTable[1][this.dialogTypes[menuState][dialogIndex]][2]) / 2),
                (cameraY + 320) - 41, this.layoutTable[1][this.dialogTypes[menuState][dialogIndex]][0],
                this.layoutTable[1][this.dialogTypes[menuState][dialogIndex]][1],
                this.layoutTable[1][this.dialogTypes[menuState][dialogIndex]][2],
                this.layoutTable[1][this.dialogTypes[menuState][dialogIndex]][3], 36, 0);

        // page 0 places the cursor at bottom - 37 and page 1 at bottom - 19, the same rows as the
        // two strings below; on even frames it shifts 2 px right, which makes it blink.
        g2.drawImage(SpriteRenderer.getImage(99),
                (cameraX + 5) + (frame % 2 == 0 ? 2 : 0), (cameraY + 320) - (37 - (page * 18)), 20);
        g2.setColor(16777215);

        g2.setFont(defaultFont);
        // Only the first two strings are drawn, so strs1 needs at least two entries.
        g2.drawString(strs1[0], cameraX + 20, (cameraY + 320) - 37, 20);
        g2.drawString(strs1[1], cameraX + 20, (cameraY + 320) - 19, 20);
    }



    /**
     * Covers the view with growing squares until row 0's counter reaches viewOffset. It then
     * resets the counters and leaves for the death, paused or next-stage screen.
     */
    private void drawCircleWipe(Graphics g2) {
        this.game.debugMode = false;
        if (this.tileOffsets[0] < this.viewOffset) {
            // grid wipe: every tile grows from its centre, row by row
            for (int row = 0; row < this.columns2; row++) {
                // The outer loop covers columns2 = 11 rows and the inner loop tileSize = 8 columns
                // of 30 px. Each square's side is min(2 * offset, 30) and stays centred in its
                // cell; for example, offset 6 gives a 12 px square starting 9 px into the cell.
                for (int col = 0; col < this.tileSize; col++) {
                    SpriteRenderer.drawTile(
                            (byte) 1,
                            Camera.cameraX + (cellSize / 2) + (col * cellSize)
                                    - (this.tileOffsets[row] > cellSize / 2 ? cellSize / 2 : this.tileOffsets[row]),
                            Camera.cameraY + (cellSize / 2) + (row * cellSize)
                                    - (this.tileOffsets[row] > cellSize / 2 ? cellSize / 2 : this.tileOffsets[row]),
                            this.tileOffsets[row] * 2 > cellSize ? cellSize : this.tileOffsets[row] * 2,
                            this.tileOffsets[row] * 2 > cellSize ? cellSize : this.tileOffsets[row] * 2,
                            true, 20, 0, 500);
                }
            }
        } else {
            try {
                // Any exception from saveUnits is swallowed, so the wipe still finishes and picks
                // the next screen.
                this.game.saveUnits();
            } catch (Exception e) {
            }
            // The shared increment at the end still runs on this frame, so row 0 begins the next
            // wipe at 1.
            for (int row = 0; row < this.columns2; row++) {
                this.tileOffsets[row] = 0;
            }
            this.game.screen.setCamera(0, 0);
            // Checked in order: a dead player goes to screen 20, set only once; a pending paused2
            // goes to screen 32 with the player position restored; otherwise the wipe goes to
            // screen 1 and the stage advances, stopping at 83.
            if (this.game.state.health <= 0) {
                SpriteRenderer.clearAllImages();


                if (state != 20) {
                    setScreen((byte) 20);
                }
            } else if (this.game.paused2) {
                SpriteRenderer.clearAllImages();
                setScreen((byte) 32);
                this.game.paused2 = false;
                this.playerX = this.flags[this.animTick][0];
                this.playerY = this.flags[this.animTick][1];
                this.game.state.cursorPos = 0;
                this.game.state.timer = 9;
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
            for (int temp5 = 0; temp5 < 4; temp5++)
                SpriteRenderer.drawBurst((byte) 2, (this.game.screen.cameraX - 200) + 120,
                        (this.game.screen.cameraY - 200) + 160, 400, 400, 90 * temp5, (10 - page) * 9, true, 20, 0, 3000);
        } else {
            if (this.game.stage == 83) {
                setScreen((byte) 26);
                this.active = true;
            } else {
                this.game.state.setLevelStats(this.game.state.caseIndex);
                // Health is baseX plus column 5 of the slot 0 entry, plus column 5 of the slot 1
                // entry when equipped[1] is not -1; healthMax uses baseY and column 6 the same
                // way. For example, base 100 with slot 0 adding 20 and slot 1 empty gives 120.
                this.game.state.health = this.game.state.baseX
                        + this.game.frameTimes[0][this.game.state.equipped[0]][5]
                        + (this.game.state.equipped[1] == -1 ? 0
                        : this.game.frameTimes[1][this.game.state.equipped[1]][5]);
                this.game.state.healthMax = this.game.state.baseY
                        + this.game.frameTimes[0][this.game.state.equipped[0]][6]
                        + (this.game.state.equipped[1] == -1 ? 0
                        : this.game.frameTimes[1][this.game.state.equipped[1]][6]);
                setScreen((byte) 16);
            }
        }
        page++;
    }


    private void drawAboutScreen(Graphics g2, int x, int y) {
        fillScreen(g2, 0);
        g2.setFont(defaultFont);
        SpriteRenderer.drawLabel((byte) 4, new StringBuffer().append("关      于").toString(),
                x + 120, y + 4, 17, 16777215, 1);
        g2.setFont(defaultFont);
        for (int temp10 = 0; temp10 < supportContacts.length; temp10++)
            SpriteRenderer.drawLabel((byte) 4, supportContacts[temp10], x + 120,
                    y + 25 + (temp10 * 20), 17, 16777215, 1);
        SpriteRenderer.drawLabel((byte) 4, "返回", 239 + Camera.cameraX, 319 + Camera.cameraY,
                40, 15790335, 111);
    }


    /**
     * Seven lines per page, so listSize is the ceiling of lines / 7; for example, 15 lines give 3
     * pages.
     */
    private void drawHelpScreen(Graphics g2) {
        fillScreen(g2, 0);
        int i = 7;
        this.listSize = ((helpLines.length - 1) / 7) + 1;
        // Wraps one step past either end: with 3 pages, page -1 becomes 2 and page 3 becomes 0.
        if (page >= this.listSize || page < 0) {
            page = (page + this.listSize) % this.listSize;
        }
        int temp_y = page * 7;
        SpriteRenderer.drawLabel((byte) 4, "游戏帮助", 121 + Camera.cameraX, 30 + Camera.cameraY, 17, 15790335,
                111);
        g2.setFont(defaultFont);
        for (int temp6 = 0; temp6 < 7; temp6++) {
            // The last page may be short; the loop stops at the first missing line.
            if (temp_y + temp6 < helpLines.length) {
                SpriteRenderer.drawLabel((byte) 4, helpLines[temp_y + temp6], Camera.cameraX + 120,
                        (55 + (temp6 * 20)) + Camera.cameraY, 17, 15790335, 111);
            } else {
                break;
            }
        }
        // << is anchored TOP | RIGHT (24) at 119 and >> TOP | LEFT at 121, so they sit either side
        // of the centre line; each is hidden on the first or last page.
        if (page != 0) {
            SpriteRenderer.drawLabel((byte) 4, "<<", 119 + Camera.cameraX, 200 + Camera.cameraY, 24, 15790335,
                    111);
        }
        if (page != this.listSize - 1) {
            SpriteRenderer.drawLabel((byte) 4, ">>", 121 + Camera.cameraX, 200 + Camera.cameraY, 20, 15790335,
                    111);
        }
        SpriteRenderer.drawLabel((byte) 4, "返回", 239 + Camera.cameraX, 319 + Camera.cameraY,
                40, 15790335, 111);
    }


    /**
     * page rises by one per call, so the credit line shows until page passes 30, then the app
     * exits.
     */
    private void drawCredits(Graphics g2) {
        game.screen.setCamera(0,0);
        String[] strs = { "开发:示例工作室" };

        g2.setFont(defaultFont);
        for (int temp8 = 0; temp8 < strs.length; temp8++)
            SpriteRenderer.drawLabel((byte) 4, strs[temp8], 120, 40 + temp8 * 20, 17, 16777215, 1);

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
        SpriteRenderer.drawLabel((byte) 4, "游戏设置", 121 + Camera.cameraX, 30 + Camera.cameraY, 17, 15790335,
                1);
        SpriteRenderer.drawLabel((byte) 4, "声音", 70 + Camera.cameraX, 90 + Camera.cameraY, 17, 16777215,
                1);
        SpriteRenderer.drawLabel((byte) 4, soundOn ? "开" : "关", 110 + Camera.cameraX, 90 + Camera.cameraY, 17,
                16777215, 1);
        SpriteRenderer.drawLabel((byte) 4, "返回", 239 + Camera.cameraX, 319 + Camera.cameraY, 40,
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
}
