/**
 * Drives one non-player combatant from spawn to removal. loadConfig reads a spawn record and sets
 * stats through initStats and per-kind drawing tables. On each tick, updateFrame advances the
 * current action's animation, moves the body through stepMove against the tile map, and ends with
 * runAttack, whose judge methods compare positions with GameCanvas.player and pick the next action
 * through setState. takeHit applies incoming hits, and renderAndExpire turns zero hp into a
 * reward path before drawing the frame. action and tick are the shared state: setState zeroes
 * tick, and every animation indexes its arrays by tick.
 */
public final class Sprite extends Rect {

    /**
     * Per-kind tables of four-short entries, indexed by kind. loadConfig fills only the slot for
     * this sprite's kind, except that kinds 0 and 2 both write and read slot 0. addImageShorts takes
     * whole entries, and drawFrames takes the whole table for a kind.
     */
    short[][][] frameRects;
    /**
     * Per-kind frame rows, one row per frame value. Every row in the shown tables is a multiple of
     * five shorts long. Kinds 1, 3, 9 and 10 leave their slot empty because they are drawn from
     * other data.
     */
    short[][][] frameData;
    /**
     * Filled only for kind 9, from roleclip1.dat through the engine, and handed whole to
     * drawFrames.
     */
    byte[][] clipData;
    /**
     * Kind 9 only: renderAndExpire passes the row picked by the current frame, so every frame
     * value kind 9 uses must index a row here.
     */
    byte[][] frameSprites;
    /**
     * Kind 9 only: refreshHitbox reads offsetX and offsetY from the row for the current frame,
     * so the hitbox shifts with the animation.
     */
    byte[][] frameIndents;
    /**
     * Row index into the kind's draw tables, taken from the current animation's frames array in
     * updateFrame. It must stay below the length of whichever table renderAndExpire reads for this
     * kind.
     */
    byte frame;
    int tick;
    byte kind;
    int mp, attack, defense;
    byte spare;
    boolean wasHit;
    boolean dirty;
    /**
     * Selects runAttack's branch, 0 to 4; any other value makes runAttack do nothing, so the
     * sprite keeps its current action.
     */
    byte attackType;
    public static final byte defaultOffset = -5;
    /**
     * Copy of the spawn facing, taken in loadConfig. facingRight is the value the movement and
     * judge methods actually change.
     */
    boolean spawnFacingRight;
    byte pending;
    /**
     * Set by the judge methods while GameCanvas.player is in reach. Only while it is true does
     * stepMove switch to action 18 after turning at a tile boundary.
     */
    boolean inContact;
    /**
     * Counts judgeApproach calls spent in reach; once it passes 50, a new tactic roll is forced as
     * long as no attack is playing.
     */
    int contactTicks;
    /**
     * Filled by judgeApproach from randomUpTo(10) when zero, and cleared to zero when the target
     * is farther than 100 pixels.
     */
    byte roll;
    /**
     * judgeApproach's chosen tactic, where -1 means not yet chosen. Kinds 1 and 2 reset it to -1
     * when their attack animations finish, so each attack is followed by a fresh roll.
     */
    byte tactic;
    /**
     * takeHit sets this to 4 after a hit that takes hp, and updateFrame lowers it by one per
     * call. While it is above zero, takeHit still knocks the sprite back but takes no hp.
     */
    byte cooldown;
    /**
     * Sub-state read in three places: by runAttack for attackType 4, by renderAndExpire to decide
     * whether kinds 5, 6, 8, 9 and 10 are drawn, and to stage their rewards. A value of -2 marks a
     * reward already paid.
     */
    byte actionStep;
    /**
     * Counts extra cycles of the action 18 movement loop and is reset to 0 whenever that loop
     * ends, so the next 18 starts counting afresh.
     */
    byte retries;
    /**
     * Shared by every instance; only the first constructor call assigns it, and all later calls
     * reuse that canvas.
     */
    static GameCanvas engine;
    static byte[][] cacheA = new byte[12][];
    static byte[][] cacheB = new byte[12][];


    /**
     * Allocates twelve per-kind slots, enough for kinds 0 to 10. tactic starts at -1 so
     * judgeApproach rolls a tactic on first contact, and actionStep starts at 0, which keeps kinds
     * 5 and 6 hidden until it changes.
     */
    public Sprite(GameCanvas gameCanvas) {
        frameRects = new short[12][][];
        frameData = new short[12][][];
        pending = 0;
        tactic = -1;
        actionStep = 0;
        // A later construction keeps the first engine even when it is given another canvas.
        if (engine == null) {
            engine = gameCanvas;
        }
    }

    /**
     * Draws a 40-pixel background bar and, over it, a bar scaled by the actor's hp fraction, both
     * at a fixed offset from the camera. With hp 125 of maxHp 250, the top bar is 40 * 125 / 250 =
     * 20 pixels. The actor's position is not used, and maxHp must be nonzero for the division.
     */
    public static final void drawHealthBars(Rect actor) {
        SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY + 200, 40, 5, true, SpriteRenderer.ANCHOR_36, 0xff0000, 60);
        // Multiplying before dividing keeps precision in integer arithmetic: hp 1 of 3 gives 40 *
        // 1 / 3 = 13 pixels, where dividing first would give 0.
        SpriteRenderer.addFilledBox((byte) 1, TileMap.cameraX, TileMap.cameraY + 200, 40 * actor.hp / actor.maxHp, 5, true, SpriteRenderer.ANCHOR_36, 0xffff00, 61);
    }

    /**
     * Reads a spawn record. Index 0 and 1 are the position, 2 the kind, 3 nonzero for facing
     * right, 4 sightRange, 6 speed and 7 attackType; index 5 is not read. Level is the state's
     * level plus a randomUpTo(1) bonus, initStats turns it into stats, and hp is filled to maxHp
     * before the drawing tables for the kind are built.
     */
    public void loadConfig(short[] config) {
        // Assigned directly rather than through setState, so tick keeps whatever value it already
        // had.
        action = 9;
        x = config[0];
        // Stored 10 pixels lower than the record gives. stepMove's tile snap adds the same 10
        // after rounding to a row, so a sprite that lands keeps this offset.
        y = config[1] + 10;
        kind = (byte) config[2];
        if (config[3] == 0) {
            facingRight = false;
        } else {
            facingRight = true;
        }
        spawnFacingRight = facingRight;
        sightRange = config[4];
        speed = (byte) config[6];
        attackType = (byte) config[7];
        level = (byte) ((GameCanvas.player).level + engine.randomUpTo(1));
        initStats(level);
        // initStats returns early when stats are locked; in that case hp is filled to whatever
        // maxHp the object already holds.
        hp = maxHp;
        // Only kinds 0 to 10 get tables here. updateFrame and renderAndExpire later index the same
        // slots by kind and frame.
        switch (kind) {
            case 0:
            case 2:
                // Nineteen rows, covering frames 0 to 18, which are exactly the values the kind 0
                // and kind 2 animations in updateFrame use. The rows are stored under the sprite's
                // own kind, because renderAndExpire reads frameData[kind].
                frameData[kind] = (new short[][] {{0, 6, 0, 0, 0, 15, 0, -11, 29, 0}, {1, 6, 0, 0, 0, 15, 0, -10, 29, 0}, {0, 8, 0, 0, 0, 19, 0, -15, 28, 0, 12, 36, -23, 0, 0}, {1, 8, 0, 0, 0, 19, 0, -14, 28, 0, 12, 36, -22, 0, 0}, {11, 0, 0, 0, 0}, {4, 0, 0, 0, 0}, {2, 20, -6, 0, 0, 22, 0, 0, 24, 0}, {2, 9, 0, 0, 0, 16, 0, -2, 24, 0}, {9, 0, 0, 0, 0}, {10, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {13, 0, -10, 20, 0, 5, 16, 0, 0, 0}, 
                        {13, 0, -10, 20, 0, 6, 16, 0, 0, 0}, {7, 7, 0, 0, 0, 20, 0, -10, 24, 0}, {21, 0, -7, 0, 0, 8, 2, 0, 0, 0}, {18, 0, -12, 17, 0, 5, 11, 0, 0, 0}, {18, 0, -12, 17, 0, 6, 11, 0, 0, 0}, {7, 9, 0, 0, 0, 14, 0, -15, 33, 0}, {17, 0, -6, 12, 0, 8, 6, 0, 0, 0}});
                // Written to slot 0 whatever the kind, because renderAndExpire draws both kind 0
                // and kind 2 from frameRects[0].
                frameRects[0] = (new short[][] {
                    new short[] {
                        0, 0, 36, 43
                    }, new short[] {
                        36, 0, 36, 42
                    }, new short[] {
                        72, 0, 35, 40
                    }, new short[] {
                        108, 0, 40, 44
                    }, new short[] {
                        0, 43, 36, 47
                    }, new short[] {
                        36, 42, 23, 47
                    }, new short[] {
                        59, 42, 23, 47
                    }, new short[] {
                        82, 44, 36, 45
                    }, new short[] {
                        118, 44, 29, 45
                    }, new short[] {
                        0, 90, 55, 44
                    }, new short[] {
                        55, 89, 46, 43
                    }, new short[] {
                        101, 89, 37, 47
                    }, new short[] {
                        148, 0, 8, 13
                    }, new short[] {
                        148, 14, 19, 14
                    }, new short[] {
                        148, 28, 12, 24
                    }, new short[] {
                        147, 52, 13, 24
                    }, new short[] {
                        147, 76, 20, 11
                    }, new short[] {
                        138, 90, 23, 12
                    }, new short[] {
                        138, 102, 17, 10
                    }, new short[] {
                        138, 112, 16, 23
                    }, new short[] {
                        171, 4, 19, 29
                    }, new short[] {
                        160, 34, 31, 31
                    }, new short[] {
                        161, 90, 31, 51
                    }
                });
                break;

            case 1:
                // Kind 1 has no frameData: drawSegments draws whole entries from this table. Every
                // frame value kind 1 uses (0 to 13) must therefore index one of these fourteen
                // entries.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 38, 45
                    }, new short[] {
                        39, 0, 38, 46
                    }, new short[] {
                        77, 0, 34, 44
                    }, new short[] {
                        116, 0, 23, 48
                    }, new short[] {
                        139, 0, 23, 48
                    }, new short[] {
                        0, 45, 36, 45
                    }, new short[] {
                        36, 46, 43, 44
                    }, new short[] {
                        79, 44, 39, 44
                    }, new short[] {
                        129, 48, 31, 48
                    }, new short[] {
                        0, 90, 33, 52
                    }, new short[] {
                        33, 90, 33, 52
                    }, new short[] {
                        66, 90, 32, 52
                    }, new short[] {
                        98, 88, 31, 48
                    }, new short[] {
                        129, 96, 40, 46
                    }
                });
                break;

            case 3:
                // Six entries, matching kind 3's frames 0 to 5, which drawSegmentsMirrored draws
                // as whole entries.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 44, 26
                    }, new short[] {
                        41, 26, 39, 26
                    }, new short[] {
                        88, 0, 45, 28
                    }, new short[] {
                        44, 0, 44, 26
                    }, new short[] {
                        0, 30, 41, 27
                    }, new short[] {
                        80, 28, 39, 32
                    }
                });
                break;
            case 4:
                // Kind 4 has no updateFrame branch, so its frame value never changes there.
                // Drawing uses one of the six frameData rows below according to that value.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 19, 18
                    }, new short[] {
                        0, 18, 30, 22
                    }, new short[] {
                        30, 0, 24, 33
                    }, new short[] {
                        31, 33, 12, 6
                    }, new short[] {
                        44, 33, 11, 6
                    }, new short[] {
                        58, 0, 24, 54
                    }, new short[] {
                        82, 0, 16, 31
                    }, new short[] {
                        83, 32, 13, 21
                    }, new short[] {
                        0, 40, 21, 22
                    }, new short[] {
                        21, 40, 25, 11
                    }, new short[] {
                        21, 51, 37, 20
                    }, new short[] {
                        58, 54, 21, 25
                    }, new short[] {
                        79, 54, 27, 29
                    }, new short[] {
                        0, 62, 11, 16
                    }, new short[] {
                        0, 78, 29, 27
                    }, new short[] {
                        29, 71, 29, 26
                    }, new short[] {
                        58, 83, 4, 11
                    }, new short[] {
                        62, 83, 50, 15
                    }, new short[] {
                        29, 99, 34, 8
                    }, new short[] {
                        64, 99, 29, 18
                    }
                });
                // Rows for kind 4. The fourth row is the longest, with seven groups of five.
                frameData[kind] = (new short[][] {
                    new short[] {
                        0, 0, -4, 41, 0, 13, 19, -8, 30, 0, 1, 30, 0, 0, 
                        0
                    }, new short[] {
                        9, 0, -15, 51, 0, 14, 25, 0, 22, 0, 10, 39, -17, 0, 
                        0
                    }, new short[] {
                        8, 0, -19, 31, 0, 15, 19, 0, 4, 0, 2, 28, -19, 0, 
                        0
                    }, new short[] {
                        11, 0, -28, 40, 0, 12, 20, -10, 14, 0, 6, 30, -32, 15, 
                        0, 7, 46, -37, 2, 0, 16, 16, -12, 41, 0, 3, 49, -19, 
                        0, 0, 4, 26, 0, 24, 0
                    }, new short[] {
                        5, 0, 0, 0, 0
                    }, new short[] {
                        17, 4, -26, 0, 0, 18, 0, -18, 20, 0, 19, 0, 0, 25, 
                        0
                    }
                });
                break;

            case 5:
                // Thirteen entries for kind 5, read by drawFrames together with the rows below.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 34, 36
                    }, new short[] {
                        34, 3, 17, 22
                    }, new short[] {
                        34, 27, 16, 11
                    }, new short[] {
                        51, 0, 27, 40
                    }, new short[] {
                        78, 0, 39, 26
                    }, new short[] {
                        78, 27, 26, 5
                    }, new short[] {
                        0, 36, 40, 41
                    }, new short[] {
                        40, 40, 32, 39
                    }, new short[] {
                        72, 40, 35, 33
                    }, new short[] {
                        0, 78, 17, 17
                    }, new short[] {
                        17, 80, 33, 16
                    }, new short[] {
                        51, 80, 28, 16
                    }, new short[] {
                        80, 74, 18, 20
                    }
                });
                // Nine rows: updateFrame uses frames 0 to 7 for kind 5, and renderAndExpire sets
                // frame 8 when kind 5 pays its first staged reward.
                frameData[kind] = (new short[][] {
                    new short[] {
                        0, 0, -5, 0, 0, 5, 0, 0, 8, 0
                    }, new short[] {
                        0, 0, -4, 0, 0, 5, 0, 0, 8, 0
                    }, new short[] {
                        3, 17, -7, 0, 0, 1, 0, -11, 27, 0, 2, 10, 0, 18, 
                        0
                    }, new short[] {
                        4, 1, -16, 0, 0, 10, 0, 0, 7, 0
                    }, new short[] {
                        4, 0, -17, 0, 0, 9, 10, 0, 12, 0
                    }, new short[] {
                        4, 0, -16, 0, 0, 11, 7, 0, 4, 0
                    }, new short[] {
                        6, 0, 0, 0, 0
                    }, new short[] {
                        7, 18, 0, 0, 0, 12, 0, -14, 32, 0
                    }, new short[] {
                        8, 0, 0, 0, 0
                    }
                });
                break;

            case 6:
                // Twenty-six entries for kind 6, shared by the normal draw and by the after-image
                // trail in updateFrame.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 23, 39
                    }, new short[] {
                        23, 0, 29, 41
                    }, new short[] {
                        52, 0, 29, 41
                    }, new short[] {
                        81, 0, 27, 40
                    }, new short[] {
                        108, 0, 19, 42
                    }, new short[] {
                        0, 41, 30, 40
                    }, new short[] {
                        30, 41, 33, 36
                    }, new short[] {
                        65, 41, 29, 32
                    }, new short[] {
                        100, 42, 21, 26
                    }, new short[] {
                        0, 81, 30, 17
                    }, new short[] {
                        30, 78, 25, 11
                    }, new short[] {
                        34, 89, 13, 8
                    }, new short[] {
                        55, 77, 12, 23
                    }, new short[] {
                        67, 73, 15, 20
                    }, new short[] {
                        82, 73, 10, 24
                    }, new short[] {
                        95, 69, 25, 5
                    }, new short[] {
                        93, 74, 16, 17
                    }, new short[] {
                        109, 75, 4, 8
                    }, new short[] {
                        114, 75, 6, 9
                    }, new short[] {
                        109, 84, 13, 9
                    }, new short[] {
                        0, 98, 13, 16
                    }, new short[] {
                        18, 98, 22, 16
                    }, new short[] {
                        40, 98, 12, 14
                    }, new short[] {
                        53, 102, 25, 10
                    }, new short[] {
                        81, 97, 22, 17
                    }, new short[] {
                        103, 97, 19, 17
                    }
                });
                // Twelve rows. Kind 6 animations use frames 0 to 9, and the movement trail always
                // draws row 4.
                frameData[kind] = (new short[][] {
                    new short[] {
                        0, 13, -4, 1, 0, 15, 12, 0, 0, 0, 11, 0, 0, 24, 
                        0
                    }, new short[] {
                        0, 13, -4, 1, 0, 11, 0, 0, 24, 0, 15, 12, -1, 0, 
                        0
                    }, new short[] {
                        7, 19, -11, 0, 0, 10, 16, 0, 7, 0, 18, 13, -12, 29, 
                        0, 16, 0, -16, 32, 0
                    }, new short[] {
                        1, 0, 0, 0, 0
                    }, new short[] {
                        2, 0, 0, 0, 0
                    }, new short[] {
                        3, 13, 0, 0, 0, 19, 0, -5, 27, 0
                    }, new short[] {
                        4, 12, 0, 10, 0, 20, 0, 0, 28, 0, 14, 31, -19, 0, 
                        0
                    }, new short[] {
                        5, 19, 0, 0, 0, 18, 13, -28, 30, 0, 16, 0, -32, 33, 
                        0
                    }, new short[] {
                        5, 27, 0, 0, 0, 18, 21, -28, 30, 0, 16, 8, -32, 33, 
                        0, 24, 0, -32, 35, 0, 25, 0, -15, 38, 0, 23, 9, -5, 
                        23, 0
                    }, new short[] {
                        5, 25, 0, 0, 0, 18, 19, -28, 30, 0, 16, 6, -32, 33, 
                        0, 21, 0, -32, 33, 0, 22, 0, -18, 43, 0
                    }, new short[] {
                        8, 15, -17, 3, 0, 9, 9, 0, 0, 0, 13, 0, -20, 24, 
                        0
                    }, new short[] {
                        6, 12, 0, 0, 0, 12, 0, 0, 33, 0
                    }
                });
                break;

            case 7:
                // Twenty-six entries for kind 7.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 36, 36
                    }, new short[] {
                        36, 0, 34, 34
                    }, new short[] {
                        70, 0, 34, 35
                    }, new short[] {
                        0, 36, 43, 25
                    }, new short[] {
                        43, 34, 24, 28
                    }, new short[] {
                        67, 35, 21, 31
                    }, new short[] {
                        88, 35, 12, 24
                    }, new short[] {
                        0, 61, 20, 33
                    }, new short[] {
                        19, 61, 12, 16
                    }, new short[] {
                        20, 77, 20, 18
                    }, new short[] {
                        31, 63, 13, 13
                    }, new short[] {
                        44, 63, 22, 17
                    }, new short[] {
                        105, 0, 20, 23
                    }, new short[] {
                        104, 24, 20, 23
                    }, new short[] {
                        105, 48, 15, 14
                    }, new short[] {
                        66, 67, 18, 15
                    }, new short[] {
                        88, 60, 17, 14
                    }, new short[] {
                        106, 62, 13, 10
                    }, new short[] {
                        86, 75, 12, 10
                    }, new short[] {
                        4, 95, 28, 9
                    }, new short[] {
                        40, 82, 34, 19
                    }, new short[] {
                        39, 99, 1, 2
                    }, new short[] {
                        75, 87, 19, 10
                    }, new short[] {
                        98, 75, 33, 19
                    }, new short[] {
                        93, 95, 13, 8
                    }, new short[] {
                        112, 95, 14, 8
                    }
                });
                // Ten rows, matching kind 7's frames 0 to 9.
                frameData[kind] = (new short[][] {
                    new short[] {
                        0, 0, -10, 0, 0, 18, 4, 0, 20, 0, 17, 21, 0, 2, 
                        0
                    }, new short[] {
                        0, 0, -9, 0, 0, 18, 4, 0, 20, 0, 17, 21, 0, 2, 
                        0
                    }, new short[] {
                        2, 0, -14, 6, 0, 16, 8, 0, 15, 0, 14, 25, 0, 0, 
                        0
                    }, new short[] {
                        3, 15, -19, 0, 0, 23, 23, 0, 2, 0, 11, 0, -13, 36, 
                        0
                    }, new short[] {
                        3, 13, -19, 0, 0, 23, 21, 0, 2, 0, 9, 0, -12, 36, 
                        0
                    }, new short[] {
                        1, 11, -13, 0, 0, 22, 0, -17, 26, 0, 15, 2, -5, 25, 
                        0, 10, 19, 0, 13, 0
                    }, new short[] {
                        5, 8, -19, 6, 0, 20, 1, 0, 0, 0, 21, 0, 0, 34, 
                        0
                    }, new short[] {
                        4, 0, -23, 0, 0, 12, 1, 0, 3, 0
                    }, new short[] {
                        7, 9, -17, 11, 0, 8, 0, -19, 28, 0, 6, 28, -18, 0, 
                        0, 19, 7, -8, 5, 0, 24, 3, 0, 24, 0, 25, 22, 0, 
                        4, 0
                    }, new short[] {
                        4, 0, -23, 0, 0, 13, 1, 0, 3, 0
                    }
                });
                break;

            case 8:
                // Twenty-eight entries for kind 8.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 19, 21
                    }, new short[] {
                        19, 0, 19, 21
                    }, new short[] {
                        38, 0, 27, 23
                    }, new short[] {
                        65, 0, 25, 27
                    }, new short[] {
                        90, 0, 27, 26
                    }, new short[] {
                        117, 0, 28, 31
                    }, new short[] {
                        0, 23, 44, 13
                    }, new short[] {
                        44, 27, 44, 13
                    }, new short[] {
                        0, 36, 20, 21
                    }, new short[] {
                        20, 40, 50, 25
                    }, new short[] {
                        70, 40, 15, 19
                    }, new short[] {
                        88, 26, 16, 30
                    }, new short[] {
                        104, 31, 34, 17
                    }, new short[] {
                        0, 57, 14, 36
                    }, new short[] {
                        14, 66, 22, 17
                    }, new short[] {
                        15, 84, 21, 6
                    }, new short[] {
                        36, 66, 19, 17
                    }, new short[] {
                        39, 85, 18, 8
                    }, new short[] {
                        57, 59, 24, 35
                    }, new short[] {
                        81, 56, 17, 27
                    }, new short[] {
                        98, 56, 11, 15
                    }, new short[] {
                        109, 48, 26, 17
                    }, new short[] {
                        109, 65, 19, 20
                    }, new short[] {
                        0, 93, 35, 43
                    }, new short[] {
                        35, 94, 52, 26
                    }, new short[] {
                        38, 120, 20, 11
                    }, new short[] {
                        62, 122, 22, 9
                    }, new short[] {
                        87, 85, 52, 45
                    }
                });
                // Fourteen rows, matching kind 8's frames 0 to 13.
                frameData[kind] = (new short[][] {
                    new short[] {
                        1, 4, -24, 4, 0, 2, 0, -6, 0, 0, 15, 3, 0, 3, 
                        0
                    }, new short[] {
                        1, 4, -23, 4, 0, 2, 0, -5, 0, 0, 15, 3, 0, 3, 
                        0
                    }, new short[] {
                        23, 0, 0, 0, 0
                    }, new short[] {
                        0, 12, -22, 8, 0, 3, 14, 0, 0, 0, 13, 0, 0, 25, 
                        0
                    }, new short[] {
                        0, 15, -21, 15, 0, 4, 22, 0, 0, 0, 20, 11, 0, 27, 
                        0, 14, 0, -15, 27, 0
                    }, new short[] {
                        5, 16, 0, 0, 0, 11, 0, 0, 28, 0
                    }, new short[] {
                        5, 16, 0, 0, 0, 19, 0, 0, 27, 0
                    }, new short[] {
                        8, 14, -29, 14, 0, 14, 0, -23, 26, 0, 18, 11, 0, 13, 
                        0, 10, 33, -22, 0, 0
                    }, new short[] {
                        9, 0, 0, 0, 0
                    }, new short[] {
                        27, 0, -8, 0, 0, 17, 15, 0, 19, 0
                    }, new short[] {
                        17, 15, 0, 19, 0, 24, 0, -8, 0, 0, 26, 15, -26, 15, 
                        0, 25, 15, -35, 17, 0
                    }, new short[] {
                        1, 13, -23, 12, 0, 6, 0, -17, 0, 0, 12, 3, 0, 7, 
                        0
                    }, new short[] {
                        1, 13, -23, 12, 0, 6, 0, -17, 0, 0, 21, 11, 0, 7, 
                        0
                    }, new short[] {
                        1, 13, -26, 12, 0, 7, 0, -20, 0, 0, 22, 14, 0, 11, 
                        0
                    }
                });
                break;

            case 9:
                // Kind 9 loads all three tables through the engine instead of using frameRects and
                // frameData, and it reads a fresh copy on each loadConfig.
                clipData = engine.loadAnimData("roleclip1.dat");
                frameSprites = engine.loadAnimData("roleframe1.dat");
                frameIndents = engine.loadAnimData("roleindent1.dat");
                break;

            case 10:
                // Four whole-frame entries for kind 10. updateFrame uses frames 0 to 2, and
                // renderAndExpire draws them directly with addImageShorts.
                frameRects[kind] = (new short[][] {
                    new short[] {
                        0, 0, 69, 84
                    }, new short[] {
                        69, 0, 69, 81
                    }, new short[] {
                        0, 84, 69, 74
                    }, new short[] {
                        69, 81, 84, 78
                    }
                });
                break;
        }
        // Spawn point kept for patrolAndChase, which allows chasing only while the target stays
        // within homeX plus or minus sightRange.
        homeX = (short) x;
        homeY = (short) y;
        dirty = false;
    }

    /**
     * Sets maxHp, attack and defense to base + level * gain, using the per-kind pairs. For kind 0
     * at level 3, maxHp is 250 + 3 * 25 = 325 and attack is 170 + 3 * 18 = 224. Kinds 5, 6, 8, 9
     * and 10 have zero gain, so level does not change their stats. A kind outside 0 to 10 leaves
     * every pair at zero, giving zero stats. hp itself is not touched.
     */
    public void initStats(int i) {
        short[] hpStats = null;
        // When the canvas reports stats locked, none of the stats change.
        if (GameCanvas.isStatsLocked()) {
            return;
        }
        // each pair is {base value, gain per level}
        hpStats = new short[2];
        short[] attackStats = new short[2];
        short[] defenseStats = new short[2];
        switch (kind) {
            case 0:
                hpStats[0] = 250;
                hpStats[1] = 25;
                attackStats[0] = 170;
                attackStats[1] = 18;
                defenseStats[0] = 100;
                defenseStats[1] = 10;
                break;

            case 1:
                hpStats[0] = 350;
                hpStats[1] = 30;
                attackStats[0] = 200;
                attackStats[1] = 20;
                defenseStats[0] = 105;
                defenseStats[1] = 9;
                break;

            case 2:
                hpStats[0] = 200;
                hpStats[1] = 20;
                attackStats[0] = 150;
                attackStats[1] = 15;
                defenseStats[0] = 100;
                defenseStats[1] = 8;
                break;

            case 3:
                hpStats[0] = 250;
                hpStats[1] = 20;
                attackStats[0] = 160;
                attackStats[1] = 15;
                defenseStats[0] = 100;
                defenseStats[1] = 7;
                break;

            case 4:
                hpStats[0] = 250;
                hpStats[1] = 20;
                attackStats[0] = 160;
                attackStats[1] = 15;
                defenseStats[0] = 100;
                defenseStats[1] = 7;
                break;

            case 5:
                hpStats[0] = 3000;
                hpStats[1] = 0;
                attackStats[0] = 400;
                attackStats[1] = 0;
                defenseStats[0] = 250;
                defenseStats[1] = 0;
                break;

            case 6:
                hpStats[0] = 70;
                hpStats[1] = 0;
                attackStats[0] = 800;
                attackStats[1] = 0;
                defenseStats[0] = 60;
                defenseStats[1] = 0;
                break;

            case 7:
                hpStats[0] = 600;
                hpStats[1] = 70;
                attackStats[0] = 210;
                attackStats[1] = 24;
                defenseStats[0] = 80;
                defenseStats[1] = 10;
                break;

            case 8:
                hpStats[0] = 5000;
                hpStats[1] = 0;
                attackStats[0] = 600;
                attackStats[1] = 0;
                defenseStats[0] = 400;
                defenseStats[1] = 0;
                break;

            case 9:
                hpStats[0] = 8000;
                hpStats[1] = 0;
                attackStats[0] = 900;
                attackStats[1] = 0;
                defenseStats[0] = 700;
                defenseStats[1] = 0;
                break;

            case 10:
                hpStats[0] = 15000;
                hpStats[1] = 0;
                attackStats[0] = 1200;
                attackStats[1] = 0;
                defenseStats[0] = 900;
                defenseStats[1] = 0;
                break;
        }
        // The sum is computed in int, so only the inputs are shorts; a large level cannot wrap a
        // result at short range.
        maxHp = (int) hpStats[0] + (int) i * (int) hpStats[1];
        // mp always ends as zero.
        mp = 0 + i * 0;
        attack = (int) attackStats[0] + (int) i * (int) attackStats[1];
        defense = (int) defenseStats[0] + (int) i * (int) defenseStats[1];
    }

    /**
     * Zeroing tick makes the next updateFrame start the new animation at its first entry. That is
     * what keeps every tick-indexed array lookup in range when switching between tables of
     * different lengths.
     */
    public void setState(byte newAction) {
        tick = 0;
        action = newAction;
    }

    /**
     * Refreshes the hitbox width, height and horizontal offset for the current kind. Kind 9 also
     * takes offsetX and offsetY from frameIndents for the current frame. Kind 4 sets no offsetX,
     * and no kind but 9 sets offsetY, so those keep earlier values. It is called at the top of
     * stepMove and updateFrame so that probes and reach tests use the current sizes.
     */
    public void refreshHitbox() {
        switch (kind) {
            case 0:
            case 2:
                width = 20;
                height = 42;
                offsetX = 20;
                break;

            case 1:
                width = 20;
                height = 45;
                offsetX = 11;
                break;

            case 3:
                offsetX = -15;
                width = 44;
                height = 23;
                break;

            case 4:
                width = 34;
                height = 41;
                break;

            case 5:
                offsetX = -15;
                width = 34;
                height = 41;
                break;

            case 6:
                offsetX = -15;
                width = 37;
                height = 43;
                break;

            case 7:
                offsetX = 23;
                width = 35;
                height = 50;
                break;

            case 8:
                offsetX = -15;
                width = 27;
                height = 45;
                break;

            case 9:
                // When kind is 9, frame must be a valid row of frameIndents.
                offsetX = frameIndents[frame][0];
                offsetY = frameIndents[frame][1];
                width = 22;
                height = 36;
                break;

            case 10:
                offsetX = 0;
                width = 69;
                height = 84;
                break;
        }
    }

    /**
     * Attempts a move of dx pixels with probeDy as a downward probe. It computes a probe x at the
     * sprite's leading side and checks the screen's tile queries there. On one outcome it snaps
     * y to a tile row and turns around. It advances x only when emptyOrFlag13 reports true
     * 12 pixels above the feet. A turn made while inContact switches to action 18, so a sprite
     * engaged with the target keeps moving after bouncing.
     */
    public void stepMove(int dx, int probeDy) {
        refreshHitbox();
        // Probe x. Kind 9 uses x + dx + width, plus offsetX facing left or minus offsetX + width
        // facing right; kinds 5 and 8 use the mirror of that. Every other kind uses the centre,
        // x + dx + width / 2, plus or minus offsetX. Kind 0 facing right at x 100 with dx 2
        // gives 100 + 2 + 20 + 10 = 132.
        int probeX = (kind == 9)? (x + dx + (!facingRight? offsetX : -(offsetX + width)) + width) : ((kind != 5 && kind != 8)? (x + dx + (facingRight? offsetX : -offsetX) + width / 2) : (x + dx + (facingRight? offsetX : -(offsetX + width)) + width));
        // Tests the probe column at the feet (y + probeDy) for a clear or path tile, and also at head
        // height (y + probeDy - height) for path tiles.
        if (GameCanvas.tileMap.emptyOrFlag14(probeX, y + probeDy) || GameCanvas.tileMap.isFlag12Kind0(probeX, y + probeDy) || GameCanvas.tileMap.isFlag12Kind1(probeX, y + probeDy) || GameCanvas.tileMap.isFlag12Kind0(probeX, (y + probeDy) - height) || GameCanvas.tileMap.isFlag12Kind1(probeX, (y + probeDy) - height)) {
            // snap onto the 24 pixel tile row
            y = (short) (((y + probeDy) / 24) * 24 - 1) + 10;
            // Knockback (action 17) is excluded, so being hit never flips the sprite here.
            if (action != 17) {
                if (!facingRight) {
                    facingRight = true;
                } else {
                    facingRight = false;
                }
                // Returning while already in 18 also skips the horizontal step below for this
                // call.
                if (inContact) {
                    if (action == 18) {
                        return;
                    }
                    setState((byte) 18);
                }
            } else if (action != 7) {
                x += 0;
            }
        }
        // This facing flip is independent of the one above. When both branches fire in one call,
        // and the first did not return, the sprite ends facing the way it started.
        if (GameCanvas.tileMap.emptyOrFlag13(probeX, y - 12)) {
            x += dx;
        } else
        if (action == 17 || action == 7) {
            x += 0;
        } else {
            if (!facingRight) {
                facingRight = true;
            } else {
                facingRight = false;
            }
            if (inContact) {
                if (action == 18) {
                    return;
                }
                setState((byte) 18);
            }
        }
    }

    /**
     * Called by runAttack with this sprite first and GameCanvas.player second, comparing their
     * horizontal centres. In reach means: gap under sightRange, y under 24 apart, and action
     * neither 17 nor 18. In reach, the sprite faces the target unless it is attacking (10), then
     * picks 21 when the gap exceeds offsetX, or 10 otherwise. For kind 0 (offsetX 20), a gap of 30
     * gives 21 and a gap of 15 gives 10.
     */
    public void judgeCharge(Rect self, Rect target) {
        if (hp <= 0) {
            return;
        }
        int selfCentreX = self.x + self.width / 2;
        int targetCentreX = target.x + target.width / 2;
        // The vertical test uses this sprite's y rather than the first argument's; the two are
        // the same object when runAttack is the caller.
        if (Math.abs(selfCentreX - targetCentreX) < sightRange && Math.abs(y - target.y) < 24 && action != 18 && action != 17) {
            inContact = true;
            if (action != 10) {
                // selfCentreX > targetCentreX means the first rect is right of the target, so it faces left, toward it.
                if (selfCentreX > targetCentreX) {
                    facingRight = false;
                } else {
                    facingRight = true;
                }
            }
            if (Math.abs(selfCentreX - targetCentreX) > offsetX) {
                // Returning when already in the chosen action stops setState from restarting that
                // animation at tick 0 on every call.
                if (action == 21) {
                    return;
                }
                setState((byte) 21);
            } else {
                if (action == 10) {
                    return;
                }
                setState((byte) 10);
            }
        } else {
            // Out of reach, only an idle sprite (9) reacts: a randomUpTo(15) result of 1 selects
            // 42, and anything else selects 21.
            inContact = false;
            switch (action) {
                case 9:
                    if (engine.randomUpTo(15) == 1) {
                        setState((byte) 42);
                        break;
                    }
                    setState((byte) 21);
                    break;
            }
        }
    }

    /**
     * Tactic-based chooser used by attackType 1. While in reach it counts contactTicks; past 50,
     * and only when not attacking (10 or 12), it sets tactic to -1 so a new one is rolled. Tactic 1
     * closes in beyond 100 pixels, may start action 12 on a roll of 19, and otherwise turns away
     * and moves (21) when farther than its reach, or attacks (10) when close. Any other tactic
     * approaches until within reach, or within 30 pixels for kind 2, then attacks.
     */
    public void judgeApproach(Rect self, Rect target) {
        int closeInDistance = 100;
        if (hp <= 0) {
            return;
        }
        int selfCentreX = self.x + self.width / 2;
        int targetCentreX = target.x + target.width / 2;
        if (Math.abs(selfCentreX - targetCentreX) < sightRange && Math.abs(y - target.y) < 24 && action != 18) {
            contactTicks++;
            if (contactTicks > 50) {
                if (action != 10 && action != 12) {
                    tactic = -1;
                    contactTicks = 0;
                }
            }
            if (tactic == -1) {
                // Kind 2 rolls randomUpTo(1) and other kinds randomUpTo(2); only a result of 1
                // selects the first branch below.
                tactic = (byte)engine.randomUpTo(kind == 2 ? 1 : 2);
            }
            inContact = true;
            // The sprite does not turn while attacking, so the attack finishes facing the way it
            // started.
            if (action != 10 && action != 12) {
                if (selfCentreX > targetCentreX) {
                    facingRight = false;
                } else {
                    facingRight = true;
                }
            }
            if (tactic == 1) {
                if (Math.abs(selfCentreX - targetCentreX) > closeInDistance) {
                    roll = 0;
                    if (action == 21) {
                        return;
                    }
                    setState((byte) 21);
                } else {
                    // Kind 2 rolls out of 20 and other kinds out of 100, so kind 2 reaches the
                    // value 19 far more often. When this sets action 12, the following check on 10
                    // and 12 fails, so nothing else happens in this call.
                    if (engine.randomUpTo(kind == 2 ? 20 : 100) == 19) {
                        if (action == 12) {
                            return;
                        }
                        setState((byte) 12);
                    }
                    if (action != 10 && action != 12) {
                        if (roll == 0) {
                            roll = (byte)engine.randomUpTo(10);
                        }
                        // Reach depends on facing: offsetX alone facing left, offsetX plus width
                        // facing right. Kind 1 facing right gets 11 + 20 = 31. Past that, the
                        // sprite flips from its target-facing direction and moves with 21, so each
                        // call leaves it facing away.
                        if (Math.abs(selfCentreX - targetCentreX) > offsetX + (!facingRight ? 0 : width)) {
                            if (!facingRight) {
                                facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            if (action == 21) {
                                return;
                            }
                            setState((byte) 21);
                        } else {
                            if (action == 10) {
                                return;
                            }
                            setState((byte) 10);
                        }
                    }
                }
            } else if (Math.abs(selfCentreX - targetCentreX) > (kind == 2 ? 30 : offsetX + (!facingRight ? 0 : width))) {
                if (action == 21) {
                    return;
                }
                setState((byte) 21);
            } else {
                if (action == 10) {
                    return;
                }
                setState((byte) 10);
            }
        } else {
            inContact = false;
            switch (action) {
                case 9:
                    if (engine.randomUpTo(15) == 1) {
                        setState((byte) 42);
                    } else {
                        setState((byte) 21);
                    }
                    break;
            }
        }
    }

    /**
     * Used by attackType 3. Whenever the first rect is idle (9), this sprite switches to action
     * 21, and every other action is left to run. runAttack passes this sprite as the first
     * argument, so the check is on its own action.
     */
    public void walkWhenIdle(Rect self, Rect target) {
        if (hp <= 0) {
            return;
        }
        switch (self.action) {
            case 9:
                if (action != 21) {
                    setState((byte) 21);
                    break;
                }
                break;
        }
    }

    /**
     * Same reach test and target-facing rule as judgeCharge, used by attackType 4 at actionStep 1
     * and 2. The attack distance is width + 5 facing right and 5 facing left, so a kind 5 sprite
     * (width 34) facing right attacks within 39 pixels.
     */
    public void judgeDodge(Rect self, Rect target) {
        if (hp <= 0) {
            return;
        }
        int selfCentreX = self.x + self.width / 2;
        int targetCentreX = target.x + target.width / 2;
        if (Math.abs(selfCentreX - targetCentreX) < sightRange && Math.abs(y - target.y) < 24 && action != 18 && action != 17) {
            inContact = true;
            if (action != 10) {
                if (selfCentreX > targetCentreX) {
                    facingRight = false;
                } else {
                    facingRight = true;
                }
            }
            if (Math.abs(selfCentreX - targetCentreX) > (facingRight ? width + 5 : 5)) {
                if (action == 21) {
                    return;
                }
                setState((byte) 21);
            } else {
                if (action == 10) {
                    return;
                }
                setState((byte) 10);
            }
        } else {
            inContact = false;
            switch (action) {
                case 9:
                    if (engine.randomUpTo(15) == 1) {
                        setState((byte) 42);
                    } else {
                        setState((byte) 21);
                    }
                    break;
            }
        }
    }

    /**
     * Used by attackType 4 at actionStep 5. The facing test is reversed from judgeCharge (selfCentreX < targetCentreX
     * faces left), so the sprite faces away from the target. It moves (21) while farther than
     * width facing right or twice width facing left. Closer than that, it selects 41 when
     * randomUpTo(10) returns 9 and 41 is not already playing, and otherwise attacks with 10.
     */
    public void judgeRetreat(Rect self, Rect target) {
        if (hp <= 0) {
            return;
        }
        int selfCentreX = self.x + self.width / 2;
        int targetCentreX = target.x + target.width / 2;
        if (Math.abs(selfCentreX - targetCentreX) < sightRange && Math.abs(y - target.y) < 24 && action != 18 && action != 17) {
            inContact = true;
            if (action != 10) {
                if (selfCentreX < targetCentreX) {
                    facingRight = false;
                } else {
                    facingRight = true;
                }
            }
            if (Math.abs(selfCentreX - targetCentreX) > (facingRight ? width : width * 2)) {
                if (action == 21) {
                    return;
                }
                setState((byte) 21);
            } else if (engine.randomUpTo(10) == 9 && action != 41) {
                setState((byte) 41);
            } else {
                if (action == 10) {
                    return;
                }
                setState((byte) 10);
            }
        } else {
            inContact = false;
            switch (action) {
                case 9:
                    if (engine.randomUpTo(15) == 1) {
                        setState((byte) 42);
                    } else {
                        setState((byte) 21);
                    }
                    break;
            }
        }
    }

    /**
     * Used by attackType 4 at actionStep 3 and 4. It combines judgeDodge's facing and distances
     * with judgeRetreat's extra chance of action 41 when close.
     */
    public void judgeFlank(Rect self, Rect target) {
        if (hp <= 0) {
            return;
        }
        int selfCentreX = self.x + self.width / 2;
        int targetCentreX = target.x + target.width / 2;
        if (Math.abs(selfCentreX - targetCentreX) < sightRange && Math.abs(y - target.y) < 24 && action != 18 && action != 17) {
            inContact = true;
            if (action != 10) {
                if (selfCentreX > targetCentreX) {
                    facingRight = false;
                } else {
                    facingRight = true;
                }
            }
            if (Math.abs(selfCentreX - targetCentreX) > (facingRight ? width + 5 : 5)) {
                if (action == 21) {
                    return;
                }
                setState((byte) 21);
            } else if (engine.randomUpTo(10) == 9 && action != 41) {
                setState((byte) 41);
            } else {
                if (action == 10) {
                    return;
                }
                setState((byte) 10);
            }
        } else {
            inContact = false;
            switch (action) {
                case 9:
                    if (engine.randomUpTo(15) == 1) {
                        setState((byte) 42);
                    } else {
                        setState((byte) 21);
                    }
                    break;
            }
        }
    }

    /**
     * Patrol and chase logic that moves the first rect directly but changes this sprite's action
     * through setState; when this sprite is the first argument, both are the same object. Action 9
     * waits, action 17 resolves a hit, action 21 patrols or starts chasing, and action 22 closes
     * vertical distance. aggroRange is the horizontal reach for starting a chase.
     */
    public void patrolAndChase(Rect self, Rect target, int aggroRange) {
        if (hp <= 0) {
            return;
        }
        int selfCentreX = self.x + self.width / 2;
        int targetCentreX = target.x + target.width / 2;
        switch (self.action) {
            case 9:
                // The wait counts on tick, which setState zeroed on entry, so the turn comes on
                // the sixth call. The rect then faces right when it is right of the target,
                // turning away from it.
                if (++tick == 6) {
                    if (selfCentreX > targetCentreX) {
                        self.facingRight = true;
                    } else {
                        self.facingRight = false;
                    }
                    setState((byte) 21);
                }
                break;

            case 17:
                // selfCentreX > targetCentreX with the target facing right, or the reverse with it facing left, means the
                // target faces this rect; that returns it to idle, and any other case resumes 21.
                if (selfCentreX > targetCentreX && target.facingRight) {
                    setState((byte) 9);
                } else if (selfCentreX < targetCentreX && !target.facingRight) {
                    setState((byte) 9);
                } else {
                    setState((byte) 21);
                }
                break;

            case 21:
                // Chase starts only when four things hold: the target's centre lies within homeX ±
                // sightRange, its y is between 10 above and 100 below this rect's, the
                // horizontal gap is under aggroRange, and the target is on the side this sprite's
                // facing points to.
                if (targetCentreX <= self.homeX + self.sightRange && targetCentreX >= self.homeX - self.sightRange && target.y >= self.y - 10 && target.y <= self.y + 100 && Math.abs(selfCentreX - targetCentreX) < aggroRange && (facingRight && selfCentreX > targetCentreX || !facingRight && selfCentreX < targetCentreX)) {
                    setState((byte) 10);
                    break;
                }
                // Patrolling, a right-facing rect moves left by speed until its centre passes
                // cameraX, then turns and switches to 22. The other direction turns at cameraX +
                // 240 - 39.
                if (self.facingRight) {
                    if (selfCentreX < TileMap.cameraX) {
                        self.facingRight = false;
                        setState((byte) 22);
                    } else {
                        self.x -= self.speed;
                    }
                } else if (selfCentreX > TileMap.cameraX + GameState.SCREEN_WIDTH - 39) {
                    self.facingRight = true;
                    setState((byte) 22);
                } else {
                    self.x += self.speed;
                }
                break;

            case 22:
                // Moves 10 pixels per call and snaps once within 10: from y 100 toward 75 it
                // goes 90, 80, then 75.
                if (Math.abs(target.y - self.y) < 10) {
                    self.y = target.y;
                } else if (self.y - target.y >= 10) {
                    self.y -= 10;
                } else {
                    self.y += 10;
                }
                break;
        }
    }

    /**
     * Applies an incoming hit, ignored in actions 19, 7, 12 and 13. Damage is attackPower -
     * defenseValue - 5, replaced by 3 + randomUpTo(3) when below 1; attackPower 30 and defenseValue 20
     * give 5. Every accepted hit starts knockback (17), which restarts at tick 0 even during an
     * attack. hp drops only when cooldown is zero, and damage above 6 gets randomUpTo(10) added
     * first.
     */
    public void takeHit(int attackPower, int defenseValue) {
        if (action == 19 || action == 7 || action == 12 || action == 13) {
            return;
        }
        int damage = attackPower - defenseValue - 5;
        if (damage < 1) {
            damage = 3 + engine.randomUpTo(3);
        }
        setState((byte) 17);
        // The hp test comes before the subtraction, so the hit that brings hp to zero still lands
        // as knockback. The defeat state follows from renderAndExpire or from the next hit.
        if (hp <= 0) {
            setState((byte) 7);
        } else if (cooldown == 0) {
            if (damage > 6) {
                damage += engine.randomUpTo(10);
            }
            hp -= damage;
            // Two effects mark the hit: one at head height carries the damage, and one
            // near the feet is placed and oriented by facing.
            GameCanvas.addEffect(x, y - height, (byte) 21, 0, 0, damage);
            GameCanvas.addEffect(x + (facingRight ? 7 : 10), y - 7, (byte) 5, facingRight ? 1 : 0, 0, 0);
            // Four updateFrame calls must pass before another hit can reduce hp again.
            cooldown = 4;
        }
    }

    /**
     * Picks the behaviour for attackType. Types 0 to 3 set actionStep to 1 on every call, and type
     * 2 only ever starts action 10 and keeps it. Type 4 reads actionStep without changing it, so
     * whatever sets actionStep decides which judge method runs; values outside 1 to 6 force idle
     * (9). It runs at the end of every updateFrame, so a choice made here starts playing on the
     * next call.
     */
    public void runAttack() {
        switch (attackType) {
            case 0:
                actionStep = 1;
                judgeCharge(this, GameCanvas.player);
                break;

            case 1:
                actionStep = 1;
                judgeApproach(this, GameCanvas.player);
                break;

            case 2:
                actionStep = 1;
                if (action == 10) {
                    return;
                }
                setState((byte) 10);
                break;

            case 3:
                actionStep = 1;
                walkWhenIdle(this, GameCanvas.player);
                break;

            case 4:
                switch (actionStep) {
                    case 1:
                        judgeDodge(this, GameCanvas.player);
                        break;

                    case 2:
                        judgeDodge(this, GameCanvas.player);
                        break;

                    case 3:
                        judgeFlank(this, GameCanvas.player);
                        break;

                    case 4:
                        judgeFlank(this, GameCanvas.player);
                        break;

                    case 5:
                        judgeRetreat(this, GameCanvas.player);
                        break;

                    case 6:
                        if (action == 21) {
                            return;
                        }
                        setState((byte) 21);
                        break;

                    default:
                        if (action == 9) {
                            return;
                        }
                        setState((byte) 9);
                        break;
                }
                break;
        }
    }

    /**
     * Advances one animation step. It refreshes the hitbox, counts down cooldown and resets drawX
     * and drawY to the body position. For the current kind and action it then reads frames[tick]
     * into frame, applies optional per-tick offsets (with separate x tables per facing), and calls
     * stepMove where the action moves. Reaching the end of a table either loops by zeroing tick or
     * ends through setState. An action with no branch for the kind leaves frame as it was.
     */
    public void updateFrame() {
        refreshHitbox();
        if (cooldown > 0) {
            cooldown--;
        }
        int[] frames = null;
        int[] xOffsets = null;
        int[] yOffsets = null;
        // Reset on each call so that per-tick offsets from the previous step never accumulate in
        // the drawn position.
        drawX = x;
        drawY = y;
        
        switch (kind) {
            case 0:
                switch (action) {
                    // Defeat step for kind 0. It pays experience equal to level and gold of 10 + (level -
                    // 1) * 4, so level 3 pays 18, drops items, then moves straight to 19.
                    // renderAndExpire and takeHit skip 19, and that immediate switch is what
                    // limits the payout to once.
                    case 7:
                        (GameCanvas.player).experience += level;
                        engine.spawnDrops(drawX, drawY);
                        (GameCanvas.player).gold += 10 + (level - 1) * 4;
                        setState((byte) 19);
                        break;

                    case 17:
                        frames = (new int[] {
                            4, 4, 4
                        });
                        // Knockback moves one pixel, only on its first tick and opposite to the
                        // direction walking uses. The downward probe of 1 keeps the sprite snapped
                        // to the floor.
                        if (tick == 0) {
                            stepMove(facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Eight ticks, two per pose. stepMove runs only on the odd ticks 1, 3, 5
                        // and 7, so one cycle moves four times speed.
                        frames = new int[]{15, 15, 18, 18, 16, 16, 17, 17};
                        if (facingRight) {
                            xOffsets = (new int[] {
                                0, 0, 1, 1, 0, 0, -6, -6
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, 0, -2, -2, 0, 0, -5, -5
                            });
                        }
                        drawX += xOffsets[tick];
                        frame = (byte) frames[tick];
                        if (tick == 1 || tick == 3 || tick == 5 || tick == 7) {
                            stepMove(facingRight ? speed : -speed, 1);
                        }
                        if (++tick == frames.length) {
                            // Action 21 ends after a single cycle. Action 18 repeats while retries
                            // stays below a fresh randomUpTo(2) + 3 rolled each cycle, then resets
                            // retries and idles.
                            if (action == 21) {
                                setState((byte) 9);
                                break;
                            }
                            if (retries < engine.randomUpTo(2) + 3) {
                                retries++;
                                tick = 0;
                            } else {
                                retries = 0;
                                setState((byte) 9);
                            }
                        }
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        // Idle still calls stepMove with no horizontal step, so the floor snap and
                        // tile checks keep running while standing.
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    // Plays the idle loop, but after each full cycle a randomUpTo(2) result of 0
                    // returns to plain idle; otherwise the loop repeats.
                    case 42:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            if (engine.randomUpTo(2) == 0) {
                                setState((byte) 9);
                            } else {
                                tick = 0;
                            }
                        }
                        break;

                    // Attack for kind 0: five ticks of frame 5, then frames 6 and 7 with a forward
                    // shift and a 6-pixel drop on one tick, then an idle-looking tail. All fifteen
                    // ticks play before returning to 9, so judgeCharge's early return on 10 keeps
                    // it from restarting mid-swing.
                    case 10:
                        frames = (new int[] {
                            5, 5, 5, 5, 5, 6, 7, 0, 0, 1, 
                            1, 0, 0, 1, 1
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                11, 11, 11, 11, 11, -19, -8, 0, 0, 0, 
                                0, 0, 0, 0, 0
                            });
                        } else {
                            xOffsets = (new int[] {
                                -5, -5, -5, -5, -5, 5, 5, 0, 0, 0, 
                                0, 0, 0, 0, 0
                            });
                        }
                        yOffsets = (new int[] {
                            0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0
                        });
                        drawX += xOffsets[tick];
                        drawY += yOffsets[tick];
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            setState((byte) 9);
                        }
                        break;
                }
                break;

            case 1:
                switch (action) {
                    // Kind 1 pays gold of 12 + (level - 1) * 4, two more than kind 0 at every
                    // level.
                    case 7:
                        (GameCanvas.player).experience += level;
                        engine.spawnDrops(drawX, drawY);
                        (GameCanvas.player).gold += 12 + (level - 1) * 4;
                        setState((byte) 19);
                        break;

                    case 17:
                        frames = (new int[] {
                            2, 2, 2
                        });
                        // Kind 1 knockback moves away from the walking direction, like kind 0.
                        if (tick == 0) {
                            stepMove(facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Same eight-tick movement cycle as kind 0, using kind 1's own frames and
                        // offsets.
                        frames = (new int[] {
                            3, 3, 8, 8, 4, 4, 12, 12
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                0, 0, -6, -6, 0, 0, -4, -4
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, 0, -2, -2, 0, 0, -4, -4
                            });
                        }
                        frame = (byte) frames[tick];
                        drawX += xOffsets[tick];
                        if (tick == 1 || tick == 3 || tick == 5 || tick == 7) {
                            stepMove(facingRight ? speed : -speed, 1);
                        }
                        if (++tick == frames.length) {
                            if (action == 21) {
                                setState((byte) 9);
                                break;
                            }
                            if (retries < engine.randomUpTo(2) + 3) {
                                retries++;
                                tick = 0;
                            } else {
                                retries = 0;
                                setState((byte) 9);
                            }
                        }
                        break;

                    // Kind 1 special: frames 9 to 11 cycle three times, then frame 13 is held with
                    // a small shift. Finishing sets tactic to -1 so judgeApproach rolls a new one.
                    case 12:
                        frames = (new int[] {
                            9, 10, 11, 9, 10, 11, 9, 10, 11, 13, 
                            13, 0, 0, 1, 1
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                0, 0, 1, 0, 0, 1, 0, 0, 1, -8, 
                                -8, 0, 0, 0, 0
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 
                                -1, 0, 0, 0, 0
                            });
                        }
                        yOffsets = (new int[] {
                            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                            1, 1, 1, 1, 0
                        });
                        // On tick 9 a shot with image 103 is added at drawX + 40 facing right
                        // or drawX - 33 facing left, with horizontal speed +9 or -9. tick is read
                        // before it is incremented, so it fires once per play.
                        if (tick == 9) {
                            GameCanvas.addShot(drawX + (!facingRight ? -33 : 40), drawY - 2, 103, !facingRight ? true : false, !facingRight ? -9 : 9, 0, 10, 10, 0, GameCanvas.spriteShots);
                        }
                        frame = (byte) frames[tick];
                        drawX += xOffsets[tick];
                        drawY += yOffsets[tick];
                        if (++tick == frames.length) {
                            tactic = -1;
                            setState((byte) 9);
                        }
                        break;

                    // Kind 1 idle does not call stepMove, so no floor snap happens while it
                    // stands.
                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    // Kind 1 attack: frames 5 to 7 carry the strike, and finishing sets tactic to -1
                    // for a fresh judgeApproach roll.
                    case 10:
                        frames = (new int[] {
                            0, 5, 6, 7, 0, 0, 1, 1, 0, 0, 
                            1, 1
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                -5, 0, -12, -9, -5, -5, -5, -5, -5, -5, 
                                -5, -5
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, -3, 2, 3, 0, 0, 0, 0, 0, 0, 
                                0, 0
                            });
                        }
                        drawX += xOffsets[tick];
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tactic = -1;
                            setState((byte) 9);
                        }
                        break;

                    case 42:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            if (engine.randomUpTo(2) == 0) {
                                setState((byte) 9);
                            } else {
                                tick = 0;
                            }
                        }
                        break;
                }
                break;

            case 2:
                switch (action) {
                    case 7:
                        (GameCanvas.player).experience += level;
                        engine.spawnDrops(drawX, drawY);
                        (GameCanvas.player).gold += 10 + (level - 1) * 4;
                        setState((byte) 19);
                        break;

                    case 17:
                        frames = (new int[] {
                            4, 4, 4
                        });
                        if (tick == 0) {
                            stepMove(facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Kind 2 walks with frames 11 to 14. When facing left, the whole cycle is
                        // shifted 8 to 18 pixels left.
                        frames = (new int[] {
                            11, 11, 14, 14, 12, 12, 13, 13
                        });
                        if (facingRight) {
                            xOffsets = (new int[] {
                                0, 0, 1, 1, 0, 0, -6, -6
                            });
                        } else {
                            xOffsets = (new int[] {
                                -18, -18, -8, -8, -18, -18, -17, -17
                            });
                        }
                        drawX += xOffsets[tick];
                        frame = (byte) frames[tick];
                        if (tick == 1 || tick == 3 || tick == 5 || tick == 7) {
                            stepMove(facingRight ? speed : -speed, 1);
                        }
                        if (++tick == frames.length) {
                            if (action == 21) {
                                setState((byte) 9);
                                break;
                            }
                            if (retries < engine.randomUpTo(2) + 3) {
                                retries++;
                                tick = 0;
                            } else {
                                retries = 0;
                                setState((byte) 9);
                            }
                        }
                        break;

                    // Kind 2 plays one shot animation for both 10 and 12. On tick 4 it adds
                    // a shot with image 52 at drawY - 20, ahead of its facing, then holds frame 10 for
                    // the remaining ticks; finishing sets tactic to -1.
                    case 10:
                    case 12:
                        frames = (new int[] {
                            8, 8, 9, 9, 10, 10, 10, 10, 10, 10, 
                            10, 10
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                -15, -15, -6, -6, 0, 0, 0, 0, 0, 0, 
                                0, 0
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                                0, 0
                            });
                        }
                        if (tick == 4) {
                            GameCanvas.addShot(drawX + (!facingRight ? -32 : 41), drawY - 20, 52, !facingRight ? true : false, !facingRight ? -9 : 9, 0, 10, 10, 0, GameCanvas.spriteShots);
                        }
                        frame = (byte) frames[tick];
                        drawX += xOffsets[tick];
                        if (++tick == frames.length) {
                            tactic = -1;
                            setState((byte) 9);
                        }
                        break;

                    // Kind 2 idles on frames 2 and 3 rather than 0 and 1.
                    case 9:
                        frames = (new int[] {
                            2, 2, 3, 3
                        });
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    case 42:
                        frames = (new int[] {
                            2, 2, 3, 3
                        });
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            if (engine.randomUpTo(2) == 0) {
                                setState((byte) 9);
                            } else {
                                tick = 0;
                            }
                        }
                        break;
                }
                break;

            case 3:
                switch (action) {
                    case 7:
                        (GameCanvas.player).experience += level;
                        engine.spawnDrops(drawX, drawY);
                        (GameCanvas.player).gold += 10 + (level - 1) * 4;
                        setState((byte) 19);
                        break;

                    // Kind 3 knockback uses the opposite sign from kind 0, moving one pixel toward
                    // its facing side.
                    case 17:
                        frames = (new int[] {
                            5, 5, 5
                        });
                        if (tick == 0) {
                            stepMove(facingRight ? 1 : -1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    // Kind 3 moves 5 pixels on every tick and never ends this action itself. The
                    // pre-increment shows frames[1] first, so the loop reads 2, 3, 4, 1, while
                    // tick keeps growing until some setState zeroes it.
                    case 21:
                        frames = (new int[] {
                            1, 2, 3, 4
                        });
                        stepMove(facingRight ? -5 : 5, 1);
                        frame = (byte) frames[++tick % 4];
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 0, 0
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    case 42:
                        // Kind 3's 42 has no table: each call shows frame 0 and either idles or
                        // zeroes tick.
                        frame = 0;
                        if (engine.randomUpTo(2) == 0) {
                            setState((byte) 9);
                        } else {
                            tick = 0;
                        }
                        break;
                }
                break;

            case 5:
                switch (action) {
                    // Kind 5 pays nothing here; its rewards come from the staged branch in
                    // renderAndExpire.
                    case 7:
                        setState((byte) 19);
                        break;

                    case 17:
                        frames = (new int[] {
                            2, 2, 2
                        });
                        if (tick == 0) {
                            // Kind 5 knockback moves one pixel toward the side it faces, the
                            // reverse of kinds 0 and 1.
                            stepMove(!facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Kind 5 moves on every tick over three poses. For 18, retries is
                        // incremented before the compare, unlike the post-check used by kind 0.
                        frames = (new int[] {
                            3, 4, 5
                        });
                        stepMove(facingRight ? speed : -speed, 1);
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            if (action == 18) {
                                if (++retries >= engine.randomUpTo(2) + 3) {
                                    retries = 0;
                                    setState((byte) 9);
                                } else {
                                    tick = 0;
                                }
                            } else {
                                setState((byte) 9);
                            }
                        }
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    case 42:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            if (engine.randomUpTo(2) == 0) {
                                setState((byte) 9);
                            } else {
                                tick = 0;
                            }
                        }
                        break;

                    // The attack ends in action 18, so kind 5 keeps moving after striking instead
                    // of idling.
                    case 10:
                        frames = (new int[] {
                            6, 6, 6, 6, 7, 7
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            setState((byte) 18);
                        }
                        break;
                }
                break;

            case 6:
                switch (action) {
                    case 17:
                        frames = (new int[] {
                            2, 2, 2
                        });
                        if (tick == 0) {
                            stepMove(facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Kind 6 holds frame 3 and moves on every tick over eight ticks, with the
                        // same retry rule as kind 5.
                        frames = (new int[] {
                            3, 3, 3, 3, 3, 3, 3, 3
                        });
                        frame = (byte) frames[tick];
                        stepMove(facingRight ? speed : -speed, 1);
                        if (++tick >= frames.length) {
                            if (action == 18) {
                                if (++retries >= engine.randomUpTo(2) + 3) {
                                    retries = 0;
                                    setState((byte) 9);
                                } else {
                                    tick = 0;
                                }
                            } else {
                                setState((byte) 9);
                            }
                        }
                        // trail of after-images that grows and then shrinks
                        if (tick < 5) {
                            // tick has already been incremented here, or zeroed when the cycle
                            // ended, so the copy count runs 1, 2, 3, 4, 4, 3, 2, then 0 right
                            // after a reset. Each copy is drawn 10 pixels further behind the
                            // facing direction using row 4, during the update rather than in
                            // renderAndExpire.
                            for (int k = 0; k < tick; k++) {
                                SpriteRenderer.drawFrames((byte) 12, drawX + (!facingRight ? 10 * k : -(10 * k)), drawY, facingRight, frameRects[6], frameData[6][4], 19);
                            }

                        } else if (tick == 5) {
                            for (int i = 0; i < 4; i++) {
                                SpriteRenderer.drawFrames((byte) 12, drawX + (!facingRight ? 10 * i : -(10 * i)), drawY, facingRight, frameRects[6], frameData[6][4], 19);
                            }

                        } else if (tick == 6) {
                            for (int j = 0; j < 3; j++) {
                                SpriteRenderer.drawFrames((byte) 12, drawX + (!facingRight ? 10 * j : -(10 * j)), drawY, facingRight, frameRects[6], frameData[6][4], 19);
                            }

                        } else if (tick == 7) {
                            for (int l = 0; l < 2; l++) {
                                SpriteRenderer.drawFrames((byte) 12, drawX + (!facingRight ? 10 * l : -(10 * l)), drawY, facingRight, frameRects[6], frameData[6][4], 19);
                            }

                        }
                        break;

                    // Same frames as kind 6's attack, without left-facing offsets, and it
                    // continues with 18.
                    case 41:
                        frames = (new int[] {
                            6, 6, 6, 7, 8, 9, 7
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            setState((byte) 18);
                        }
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        yOffsets = (new int[] {
                            0, 0, 1, 1
                        });
                        // Idle bobs the drawing down one pixel on the second half of each
                        // four-tick cycle; the body position does not move.
                        drawY += yOffsets[tick];
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    case 42:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        yOffsets = (new int[] {
                            0, 0, 1, 1
                        });
                        drawY += yOffsets[tick];
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            if (engine.randomUpTo(2) == 0) {
                                setState((byte) 9);
                            } else {
                                tick = 0;
                            }
                        }
                        break;

                    // x offsets apply only when facing left; facing right draws at the body
                    // position.
                    case 10:
                        frames = (new int[] {
                            6, 6, 6, 7, 8, 9, 7
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                0, 0, 0, -18, -24, -24, -18
                            });
                            drawX += xOffsets[tick];
                        }
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            setState((byte) 18);
                        }
                        break;
                }
                break;

            case 7:
                switch (action) {
                    // Kind 7 pays gold of 15 + (level - 1) * 4.
                    case 7:
                        (GameCanvas.player).experience += level;
                        engine.spawnDrops(drawX, drawY);
                        (GameCanvas.player).gold += 15 + (level - 1) * 4;
                        setState((byte) 19);
                        break;

                    case 17:
                        frames = (new int[] {
                            5, 5, 5
                        });
                        if (tick == 0) {
                            stepMove(facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Kind 7 walks on frames 6 to 9 with the same odd-tick stepping and retry
                        // rule as kind 0.
                        frames = (new int[] {
                            7, 7, 8, 8, 9, 9, 6, 6
                        });
                        if (facingRight) {
                            xOffsets = (new int[] {
                                3, 3, 0, 0, 3, 3, 0, 0
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, 0, -7, -7, 0, 0, -6, -6
                            });
                        }
                        drawX += xOffsets[tick];
                        frame = (byte) frames[tick];
                        if (tick == 1 || tick == 3 || tick == 5 || tick == 7) {
                            stepMove(facingRight ? speed : -speed, 1);
                        }
                        if (++tick == frames.length) {
                            if (action == 21) {
                                setState((byte) 9);
                                break;
                            }
                            if (retries < engine.randomUpTo(2) + 3) {
                                retries++;
                                tick = 0;
                            } else {
                                retries = 0;
                                setState((byte) 9);
                            }
                        }
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    // Kind 7 attack: five ticks of frame 0, frames 2 to 4 with a left-facing
                    // shift, then an idle tail, before returning to 9.
                    case 10:
                        frames = (new int[] {
                            0, 0, 0, 0, 0, 2, 3, 4, 0, 1, 
                            1, 0, 0, 1, 1
                        });
                        if (!facingRight) {
                            xOffsets = (new int[] {
                                0, 0, 0, 0, 0, 0, -18, -17, 0, 0, 
                                0, 0, 0, 0, 0
                            });
                        } else {
                            xOffsets = (new int[] {
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                                0, 0, 0, 0, 0
                            });
                        }
                        yOffsets = (new int[] {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0
                        });
                        drawX += xOffsets[tick];
                        drawY += yOffsets[tick];
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            setState((byte) 9);
                        }
                        break;
                }
                break;

            case 8:
                switch (action) {
                    case 17:
                        frames = (new int[] {
                            2, 2, 2
                        });
                        if (tick == 0) {
                            // Kind 8 knockback moves toward its facing side, like kind 5.
                            stepMove(!facingRight ? -1 : 1, 1);
                        }
                        frame = (byte) frames[tick];
                        if (++tick >= frames.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 21:
                    case 18:
                        // Kind 8 moves on every tick over four poses, with the pre-increment retry
                        // rule.
                        frames = (new int[] {
                            11, 13, 12, 13
                        });
                        frame = (byte) frames[tick];
                        stepMove(facingRight ? speed : -speed, 1);
                        if (++tick >= frames.length) {
                            if (action == 18) {
                                if (++retries >= engine.randomUpTo(2) + 3) {
                                    retries = 0;
                                    setState((byte) 9);
                                } else {
                                    tick = 0;
                                }
                            } else {
                                setState((byte) 9);
                            }
                        }
                        break;

                    // Kind 8's 41 raises the drawing by 80, 35 and then 10 pixels over its last
                    // three ticks without moving the body, then turns around and continues with
                    // 18.
                    case 41:
                        frames = (new int[] {
                            7, 7, 8, 9, 10
                        });
                        yOffsets = (new int[] {
                            0, 0, -80, -35, -10
                        });
                        drawY += yOffsets[tick];
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            if (facingRight) {
                                facingRight = false;
                            } else {
                                facingRight = true;
                            }
                            setState((byte) 18);
                        }
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    case 42:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick];
                        stepMove(0, 1);
                        if (++tick == frames.length) {
                            if (engine.randomUpTo(2) == 0) {
                                setState((byte) 9);
                            } else {
                                tick = 0;
                            }
                        }
                        break;

                    // After attacking, kind 8 turns around and moves off with 18.
                    case 10:
                        frames = (new int[] {
                            3, 3, 3, 3, 4, 4, 4
                        });
                        frame = (byte) frames[tick];
                        if (++tick == frames.length) {
                            if (facingRight) {
                                facingRight = false;
                            } else {
                                facingRight = true;
                            }
                            setState((byte) 18);
                        }
                        break;
                }
                break;

            case 9:
                switch (action) {
                    // Kind 9 knockback only raises the drawing by 2, 4 and 2 pixels; x is never
                    // changed.
                    case 17:
                        frame = 4;
                        yOffsets = (new int[] {
                            -2, -4, -2
                        });
                        drawY += yOffsets[tick];
                        if (++tick == yOffsets.length) {
                            setState((byte) 9);
                        }
                        break;

                    case 18:
                    case 21:
                        // Kind 9 moves with the opposite sign from most kinds, by -speed when
                        // facing right, over six frameSprites rows.
                        frames = (new int[] {
                            15, 16, 17, 18, 19, 20
                        });
                        frame = (byte) frames[tick];
                        stepMove(facingRight ? -speed : speed, 1);
                        if (++tick >= frames.length) {
                            if (action == 18) {
                                if (++retries >= engine.randomUpTo(2) + 3) {
                                    retries = 0;
                                    setState((byte) 9);
                                } else {
                                    tick = 0;
                                }
                            } else {
                                setState((byte) 9);
                            }
                        }
                        break;

                    case 9:
                        // An eight-tick idle through rows 0, 2 and 1, without floor snapping.
                        frames = (new int[] {
                            0, 0, 2, 2, 0, 0, 1, 1
                        });
                        frame = (byte) frames[tick % frames.length];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    case 10:
                        // Eleven-frame attack using frameSprites rows 21 to 31. Rows 26 and 27 are
                        // drawn 7 pixels lower, and only right-facing frames get x offsets.
                        // Afterwards the sprite turns and moves off with 18.
                        frames = (new int[] {
                            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 
                            31
                        });
                        frame = (byte) frames[tick];
                        if (frame == 26 || frame == 27) {
                            drawY += 7;
                        }
                        if (facingRight) {
                            xOffsets = (new int[] {
                                0, -18, -16, 0, 0, -16, 0, 0, 0, -41, 
                                -31
                            });
                            drawX += xOffsets[tick];
                        }
                        if (++tick == frames.length) {
                            if (facingRight) {
                                facingRight = false;
                            } else {
                                facingRight = true;
                            }
                            setState((byte) 18);
                        }
                        break;
                }
                break;

            case 10:
                switch (action) {
                    case 18:
                    case 21:
                        // Kind 10 moves with the same reversed sign as kind 9, alternating rows 0
                        // and 1.
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick % frames.length];
                        stepMove(facingRight ? -speed : speed, 1);
                        if (++tick >= frames.length) {
                            if (action == 18) {
                                if (++retries >= engine.randomUpTo(2) + 3) {
                                    retries = 0;
                                    setState((byte) 9);
                                } else {
                                    tick = 0;
                                }
                            } else {
                                setState((byte) 9);
                            }
                        }
                        break;

                    case 9:
                        frames = (new int[] {
                            0, 0, 1, 1
                        });
                        frame = (byte) frames[tick % frames.length];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;

                    // Kind 10's attack loops: a shot with image 16 is added at the start of every
                    // four-tick cycle, and the action ends only when runAttack or another caller
                    // changes it.
                    case 10:
                        frames = (new int[] {
                            2, 2, 2, 2
                        });
                        if (tick == 0) {
                            GameCanvas.addShot(drawX + (!facingRight ? -33 : 20), drawY - 2, 16, !facingRight ? true : false, !facingRight ? -9 : 9, 0, 10, 10, 0, GameCanvas.spriteShots);
                        }
                        frame = (byte) frames[tick % frames.length];
                        if (++tick == frames.length) {
                            tick = 0;
                        }
                        break;
                }
                break;
        }
        // Runs after the animation, so a state chosen here starts, with tick zeroed, on the next
        // call.
        runAttack();
    }

    /**
     * Handles defeat and then draws. Removed sprites (19) are skipped entirely. At zero hp,
     * ordinary kinds switch to 7 and spawn an effect, leaving the reward to updateFrame. Kinds 5,
     * 6, 8, 9 and 10 instead pay when actionStep holds their stage value, then set actionStep to
     * -2 so each stage pays once. Drawing uses a routine per kind: kinds 5 and 6 are hidden while
     * actionStep is 0, and kinds 8, 9 and 10 while it is -1.
     */
    public void renderAndExpire() {
        if (action == 19) {
            return;
        }
        if (hp <= 0 && action != 7 && action != 19) {
            if (kind == 5 || kind == 8 || kind == 6 || kind == 9 || kind == 10) {
                if (kind == 5) {
                    if (GameCanvas.variant == 0) {
                        // While that actorTable cell is -1, dialog 52 is requested again on every
                        // call.
                        if (engine.actorTable[6][11] == -1) {
                            engine.openDialog(52);
                        }
                        if (actionStep == 2) {
                            hp = 0;
                            (GameCanvas.player).experience += 500;
                            (GameCanvas.player).gold += 500;
                            engine.addPickup(x, y, 35, 0x886dea);
                            actionStep = -2;
                            // Frame 8 selects the last kind 5 frameData row, which no animation in
                            // updateFrame uses.
                            frame = 8;
                        }
                    } else {
                        if (engine.actorTable[3][11] == -1) {
                            engine.openDialog(52);
                        }
                        if (actionStep == 2) {
                            hp = 0;
                            // Stores a point 30 pixels right of the player's position into
                            // sceneTable row 10 before paying out.
                            engine.sceneTable[10][0] = (short) ((GameCanvas.player).x + 30);
                            engine.sceneTable[10][1] = (short) (GameCanvas.player).y;
                            (GameCanvas.player).experience += 1500;
                            (GameCanvas.player).gold += 500;
                            actionStep = -2;
                        }
                    }
                } else if (kind == 8 && actionStep == 3) {
                    // Kind 8 is set back to 1 hp, so later calls no longer pass the zero-hp test
                    // at all.
                    hp = 1;
                    (GameCanvas.player).experience += 1000;
                    (GameCanvas.player).gold += 1000;
                    engine.addPickup(x, y, 58, 0x886dea);
                    engine.openDialog(63);
                    actionStep = -2;
                } else if (kind == 6 && actionStep == 4) {
                    (GameCanvas.player).experience += 4000;
                    (GameCanvas.player).gold += 2000;
                    engine.addPickup(x, y, 48, 0x886dea);
                    engine.openDialog(69);
                    actionStep = -2;
                } else if (kind == 9 && actionStep == 5) {
                    (GameCanvas.player).gold += 3000;
                    // Kinds 9 and 10 keep hp at or below zero; actionStep -2 alone stops a second
                    // payout.
                    frame = 0;
                    engine.openDialog(73);
                    actionStep = -2;
                } else if (kind == 10 && actionStep == 6) {
                    (GameCanvas.player).gold += 3000;
                    frame = 0;
                    engine.openDialog(74);
                    actionStep = -2;
                }
            } else {
                setState((byte) 7);
                // The effect spawns 10 pixels below y and takes the sprite's facing.
                GameCanvas.addEffect(x, y + 10, (byte) 8, facingRight ? 1 : 0, 0, 0);
            }
        }
        switch (kind) {
            case 0:
            case 2:
                // Kinds 0 and 2 draw from the shared slot-0 rects but with their own frameData
                // row.
                SpriteRenderer.drawFrames((byte) 28, drawX, drawY, facingRight, frameRects[0], frameData[kind][frame], 20);
                break;

            case 5:
                if (actionStep != 0) {
                    SpriteRenderer.drawFrames((byte) 9, drawX, drawY, facingRight, frameRects[kind], frameData[kind][frame], 20);
                }
                break;

            case 6:
                if (actionStep != 0) {
                    SpriteRenderer.drawFrames((byte) 12, drawX, drawY, facingRight, frameRects[kind], frameData[kind][frame], 20);
                }
                break;

            case 8:
                if (actionStep != -1) {
                    SpriteRenderer.drawFrames((byte) 13, drawX, drawY, facingRight, frameRects[kind], frameData[kind][frame], 20);
                }
                break;

            case 9:
                if (actionStep != -1) {
                    // Kind 9 draws from the tables loaded from files in loadConfig rather than
                    // from frameRects or frameData.
                    SpriteRenderer.drawFrames((byte) 87, drawX, drawY, facingRight, clipData, frameSprites[frame], 20);
                }
                break;

            case 7:
                SpriteRenderer.drawFrames((byte) 32, drawX, drawY, facingRight, frameRects[kind], frameData[kind][frame], 20);
                break;

            case 3:
                drawSegmentsMirrored(drawX, drawY, frame, facingRight);
                break;

            case 4:
                SpriteRenderer.drawFrames((byte) 30, drawX, drawY, facingRight, frameRects[kind], frameData[kind][frame], 20);
                break;

            case 10:
                if (actionStep != -1) {
                    // Kind 10 draws one whole entry 10 pixels lower. Its flip byte is 0 when
                    // facing right, the reverse of the one drawSegments passes.
                    SpriteRenderer.addImageShorts(14, drawX, drawY + 10, frameRects[kind][frame], 36, facingRight ? (byte) 0 : 1, 20);
                }
                break;

            case 1:
                drawSegments(drawX, drawY, frame, facingRight);
                break;

            default:
                break;
        }
    }

    /**
     * Kind 1 drawing: clips entry k of frameRects[1] at (i, j), passing 29 and a flip byte of 1
     * when flip is true. k must be below the table's fourteen entries.
     */
    private void drawSegments(int i, int j, int k, boolean flip) {
        for (int l = 0; l < frameRects[1].length; l+=5) {
            SpriteRenderer.addImageShorts(29, i, j, frameRects[1][k], 36, flip ? (byte) 1 : 0, 21);
        }
    }

    /**
     * Kind 3 counterpart using frameRects[3] and 31. The flip byte is inverted, 0 when flip is
     * true, so kind 3 is drawn mirrored relative to kind 1 for the same facing. k must be below
     * its six entries.
     */
    private void drawSegmentsMirrored(int i, int j, int k, boolean flip) {
        for (int l = 0; l < frameRects[3].length; l+=5) {
            SpriteRenderer.addImageShorts(31, i, j, frameRects[3][k], 36, flip ? (byte) 0 : 1, 21);
        }
    }
}
