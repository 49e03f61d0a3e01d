/**
 * Runs the player hero's per-frame state machine for two hero variants, selected by
 * canvas.variant, and also handles its inventory, level and equipment stats. Key handlers and
 * other methods request a state through setState, which stores it in pendingState. The next update
 * promotes it, resets animIndex, and then runs the variant's switch. That switch picks frame,
 * builds per-frame draw offsets and calls move, which resolves tile collisions against
 * canvas.tileMap. render then clamps health and energy, applies any pending level-up and draws at
 * drawX/drawY. The static canvas is the shared hub for the map, effects, item tables and the
 * inputLocked flag, which blocks input during some attacks.
 */
public final class Hero extends Rect {

	
	/**
	 * Static, so every constructed hero overwrites the single shared reference that all instance
	 * methods read the map, effects and tables through.
	 */
	public static GameCanvas canvas;
	/**
	 * Raised by 10 on each level-up in render.
	 */
	short upgradePoints = 0;
	
	public static final byte 
							STATE_IDLE =  0,
							STATE_DEAD =  7,
							STATE_ATTACK = 12,
							STATE_MELEE = 10;
	/**
	 * One row per variant, indexed by canvas.variant; updateUpgrades sets columns 1, 2, 4 and 5 to
	 * 1 as upgrades[2] and upgrades[3] reach 2 and 3.
	 */
	byte[][] skillsLearned =   {{1,0,0,1,0,0},
						{1,0,0,1,0,0},};
	/**
	 * Per-variant skill tier (0, 1 or 2), set by the skill keys 55/57 and read by the attack
	 * states to choose visuals and projectiles.
	 */
	byte[] skillTier = {0,0};
	/**
	 * Upgrade levels starting at 1; entries 0 and 1 scale baseAttack and baseDefense in
	 * setLevelStats, entries 2 and 3 unlock skillsLearned in updateUpgrades.
	 */
	byte[] upgrades = {1,1,1,1};
	/**
	 * Rows align with upgrades; column 2 is a once-only latch, while columns 1 and 3 accumulate in
	 * updateUpgrades.
	 */
	byte[][] upgradeProgress = {{0,5,0,0},
								{0,5,0,0},
								{0,20,0,20},
								{0,20,0,20},};
	
	int gold;
	int health, maxHealth, energy, maxEnergy, baseHealth, baseEnergy, experience, nextExp;
	int leftOffset, rightOffset, baseAttack, attack, defense, weaponWidth, weaponHeight, baseDefense;
	int skillDamage, actionId, startY, animIndex, moveDir;
	boolean mirrored;

    /**
     * Rows are {occupied flag 1, item id, count}; collectItem fills them and key 48 consumes and
     * compacts them.
     */
    byte[][] inventory = new byte[20][3];
    /**
     * Same row layout; collectItem stores pickups with id 30 or above here, while the skill and
     * consumable keys read canvas.hotkeys.
     */
    byte[][] equipmentBag = new byte[9][3];
    /**
     * Indexes into canvas.itemStats[0] and [1], with -1 meaning empty; startLevel and render
     * index itemStats[0][equipped[0]] without a -1 check, so slot 0 must hold a real index before
     * they run.
     */
    byte[] equipped = {-1, -1};

    /**
     * Clip rectangles cycled by overlayFrame in state 12 with skill tier 2; its length is used as a
     * modulus there, so it must be non-empty before that state runs.
     */
    byte[][] animFrames;
	/**
	 * previousState is the state active when setState was last called; pendingState only becomes
	 * action at the start of the next update.
	 */
	public byte previousState, pendingState, mode;

    /**
     * invulnTimer is set to 15 by takeDamage and counts down once per update; render skips drawing
     * on even values, which makes the hero blink. frame indexes canvas.indents and canvas.frames.
     */
    byte invulnTimer, frame;

    /**
     * Set true by direction keys during states 5 and 6 and by a jump started from state 21; states
     * 5 and 6 drift horizontally only while it is true.
     */
    boolean airDrift = true;
    /**
     * Set once the jump animation passes its second frame and cleared on landing; key 53/-5 in
     * states 5 or 6 needs it to enter state 25.
     */
    boolean airAttackReady;
    /**
     * -1 or 1 while move finds a slope under the hero, 0 otherwise.
     */
    byte climbDir = 0;
    /**
     * Set by move during free fall or a ceiling bump; at the end of the same move call it switches
     * the hero to state 15, then it is cleared.
     */
    boolean fallPending = false;
    boolean airborne = false;
    /**
     * These three arrays are rebuilt by whichever state runs and nulled at the start of every
     * update, so they never carry across frames.
     */
    byte[] dxFrames = null;
    byte[] dyFrames = null;
    byte[] frameSeq = null;
    /**
     * comboEnd ends state 10 early when animIndex reaches it; nextAttack is the state entered
     * after state 14; overlayFrame cycles overlay clips in attack states.
     */
    byte comboEnd, nextAttack, overlayFrame;
    /**
     * Grows by 7 per frame of state 12 with skill tier 2 and is reset to 0 when that state ends.
     */
    int slideOffset;
    /**
     * updateBounds uses frameBounds for frames 0 to 4 and airFrameBounds[frame - 5] for frames 5
     * to 8; higher frames would index past airFrameBounds.
     */
    static byte[][] frameBounds = {{0, 0, 62, 68}, {61, 11, 72, 57}, {0, 68, 71, 56}, {0, 125, 66, 61}, {72, 68, 61, 89}};
    static byte[][] airFrameBounds = {{0, 0, 81, 90}, {81, 0, 61, 89}, {0, 90, 58, 104}, {58, 89, 75, 81}};
    boolean dirKeyHeld;
    int counter = 0;
    boolean lastDirLeft;
    /**
     * Slot 0 holds the code from the 52/-3 branch and slot 1 from the 54/-4 branch; -999 marks a
     * slot as empty, and slot 2 is only ever reset here.
     */
    int[] keyHeld = {-999, -999, -999};
    /**
     * Item id of the last successful pickup, or -1 when the target storage was full.
     */
    int lastPickup;
    /**
     * Latches that show the storage-full effect only on the first failed pickup, until a pickup
     * pass finds room again.
     */
    boolean bagFullShown;
    boolean equipmentBagFullShown;

    public Hero(GameCanvas canvas){
        // Replaces the shared static reference for all heroes.
        this.canvas = canvas;
    }
	

	public void startLevel(int stage){
		// Writes both action and pendingState, so the next update does not see a change and
		// animIndex stays 0.
		this.pendingState = action = 9; animIndex = 0; mirrored = false; invulnTimer = 0; dirKeyHeld = false;
		// Start health is the base plus column 5 of both equipped pieces, and energy uses column
		// 6; the second piece adds nothing when equipped[1] is -1.
		health = baseHealth + canvas.itemStats[0][equipped[0]][5] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][5]);
		energy = baseEnergy + canvas.itemStats[0][equipped[0]][6] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][6]);
		
		// Per-stage spawn point; unlisted stages keep the previous x and y. Every y here is a
		// multiple of 24 minus 1 (263 = 11 * 24 - 1), the same one-pixel-above-a-row value that
		// move snaps to. Stage 82 spawns at the right side, facing mirrored.
		switch (stage) {
			case 0:
				x = -30;
				y = 263;
				break;
			case 1:
				x = -30;
				y = 287;
				break;
			case 2:
				x = -30;
				y = 263;
				break;
			case 3:
				x = -30;
				y = 287;
				break;
			case 4:
				 x = -30;
				 y = 263;
				break;
			case 5:
				x = -30;
				y = 263;
				break;
			case 6:
				x = -30;
				y = 311;
				break;
			case 7:
				x = -30;
				y = 263;
				break;
			case 8:
				x = -30;
				y = 239;
				break;
			case 9:
				x = -30;
				y = 287;
				break;
			case 10:
				x = -30;
				y = 287;
				break;
			case 11:
				x = -30;
				y = 287;
				break;		
			case 12:
				x = -30;
				y = 311;
				break;	
			case 13:
				x = -30;
				y = 287;
				break;					
			case 14:
				x = -30;
				y = 263;
				break;
			case 15:
				x = -30;
				y = 239;
				break;		
			case 16:
				x = -30;
				y = 263;
				break;		
			case 17:
				x = -30;
				y = 239;
				break;	
			case 18:
				x = -30;
				y = 215;
				break;	
			case 82:
			x = 740;
			y = 311;
			mirrored = true;
			break;
			default:
				break;
		}		
		// drawX/drawY are seeded here because update normally rebuilds them each frame, and the
		// hero may be drawn before the first update.
		startY = y;
		drawX = x; drawY = y + 10; 
		TileMap.setCamera(0, 0);
	}
	
	 /**
	  * Runs only for the airborne states 15, 6, 29, 17 and 25, so repeated calls after landing do
	  * nothing. It queues state 39, which shows one landing frame and then returns to 9, and adds
	  * two effects beside the feet.
	  */
	 private void land() {
		if (action == 15 || action == 6 || action == 29 || action == 17 || action == 25 ) {
			if (canvas.variant == 0) {
				frame = 4;
			} else {
				frame = 3;
			}
			airAttackReady = false;
			setState((byte)39);
			// Both branches of the ternary give -12, so the first effect's offset does not depend
			// on mirrored.
			canvas.addEffect(x + (mirrored ? -12 : -12), y + 3, (byte)1, 0, 0, 0);
			canvas.addEffect(x + (mirrored ? 20 : 15), y + 3, (byte)1, 1, 0, 0);	
		}
	}
	
	/**
	 * Calls loadFrameData first so width and height match the current frame and state before any
	 * collision probe uses them.
	 */
	public void move(int deltaX, int deltaY) {		
        loadFrameData();		
		TileMap map = canvas.tileMap;
		// Picks the leading edge to probe: the left edge (0) when moving left, the right edge
		// (width) when moving right, and, when deltaX is 0, the edge that mirrored faces.
		int dirOffset = (deltaX < 0 ? 0 : deltaX == 0 ? (mirrored ? 0 : width) : width);
		// State 41 is checked even with deltaX 0, because that state shifts x directly and needs
		// walls corrected here.
		if (deltaX != 0 || action == 41) {			// 水平检查
			// Moves only if emptyOrFlag13 is true at both the foot (y) and head (y - height)
			// probes of the leading edge.
			if (map.emptyOrFlag13(x + dirOffset + deltaX, y) && map.emptyOrFlag13(x + dirOffset + deltaX, y - height)) {
				x += deltaX;
			} else if (dirOffset == 0) {
				// Blocked on the left edge: snaps to the right boundary of the tile hit. For a tile
				// width of 24, x 50 with delta -7 probes 43, giving 43 / 24 * 24 + 24 = 48.
				x = (short)((x + dirOffset + deltaX) / TileMap.tileWidth * TileMap.tileWidth + TileMap.tileWidth);
			} else {
				// Blocked on the right edge: places the right edge one pixel left of the tile's left
				// boundary.
				x = (short)((x + dirOffset + deltaX) / TileMap.tileWidth * TileMap.tileWidth - width - 1);
			}
		}
		// Standing on an entity: type 20 (column 2) carries the hero 8 px above its y and pushes 3
		// px per call in the direction set by column 5. Type 21 holds the hero 15 px above its y.
		// Either way the landing effects run.
		if (canvas.tileMap.findEntityAtHero() != -1) {
			if (canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][2] == 20) {
				y = canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][1]- 8;
				System.out.println("map.checkTrap()  " + canvas.tileMap.findEntityAtHero());
				if (canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][5] == 0) {
					x += 3;
				} else {
					x -= 3;
				}
			} else if (canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][2] == 21) {
					y = (short) (canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][1] - 15);
			}
			land();
        }
		
		// Falling is resolved only when no entity is under the hero, so an entity fully replaces
		// floor handling.
		if (deltaY > 0 && canvas.tileMap.findEntityAtHero() == -1)  {			// 从上方掉落
			// A blocking probe offset by map.probeOffsetX and map.probeOffsetY moves the hero by map.probeOffsetX and puts it at
			// map.hitY, the map's reported landing height.
			if (map.isBlockedAt(x + map.probeOffsetX, y + deltaY + map.probeOffsetY)) {
				x += map.probeOffsetX;
				y = map.hitY;
				land();
			} else if (map.emptyOrFlag14(x + 5, y + deltaY) && map.emptyOrFlag14(x + width - 5, y + deltaY)) {
				if (map.hasFlag11(x + width / 2, y + deltaY)) {
					land();
					// Lands one pixel above the row: with 24-px rows, y 260 falling 10 gives 270 /
					// 24 * 24 - 1 = 263.
					y = (short)((y + deltaY) / TileMap.tileHeight * TileMap.tileHeight - 1);
				} else {
					
					y += deltaY;		
					// Free fall outside the listed falling states marks fallPending, so the tail of
					// this method switches the hero into state 15.
					if (action != 15 && action != 6 && action != 17 && action != STATE_DEAD && action != 25)
						fallPending = true;
				}             					
			} else {
				land();
				y = (short)((y + deltaY) / TileMap.tileHeight * TileMap.tileHeight - 1);
			}									
		
        } else if (deltaY < 0) {	
			// Head probes at both top corners; on a hit, y is set so the head sits just below the
			// ceiling tile, and fallPending starts the fall.
			if (map.emptyOrFlag15(x, y + deltaY - height) && map.emptyOrFlag15(x + width, y + deltaY - height)) {//头顶检查
				y += deltaY;
			} else {
				y = (short)((y + deltaY - height) / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight + height);
				fallPending = true;
			}
        }
		airborne = true;
		
        // Slope tests use the bottom-centre point and apply only while descending. On a
        // rising-right slope y = row bottom - (centreX mod 24) - 1: y 250 and centre x 110 give
        // 264 - 14 - 1 = 249.
        if (map.isFlag12Kind0(x + width / 2, y) && deltaY > 0) {
            land();
            airborne = false;
			y = (short)((y / 24 * 24 + 24) - (x + width / 2) % 24 - 1);
            climbDir = -1;
        } else if (map.isFlag12Kind1(x + width / 2, y) && deltaY > 0) {
			airborne = false;
            land();
            // Opposite slope: y = row top + (centreX mod 24) - 1, so the same inputs give 240 + 14
            // - 1 = 253.
            y = (short)((y / 24 * 24) + (x + width / 2) % 24 - 1);
            climbDir = 1;
        } else {
            climbDir = 0;
			 // Reached only off slopes; a fallPending flag from this call starts the fall unless the
			 // hero is in STATE_ATTACK.
			 if (fallPending && action != STATE_ATTACK)   //地板碰撞
					 setState((byte)15);
		}
		// Cleared on every call so the flag never leaks into the next move.
		fallPending = false;
        
       
        // Stage 7 keeps the hero from leaving the left side of the camera; elsewhere the limit is
        // map x 0.
        if (GameCanvas.stage == 7) {
			x = (short)Math.max(canvas.tileMap.cameraX, x);	
		} else {
			 x = (short)  Math.max(0, x); 
		}			
		
		// The right limit is the map width in 24-px tiles minus the hero width, and y is never
		// above 10.
		x = (short)  Math.min(x, map.mapSize[0] * 24 - width);			
        y = (short)Math.max(10, y);
    }

	/**
	 * Steps each axis by its speed and snaps to the target once within one step. x 100 toward 112
	 * at speed 5 goes 105, 110, then 112. animIndex is raised only while not yet arrived, so the
	 * method also returns true after 30 steps as a timeout.
	 */
	public static boolean moveToward(Hero hero, int destX, int destY, int speedX, int speedY) {

		if (Math.abs(hero.x - destX) > speedX) {
			if (hero.x < destX) {
				hero.x += speedX;
			} else {
				hero.x -= speedX;
			}
		} else {
			hero.x = destX;
		}
		if (Math.abs(hero.y - destY) > speedY) {
			if (hero.y < destY) {
				hero.y += speedY;
			} else {
				hero.y -= speedY;
			}
        } else {
            hero.y = destY;
        }
		if (hero.x == destX && hero.y == destY) {
			return true;
		} else if (++hero.animIndex < 30) {
			return false;
		} else {
			return true;
		}

	}

	public void update() {
        // Per-frame arrays and draw offsets are cleared first; the state switch then adds relative
        // offsets into drawX/drawY.
        frameSeq = dxFrames = dyFrames = null;
        drawX = drawY = 0;
        // animIndex is reset here as well as in setState, so a pending state always starts from
        // its first entry.
        if (pendingState != action) {
		    animIndex = 0;
            action = pendingState;
        }			
        if (invulnTimer > 0) invulnTimer--;

        if (canvas.variant == 0) updateVariant0(); else updateVariant1();

		// Turns the relative draw offsets into absolute positions; this must run after the variant
		// update.
		drawX += x; drawY += y;
	}

    // animation and movement of the first hero variant
    public void updateVariant0() {
        // Any non-dead state dies at zero health. Falling more than 40 px below the map bottom
        // (rows * 24 + 40) switches the screen, except on stage 83.
        if (action != STATE_DEAD) {
			 if (health <= 0) {
				health = 0;
				setState(STATE_DEAD);
			}
			if (canvas.stage != 83 && y > canvas.tileMap.mapSize[1] * 24 + 40) {
				health = 0;
				GameState.setScreen((byte)15);
			}
        }
        switch (action) {
            case 4:
                frame = 3;
				move(0, 10);
                break;

            case 5:
                // Seven frames: two effects appear on the second frame. The hero rises 12 px per
                // frame after the first, drifting 7 px only while airDrift, with mirrored
                // choosing the sign. The state then becomes 6.
                frameSeq = new byte[] {4, 5, 5, 5, 5, 6, 6};
                frame = frameSeq[animIndex];
				if (animIndex == 1) {
					canvas.addEffect(x + (mirrored ? -12 : -12), y + 3, (byte)1, 0, 0, 0);	
					canvas.addEffect(x + (mirrored ? 20 : 15), y + 3, (byte)1, 1, 0, 0);
				}
				if (mirrored) {
					move(airDrift ? (animIndex == 0 ? 0 : -7) : 0, animIndex != 0 ? -12 : 0);
					
				} else {
					move(airDrift ? (animIndex == 0 ? 0 : 7) : 0, animIndex != 0 ? -12 : 0);
					
                   
				}
			if (animIndex > 1) airAttackReady = true;
                if (++animIndex >= frameSeq.length) {
                    setState((byte)6);
				}
				
                break;

            case 6:
                // Descends 12 px per frame with the same drift until move's landing path calls
                // land, which lists state 6.
                frame = 7;
				if (mirrored) {
					move(airDrift ? -7 : 0, 12);
					
				} else {
					move(airDrift ? 7 : 0, 12);
					
				}
                ++animIndex;
                break;

            case STATE_DEAD:
                frameSeq = new byte[] {10, 11, 12, 12, 12, 12, 12};
                dyFrames = new byte[]  {-8, -10, -8, 0, 0, 0, 0};
                frame = frameSeq[animIndex];
				// Slows the frame rate while dying; it is restored to 100 when the last frame
				// switches the screen.
				GameMIDlet.frameDelay = 300;
                if (++animIndex == frameSeq.length) {
					drawX += x; drawY += y;
					GameState.setScreen((byte)15);
					GameMIDlet.frameDelay = 100;
				}
                break;

            case 9:
                // Looping six-frame cycle; move(0, 5) keeps gravity active, so walking off a ledge
                // starts a fall through fallPending.
                frameSeq = new byte[] {0, 0, 1, 0, 0, 2};
                frame = frameSeq[animIndex % frameSeq.length];
                move(0, 5);
                if (++animIndex == frameSeq.length) animIndex = 0;
                break;

            case 10:
                frameSeq = new byte[] {0, 19, 20, 0, 19, 20, 0};
			
				if (mirrored) {
					dxFrames = new byte[] {0, -4, 4, 0, -4, 4, 0};
					drawX += (dxFrames[animIndex]);
				}
                frame = frameSeq[animIndex];
            	animIndex++;
				
                // Ends early when animIndex reaches comboEnd, which key 53/-5 sets to 3 and then
                // raises to 6 and 15. With 15 the seven-frame sequence runs out first, and
                // canvas.randomAboveFive(10) then picks state 41 or 9.
                if (animIndex == comboEnd) {
					setState((byte)9);
				}	
					if (animIndex == frameSeq.length) {
					
					if (canvas.randomAboveFive(10)) {
						setState((byte)41); 
					} else {
						setState((byte)9);
					}
					
				}	
				move(0, 1);
                break;

            case STATE_ATTACK: {
				// 25 frames; skill tiers 0 and 1 spawn one effect on frame 1 and slide the hero 7 px
				// per frame. They end after 17 frames (length - 8), while skill tier 2 runs all 25.
				frameSeq = new byte[] {31, 32, 33, 34, 35, 32, 33, 34, 35, 32, 33, 34, 35, 32, 33, 34, 35, 32, 33, 34, 35, 32, 33, 34, 35};
				if (mirrored) {
					dxFrames = new byte[] {13, -13, 2, 2, -5, -13, 2, 2, -5, -13, 2, 2, -5, -13, 2, 2, -5, -13, 2, 2, -5, -13, 2, 2, -5};
				} else {
					dxFrames = new byte[] {-2, 2, 1, -9, 0, 2, 1, -9, 0, 2, 1, -9, 0, 2, 1, -9, 0, 2, 1, -9, 0, 2, 1, -9, 0};
				}
				drawX += (dxFrames[animIndex]);
				drawY -= 6;
				if (animIndex == 1) {
					if (skillTier[canvas.variant] == 0) {
						canvas.addEffect(x, y, (byte)25, mirrored ? 1 : 0, 0, 0);
                    } else if (skillTier[canvas.variant] == 1) {
						canvas.addEffect(x, y, (byte)26, mirrored ? 1 : 0, 0, 0);
					}
				}
				// Skill tier 2 keeps the hero still. It flashes the screen white on combo steps 1 and
				// 3 and draws eight rows of animFrames sliding inward from both screen edges by
				// slideOffset.
				if (skillTier[canvas.variant] == 2) {
					overlayFrame++;
                    slideOffset += 7;

                    overlayFrame %= animFrames.length;
					if (overlayFrame == 1 || overlayFrame == 3) {
						SpriteRenderer.addFilledBox((byte)1, TileMap.cameraX, TileMap.cameraY, GameState.SCREEN_WIDTH, GameState.SCREEN_HEIGHT, true, 20, 0xffffff, 1000);
                    }
					for (int i = 0; i < 8; i++) {
					    SpriteRenderer.addImageBytes(104, TileMap.cameraX + slideOffset - 34, TileMap.cameraY + i * 48, animFrames[overlayFrame], 20, (byte)0, 20);
                        SpriteRenderer.addImageBytes(104, TileMap.cameraX - slideOffset + GameState.SCREEN_WIDTH, TileMap.cameraY + i * 48, animFrames[overlayFrame], 20, (byte)0, 20);
                    }
					
				} else move(mirrored? -7 : 7, 1);frame = frameSeq[animIndex];
			
				loadFrameData();
				drawY += offsetY;
				
                if (++animIndex == (skillTier[canvas.variant] == 2 ? frameSeq.length : frameSeq.length - 8)) {
					setState((byte)9);
					slideOffset = 0;
					// Clearing canvas.inputLocked re-enables key input.
					canvas.inputLocked = false;
				}
				break;
			}
			case 13:
                 frameSeq = new byte[] {40, 40, 40, 40, 40, 41, 41, 41, 41, 41};
				if (mirrored) {
					dxFrames = new byte[] {10, 10, 10, 10, 10, -2, -2, -2, -2, -2};
				} else {
					dxFrames = new byte[] {-6, -6, -6, -6, -6, 2, 2, 2, 2, 2};
					
				}
				// Frame 5 launches projectiles into canvas.heroShots. Skill tier 0 launches one,
				// skill tier 1 launches three stacked at y + 1, y + 24 and y - 23, and skill tier 2
				// launches one larger, slower box.
				if (animIndex == 5) {
					if (skillTier[canvas.variant] == 0) {
						canvas.addShot(x + (mirrored ? -14 : 25), y + 1, 90, mirrored, mirrored? -10 : 10, 0, 14, 35, 0, canvas.heroShots);
					} else if (skillTier[canvas.variant] == 1) {
						canvas.addShot(x + (mirrored ? -33 : 45), y + 1, 90, mirrored, mirrored? -10 : 10, 0, 14, 35, 0, canvas.heroShots);
                        canvas.addShot(x + (mirrored ? -14 : 25), y + 24, 90, mirrored, mirrored? -10 : 10, 0, 14, 35, 0, canvas.heroShots);
                        canvas.addShot(x + (mirrored ? -14 : 25), y - 23, 90, mirrored, mirrored? -10 : 10, 0, 14, 35, 0, canvas.heroShots);
					} else if (skillTier[canvas.variant] == 2) {
						canvas.addShot(x + (mirrored ? -48 : 27), y + 10, 91, mirrored, mirrored? -5 : 5, 0, 50, 60, 0, canvas.heroShots);
					}
				}
				drawX += (dxFrames[animIndex]); frame = frameSeq[animIndex]; move(0, 5);
            	if (++animIndex == frameSeq.length) {
					setState((byte)9);
				}
				
                break;

            case 14:{
                frameSeq = new byte[] {36, 38, 39, 37};
				if (mirrored) {
					dxFrames = new byte[] {1, 0, -1, 0};
				} else {
					dxFrames = new byte[] {0, 0, -6, 0};
				}
				if (animIndex == 0) {
					canvas.addEffect(x + width / 2, y + 15, (byte)22, 0, 0, 0);
				}
				// Dims the whole screen every frame of this four-frame lead-in; render draws the
				// hero on layer 1001, above this fill, during state 14, and the state ends in
				// nextAttack.
				SpriteRenderer.addFilledBox((byte)1, TileMap.cameraX, TileMap.cameraY, GameState.SCREEN_WIDTH, GameState.SCREEN_HEIGHT, true, 20, 0, 1000);
				drawX += (dxFrames[animIndex]); frame = frameSeq[animIndex];
            	if (++animIndex == frameSeq.length) {
					setState(nextAttack);
				}
				break;
            }
            case 15: frame = 7;
               move(0, 10);
                break;

            case 17:
			    frame = 10;
				dyFrames = new byte[]  {-2, -4, -2};
				// Hit recoil: three frames lifting the sprite, pushed 5 px away from the facing
				// direction, then back to 9.
				drawY += (dyFrames[animIndex]);
                move(mirrored ? 5 : -5, 0);
                  if (++animIndex == dyFrames.length) {
				    setState((byte)9);
					
				}
                break; 
				
			case 21:
				frameSeq = new byte[] {13, 14, 15, 16, 17, 18};
				frame = frameSeq[animIndex]; 
                
                if (mirrored) {
					// Running loop: 7 px per frame with gravity 10, plus small sprite offsets;
					// animIndex wraps, so it runs until a key release or another state.
					move(-7, 10);
					dxFrames = new byte[] {0, 0, -2, 0, -2, 7};
				} else {
					move(7, 10);
					dxFrames = new byte[] {0, 0, 4, 1, -1, 3};
				}
				dyFrames = new byte[] {0, -4, 0, 0, -3, 0};
				drawX += (dxFrames[animIndex]); drawY += (dyFrames[animIndex]);
				
                    
                if (++animIndex >= frameSeq.length) {
                    animIndex = 0;}
                break;
			case 24:{
				frame = 0;
                if (animIndex == 0) {
					canvas.addEffect(x + width / 2, y + 15, (byte)22, 0, 0, 0);
				} else {
					// The level-up image rises 2 px per frame for 10 frames. The hero then returns
					// to previousState, or to 9 when that is itself 24 (so it does not loop) or a
					// run whose direction key was let go meanwhile.
					SpriteRenderer.addImage(117, x - 8, y - 20 - 2 * animIndex, 36, (byte)0, 21);
				}
                if(++animIndex == 10) {
					if (previousState == 24 || previousState == 21 && !dirKeyHeld) {
						setState((byte)9);
					} else {
						setState(previousState);
					}
				}
				break;
            }
			case 25:
				frameSeq = new byte[] {8, 9};
				frame = frameSeq[animIndex];
                    
                // After both frames animIndex is held at 1, so frame 9 repeats with a 7 px
                // forward, 18 px downward move until move's landing path ends state 25.
                if (++animIndex == frameSeq.length) {
					move(mirrored ? -7 : 7, 18);
                   
					animIndex = 1;
                }
                break;
			case 39:
				// One-frame landing pose queued by land before returning to 9.
				frame = 4;
                    setState((byte)9);
                break;

            case 41: {
				frameSeq = new byte[] {21, 22, 23, 24, 25, 25, 0, 26, 27, 28, 29, 30, 4};
				if (mirrored) {
					dxFrames = new byte[] {-4, -2, 10, 7, -21, 0, 7, -7, -1, 0, -8, -12, 0};

				} else {
					dxFrames = new byte[] {0, 0, -2, 2, 0, 0, 0, 14, -8, 1, 3, 0, 15};
				}
				dyFrames = new byte[] {0, 0, 0, 0, 0, 0, 0, -7, -7, -7, -7, -7, 0};
				// Offsets go into x itself rather than drawX, so the hero really moves, and move's
				// state 41 wall check then corrects it.
				x += (dxFrames[animIndex]);drawY += (dyFrames[animIndex]);
				move(0, 1);
				frame = frameSeq[animIndex];
				if (++animIndex == frameSeq.length) {
					setState((byte)9);
				}
                break;
            }
        }
    }
	
	// animation and movement of the second hero variant
	public void updateVariant1() {
        if (action != STATE_DEAD) {
			 if (health <= 0) {
				health = 0;
				setState(STATE_DEAD);
			}
			// Same death and fall-out checks as the first variant, but without the stage 83
			// exception.
			if (y > canvas.tileMap.mapSize[1] * 24 + 40) {
				health = 0;
				GameState.setScreen((byte)15);
			}
        }
        switch (action) {
            case 4:
                frame = 3;
				move(0, 10);
                break;

            case 5:
                frameSeq = new byte[] {3, 7, 7, 7, 7, 8, 8};
                frame = frameSeq[animIndex];
				if (animIndex == 1) {
					canvas.addEffect(x + (mirrored ? -12 : -12), y + 3, (byte)1, 0, 0, 0);	
					canvas.addEffect(x + (mirrored ? 20 : 15), y + 3, (byte)1, 1, 0, 0);
				}
				// Unlike the first variant, no movement is applied on the first and last frames of
				// the jump.
				if (animIndex != 0 && animIndex != frameSeq.length - 1) {
					if (mirrored) {
						move(airDrift ? -7 : 0, -12);
						
					} else {
						move(airDrift ? 7 : 0, -12);
						
                    }
				}
				if (animIndex > 1) airAttackReady = true;
                if (++animIndex >= frameSeq.length) {
                    setState((byte)6);
				}
				
                break;

            case 6:
                frame = 9;
				if (mirrored) {
					move(airDrift ? -7 : 0, 12);
					
				} else {
					move(airDrift ? 7 : 0, 12);
					
				}
                ++animIndex;
                break;

            case STATE_DEAD:
                frameSeq = new byte[] {10, 11, 12, 12, 12, 12, 12};
                dyFrames = new byte[]  {-8, -10, -8, 0, 0, 0, 0};
                frame = frameSeq[animIndex];
				GameMIDlet.frameDelay = 300;
                if (++animIndex == frameSeq.length) {
					drawX += x; drawY += y;
					GameState.setScreen((byte)15);
					GameMIDlet.frameDelay = 100;
				}
                break;

            case 9:
                frameSeq = new byte[] {0, 0, 2, 2, 0, 0, 1, 1};
                frame = frameSeq[animIndex % frameSeq.length];
                move(0, 5);
                if (++animIndex == frameSeq.length) animIndex = 0;
                break;


            case STATE_ATTACK: {
                // Ten frames; from frame 4 on, a weapon overlay is drawn and the hero slides 7 px
                // per frame, after which canvas.inputLocked is cleared.
                frameSeq = new byte[] {29, 29, 29, 29, 31, 31, 31, 31, 31, 31};
                frame = frameSeq[animIndex];
                if(animIndex > 3) {
                    if (skillTier[canvas.variant] == 0) {
               			SpriteRenderer.addImage(93, x + (mirrored ? -47 : 15), y + 12, 36, mirrored ? (byte)1 : (byte)0, 21);
                    } else if (skillTier[canvas.variant] == 1) {
                        // Skill tier 1 alternates between these two clip rectangles every frame.
                        byte[][] vortexClips = new byte[][] {
                            {0, 0, 67, 58},
                            {67, 0, 59, 58}
                        };
                        overlayFrame++;
                        overlayFrame %= vortexClips.length;
                        SpriteRenderer.addImageBytes(94, x + (mirrored ? -46 : 16), y + 21, vortexClips[overlayFrame], 36, mirrored ? (byte)1 : (byte)0, 21);
                    } else {
                        // Skill tier 2 sets canvas.inputLocked, which blocks keys until the attack ends.
                        canvas.inputLocked = true;
                        byte[][] bladeClips = new byte[][] {
                            {0,9,33,29},
                            {33,0,25,38},
                            {58,13,38,25},
                            {63,39,33,29}
                        };
                        
                        // row 0: clip index, row 1: transform
                        byte[][] bladeOrder = new byte[][] {
                            {1, 0, 2, 3, 1, 3, 2, 1},
                            {0, 1, 1, 3, 2, 1, 0, 0}
                        };
                        
                        overlayFrame++;
                        // overlayFrame wraps at 4, the number of clips, so only the first four
                        // columns of bladeOrder are ever read.
                        overlayFrame %= bladeClips.length;
                        switch(bladeOrder[1][overlayFrame]) {
                            case 0:
                                SpriteRenderer.addImageBytes(92, x, y - 40, bladeClips[bladeOrder[0][overlayFrame]], 36, (byte)0, 21);
                                break;
                            case 1:
                                SpriteRenderer.addImageBytes(92, x, y - 40, bladeClips[bladeOrder[0][overlayFrame]], 36, (byte)1, 21);
                                break;
                            case 2:
                                SpriteRenderer.addImageBytes(92, x, y - 40, bladeClips[bladeOrder[0][overlayFrame]], 36, (byte)2, 21);
                                break;
                            case 3: 
                                SpriteRenderer.addImageBytes(92, x, y - 40, bladeClips[bladeOrder[0][overlayFrame]], 36, (byte)3, 21);
                            break;
                        }
                        
                    }
					move(mirrored ? -7 : 7, 5);
				}

                if (++animIndex == frameSeq.length) {
					canvas.inputLocked = false;
					setState((byte)9);
				}
				break;
			}
			case 13:
				if(skillTier[canvas.variant] == 2) {
                byte[][] swirlClips = new byte[][] {
                    {0, 0, 31, 29},
                    {31, 1, 31, 28},
                    {62, 0, 28, 29},
                    {90, 0, 31, 29},
                    {121, 1, 32, 28},
                };
                // Each row gives the five clips' heights above the hero for one overlayFrame step;
                // -1000 places a clip 1000 px below, out of view. After 13 rows the state returns
                // to 9, before the 15-frame sequence finishes.
                short[][] swirlHeights = new short[][] {
                    {114, -1000, -1000, -1000, -1000},
                    {93, 110, 106, -1000, -1000},
                    {76, 93, 89, 104, 92},
                    {56, 73, 69, 84, 72},
                    {33, 50, 46, 61, 49},
                    {12, 29, 25, 40, 28},
                    {2, 19, 15, 30, 18},
                    {2, 6, 11, 30, 18},
                    {2, 5, 8, 30, 18},
                    {25, 5, 8, 7, 3},
                    {2, 1, 2, 7, 6},
                    {2, 2, 2, 2, 3},
                    {2, 2, 2, 2, 2}
                };
                frameSeq = new byte[] {29, 29, 29, 29, 29, 34, 35, 34, 35, 34, 35, 34, 35, 34, 35};
                for(int i = 0; i < swirlClips.length; i++) {
                    // The five clips sit 26 px apart, starting 120 px left of the hero when
                    // mirrored and 20 px right otherwise.
                    SpriteRenderer.addImageBytes(97, x + (mirrored ? -120 : 20) + i * 26, y - swirlHeights[overlayFrame][i], swirlClips[i], 36, (byte)0, 21);
                }
                if(++overlayFrame >= swirlHeights.length) {
                    overlayFrame = 0;
					setState((byte)9);
                }
                
            } else {
                frameSeq = new byte[] {32, 32, 32, 32, 32, 33, 33, 33, 33, 33};
                // Skill tiers 0 and 1 launch a single projectile on frame 5 and leave after 10 frames.
                if (animIndex == 5) {
					if (skillTier[canvas.variant] == 0) {
                        canvas.addShot(x + (mirrored ? -14 : 0), y + 5, 95, mirrored, mirrored? -10 : 10, 0, 14, 35, 0, canvas.heroShots);
					} else if (skillTier[canvas.variant] == 1) {
                        canvas.addShot(x + (mirrored ? -30 : 0), y + 15, 96, mirrored, mirrored? -10 : 10, 0, 14, 35, 0, canvas.heroShots);	
					}
				}
			}
                frame = frameSeq[animIndex];
                if (++animIndex == frameSeq.length) {
					// animIndex is pinned to the last entry, so skill tier 2 keeps a valid frame until
					// its swirl table ends the state.
					animIndex = frameSeq.length - 1;
					if (skillTier[canvas.variant] != 2) {
                    canvas.inputLocked = false;
					setState((byte)9);
					}
				}
				break;
            
            case 15: frame = 7;
               move(0, 10);
                break;

            case 17:
			    frame = 4;
				dyFrames = new byte[]  {-2, -4, -2};
				drawY += (dyFrames[animIndex]);
                move(mirrored ? 5 : -5, 0);
                  if (++animIndex == dyFrames.length) {
				    setState((byte)9);
					
				}
                break; 
				
			case 21:
				frameSeq = new byte[] {15, 16, 17, 18, 19, 20};
				frame = frameSeq[animIndex];   
					move(mirrored ? -7 : 7, 10);
					// Running loop with a vertical wobble instead of per-direction horizontal
					// sprite offsets.
					dyFrames = new byte[] {-2, -5, 0, -2, -6, 0};
				drawY += (dyFrames[animIndex]);
                    
                if (++animIndex >= frameSeq.length) {
                    animIndex = 0;}
                break;
			case 24:{
				frame = 0;
                if (animIndex == 0) {
					canvas.addEffect(x + width / 2, y + 15, (byte)22, 0, 0, 0);
				} else {
					SpriteRenderer.addImage(117, x - 8, y - 20 - 2 * animIndex, 36, (byte)0, 21);
				}
                if(++animIndex == 10) {
					setState((byte)9);
				}
				break;
            }
			case 25:
				// Four frames of this attack, then the fall state 15 takes over until landing.
				frameSeq = new byte[] {10, 12, 13, 11};
				frame = frameSeq[animIndex];
                    
                if (++animIndex == frameSeq.length) {
                    setState((byte)15);
                }
                break;

			case 39:
				frame = 3;
                    setState((byte)9);
                break;

            case 41:
                frameSeq = new byte[] {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
				 frame = frameSeq[animIndex];
                // Frames 26 and 27 are drawn 7 px lower.
                if (frame == 26 || frame == 27) {
					drawY += 7;
					
				}		
                ++animIndex;
                
                if (animIndex == frameSeq.length) {
					setState((byte)9);
				}
				
				move(0, 1);
                break;
        }
    }
    /**
     * Draws a red 40-px track and a yellow fill scaled by health / maxHealth in integer maths:
     * health 250 of 500 gives 20 px. maxHealth must be non-zero.
     */
    public void drawHealthBar(int x, int y) {
        SpriteRenderer.addFilledBox((byte)1, x, y, 40, 5, true, 20, 0xe60e28, 1000);
        SpriteRenderer.addFilledBox((byte)1, x, y, 40 * health / maxHealth, 5, true, 20, 0xf7e908, 1001);

    }
	public void render() {
        // Caps health and energy at base plus the equipped pieces' columns 5 and 6, the same sums
        // startLevel uses.
        if (health > baseHealth + canvas.itemStats[0][equipped[0]][5] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][5])) health = baseHealth + canvas.itemStats[0][equipped[0]][5] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][5]);
        if (energy > baseEnergy + canvas.itemStats[0][equipped[0]][6] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][6])) energy = baseEnergy + canvas.itemStats[0][equipped[0]][6] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][6]);
        if(canvas.variant == 1 && canvas.actorTable[9][11] != -1){
            canvas.sprites[0].actionStep = -1;
        }
        // 升级
        if (experience >= nextExp && action != STATE_ATTACK && action != 13) {
			level++; experience -= nextExp; nextExp += 50 * level; upgradePoints += 10;

			setLevelStats(level);

			health = baseHealth + canvas.itemStats[0][equipped[0]][5] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][5]);
			energy = baseEnergy + canvas.itemStats[0][equipped[0]][6] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][6]);
           setState((byte)24);
		}
        // While canvas.inputLocked is set by a screen-wide attack, the hero is not drawn unless
        // actionId is 0.
        if (canvas.inputLocked && actionId != 0) return;
		loadFrameData();
        // Bars are shown only while invulnerable and actionId is set, in the top-right 40 px of the view.
        if (invulnTimer > 0 && actionId != 0) {
            drawHealthBar(TileMap.cameraX + GameState.SCREEN_WIDTH - 40, TileMap.cameraY);
		}
        // blink while invulnerable
        if (invulnTimer > 0 && invulnTimer % 2 == 0) return;

		// Sprite sheet 86 or 87 by variant, shifted left by the frame's leftOffset or rightOffset;
		// state 14 uses layer 1001 to stay above its 1000-layer screen fill.
		SpriteRenderer.drawFrames(canvas.variant == 0 ? (byte)86 : (byte)87, drawX + (mirrored ? -rightOffset : -leftOffset), drawY + 10, mirrored, canvas.clips, canvas.frames[frame], action == 14 ? 1001 : 20);
	}
	
	/**
	 * Sets a 60 by 80 box and a rightOffset from the bound tables; loadFrameData later overwrites
	 * width and height whenever move or render runs.
	 */
	public void updateBounds() {
		width = 60; height = 80;
		leftOffset = rightOffset = 0;
		if (frame < 5) {
			rightOffset = frameBounds[frame][2] - width;
		} else {
			rightOffset = airFrameBounds[frame - 5][2] - width;
		}
	}

	public void onKeyAction(int keyCode)
    {
        // All keys are ignored while canvas.inputLocked is set.
        if(canvas.inputLocked) return;
        switch (keyCode) {
			case GameState.KEY_DOWN:
			case GameState.KEY_8: 
                // Only state 9 enters state 4; releasing the key returns to 9.
                if (action == 9) setState((byte)4);
                break;
			case GameState.KEY_LEFT:
			case GameState.KEY_4:
                keyHeld[0] = keyCode;
                dirKeyHeld = true;
				lastDirLeft = true;
                // From states 9 and 41 this starts running (state 21); during STATE_ATTACK it only
                // turns the hero. In the jump states it enables air drift.
                if (action == 9 || action == 41 || action == STATE_ATTACK) {
                    mirrored = true;
                    if (action != STATE_ATTACK) setState((byte)21);
                    moveDir = 0;
                } else if (action == 5 || action == 6) {
                    mirrored = true; airDrift = true;
                }
				break;

			case GameState.KEY_RIGHT:
			case GameState.KEY_6:
                keyHeld[1] = keyCode;
                dirKeyHeld = true;
				lastDirLeft = false;
                if (action == 9 || action == 41 || action == STATE_ATTACK) {
                    mirrored = false;
                    if (action != STATE_ATTACK) setState((byte)21);
                    moveDir = 1;
                } else if (action == 5 || action == 6) {
                    mirrored = false; airDrift = true;
                }
				break;
            case GameState.KEY_UP:
			case GameState.KEY_2: 
				if (action == 9 || action == 21) {
                    // A jump from state 21 drifts forward, while one from 9 goes straight up; jumping
                    // off a type-21 entity knocks it away.
                    if(action == 21) airDrift = true; else airDrift = false;
                    setState((byte)5);
                    if(canvas.tileMap.findEntityAtHero() != -1 && canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][2] == 21) canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][5] = 2;
                }
				break;
			case GameState.KEY_0:
			 // canvas.hotkeys[0][1] holds an inventory row index, or -1 for none. The count is
			 // decremented before the effect, and the healing items give it back and return at once
			 // when health is 0 or less. Using or selling other items packs the bag, so the row of
			 // the bound kind, canvas.hotkeys[0][0], is looked up again first.
			 if (canvas.hotkeys[0][1] == -1) break;
			 for (int i = 0; i < inventory.length; i++) if (inventory[i][0] == 1 && inventory[i][1] - 10 == canvas.hotkeys[0][0]) canvas.hotkeys[0][1] = (byte) i;
			 inventory[canvas.hotkeys[0][1]][2] -= 1;
			  switch (inventory[canvas.hotkeys[0][1]][1]) {
                case 10:   //生命值恢复+小
                    if (health <= 0) { inventory[canvas.hotkeys[0][1]][2]++; return; }
                    health += 300;
                    if (health >= maxHealth) health = maxHealth;
                    break;
                case 11:   //生命值恢复+中 
                    if (health <= 0) { inventory[canvas.hotkeys[0][1]][2]++; return; }
					health += 1000;
                    if (health >= maxHealth) health = maxHealth;
                    break;
				case 12:   //生命值恢复^all
                    if (health <= 0) { inventory[canvas.hotkeys[0][1]][2]++; return; }
					health = maxHealth;
                    break;
                case 13:   //能量恢复+小
                    energy += 300;
                    if (energy >= maxEnergy) energy = maxEnergy;
                    break;
                case 14:   //能量恢复+中 
                    energy += 600;
                    if (energy >= maxEnergy) energy = maxEnergy;
                    break;
				case 15:   //能量恢复^all
                    energy = maxEnergy;
                    break;	
				default:
					break;
				}
			// An emptied row is cleared and unbound from the quick slot. Occupied rows are then
			// copied to the front in order, so item rows stay contiguous for collectItem's
			// first-free-row search.
			if (inventory[canvas.hotkeys[0][1]][2] <= 0) {
				inventory[canvas.hotkeys[0][1]][0] = 0;			
				canvas.hotkeys[0][1] = -1;
			   // compact the remaining items to the front
			   byte[][] packed = new byte[20][3];									
			   byte packedCount = 0;
			   for (int i = 0; i < inventory.length; i++) {
					if (inventory[i][0] == 1) {
						packed[packedCount][0] = inventory[i][0];
						packed[packedCount][1] = inventory[i][1];
						packed[packedCount][2] = inventory[i][2];	
						packedCount++;
					}
			   }
			   canvas.player.inventory = new byte[20][3];	
			   for (int i = 0; i < packed.length; i++) {
					inventory[i][0] = packed[i][0];	
					inventory[i][1] = packed[i][1];
					inventory[i][2] = packed[i][2];
			   }
			   return;
			}
				break;			
			case GameState.KEY_1:
				
                if (action == 9 || action == 21) {
                    airDrift = true; mirrored = true; setState((byte)5); 
                    if(canvas.tileMap.findEntityAtHero() != -1 && canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][2] == 21) canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][5] = 2;
                }
				break;
			case GameState.KEY_3:
                if (action == 9 || action == 21) {
                    airDrift = true; mirrored = false; setState((byte)5); 
                    if(canvas.tileMap.findEntityAtHero() != -1 && canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][2] == 21) canvas.tileMap.entities[canvas.tileMap.findEntityAtHero()][5] = 2;
                }
				break;
			case GameState.KEY_5:
			
			case GameState.KEY_FIRE: 
				if (action == 9 || action == 21) {
					// A pickup under the hero takes priority; otherwise variant 0 starts state 10
					// with comboEnd 3, and variant 1 starts state 41.
					if (canvas.findPickup() != -1) {
					collectItem();	
					} else {
						if (canvas.variant == 0) {
							setState((byte)10); comboEnd = 3;
						} else {
							 setState((byte)41); 
                            
                        }
						
					}
				} else if (action == 10 && comboEnd == 3) {
					comboEnd = 6;
				} else if (action == 10 && comboEnd == 6) {
					comboEnd = 15;
				} else if (action == 5 || action == 6) {
                    if (airAttackReady) setState((byte)25);
                } 
				break;

			case GameState.KEY_SOFT_LEFT: 
				if (canvas.gameState.soundOn) {
					canvas.gameState.musicPlayer.stopAll();
				}
				GameState.setScreen((byte)9);
				break;
            case GameState.KEY_SOFT_RIGHT:
                if (health <= 0) break;
				// The screen change is refused when dead or during the attack states 12, 13 and
				// 14; pending effects are cleared first.
				if(action == STATE_DEAD || action == STATE_ATTACK || action == 13 || action == 14) break;
				canvas.effects.removeAllElements();
				GameState.setScreen((byte)23);
				break;
				
			case GameState.KEY_7:
			case GameState.KEY_9:
				if(action == 9 || action == 21) {
                    // Key 57 uses skill slot canvas.hotkeys[2][0] and key 55 uses [1][0].
                    // Skills cost 100, 200 or 400 energy, and when energy is short nothing
                    // happens. Variant 0 routes the weapon-2 skills through state 14, which then
                    // enters nextAttack.
                    switch (keyCode == GameState.KEY_9 ? canvas.hotkeys[2][0] : canvas.hotkeys[1][0]) {																	
                        case 0:
                            if (energy < 100) break;
                            skillTier[canvas.variant] = 0;
                           
							// Only skill 0 sets canvas.inputLocked here, locking input until its attack
							// state clears it.
							canvas.inputLocked = true; 
					
							setState(STATE_ATTACK);
							skillDamage = attack * 2;
							energy -= 100;
                            break;
                        case 1:
                            if (energy < 200) break;
                            skillTier[canvas.variant] = 1;											
                            
                            setState(STATE_ATTACK);
                            skillDamage = attack * 2 + attack;
                            energy -= 200;
                            break;
						case 2:
                            if (energy < 400) break;
                            skillTier[canvas.variant] = 2;
							nextAttack = STATE_ATTACK;
							if (canvas.variant == 0) {
								setState((byte)14);
							} else {
								setState(STATE_ATTACK);
							}
                            skillDamage = attack * 2;
                            energy -= 400;
                            break;
						case 3:
                            if (energy < 100) break;
                            skillTier[canvas.variant] = 0;
							skillDamage = baseAttack * 5;
							setState((byte)13);
							canvas.addEffect(x + (mirrored ? 0 + 19 : -5), y, (byte)24, 0, 0, 0);
                            energy -= 100;
                            break;
                        case 4:
                            if (energy < 200) break;
                            skillTier[canvas.variant] = 1;
                            skillDamage = baseAttack * 5;
                            setState((byte)13);
							canvas.addEffect(x + (mirrored ? 0 + 19 : -5), y, (byte)24, 0, 0, 0);
                            energy -= 200;
                            break;
						case 5:
                            if (energy < 400) break;
                            skillTier[canvas.variant] = 2;                          
							nextAttack = 13;
							if (canvas.variant == 0) {
								setState((byte)14);
							} else {
								setState((byte)13);
							}
                            skillDamage = baseAttack * 20;
                            energy -= 400;
                            break;																	
                        default:
                            break;
                        }
				}
					
				break;
			
			
			default: break;
		}
	}

	public void onKeyRelease(int keyCode)
    {
        if(canvas.inputLocked) return;
        // Slot 2 is matched first, and matching it ends the release handling.
        if (keyHeld[2] == keyCode) {
            keyHeld[2] = -999;
            return;
        }
        if (keyHeld[0] == keyCode) {
            dirKeyHeld = false;
            keyHeld[0] = -999;
            airDrift = false;
        }
        if (keyHeld[1] == keyCode) {
            dirKeyHeld = false;
            keyHeld[1] = -999;
            airDrift = false;
        }

		// A run stops once no direction key is held. pendingState is checked too, so a run
		// requested earlier this frame is cancelled; move(0, 1) resettles the hero on the floor at
		// once.
		if (!dirKeyHeld && (action == 21 || pendingState == 21) || action == 23 || action == 4) {
			setState((byte)9); move(0, 1);
		}
	}
	
	public void collectItem() {
		 byte freeRow = 0;
		 // Ids below 30 go to inventory, and only rows 0 to 15 are used, because reaching row 16
		 // counts as full. A matching row under 99 is stacked; otherwise the first free row is
		 // used, since freeRow equals i at the break. With rows 0 and 1 holding other ids, freeRow ends at 2.
		 if (canvas.findPickup() < 30) { 
			for (int i = 0; i < inventory.length; i++) {
				if (i >= inventory.length - 4) {
					// inventory is full
					lastPickup = -1;
					if (!bagFullShown) {
						canvas.addEffect(x, y , (byte)20, 0, 0, 0);	
					}		
					bagFullShown = true;
					return;
				}
				bagFullShown = false;
				if (inventory[i][0] != 1) {
					break;
				}
				if (inventory[i][1] == canvas.findPickup() && inventory[i][2] < 99) {
					inventory[(byte)i][2]++;		
					lastPickup = canvas.findPickup();
					canvas.addEffect(x, y , (byte)20, 0, 0, 20);							
					// The collected pickup is removed from canvas.pickups at canvas.pickupIndex.
					canvas.pickups.removeElementAt(canvas.pickupIndex);
					return;
				}
				freeRow++;
			}
			inventory[freeRow][1] = (byte)canvas.findPickup();
			inventory[freeRow][0] = 1;
			inventory[freeRow][2]++;
			lastPickup = canvas.findPickup();
			canvas.addEffect(x, y , (byte)20, 0, 0, 20);	
            canvas.pickups.removeElementAt(canvas.pickupIndex);
			return;
		 }
		 // Ids of 30 and above take the first equipmentBag row with flag 0 among rows 0 to 7; reaching
		 // row 8 counts as full.
		 if (canvas.findPickup() >= 30) {
			for (int i1 = 0; i1 < equipmentBag.length; i1++) {
				if (i1 >= equipmentBag.length - 1) {
					lastPickup = -1;
					if (!equipmentBagFullShown) {
						canvas.addEffect(x, y , (byte)20, 0, 0, 20);	
					}		
					equipmentBagFullShown = true;
					return;
				}
				equipmentBagFullShown = false;
				if (equipmentBag[i1][0] == 0) {
					equipmentBag[i1][1] = (byte)canvas.findPickup();
					equipmentBag[i1][0] = 1;
					equipmentBag[i1][2]++;
					lastPickup = canvas.findPickup();
                    canvas.addEffect(x, y , (byte)20, 0, 0, 20);
                    canvas.pickups.removeElementAt(canvas.pickupIndex);
					return;
				}
			}
		 }
	}
	public void loadFrameData() {
        // Draw offsets come from canvas.indents for the frame. The hitbox is fixed per variant, 25
        // by 38 or 22 by 36, and is taller in state 4.
        leftOffset = canvas.indents[frame][0]; rightOffset = canvas.indents[frame][1]; offsetX = canvas.indents[frame][2]; offsetY = canvas.indents[frame][3];
        if(canvas.variant == 0){
            width = 25;
            if(action == 4) height = 31; else height = 38;
        }else{
            width = 22;
            if(action == 4) height = 33; else height = 36;
        }
	}
	/**
	 * animIndex is zeroed at once, so later code in the same update sees 0. If this is called
	 * twice in one frame, the last id wins and previousState remains the state active in that
	 * frame.
	 */
	public void setState(byte id) {
		this.animIndex = 0;
		previousState = action;
		this.pendingState = id;
	}
	public void takeDamage(int damage, int defence) {
		// No damage while canvas.ignoreDamage is true or in states 19, 7, 12 or 13. Defence is
		// subtracted with a floor of 1, so 30 against 45 still deals 1.
		if (canvas.ignoreDamage()) return;
		if (action == 19 || action == STATE_DEAD || action == STATE_ATTACK || action == 13) return;
		damage -= defence;
        if (damage < 1) damage = 1;
        
		// Hits land only when invulnTimer is 0, then open a 15-frame window; surviving starts
		// recoil state 17 with a hit effect.
		if (invulnTimer == 0) {
			health -= damage;
            
            invulnTimer = 15;

            if (health <= 0) setState(STATE_DEAD); else { setState((byte)17);
            canvas.addEffect(x + (mirrored ? 0 + 7 : 10), y - 7, (byte)5, mirrored ? 1 : 0, 0, 0);
            }
        }
    }

	public void setLevelStats(int level)
    {
        // updateUpgrades runs last, so attack, defense and the maxima add the equipment to the
        // values set here.
        if(canvas.variant == 0){
            // Variant 0 at level 3 gets 500 + 2 * 50 = 600 health and 240 energy; upgrades[0] of 3
            // gives 120 damage. Base values copy the maxima, without equipment.
            maxHealth = 500 + (level - 1) * 50;
            maxEnergy = 200 + (level - 1) * 20;

            baseAttack = 100 + (upgrades[0] - 1) * 10;
            baseDefense = 80 + (upgrades[1] - 1) * 8;
            
            baseHealth = maxHealth;
            baseEnergy = maxEnergy;
        }else{
            maxHealth = 450 + (level - 1) * 45;
            maxEnergy = 220 + (level - 1) * 25;
            
            baseAttack = 90 + (upgrades[0] - 1) * 9;
            baseDefense = 90 + (upgrades[1] - 1) * 9;
            
            baseHealth = maxHealth;
            baseEnergy = maxEnergy;
        }
        updateUpgrades();
    }

	public void updateUpgrades() {
		for (int i = 0; i < upgrades.length; i++) {
			if (i < 2) {
				// For upgrades 0 and 1, each multiple of 5 adds one to progress column 1 once: at
				// 5 the latch is set, at 6 it clears, and at 10 it fires again.
				if (upgradeProgress[i][2] == 0 && upgrades[i] % 5 == 0) {
					upgradeProgress[i][1]++;
                    upgradeProgress[i][2] = 1;
				} else if (upgrades[i] % 5 != 0) {
					upgradeProgress[i][2] = 0;
				}
			} else {
				// Level 2 of upgrades 2 and 3 sets this variant's flag (column 1 or 4) once
				// through the latch. Level 3 sets column 2 or 5, adds 100 and zeroes column 1 with
				// no latch, so that repeats on every call.
				if (upgradeProgress[i][2] == 0 && upgrades[i] == 2) {
					switch (canvas.variant) {
						case 0:
							skillsLearned[0][i == 2 ? 1 : 4] = 1;
							break;
						case 1:
							skillsLearned[1][i == 2 ? 1 : 4] = 1;
							break;
					}
					upgradeProgress[i][3] += 10;
                    upgradeProgress[i][1] += 20;
					upgradeProgress[i][2] = 1;
				} else if (upgrades[i] == 3) {
					switch (canvas.variant) {
						case 0:
							skillsLearned[0][i == 2 ? 2 : 5] = 1;
							break;
						case 1:
							skillsLearned[1][i == 2 ? 2 : 5] = 1;
							break;
					}
					upgradeProgress[i][3] += 100;
                    upgradeProgress[i][1] = 0;
				}
			}
			
		}

		// Attack and defense add column 1 of the equipped weapon and armour, and weaponWidth and
		// weaponHeight come from their column 2. When either piece is equipped, the maxima are recomputed as base plus both pieces'
		// columns 5 and 6.
		if (equipped[0] == -1) {
			attack = baseAttack;
			weaponWidth = 80;
		} else {
			attack = baseAttack + canvas.itemStats[0][equipped[0]][1];
			weaponWidth = canvas.itemStats[0][equipped[0]][2];
			maxHealth = baseHealth + canvas.itemStats[0][equipped[0]][5] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][5]);
            maxEnergy = baseEnergy + canvas.itemStats[0][equipped[0]][6] + (equipped[1] == -1 ? 0 : canvas.itemStats[1][equipped[1]][6]);
           }
		if (equipped[1] == -1) {
			defense = baseDefense;
			weaponHeight = 0;
		} else {
			defense = baseDefense + canvas.itemStats[1][equipped[1]][1];
			weaponHeight = canvas.itemStats[1][equipped[1]][2];
			maxHealth = baseHealth + canvas.itemStats[1][equipped[1]][5] + (equipped[0] == -1 ? 0 : canvas.itemStats[0][equipped[0]][5]);
            maxEnergy = baseEnergy + canvas.itemStats[1][equipped[1]][6] + (equipped[0] == -1 ? 0 : canvas.itemStats[0][equipped[0]][6]);

			}
			
	}
	
    public void updateQuestLog(int i) {
       
        // Actors with column 2 equal to 0 fill questLog slot 0. Column 11 of -1 copies the whole
        // actor row in, shifted one place after a 0 marker, and 1 marks the slot -1, except for
        // actor 12.
        if (canvas.actorTable[i][2] == 0) {
			if (canvas.actorTable[i][11] == -1) {	
				canvas.questLog[0][0] = 0;
				// The loop writes up to index length, so each questLog row must be one entry
				// longer than an actorTable row.
				for (int i1 = 1; i1 < canvas.actorTable[i].length + 1; i1++) {
					canvas.questLog[0][i1]  = canvas.actorTable[i][(byte)(i1 - 1)];
				}	
			} else {
				if (i != 12) {
					if (canvas.actorTable[i][11] == 1) {	
						canvas.questLog[0][0] = -1;		
					}
				}
			}				
		}	
		// Actors with column 2 equal to 1 fill slot 1 only when its marker is -1, copying on
		// column 11 of -1. Otherwise slot 2 is tried when free, copying on column 11 of 0; in both
		// slots a value of 1 frees the slot.
		if (canvas.questLog[1][0] == -1 && canvas.actorTable[i][2] == 1) {
				if (canvas.actorTable[i][11] == -1) {	
					canvas.questLog[1][0] = 0;
					for (int i1 = 1; i1 < canvas.actorTable[i].length + 1; i1++) {
						canvas.questLog[1][i1]  = canvas.actorTable[i][(byte)(i1 - 1)];
					}	
				} else {
					if (canvas.actorTable[i][11] == 1) {	
						canvas.questLog[1][0] = -1;		
					}
				}		
		} else if(canvas.questLog[2][0] == -1){
			if (canvas.actorTable[i][2] == 1) {
				if (canvas.actorTable[i][11] == 0) {	
					canvas.questLog[2][0] = 0;
					for (int i1 = 1; i1 < canvas.actorTable[i].length + 1; i1++) {
						canvas.questLog[2][i1]  = canvas.actorTable[i][(byte)(i1 - 1)];
					}	
				} else {
					if (canvas.actorTable[i][11] == 1) {	
						canvas.questLog[2][0] = -1;		
					}
				}		
			}     
        }
    }
}
