/*
 * Routes every key press to the handler for the current screen. keyPressed first hands the raw key
 * code to game.resetState, then switches on the shared static state byte. Each screen branch
 * either moves a cursor, flips a setting, edits the player's items, equipment or gold, or calls
 * setScreen to go to another screen. Cursor and selection fields such as animFrame, page,
 * cellIndex, menuTab, buyCursor, screenId and confirming keep their values between presses, so
 * each press acts on what earlier presses left. Inventory edits all follow one pattern: decrement
 * a stack count, clear the row's occupied flag at zero, then rebuild the array with occupied rows
 * packed to the front.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Extends the MIDP Canvas so the platform delivers key events to keyPressed. state, nextState,
 * page, animFrame and menuState are static, so every instance shares them. The remaining cursor
 * and flag fields belong to this instance.
 */
public final class GameState extends Canvas {

    /**
     * Has the same value as the literal 5 that keyPressed passes to setScreen and matches in its
     * state switch.
     */
    protected static final byte STATE_HELP = 5;
    /**
     * Has the same value as the literal 17 that keyPressed passes to setScreen when it returns to
     * the title, from the in-game menu, the defeat prompt and the system tab.
     */
    protected static final byte STATE_TITLE = 17;

    static MusicPlayer musicPlayer;
    /**
     * Starts at -3, so the first three key presses step through -3, -2 and -1 and then reach
     * screen 22. Each of those presses clears one sprite image slot on the way.
     */
    static byte state = -3;
    /**
     * This is the return target for the sound settings, help, about and 35 screens when the -7 key
     * is pressed. It starts at the same value as state.
     */
    static byte nextState = -3;
    /**
     * Used as a shared cursor. In help (state 5) it is the page number, limited to 0..listSize-1.
     * In the yes/no prompts (states 12 and 20) it is the choice, wrapping over 0..1, where 0 is
     * the confirming answer. State 10 also resets it.
     */
    static int page = 0;
    /**
     * Despite its name, this is the highlighted row of a vertical menu. It runs
     * 0..menuItems.length-1 on the main menu, 0..6 on the in-game menu, and 0..6 on the system tab
     * of state 23. Each selection resets it to 0, so the next menu opens on its first row.
     */
    static int animFrame = 0;

    /**
     * Supplies the tables (actorTable, itemData, frameTimes, hotkeys) and the load, save and menu
     * methods that the screen branches use. resetState is called on it before any branch runs.
     */
    GameCanvas game;

    /**
     * Cleared by states 0 and 33 just before they move to screen 37.
     */
    boolean finished;

    /**
     * Only the length of this array is read here. With 6 entries the main-menu cursor runs 0..5,
     * moves from 5 to 0 going forward, and from 0 to 5 going back.
     */
    String[] menuItems = {"\u65b0\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8bbe\u7f6e",
            "\u9000\u51fa"};
    /**
     * Maps a shop cursor position (cellIndex) to a row of the weapon table frameTimes[0] or the
     * armour table frameTimes[1]. This applies only in shop buy tabs 1 and 2, and that row
     * supplies both the price and the stored equipment code. keyPressed reads it but never writes
     * it.
     */
    byte[] listIndexes = new byte[15];
    /**
     * A value of -1 means no shop category is chosen yet. The first fire press copies screenId
     * into it, so 0 buys and 1 sells. The -7 key returns it to -1.
     */
    int mode = -1;
    byte[][] dialogTypes;
    /**
     * Selects which purchase prompt state 12 handles. In variant 0 the values are 5 and 59; in any
     * other variant the value is 48. Any other value makes fire do nothing.
     */
    static byte menuState;
    /**
     * The first fire press on state 10 sets this flag and resets page to 0. While it stays true,
     * further fire presses on that screen change nothing.
     */
    boolean dirty;
    private static final String[] supportContacts = {"\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
            "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@mail.", "games.example"};
    /**
     * Upper bound for help paging: page never goes past listSize - 1. If listSize is 0 or 1, the
     * forward key never advances.
     */
    private int listSize;
    /**
     * Set only by fire on tab 3 of the character screen. This is the only effect that press has
     * here.
     */
    boolean actionPending;
    /**
     * On the character screen this records whether focus has moved from the tab bar into a tab.
     * While it is false, left/right change buyCursor and fire enters the tab. While it is true,
     * the same keys act inside the tab.
     */
    boolean facingRight;
    /**
     * Gates MusicPlayer.play(0) on returns to screen 17 and the updateSound calls. Toggled on the
     * sound settings screen and set by the state 33 prompt.
     */
    boolean soundEnabled;
    /**
     * Used only by the two-option item popup. When menuTab is 0, a value of 1 assigns the item to
     * hotkey 0 and a value of -1 consumes it for its gold or screen effect. Any other value does
     * nothing.
     */
    byte direction;
    /**
     * On the character screen this is the open tab, copied from buyCursor: 0 items, 2 equipment, 3
     * action, 6 system. In the shop it is the category cursor (0 or 1) shown before a mode is
     * chosen.
     */
    byte screenId;
    /**
     * On the character screen this is the tab-bar cursor, wrapping over 0..6. In the shop it is
     * the yes/no cursor of the confirmation popup, where 0 confirms and 1 cancels.
     */
    byte buyCursor;
    /**
     * The selected row in the current list. This is the value used to index player.items,
     * player.equipment, listIndexes, frameTimes and skillFlags.
     */
    byte cellIndex;
    /**
     * Grid position of the cursor, with cellColumn capped at 3. Grid lists step cellColumn up to 3
     * and then grow cellRow instead, so the two together track cellIndex for drawing.
     */
    byte cellColumn;
    byte cellRow;
    /**
     * Set when the item tab is entered. The hotkey, use and discard actions require it, and
     * leaving the tab or finishing those actions clears it. Together with screenId it decides
     * whether -7 leaves the screen.
     */
    boolean dragging;
    /**
     * Number of entries in the current list. Every cursor key returns early when it is 0. Grid
     * cursors may reach cellCount itself before wrapping, so cellIndex ranges over 0..cellCount.
     */
    byte cellCount;
    /**
     * Set when the player's level is below an equipment piece's requirement. Any navigation key or
     * -7 clears it.
     */
    boolean blocked;
    /**
     * On the character screen this is the popup row: 0..1, or 0..2 when threeOptions is set. In
     * the shop it is the category tab: 0 items, 1 weapons, 2 armour.
     */
    public byte menuTab;
    /**
     * True while a confirmation popup is open. While set, direction keys move within the popup
     * instead of the list, and fire acts on the popup choice.
     */
    boolean confirming;
    /**
     * Gives the item popup three rows (hotkey, use, discard) instead of two. It changes both the
     * wrap limit of the up/down keys and which fire branch runs.
     */
    boolean threeOptions;
    boolean altOption;
    boolean ready;

    /**
     * Called by the platform for each press. game.resetState runs first with the raw code, then
     * the branch for the current state runs. The codes 48..57 are the Canvas KEY_NUM0..KEY_NUM9
     * values, and each numeric code shares a case with a negative device code, so a screen
     * responds to either. Branches that finish an inventory edit return at once rather than break,
     * which leaves the same result because nothing runs after the switch.
     */
    public void keyPressed(int keyCode) {
        game.resetState(keyCode);
        // This label lets the deeply nested shop code leave the whole state switch with break
        // handled instead of unwinding each inner switch.
        handled:
        switch (state) {
            // The three splash states each free their own image slot before moving on. With state
            // at -3, three presses clear slots 15, 108 and 23 and end on screen 22.
            case -3:
                SpriteRenderer.clearImage(15);
                setScreen((byte) -2);
                break;
            case -2:
                SpriteRenderer.clearImage(108);
                setScreen((byte) -1);
                break;
            case -1:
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
                    case -6:
                    case -5:
                    case 53:
                        switch (animFrame) {
                            case 0:
                                setScreen((byte) 29);
                                break;
                            // Runs the same table setup as a new game and then calls loadGame
                            // last. Because of this order, nothing later in this path overwrites
                            // the values that loadGame writes.
                            case 1:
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
                            case 2:
                                setScreen((byte) 5);
                                break;
                            case 3:
                                setScreen((byte) 6);
                                break;
                            case 4:
                                setScreen((byte) 4);
                                break;
                            case 5:
                                setScreen((byte) 21);
                                break;
                            default:
                                break;
                        }
                        // Resets the highlight to row 0 after any selection, including rows with
                        // no action.
                        animFrame = 0;
                        break;
                    case -4:
                    case 54:
                        // Example: with 6 items and animFrame at 5, forward goes to 0. Pressing
                        // back from 0 goes to 5.
                        if (animFrame < menuItems.length - 1) {
                            animFrame++;
                            break;
                        }
                        animFrame = 0;
                        break;
                    case -3:
                    case 52:
                        if (animFrame > 0) {
                            animFrame--;
                            break;
                        }
                        animFrame = menuItems.length - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // in-game menu
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // The in-game menu has a fixed row range of 0..6 that does not depend on
                        // menuItems. Row 0 resumes play on screen 7. Row 1 returns to screen 17
                        // and restarts track 0 when sound is on. Rows 3..6 open the same screens
                        // as main-menu rows 2..5.
                        switch (animFrame) {
                            case 0:
                                setScreen((byte) 7);
                                break;
                            case 1:
                                setScreen((byte) 17);
                                if (soundEnabled) {
                                    MusicPlayer.play(0);
                                }
                                break;
                            case 3:
                                setScreen((byte) 5);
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
                        animFrame = 0;
                        break;
                    case -4:
                    case 54:
                        // Wraps over the seven rows 0..6: forward from 6 goes to 0 and back from 0
                        // goes to 6.
                        if (animFrame < 6) {
                            animFrame++;
                            break;
                        }
                        animFrame = 0;
                        break;
                    case -3:
                    case 52:
                        if (animFrame > 0) {
                            animFrame--;
                            break;
                        }
                        animFrame = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // sound settings
                switch (keyCode) {
                    // Returns to whichever screen nextState names, so the same settings screen
                    // serves both the main menu and the in-game menu.
                    case -7:
                        setScreen(nextState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Turning sound on calls updateSound. Turning it off calls
                        // MusicPlayer.stopAll, so nothing keeps playing after the flag is cleared.
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            updateSound();
                            break;
                        }
                        MusicPlayer.stopAll();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    // Resets the page before leaving, so help reopens on its first page.
                    case -7:
                        page = 0;
                        setScreen(nextState);
                        break;
                    case -4:
                    case 54:
                        // The page stops at listSize - 1 going forward and at 0 going back. Unlike
                        // the menus, it does not wrap.
                        if (page < listSize - 1) {
                            page++;
                        }
                        break;
                    case -3:
                    case 52:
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
                    case -7:
                        setScreen(nextState);
                        break;
                    default:
                        break;
                }
                break;
            // During play every key is forwarded to the player's handleKey. Fire and KEY_NUM5 also
            // set game.reloadRequested.
            case 7:
                GameCanvas.player.handleKey(keyCode);
                switch (keyCode) {
                    case -5:
                    case 53:
                        game.reloadRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            // Only -6 leaves this screen. It refreshes music through updateSound when sound is on
            // and then resumes play on screen 7.
            case 9:
                switch (keyCode) {
                    case -6:
                        if (soundEnabled) {
                            updateSound();
                        }
                        setScreen((byte) 7);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Fire only acts the first time, while dirty is false. Once dirty is set, later
                // presses leave page as it is.
                switch (keyCode) {
                    case -5:
                    case 53:
                        if (!dirty) {
                            dirty = true;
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
                    case -5:
                    case 53:
                        if (GameCanvas.variant == 0) {
                            // Example for menuState 5 with page 0: with 650 gold the player pays
                            // 500, leaving 150, actorTable[2][11] becomes 1 and menu 9 opens. With
                            // 400 gold, menu 10 opens. In both cases every itemData row whose
                            // column 1 is 2 gets column 0 set to -1.
                            switch (menuState) {
                                case 5:
                                    if (page == 0) {
                                        if (GameCanvas.player.gold >= 500) {
                                            GameCanvas.player.gold -= 500;
                                            game.actorTable[2][11] = 1;
                                            game.openMenu(9);
                                        } else {
                                            game.openMenu(10);
                                        }
                                        for (int i = 0; i < game.itemData.length; i++) {
                                            if (game.itemData[i][1] == 2) {
                                                game.itemData[i][0] = -1;
                                            }
                                        }
                                        break;
                                    }
                                    // Declining menuState 5 (page 1) stores -1 in
                                    // actorTable[2][11] and opens menu 11. The itemData update is
                                    // skipped on this path.
                                    game.actorTable[2][11] = -1;
                                    game.openMenu(11);
                                    break;
                                // Costs 1000 gold. Accepting with enough gold sets
                                // actorTable[10][11] to 1 and opens menu 60. Too little gold or
                                // declining both open menu 61.
                                case 59:
                                    if (page == 0) {
                                        if (GameCanvas.player.gold >= 1000) {
                                            GameCanvas.player.gold -= 1000;
                                            game.actorTable[10][11] = 1;
                                            game.openMenu(60);
                                            break;
                                        }
                                        game.openMenu(61);
                                        break;
                                    }
                                    game.openMenu(61);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Non-zero variants have only the menuState 48 prompt. Paying 500 gold
                        // opens menu 49, while too little gold or declining opens menu 50. No
                        // table flag is written.
                        switch (menuState) {
                            case 48:
                                if (page == 0) {
                                    if (GameCanvas.player.gold >= 500) {
                                        GameCanvas.player.gold -= 500;
                                        game.openMenu(49);
                                        break;
                                    }
                                    game.openMenu(50);
                                    break;
                                }
                                if (page == 1) {
                                    game.openMenu(50);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (page < 1) {
                            page++;
                            break;
                        }
                        page = 0;
                        break;
                    case -1:
                    case 50:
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
                    case -6:
                    case -5:
                    case 53:
                        SpriteRenderer.clearAllImages();
                        switch (page) {
                            case 0:
                                game.restartStage();
                                setScreen((byte) 1);
                                break;
                            case 1:
                                setScreen((byte) 17);
                                if (soundEnabled) {
                                    MusicPlayer.play(0);
                                }
                                break;
                            default:
                                break;
                        }
                        page = 0;
                        break;
                    case -2:
                    case 56:
                        if (page < 1) {
                            page++;
                            break;
                        }
                        page = 0;
                        break;
                    case -1:
                    case 50:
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
                    // the item tab is closed and nothing is being dragged, the camera and the tile
                    // coordinates are re-centred on the player and play resumes. Otherwise the
                    // cursor state is reset so focus returns to the tab bar. Example: inside the
                    // item tab one press returns to the tab bar, and a second press resumes play.
                    case -7:
                        blocked = false;
                        if (confirming) {
                            menuTab = 0;
                            confirming = false;
                            return;
                        }
                        if (screenId == 0 && !dragging) {
                            TileMap.setCamera(GameCanvas.player.x, GameCanvas.player.y);
                            buyCursor = 0;
                            screenId = 0;
                            TileMap.tileX = GameCanvas.tileMap.toTileX(GameCanvas.player.x);
                            TileMap.tileY = GameCanvas.tileMap.toTileY(GameCanvas.player.y);
                            setScreen((byte) 7);
                            break;
                        }
                        screenId = 0;
                        cellIndex = 0;
                        cellColumn = 0;
                        cellRow = 0;
                        menuTab = 0;
                        confirming = false;
                        dragging = false;
                        facingRight = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The first fire press moves focus from the tab bar into the tab under
                        // buyCursor. Entering tab 0 also sets dragging, which the item actions
                        // require.
                        if (!facingRight) {
                            facingRight = true;
                            screenId = buyCursor;
                            if (screenId == 0) {
                                dragging = true;
                            }
                            break;
                        }
                        switch (screenId) {
                            case 0: {
                                // In the item tab the first fire press only opens the popup, and
                                // only for an occupied row whose kind is 10 or more. Rows with a
                                // lower kind never get a popup.
                                if (!confirming) {
                                    if (GameCanvas.player.items[cellIndex][0] == 1) {
                                        if (GameCanvas.player.items[cellIndex][1] >= 10) {
                                            confirming = true;
                                        }
                                    }
                                    break;
                                }
                                // Kind 19 and kinds below 10 reach the final return with nothing
                                // changed. The popup actions run only for other kinds while
                                // dragging is set.
                                if (GameCanvas.player.items[cellIndex][1] != 19) {
                                    if (GameCanvas.player.items[cellIndex][1] >= 10) {
                                        if (dragging) {
                                            if (threeOptions) {
                                                // Three-row popup: row 0 binds the item to hotkey 0
                                                // and returns to play, row 1 consumes it as a
                                                // restoring item, and row 2 discards one.
                                                switch (menuTab) {
                                                    case 0: {
                                                        menuTab = 0;
                                                        confirming = false;
                                                        // hotkeys[0] stores the item kind minus 10 and the
                                                        // row it sits in. Example: kind 12 in row 3 stores
                                                        // {2, 3}.
                                                        game.hotkeys[0][0] = (byte) (GameCanvas.player.items[cellIndex][1] - 10);
                                                        game.hotkeys[0][1] = cellIndex;
                                                        dragging = false;
                                                        cellIndex = 0;
                                                        cellColumn = 0;
                                                        screenId = 0;
                                                        cellIndex = 0;
                                                        cellColumn = 0;
                                                        dragging = false;
                                                        facingRight = false;
                                                        setScreen((byte) 7);
                                                        break;
                                                    }
                                                    case 1: {
                                                        // use a restoring item
                                                        int hp = GameCanvas.player.hp;
                                                        int maxHp = GameCanvas.player.maxHp;
                                                        int mp = GameCanvas.player.mp;
                                                        int maxMp = GameCanvas.player.maxMp;
                                                        // The count drops before the effect is chosen, so
                                                        // kinds outside 10..15 are still used up without
                                                        // changing hp or mp.
                                                        GameCanvas.player.items[cellIndex][2]--;
                                                        menuTab = 0;
                                                        confirming = false;
                                                        switch (GameCanvas.player.items[cellIndex][1]) {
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
                                                        GameCanvas.player.hp = hp;
                                                        GameCanvas.player.mp = mp;
                                                        // When the stack reaches zero, the row's flag is
                                                        // cleared. If hotkey 0 holds this kind, its row
                                                        // pointer becomes -1, which marks it as bound to no
                                                        // row while keeping the kind.
                                                        if (GameCanvas.player.items[cellIndex][2] <= 0) {
                                                            GameCanvas.player.items[cellIndex][0] = 0;
                                                            if (GameCanvas.player.items[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                                game.hotkeys[0][1] = -1;
                                                            }
                                                            // drop the emptied slot and pack the rest
                                                            byte[][] kept = new byte[20][3];
                                                            byte count = 0;
                                                            for (int i = 0; i < GameCanvas.player.items.length; i++) {
                                                                if (GameCanvas.player.items[i][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.items[i][0];
                                                                    kept[count][1] = GameCanvas.player.items[i][1];
                                                                    kept[count][2] = GameCanvas.player.items[i][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.items = new byte[20][3];
                                                            for (int i = 0; i < kept.length; i++) {
                                                                GameCanvas.player.items[i][0] = kept[i][0];
                                                                GameCanvas.player.items[i][1] = kept[i][1];
                                                                GameCanvas.player.items[i][2] = kept[i][2];
                                                            }
                                                            // Returns right after packing, so no later branch
                                                            // sees the repacked array with the old cellIndex.
                                                            return;
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        // discard one
                                                        confirming = false;
                                                        menuTab = 0;
                                                        GameCanvas.player.items[cellIndex][2]--;
                                                        if (GameCanvas.player.items[cellIndex][2] <= 0) {
                                                            GameCanvas.player.items[cellIndex][0] = 0;
                                                            if (GameCanvas.player.items[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                                game.hotkeys[0][1] = -1;
                                                            }
                                                            byte[][] kept = new byte[20][3];
                                                            byte count = 0;
                                                            for (int i = 0; i < GameCanvas.player.items.length; i++) {
                                                                if (GameCanvas.player.items[i][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.items[i][0];
                                                                    kept[count][1] = GameCanvas.player.items[i][1];
                                                                    kept[count][2] = GameCanvas.player.items[i][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.items = new byte[20][3];
                                                            for (int i = 0; i < kept.length; i++) {
                                                                GameCanvas.player.items[i][0] = kept[i][0];
                                                                GameCanvas.player.items[i][1] = kept[i][1];
                                                                GameCanvas.player.items[i][2] = kept[i][2];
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
                                                        confirming = false;
                                                        menuTab = 0;
                                                        game.hotkeys[0][0] = (byte) (GameCanvas.player.items[cellIndex][1] - 10);
                                                        game.hotkeys[0][1] = cellIndex;
                                                        dragging = false;
                                                        cellIndex = 0;
                                                        cellColumn = 0;
                                                        screenId = 0;
                                                        cellIndex = 0;
                                                        cellColumn = 0;
                                                        dragging = false;
                                                        facingRight = false;
                                                        menuTab = 0;
                                                        setScreen((byte) 7);
                                                        break;
                                                    }
                                                    // Consuming decrements first, then applies the
                                                    // kind's effect. Kind 16 frees all images and opens
                                                    // screen 32, kind 17 adds 300 gold and kind 18 adds
                                                    // 1000 gold. Other kinds are spent with no effect.
                                                    if (direction == -1) {
                                                        confirming = false;
                                                        menuTab = 0;
                                                        GameCanvas.player.items[cellIndex][2]--;
                                                        switch (GameCanvas.player.items[cellIndex][1]) {
                                                            case 16:
                                                                SpriteRenderer.clearAllImages();
                                                                setScreen((byte) 32);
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
                                                        if (GameCanvas.player.items[cellIndex][2] <= 0) {
                                                            GameCanvas.player.items[cellIndex][0] = 0;
                                                            if (GameCanvas.player.items[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                                game.hotkeys[0][1] = -1;
                                                            }
                                                            byte[][] kept = new byte[20][3];
                                                            byte count = 0;
                                                            for (int i = 0; i < GameCanvas.player.items.length; i++) {
                                                                if (GameCanvas.player.items[i][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.items[i][0];
                                                                    kept[count][1] = GameCanvas.player.items[i][1];
                                                                    kept[count][2] = GameCanvas.player.items[i][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.items = new byte[20][3];
                                                            for (int i = 0; i < kept.length; i++) {
                                                                GameCanvas.player.items[i][0] = kept[i][0];
                                                                GameCanvas.player.items[i][1] = kept[i][1];
                                                                GameCanvas.player.items[i][2] = kept[i][2];
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    break;
                                                case 1: {
                                                    confirming = false;
                                                    menuTab = 0;
                                                    GameCanvas.player.items[cellIndex][2]--;
                                                    if (GameCanvas.player.items[cellIndex][2] <= 0) {
                                                        GameCanvas.player.items[cellIndex][0] = 0;
                                                        if (GameCanvas.player.items[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                            game.hotkeys[0][1] = -1;
                                                        }
                                                        byte[][] kept = new byte[20][3];
                                                        byte count = 0;
                                                        for (int i = 0; i < GameCanvas.player.items.length; i++) {
                                                            if (GameCanvas.player.items[i][0] == 1) {
                                                                kept[count][0] = GameCanvas.player.items[i][0];
                                                                kept[count][1] = GameCanvas.player.items[i][1];
                                                                kept[count][2] = GameCanvas.player.items[i][2];
                                                                count++;
                                                            }
                                                        }
                                                        GameCanvas.player.items = new byte[20][3];
                                                        for (int i = 0; i < kept.length; i++) {
                                                            GameCanvas.player.items[i][0] = kept[i][0];
                                                            GameCanvas.player.items[i][1] = kept[i][1];
                                                            GameCanvas.player.items[i][2] = kept[i][2];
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
                                if (!confirming) {
                                    if (GameCanvas.player.equipment[cellIndex][0] == 1) {
                                        confirming = true;
                                    }
                                    break;
                                }
                                switch (menuTab) {
                                    case 0: {
                                        // equip the selected piece
                                        confirming = false;
                                        menuTab = 0;
                                        // Equipment codes 30..49 are weapons and 50..69 are
                                        // armour. equipped[0] holds the worn weapon as code minus
                                        // 30 and equipped[1] holds the worn armour as code minus
                                        // 50, with -1 meaning nothing is worn.
                                        if (GameCanvas.player.equipment[cellIndex][0] == 1) {
                                            weaponDone:
                                            if (GameCanvas.player.equipment[cellIndex][1] >= 30
                                                    && GameCanvas.player.equipment[cellIndex][1] < 50) {
                                                // The level requirement is column 0 of the weapon's
                                                // table row. Example: code 34 reads
                                                // frameTimes[0][4][0]. If the player's level is
                                                // lower, blocked is set and the method returns with
                                                // every count unchanged.
                                                if (GameCanvas.player.level < game.frameTimes[0][GameCanvas.player.equipment[cellIndex][1] - 30][0]) {
                                                    blocked = true;
                                                    return;
                                                }
                                                // When a weapon is already worn, it goes back into
                                                // the first empty row and the chosen one is worn in
                                                // its place. If no row is empty, the loop ends,
                                                // break weaponDone skips the equip, and only the
                                                // shared packing step below runs.
                                                if (GameCanvas.player.equipped[0] != -1) {
                                                    for (int i = 0; i < GameCanvas.player.equipment.length; i++) {
                                                        if (GameCanvas.player.equipment[i][0] == 0) {
                                                            // swap with the worn weapon
                                                            byte newWeapon = GameCanvas.player.equipment[cellIndex][1];
                                                            GameCanvas.player.equipment[i][0] = 1;
                                                            GameCanvas.player.equipment[i][1] = (byte) (GameCanvas.player.equipped[0] + 30);
                                                            GameCanvas.player.equipment[i][2]++;
                                                            GameCanvas.player.equipped[0] = (byte) (newWeapon - 30);
                                                            GameCanvas.player.equipment[cellIndex][2]--;
                                                            if (GameCanvas.player.equipment[cellIndex][2] <= 0) {
                                                                GameCanvas.player.equipment[cellIndex][0] = 0;
                                                            }
                                                            byte[][] kept = new byte[9][3];
                                                            byte count = 0;
                                                            for (int k = 0; k < GameCanvas.player.equipment.length; k++) {
                                                                if (GameCanvas.player.equipment[k][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.equipment[k][0];
                                                                    kept[count][1] = GameCanvas.player.equipment[k][1];
                                                                    kept[count][2] = GameCanvas.player.equipment[k][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.equipment = new byte[9][3];
                                                            for (int k = 0; k < kept.length; k++) {
                                                                GameCanvas.player.equipment[k][0] = kept[k][0];
                                                                GameCanvas.player.equipment[k][1] = kept[k][1];
                                                                GameCanvas.player.equipment[k][2] = kept[k][2];
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    break weaponDone;
                                                }
                                                // With no weapon worn, the chosen one is worn
                                                // directly and its stack drops by one. The empty
                                                // check and packing below then tidy the row.
                                                GameCanvas.player.equipped[0] = (byte) (GameCanvas.player.equipment[cellIndex][1] - 30);
                                                GameCanvas.player.equipment[cellIndex][2]--;
                                            }
                                            armorDone:
                                            if (GameCanvas.player.equipment[cellIndex][1] >= 50
                                                    && GameCanvas.player.equipment[cellIndex][1] < 70) {
                                                // Same requirement check as for weapons, using
                                                // column 0 of the armour table row at code minus 50.
                                                if (GameCanvas.player.level < game.frameTimes[1][GameCanvas.player.equipment[cellIndex][1] - 50][0]) {
                                                    blocked = true;
                                                    return;
                                                }
                                                // Mirrors the weapon swap: the worn armour returns
                                                // to the first empty row as equipped[1] + 50. With
                                                // no empty row, break armorDone leads only to the
                                                // shared packing.
                                                if (GameCanvas.player.equipped[1] != -1) {
                                                    for (int i = 0; i < GameCanvas.player.equipment.length; i++) {
                                                        if (GameCanvas.player.equipment[i][0] == 0) {
                                                            // swap with the worn armour
                                                            byte newArmor = GameCanvas.player.equipment[cellIndex][1];
                                                            GameCanvas.player.equipment[i][0] = 1;
                                                            GameCanvas.player.equipment[i][1] = (byte) (GameCanvas.player.equipped[1] + 50);
                                                            GameCanvas.player.equipment[i][2]++;
                                                            GameCanvas.player.equipped[1] = (byte) (newArmor - 50);
                                                            GameCanvas.player.equipment[cellIndex][2]--;
                                                            if (GameCanvas.player.equipment[cellIndex][2] <= 0) {
                                                                GameCanvas.player.equipment[cellIndex][0] = 0;
                                                            }
                                                            byte[][] kept = new byte[9][3];
                                                            byte count = 0;
                                                            for (int k = 0; k < GameCanvas.player.equipment.length; k++) {
                                                                if (GameCanvas.player.equipment[k][0] == 1) {
                                                                    kept[count][0] = GameCanvas.player.equipment[k][0];
                                                                    kept[count][1] = GameCanvas.player.equipment[k][1];
                                                                    kept[count][2] = GameCanvas.player.equipment[k][2];
                                                                    count++;
                                                                }
                                                            }
                                                            GameCanvas.player.equipment = new byte[9][3];
                                                            for (int k = 0; k < kept.length; k++) {
                                                                GameCanvas.player.equipment[k][0] = kept[k][0];
                                                                GameCanvas.player.equipment[k][1] = kept[k][1];
                                                                GameCanvas.player.equipment[k][2] = kept[k][2];
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    break armorDone;
                                                }
                                                GameCanvas.player.equipped[1] = (byte) (GameCanvas.player.equipment[cellIndex][1] - 50);
                                                GameCanvas.player.equipment[cellIndex][2]--;
                                            }
                                            // Shared tail for a direct equip, or for a swap that
                                            // found no empty row. It clears the flag of an emptied
                                            // row and packs the nine rows.
                                            if (GameCanvas.player.equipment[cellIndex][2] <= 0) {
                                                GameCanvas.player.equipment[cellIndex][0] = 0;
                                            }
                                            byte[][] kept = new byte[9][3];
                                            byte count = 0;
                                            for (int i = 0; i < GameCanvas.player.equipment.length; i++) {
                                                if (GameCanvas.player.equipment[i][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.equipment[i][0];
                                                    kept[count][1] = GameCanvas.player.equipment[i][1];
                                                    kept[count][2] = GameCanvas.player.equipment[i][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.equipment = new byte[9][3];
                                            for (int i = 0; i < kept.length; i++) {
                                                GameCanvas.player.equipment[i][0] = kept[i][0];
                                                GameCanvas.player.equipment[i][1] = kept[i][1];
                                                GameCanvas.player.equipment[i][2] = kept[i][2];
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // discard one
                                        confirming = false;
                                        menuTab = 0;
                                        GameCanvas.player.equipment[cellIndex][2]--;
                                        if (GameCanvas.player.equipment[cellIndex][2] <= 0) {
                                            GameCanvas.player.equipment[cellIndex][0] = 0;
                                        }
                                        byte[][] kept = new byte[9][3];
                                        byte count = 0;
                                        for (int i = 0; i < GameCanvas.player.equipment.length; i++) {
                                            if (GameCanvas.player.equipment[i][0] == 1) {
                                                kept[count][0] = GameCanvas.player.equipment[i][0];
                                                kept[count][1] = GameCanvas.player.equipment[i][1];
                                                kept[count][2] = GameCanvas.player.equipment[i][2];
                                                count++;
                                            }
                                        }
                                        GameCanvas.player.equipment = new byte[9][3];
                                        for (int i = 0; i < kept.length; i++) {
                                            GameCanvas.player.equipment[i][0] = kept[i][0];
                                            GameCanvas.player.equipment[i][1] = kept[i][1];
                                            GameCanvas.player.equipment[i][2] = kept[i][2];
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
                                // screens as main-menu rows 2..5. animFrame is then reset to 0.
                                switch (animFrame) {
                                    case 0:
                                        screenId = 0;
                                        cellIndex = 0;
                                        cellColumn = 0;
                                        dragging = false;
                                        facingRight = false;
                                        TileMap.setCamera(GameCanvas.player.x, GameCanvas.player.y);
                                        setScreen((byte) 7);
                                        break;
                                    case 1:
                                        screenId = 0;
                                        cellIndex = 0;
                                        cellColumn = 0;
                                        dragging = false;
                                        facingRight = false;
                                        setScreen((byte) 17);
                                        if (soundEnabled) {
                                            MusicPlayer.play(0);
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
                                        setScreen((byte) 5);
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
                                animFrame = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // On the tab bar this moves buyCursor forward with modulo 7, so 6 goes to 0,
                    // and resets the cell cursor. In a popup it steps menuTab as 0 to 1, 1 to 0
                    // and 2 to 1. The equipment tab wraps cellIndex over 0..7.
                    case -4:
                    case 54:
                        blocked = false;
                        if (!facingRight) {
                            buyCursor++;
                            buyCursor %= 7;
                            cellIndex = 0;
                            cellColumn = 0;
                            break;
                        }
                        if (confirming) {
                            if (menuTab > 0) {
                                menuTab--;
                                break;
                            }
                            menuTab = 1;
                            break;
                        }
                        // An empty list ignores cursor keys so cellIndex cannot move past nothing.
                        // Returning here has the same result as break.
                        if (cellCount == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 2:
                                if (cellIndex < 7) {
                                    cellIndex++;
                                    cellColumn++;
                                    break;
                                }
                                cellColumn = 0;
                                cellIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        blocked = false;
                        // Mirror of the forward key: the tab cursor goes back with 0 wrapping to
                        // 6. A popup row 0 goes to 1 and anything else to 0. The equipment cursor
                        // goes from 0 to 7.
                        if (!facingRight) {
                            if (buyCursor > 0) {
                                buyCursor--;
                            } else {
                                buyCursor = 6;
                            }
                            cellColumn = 0;
                            cellIndex = 0;
                            break;
                        }
                        if (confirming) {
                            if (menuTab < 1) {
                                menuTab++;
                                break;
                            }
                            menuTab = 0;
                            break;
                        }
                        if (cellCount == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 2:
                                if (cellIndex > 0) {
                                    cellIndex--;
                                    cellColumn--;
                                    break;
                                }
                                cellColumn = 7;
                                cellIndex = 7;
                                break;
                            default:
                                break;
                        }
                        break;
                    // In a popup this cycles menuTab over 0..1, or 0..2 with three options. In the
                    // item grids the cursor advances, and once cellIndex equals cellCount the
                    // modulo sends it to 0. Example with cellCount 5: cellIndex 0..5 gives columns
                    // 0, 1, 2, 3, 3, 3 and rows 0, 0, 0, 0, 1, 2.
                    case -2:
                    case 56:
                        blocked = false;
                        if (confirming) {
                            if (menuTab < (byte) (threeOptions ? 2 : 1)) {
                                menuTab++;
                                break;
                            }
                            menuTab = 0;
                            break;
                        }
                        if (cellCount == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 0:
                            case 1:
                                if (cellIndex < cellCount) {
                                    cellIndex++;
                                    if (cellColumn < 3) {
                                        cellColumn++;
                                        break;
                                    }
                                    cellColumn = 3;
                                    cellRow++;
                                    break;
                                }
                                cellIndex %= cellCount;
                                cellRow = 0;
                                cellColumn = 0;
                                break;
                            case 3:
                                // The action list steps one row at a time over 0..cellCount and
                                // has no column tracking.
                                if (cellCount == 0) {
                                    return;
                                }
                                if (cellIndex < cellCount) {
                                    cellIndex++;
                                    break;
                                }
                                cellIndex = 0;
                                break;
                            case 6:
                                // The system tab reuses animFrame as its row and wraps over 0..6
                                // like the in-game menu.
                                if (animFrame < 6) {
                                    animFrame++;
                                    break;
                                }
                                animFrame = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Backward grid step. From 0 the cursor jumps to cellCount, at column 3 and
                    // row cellCount-3 when there are more than 3 entries, or at column cellCount
                    // and row 0 otherwise. Example with cellCount 5: cellIndex 5, column 3, row 2,
                    // which matches the forward-key example.
                    case -1:
                    case 50:
                        blocked = false;
                        if (confirming) {
                            if (menuTab > 0) {
                                menuTab--;
                                break;
                            }
                            menuTab = (byte) (threeOptions ? 2 : 1);
                            break;
                        }
                        if (cellCount == 0) {
                            return;
                        }
                        switch (screenId) {
                            case 0:
                            case 1:
                                if (cellIndex > 0) {
                                    if (cellColumn > 0) {
                                        cellColumn--;
                                    } else {
                                        cellRow--;
                                        cellColumn = 0;
                                    }
                                    cellIndex--;
                                    break;
                                }
                                cellIndex = cellCount;
                                if (cellCount > 3) {
                                    cellColumn = 3;
                                    cellRow = (byte) (cellCount - 3);
                                    break;
                                }
                                cellColumn = cellCount;
                                cellRow = 0;
                                break;
                            case 3:
                                if (cellIndex > 0) {
                                    cellIndex--;
                                    break;
                                }
                                cellIndex = cellCount;
                                break;
                            case 6:
                                if (animFrame > 0) {
                                    animFrame--;
                                    break;
                                }
                                animFrame = 6;
                                break;
                            default:
                                break;
                        }
                        break;
                    // KEY_NUM7 binds the selected skill to hotkeys[1]. It does so only if
                    // skillFlags marks that skill learned for the current variant and the skill is
                    // not already in hotkeys[2], so the two skill hotkeys never hold the same
                    // skill.
                    case 55:
                        if (GameCanvas.player.skillFlags[GameCanvas.variant][cellIndex] == 1 && game.hotkeys[2][0] != cellIndex) {
                            game.hotkeys[1][0] = cellIndex;
                        }
                        break;
                    case 57:
                        // KEY_NUM9 mirrors KEY_NUM7 for hotkeys[2], checking hotkeys[1] for a
                        // duplicate.
                        if (GameCanvas.player.skillFlags[GameCanvas.variant][cellIndex] == 1 && game.hotkeys[1][0] != cellIndex) {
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
                    // tab reset. Otherwise the tile coordinates are re-centred on the player and
                    // play resumes.
                    case -7:
                        if (mode != -1) {
                            if (confirming) {
                                buyCursor = 0;
                                confirming = false;
                                break;
                            }
                            mode = -1;
                            cellIndex = 0;
                            cellColumn = 0;
                            cellRow = 0;
                            menuTab = 0;
                            break;
                        }
                        screenId = 0;
                        menuTab = 0;
                        TileMap.tileX = GameCanvas.tileMap.toTileX(GameCanvas.player.x);
                        TileMap.tileY = GameCanvas.tileMap.toTileY(GameCanvas.player.y);
                        setScreen((byte) 7);
                        break;
                    case -5:
                    case 53:
                        // The first fire press only commits the category under screenId as the
                        // shop mode.
                        if (mode == -1) {
                            mode = screenId;
                            break;
                        }
                        if (!confirming) {
                            // When buying, the popup opens only if the player can afford the
                            // selection. Items are priced at frameTimes[2][cellIndex][0]. Weapons
                            // and armour are priced at column 4 of their table rows, reached
                            // through listIndexes. Too little gold returns with no popup.
                            if (mode == 0) {
                                if (menuTab == 0) {
                                    if (GameCanvas.player.gold < game.frameTimes[2][cellIndex][0]) {
                                        return;
                                    }
                                    confirming = true;
                                    buyCursor = 0;
                                    break;
                                }
                                if (GameCanvas.player.gold < game.frameTimes[0][listIndexes[cellIndex]][4] && menuTab == 1) {
                                    return;
                                }
                                if (GameCanvas.player.gold < game.frameTimes[1][listIndexes[cellIndex]][4] && menuTab == 2) {
                                    return;
                                }
                                confirming = true;
                                buyCursor = 0;
                                break;
                            }
                            // When selling, the popup opens if the player carries anything of the
                            // current tab's kind: any occupied item row for tab 0, codes 30..49
                            // for tab 1 and codes 50..69 for tab 2. The selected cell is not
                            // checked here.
                            for (int i = 0; i < GameCanvas.player.items.length; i++) {
                                if (GameCanvas.player.items[i][0] == 1 && menuTab == 0) {
                                    confirming = true;
                                    buyCursor = 0;
                                }
                            }
                            for (int i = 0; i < GameCanvas.player.equipment.length; i++) {
                                if (GameCanvas.player.equipment[i][0] == 1) {
                                    if (GameCanvas.player.equipment[i][1] >= 30) {
                                        if (GameCanvas.player.equipment[i][1] < 50 && menuTab == 1) {
                                            confirming = true;
                                            buyCursor = 0;
                                        }
                                    }
                                }
                                if (GameCanvas.player.equipment[i][0] == 1) {
                                    if (GameCanvas.player.equipment[i][1] >= 50) {
                                        if (GameCanvas.player.equipment[i][1] < 70 && menuTab == 2) {
                                            confirming = true;
                                            buyCursor = 0;
                                        }
                                    }
                                }
                            }
                            break handled;
                        }
                        // Every confirm closes the popup first. buyCursor 0 goes on to the trade,
                        // and any other value falls to the cancel branch at the end.
                        confirming = false;
                        if (buyCursor == 0) {
                            if (mode == 0) {
                                switch (menuTab) {
                                    case 0: {
                                        // stack onto a matching item or take the first free slot
                                        byte slot = 0;
                                        int i = 0;
                                        while (true) {
                                            if (i >= GameCanvas.player.items.length) {
                                                break handled;
                                            }
                                            // Only rows up to items.length-5 are ever filled.
                                            // Example with 20 rows: if rows 0..15 are all taken,
                                            // the scan reaches 16, sets notice to -2, adds the
                                            // effect once because itemsFull guards it, and returns
                                            // without charging.
                                            if (i >= GameCanvas.player.items.length - 4) {
                                                GameCanvas.player.notice = -2;
                                                if (!GameCanvas.player.itemsFull) {
                                                    GameCanvas.addEffect(0, 0, (byte) 20, 0, 0, 20);
                                                }
                                                GameCanvas.player.itemsFull = true;
                                                return;
                                            }
                                            GameCanvas.player.itemsFull = false;
                                            if (GameCanvas.player.items[i][0] != 1) {
                                                break;
                                            }
                                            // The item kind is the shop row plus 10, so shop row 2
                                            // stacks onto kind 12. Gold is charged only after the
                                            // count has actually increased.
                                            if (GameCanvas.player.items[i][1] == cellIndex + 10) {
                                                if (GameCanvas.player.items[i][2] < 99) {
                                                    GameCanvas.player.items[i][2]++;
                                                    GameCanvas.player.gold -= game.frameTimes[2][cellIndex][0];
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
                                        GameCanvas.player.items[slot][1] = (byte) (cellIndex + 10);
                                        GameCanvas.player.items[slot][0] = 1;
                                        GameCanvas.player.items[slot][2]++;
                                        GameCanvas.player.gold -= game.frameTimes[2][cellIndex][0];
                                        return;
                                    }
                                    case 1: {
                                        // Weapons never stack. The first empty row gets code
                                        // listIndexes[cellIndex] + 30 and is charged its table
                                        // price, and the last equipment row is never filled, so
                                        // reaching it sets equipmentFull and the notice instead.
                                        int i = 0;
                                        while (true) {
                                            if (i >= GameCanvas.player.equipment.length) {
                                                break handled;
                                            }
                                            if (i >= GameCanvas.player.equipment.length - 1) {
                                                GameCanvas.player.notice = -2;
                                                if (!GameCanvas.player.equipmentFull) {
                                                    GameCanvas.addEffect(0, 0, (byte) 20, 0, 0, 20);
                                                }
                                                GameCanvas.player.equipmentFull = true;
                                                return;
                                            }
                                            GameCanvas.player.equipmentFull = false;
                                            if (GameCanvas.player.equipment[i][0] == 0) {
                                                GameCanvas.player.equipment[i][1] = (byte) (listIndexes[cellIndex] + 30);
                                                GameCanvas.player.equipment[i][0] = 1;
                                                GameCanvas.player.equipment[i][2]++;
                                                GameCanvas.player.gold -= game.frameTimes[0][listIndexes[cellIndex]][4];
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
                                            if (i >= GameCanvas.player.equipment.length) {
                                                break handled;
                                            }
                                            if (i >= GameCanvas.player.equipment.length - 1) {
                                                GameCanvas.player.notice = -2;
                                                if (!GameCanvas.player.equipmentFull) {
                                                    GameCanvas.addEffect(0, 0, (byte) 20, 0, 0, 20);
                                                }
                                                GameCanvas.player.equipmentFull = true;
                                                return;
                                            }
                                            GameCanvas.player.equipmentFull = false;
                                            if (GameCanvas.player.equipment[i][0] == 0) {
                                                GameCanvas.player.equipment[i][1] = (byte) (listIndexes[cellIndex] + 50);
                                                GameCanvas.player.equipment[i][0] = 1;
                                                GameCanvas.player.equipment[i][2]++;
                                                GameCanvas.player.gold -= game.frameTimes[1][listIndexes[cellIndex]][4];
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
                                        GameCanvas.player.gold += game.frameTimes[2][GameCanvas.player.items[cellIndex][1] - 10][0] / 2;
                                        GameCanvas.player.items[cellIndex][2]--;
                                        if (GameCanvas.player.items[cellIndex][2] <= 0) {
                                            GameCanvas.player.items[cellIndex][0] = 0;
                                            if (GameCanvas.player.items[cellIndex][1] - 10 == game.hotkeys[0][0]) {
                                                game.hotkeys[0][1] = -1;
                                            }
                                            byte[][] kept = new byte[20][3];
                                            byte count = 0;
                                            for (int i = 0; i < GameCanvas.player.items.length; i++) {
                                                if (GameCanvas.player.items[i][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.items[i][0];
                                                    kept[count][1] = GameCanvas.player.items[i][1];
                                                    kept[count][2] = GameCanvas.player.items[i][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.items = new byte[20][3];
                                            for (int i = 0; i < kept.length; i++) {
                                                GameCanvas.player.items[i][0] = kept[i][0];
                                                GameCanvas.player.items[i][1] = kept[i][1];
                                                GameCanvas.player.items[i][2] = kept[i][2];
                                            }
                                            return;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // indices of carried weapons
                                        byte[] validIndices = new byte[10];
                                        byte found = 0;
                                        for (int j = 0; j < GameCanvas.player.equipment.length; j++) {
                                            if (GameCanvas.player.equipment[j][1] < 50) {
                                                if (GameCanvas.player.equipment[j][0] == 1) {
                                                    validIndices[found] = (byte) j;
                                                    found++;
                                                }
                                            }
                                        }
                                        // Pays half of column 4 of the weapon's table row, taken
                                        // as an absolute value. The stack then drops by one and
                                        // the rows are packed when it empties.
                                        GameCanvas.player.gold += Math.abs(game.frameTimes[0][GameCanvas.player.equipment[validIndices[cellIndex]][1] - 30][4] / 2);
                                        GameCanvas.player.equipment[validIndices[cellIndex]][2]--;
                                        if (GameCanvas.player.equipment[validIndices[cellIndex]][2] <= 0) {
                                            GameCanvas.player.equipment[validIndices[cellIndex]][0] = 0;
                                            byte[][] kept = new byte[9][3];
                                            byte count = 0;
                                            for (int k = 0; k < GameCanvas.player.equipment.length; k++) {
                                                if (GameCanvas.player.equipment[k][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.equipment[k][0];
                                                    kept[count][1] = GameCanvas.player.equipment[k][1];
                                                    kept[count][2] = GameCanvas.player.equipment[k][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.equipment = new byte[9][3];
                                            for (int k = 0; k < kept.length; k++) {
                                                GameCanvas.player.equipment[k][0] = kept[k][0];
                                                GameCanvas.player.equipment[k][1] = kept[k][1];
                                                GameCanvas.player.equipment[k][2] = kept[k][2];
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
                                        for (int j = 0; j < GameCanvas.player.equipment.length; j++) {
                                            if (GameCanvas.player.equipment[j][1] < 70) {
                                                if (GameCanvas.player.equipment[j][1] >= 50) {
                                                    if (GameCanvas.player.equipment[j][0] == 1) {
                                                        validIndices2[found2] = (byte) j;
                                                        found2++;
                                                    }
                                                }
                                            }
                                        }
                                        GameCanvas.player.gold += Math.abs(game.frameTimes[1][GameCanvas.player.equipment[validIndices2[cellIndex]][1] - 50][4] / 2);
                                        GameCanvas.player.equipment[validIndices2[cellIndex]][2]--;
                                        if (GameCanvas.player.equipment[validIndices2[cellIndex]][2] <= 0) {
                                            GameCanvas.player.equipment[validIndices2[cellIndex]][0] = 0;
                                            byte[][] kept = new byte[9][3];
                                            byte count = 0;
                                            for (int k = 0; k < GameCanvas.player.equipment.length; k++) {
                                                if (GameCanvas.player.equipment[k][0] == 1) {
                                                    kept[count][0] = GameCanvas.player.equipment[k][0];
                                                    kept[count][1] = GameCanvas.player.equipment[k][1];
                                                    kept[count][2] = GameCanvas.player.equipment[k][2];
                                                    count++;
                                                }
                                            }
                                            GameCanvas.player.equipment = new byte[9][3];
                                            for (int k = 0; k < kept.length; k++) {
                                                GameCanvas.player.equipment[k][0] = kept[k][0];
                                                GameCanvas.player.equipment[k][1] = kept[k][1];
                                                GameCanvas.player.equipment[k][2] = kept[k][2];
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
                        confirming = false;
                        buyCursor = 0;
                        break;
                    case -4:
                    case 54:
                        // While a popup is open, left/right are ignored. Otherwise they reset the
                        // grid and either flip the category cursor over 0..1, before a mode is
                        // chosen, or cycle the tab over 0..2.
                        if (confirming) {
                            break;
                        }
                        cellIndex = 0;
                        cellColumn = 0;
                        cellRow = 0;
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
                    case -3:
                    case 52:
                        if (confirming) {
                            break;
                        }
                        cellIndex = 0;
                        cellColumn = 0;
                        cellRow = 0;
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
                    case -2:
                    case 56:
                        // With no mode chosen, up/down do nothing. In a popup they toggle
                        // buyCursor between 0 and 1. In the grid they step forward, keeping the
                        // column at 3 and growing the row, and go back to 0 after cellIndex has
                        // reached cellCount.
                        if (mode == -1) {
                            return;
                        }
                        if (confirming) {
                            if (buyCursor == 0) {
                                buyCursor = 1;
                                break;
                            }
                            buyCursor = 0;
                            break;
                        }
                        if (cellIndex < cellCount) {
                            cellIndex++;
                            if (cellColumn < 3) {
                                cellColumn++;
                                break;
                            }
                            cellRow++;
                            break;
                        }
                        cellRow = 0;
                        cellColumn = 0;
                        cellIndex = 0;
                        break;
                    case -1:
                    case 50:
                        if (mode == -1) {
                            return;
                        }
                        if (confirming) {
                            if (buyCursor == 0) {
                                buyCursor = 1;
                                break;
                            }
                            buyCursor = 0;
                            break;
                        }
                        if (cellIndex > 0) {
                            cellIndex--;
                            if (cellColumn > 0) {
                                cellColumn--;
                                break;
                            }
                            cellRow--;
                            break;
                        }
                        // Backward wrap lands on cellCount. Fewer than 4 entries put it at column
                        // cellCount, never below 0, on row 0. Otherwise it goes to column 3 and
                        // row cellCount-3. Example with cellCount 6: column 3, row 3.
                        cellIndex = cellCount;
                        if (cellCount - 4 < 0) {
                            cellRow = 0;
                            cellColumn = cellCount;
                            if (cellColumn <= 0) {
                                cellColumn = 0;
                            }
                            break;
                        }
                        cellRow = (byte) (cellCount - 3);
                        cellColumn = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // The exchange screen's keys are handled entirely by handleExchangeKey.
                handleExchangeKey(keyCode);
                break;
            case 29:
                // version choice before a new game
                switch (keyCode) {
                    case -5:
                    case 53:
                        game.initActorTable();
                        game.loadTables();
                        setScreen((byte) 1);
                        initGameData();
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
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
                // handleItemScreenKey.
                handleItemScreenKey(keyCode);
                break;
            case 33:
                // sound on/off prompt
                switch (keyCode) {
                    case -7:
                        setScreen((byte) 37);
                        finished = false;
                        soundEnabled = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        soundEnabled = true;
                        finished = false;
                        setScreen((byte) 37);
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                // This screen only listens for -7, which returns to nextState.
                switch (keyCode) {
                    case -7:
                        setScreen(nextState);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
