/*
 * Draws a set of menu panels on an MIDP Canvas and routes key releases and visibility changes to
 * the game. paintCurrentScreen picks one panel by screenId: the inventory list or a stats page,
 * skills, equipment quick slots, upgrades, the quest log, the main menu, or the item list. Each
 * panel is drawn through SpriteRenderer at offsets from the TileMap camera and reads player data
 * from game.state. Cursor fields such as cellIndex, cellColumn, cellRow and buyCursor are shared
 * between painting and key handling. Painting also writes some of them (cellCount, direction,
 * selectorUp, specialItemSelected). The upgrade panel spends points inside the paint call itself
 * while actionPending is set, and keyReleased clears that flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas {
   protected static final byte MENU_HELP = 2;
   protected static final byte MENU_ABOUT = 3;
   protected static final byte MENU_EXIT = 5;
   protected static final byte MODE_HELP = 17;
   static MidiPlayer musicPlayer;
   String[][] itemTable;
   /**
    * Starts at -3. Value 7 is the one for which key releases are forwarded to game.state and
    * hiding the canvas switches to screen 9.
    */
   static byte state = -3;
   /**
    * Shared animation counter. paintCurrentScreen reads it to choose a one-pixel cursor wobble and
    * wraps it modulo 4 once it reaches 2.
    */
   public static int frame = 0;
   GameCanvas game;
   boolean menuActive;
   byte[][] backgroundRects;
   short[][][] layoutTable;
   byte pageIndex;
   private static final String[] supportContacts = new String[] {"客服电话：", "000-00000000", "客服邮箱：", "help@support.", "company.example"};
   boolean actionPending;
   boolean facingRight;
   boolean soundOn;
   byte direction;
   byte screenId;
   byte buyCursor;
   /**
    * Index of the highlighted entry. It is also used for the scroll-marker step, the inventory
    * description and the upgrade row being bought.
    */
   byte cellIndex;
   /**
    * In the inventory list it chooses the cursor row, 20 px apart. In the equipment panel it
    * indexes both slotOffsets and quickSlots, so there it must stay in 0..7.
    */
   byte cellColumn;
   /**
    * First inventory index shown in the four-row window. The list loop reads cellRow..cellRow+3,
    * so inventory needs at least cellRow+4 entries.
    */
   byte cellRow;
   boolean dragging;
   /**
    * Set by each panel while painting. In the inventory list it is the number of qualifying items
    * minus one, because counting starts at -1.
    */
   byte cellCount;
   boolean blocked;
   /**
    * Counts painted frames while blocked is set. The warning is cleared after it passes 20, so it
    * shows for about 21 paints.
    */
   byte warningTimer;
   boolean specialItemSelected;
   boolean selectorVisible;
   boolean selectorUp;
   byte[][] rowSprites;
   byte[][] upgradeRows;
   boolean selectionChanged;
   boolean itemUsed;

   /**
    * Releasing any key stops a pending action, so upgrade spending in paintCurrentScreen ends at
    * once. The release is forwarded to game.state only in state 7, and onKeyReleased always runs
    * last.
    */
   public void keyReleased(int keyCode) {
      this.actionPending = false;
      this.game.keyHeld = false;
      if (state == 7) {
         this.game.state.handleKeyRelease(keyCode);
      }

      this.onKeyReleased(keyCode);
   }

   /**
    * Always blits the same 177x47 region from the top-left of sprite 17 at x, y. Only the position
    * arguments affect the result.
    */
   public void drawLogo(Graphics g, int x, int y, int width, int height) {
      SpriteRenderer.drawSprite(17, x, y, 0, 0, 177, 47, 20, (byte) 0, 100);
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
      int first = 0;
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
      SpriteRenderer.drawSprite(88, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 10);
      SpriteRenderer.drawSprite(21, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 12);
      int highlighted = 0;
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
            if (this.dragging) {
               // Only items with an id of 10 or more are counted. The scroll marker appears only
               // when the count exceeds 3, which also keeps the later division by cellCount from
               // dividing by zero.
               this.cellCount = -1;
               row = -1;

               for (i = 0; i < this.game.state.inventory.length; ++i) {
                  if (this.game.state.inventory[i][0] == 1 && this.game.state.inventory[i][1] >= 10) {
                     ++this.cellCount;
                  }
               }

               SpriteRenderer.drawSprite(51, TileMap.cameraX + 67, TileMap.cameraY + 133, 20, (byte) 0, 11);
               SpriteRenderer.drawSprite(69, TileMap.cameraX + 70 + (this.selectorVisible ? 0 : wobble), TileMap.cameraY + 178 + this.cellColumn * 20, 36, (byte) 0, 11);
               if (this.cellCount > 3) {
                  // The marker steps 100/cellCount px per entry. For example, cellCount 5 moves it
                  // 20 px per cellIndex step from y 58.
                  SpriteRenderer.drawRect((byte) 1, TileMap.cameraX + 154, TileMap.cameraY + 58 + this.cellIndex * (100 / this.cellCount), 4, 4, true, 20, 16768512, 12);
               }

               if (this.game.state.inventory[this.cellIndex][0] == 1) {
                  this.drawTypewriterText(TileMap.cameraX + 80, TileMap.cameraY + 300, this.game.itemDescriptions, this.game.state.inventory[this.cellIndex][1], 0, 6);
                  // Ids 10..15 set the selector to point up with direction 1, and ids 16..18 set
                  // it down with -1. Other ids leave both values as the last panel set them.
                  if (this.game.state.inventory[this.cellIndex][1] >= 10 && this.game.state.inventory[this.cellIndex][1] < 16) {
                     this.selectorUp = true;
                     this.direction = 1;
                  } else if (this.game.state.inventory[this.cellIndex][1] >= 16 && this.game.state.inventory[this.cellIndex][1] < 19) {
                     this.selectorUp = false;
                     this.direction = -1;
                  }

                  if (this.game.state.inventory[this.cellIndex][1] == 19) {
                     this.specialItemSelected = true;
                  } else {
                     this.specialItemSelected = false;
                  }

                  // Ids below 10 take their icon frame from collisionData on sheet 49. Ids 10..19
                  // take it from collisionMap[id-10] on sheet 50, and id 20 draws no icon.
                  if (this.game.state.inventory[this.cellIndex][1] < 10) {
                     SpriteRenderer.drawSprite(49, TileMap.cameraX + 74, TileMap.cameraY + 281, this.game.collisionData[this.game.state.inventory[this.cellIndex][1]], 36, (byte) 0, 11);
                  } else if (this.game.state.inventory[this.cellIndex][1] != 20) {
                     SpriteRenderer.drawSprite(50, TileMap.cameraX + 73, TileMap.cameraY + 281, this.game.collisionMap[this.game.state.inventory[this.cellIndex][1] - 10], 36, (byte) 0, 11);
                  }
               }

               // row counts only occupied slots, so empty slots inside the window do not leave
               // gaps. Names are drawn only for ids below 20, while the quantity in column 2 is
               // always drawn.
               for (i = this.cellRow; i < this.cellRow + 4; ++i) {
                  if (this.game.state.inventory[i][0] == 1) {
                     ++row;
                     if (this.game.state.inventory[i][1] < 20) {
                        SpriteRenderer.drawText((byte) 4, this.game.itemDescriptions[this.game.state.inventory[i][1]][0], TileMap.cameraX + 80, TileMap.cameraY + 180 + row * 20, 36, 0, 12);
                     }

                     GameCanvas.drawNumber(this.game.state.inventory[i][2], TileMap.cameraX + 205, TileMap.cameraY + 180 + row * 20, this.rowSprites, 47, 11);
                  }
               }
            } else {
               // This is the stats page shown when not dragging. Paired values share a row,
               // separated by glyph 10 of rowSprites. The portrait sheet and offset depend on
               // GameCanvas.variant.
               SpriteRenderer.drawSprite(83, TileMap.cameraX + 124, TileMap.cameraY + 134, 20, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.state.attack, TileMap.cameraX + 200, TileMap.cameraY + 160, this.rowSprites, 47, 11);
               GameCanvas.drawNumber(this.game.state.defense, TileMap.cameraX + 170, TileMap.cameraY + 195, this.rowSprites, 47, 11);
               SpriteRenderer.drawSprite(47, TileMap.cameraX + 183, TileMap.cameraY + 195, this.rowSprites[10], 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.state.vitality, TileMap.cameraX + 220, TileMap.cameraY + 195, this.rowSprites, 47, 11);
               GameCanvas.drawNumber(this.game.state.strength, TileMap.cameraX + 170, TileMap.cameraY + 223, this.rowSprites, 47, 11);
               SpriteRenderer.drawSprite(47, TileMap.cameraX + 183, TileMap.cameraY + 223, this.rowSprites[10], 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.state.agility, TileMap.cameraX + 220, TileMap.cameraY + 223, this.rowSprites, 47, 11);
               GameCanvas.drawNumber(this.game.state.wisdom, TileMap.cameraX + 170, TileMap.cameraY + 252, this.rowSprites, 47, 11);
               SpriteRenderer.drawSprite(47, TileMap.cameraX + 183, TileMap.cameraY + 252, this.rowSprites[10], 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.state.spirit, TileMap.cameraX + 220, TileMap.cameraY + 252, this.rowSprites, 47, 11);
               GameCanvas.drawNumber(this.game.state.charm, TileMap.cameraX + 200, TileMap.cameraY + 266, this.rowSprites, 47, 11);
               GameCanvas.drawNumber(this.game.state.stamina, TileMap.cameraX + 200, TileMap.cameraY + 284, this.rowSprites, 47, 11);
               SpriteRenderer.drawSprite(46, TileMap.cameraX + 131, TileMap.cameraY + 320 - 10, 36, (byte) 0, 11);
               GameCanvas.drawNumber(this.game.state.frameCounter, TileMap.cameraX + 205, TileMap.cameraY + 320 - 10, this.rowSprites, 47, 11);
               if (GameCanvas.variant == 0) {
                  SpriteRenderer.drawSprite(67, TileMap.cameraX + 4, TileMap.cameraY + 320, 0, 0, 53, 173, 36, (byte) 0, 11);
               } else {
                  SpriteRenderer.drawSprite(68, TileMap.cameraX - 1, TileMap.cameraY + 320 - 26, 0, 0, 69, 157, 36, (byte) 0, 11);
               }
            }
            break;
         case 1:
            byte[][] skillIcons = new byte[][]{{0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 20, 20}, {0, 20, 20, 20}, {20, 20, 20, 20}, {40, 20, 20, 20}, {0, 40, 20, 20}, {20, 40, 20, 20}, {40, 40, 20, 20}, {0, 60, 20, 20}, {20, 60, 20, 20}, {40, 60, 20, 20}};
            SpriteRenderer.drawSprite(105, TileMap.cameraX + 35, TileMap.cameraY + 133, 20, (byte) 0, 11);
            int rowOffset = 0;
            this.cellCount = 5;

            // There are six skill rows, 23 px apart. Rows 4 and 5 are nudged down by 1 and 2 px,
            // and rowOffset stays at 2 after the loop for the markers below.
            for (i = 0; i < 6; ++i) {
               if (i == 4) {
                  rowOffset = 1;
               } else if (i == 5) {
                  rowOffset = 2;
               }

               SpriteRenderer.drawSprite(69, TileMap.cameraX + 48 + wobble, TileMap.cameraY + 160 + this.cellIndex * 23 + rowOffset, 36, (byte) 0, 12);
               SpriteRenderer.drawSprite(106, TileMap.cameraX + 60, TileMap.cameraY + 165 + i * 23 + rowOffset, skillIcons[i], 36, (byte) 0, 11);
            }

            // When layoutTable[1][0] and layoutTable[2][0] name the same row, the digits 7 and 9
            // sit side by side at x 41 and 50. Otherwise both are drawn at x 45 on their own rows.
            GameCanvas.drawNumber(7, TileMap.cameraX + (this.game.layoutTable[1][0] == this.game.layoutTable[2][0] ? 41 : 45), TileMap.cameraY + 160 + this.game.layoutTable[1][0] * 23 + rowOffset, this.rowSprites, 47, 11);
            GameCanvas.drawNumber(9, TileMap.cameraX + (this.game.layoutTable[1][0] == this.game.layoutTable[2][0] ? 50 : 45), TileMap.cameraY + 160 + this.game.layoutTable[2][0] * 23 + rowOffset, this.rowSprites, 47, 11);

            // A flag of 1 draws the skill name in colour 0 and a flag of 0 draws it in the other
            // colour. Any other flag value hides the name.
            for (i = 0; i < this.game.state.flags[0].length; ++i) {
               if (this.game.state.flags[GameCanvas.variant][i] == 1) {
                  SpriteRenderer.drawText((byte) 4, this.game.skillNames[GameCanvas.variant][i], TileMap.cameraX + 82, TileMap.cameraY + 162 + i * 23 + rowOffset, 36, 0, 11);
               } else if (this.game.state.flags[GameCanvas.variant][i] == 0) {
                  SpriteRenderer.drawText((byte) 4, this.game.skillNames[GameCanvas.variant][i], TileMap.cameraX + 82, TileMap.cameraY + 162 + i * 23 + rowOffset, 36, 12237498, 11);
               }
            }
            break;
         case 2:
            this.direction = 1;
            this.cellCount = 8;
            this.selectorUp = false;
            SpriteRenderer.drawSprite(34, TileMap.cameraX + 240, TileMap.cameraY + 133, 24, (byte) 0, 11);
            if (GameCanvas.variant == 0) {
               SpriteRenderer.drawSprite(67, TileMap.cameraX + 4, TileMap.cameraY + 320, 0, 0, 53, 173, 36, (byte) 0, 11);
            } else {
               SpriteRenderer.drawSprite(68, TileMap.cameraX - 1, TileMap.cameraY + 320 - 26, 0, 0, 69, 157, 36, (byte) 0, 11);
            }

            SpriteRenderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY + 320 - 2, 240, 40, true, 36, 16770999, 11);
            SpriteRenderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY + 320 - 1, 240, 42, false, 36, 0, 11);
            row = -1;

            int slot;
            // Ids 30..49 use frameSprites[0] and ids 50..69 use frameSprites[1], indexed by (id -
            // base)/3. Occupied slots fill a 4-column grid 25 px apart, with a second row 26 px
            // lower. Example: the sixth occupied slot (row 5) holding id 37 lands at column 1,
            // second row, with frame 2.
            for (slot = 0; slot < this.game.state.quickSlots.length; ++slot) {
               if (this.game.state.quickSlots[slot][0] == 1) {
                  ++row;
                  if (this.game.state.quickSlots[slot][1] >= 30 && this.game.state.quickSlots[slot][1] < 50) {
                     SpriteRenderer.drawSprite(33, TileMap.cameraX + 129 + (row >= 4 ? row - 4 : row) * 25, TileMap.cameraY + 229 + (row < 4 ? 0 : 26), this.game.frameSprites[0][(this.game.state.quickSlots[slot][1] - 30) / 3], 36, (byte) 0, 11);
                  } else if (this.game.state.quickSlots[slot][1] >= 50 && this.game.state.quickSlots[slot][1] < 70) {
                     SpriteRenderer.drawSprite(33, TileMap.cameraX + 129 + (row >= 4 ? row - 4 : row) * 25, TileMap.cameraY + 229 + (row < 4 ? 0 : 26), this.game.frameSprites[1][(this.game.state.quickSlots[slot][1] - 50) / 3], 36, (byte) 0, 11);
                  }
               }
            }

            byte[][] slotOffsets = new byte[][]{{0, 0}, {25, 0}, {50, 0}, {75, 0}, {0, 26}, {25, 26}, {50, 26}, {75, 26}};
            SpriteRenderer.drawSprite(69, TileMap.cameraX + 118 + (this.selectorVisible ? 0 : wobble) + slotOffsets[this.cellColumn][0], TileMap.cameraY + 222 + slotOffsets[this.cellColumn][1], 36, (byte) 0, 11);
            // The description is picked from the slot under the cursor, using the same two id
            // ranges with the base subtracted.
            if (this.game.state.quickSlots[this.cellColumn][0] == 1) {
               if (this.game.state.quickSlots[this.cellColumn][1] >= 30 && this.game.state.quickSlots[this.cellColumn][1] < 50) {
                  this.drawTypewriterText(TileMap.cameraX + 4, TileMap.cameraY + 320, this.game.itemTexts[0], this.game.state.quickSlots[this.cellColumn][1] - 30, 0, 15);
               } else if (this.game.state.quickSlots[this.cellColumn][1] >= 50 && this.game.state.quickSlots[this.cellColumn][1] < 70) {
                  this.drawTypewriterText(TileMap.cameraX + 4, TileMap.cameraY + 320, this.game.itemTexts[1], this.game.state.quickSlots[this.cellColumn][1] - 50, 0, 15);
               }
            }

            // A value of -1 marks an empty equipment slot. Otherwise the value indexes itemTexts
            // for the name and, divided by 3, frameSprites for the icon.
            if (this.game.state.equipped[0] != -1) {
               SpriteRenderer.drawSprite(33, TileMap.cameraX + 120, TileMap.cameraY + 167, this.game.frameSprites[0][this.game.state.equipped[0] / 3], 36, (byte) 0, 11);
               SpriteRenderer.drawText((byte) 4, this.game.itemTexts[0][this.game.state.equipped[0]][0], TileMap.cameraX + 140, TileMap.cameraY + 167, 36, 0, 11);
            }

            if (this.game.state.equipped[1] != -1) {
               SpriteRenderer.drawSprite(33, TileMap.cameraX + 120, TileMap.cameraY + 199, this.game.frameSprites[1][this.game.state.equipped[1] / 3], 36, (byte) 0, 11);
               SpriteRenderer.drawText((byte) 4, this.game.itemTexts[1][this.game.state.equipped[1]][0], TileMap.cameraX + 140, TileMap.cameraY + 199, 36, 0, 11);
            }

            // The warning is shown while blocked is set and clears itself after 21 painted frames.
            if (this.blocked) {
               ++this.warningTimer;
               if (this.warningTimer > 20) {
                  this.warningTimer = 0;
                  this.blocked = false;
               }

               SpriteRenderer.drawText((byte) 4, "等级不够", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16711680, 200);
            }
            break;
         case 3:
            this.cellCount = 3;
            // The four fixed row offsets allow at most four entries in upgrades.
            byte[] rowYOffsets = new byte[]{0, 30, 63, 94};
            SpriteRenderer.drawSprite(118, TileMap.cameraX + 63, TileMap.cameraY + 133, 20, (byte) 0, 11);

            for (i = 0; i < this.upgradeRows.length; ++i) {
               SpriteRenderer.drawSprite(107, TileMap.cameraX + 76, TileMap.cameraY + 259 + i * 31, this.upgradeRows[i], 36, (byte) 0, 11);
            }

            for (i = 0; i < this.game.state.upgrades.length; ++i) {
               GameCanvas.drawNumber(this.game.state.upgrades[i], TileMap.cameraX + 155, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
               GameCanvas.drawNumber(this.game.state.upgrades[i] + 1, TileMap.cameraX + 204, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
               // upgradeProgress[i][0] is the current progress and [1] the amount needed. The bar
               // is 22*progress/needed px wide, and a zero divisor is skipped. Example: 3 of 6
               // gives an 11 px bar.
               if (this.game.state.upgradeProgress[i][1] != 0) {
                  GameCanvas.drawNumber(this.game.state.upgrades[i] + 1, TileMap.cameraX + 204, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
                  SpriteRenderer.drawSprite(119, TileMap.cameraX + 175, TileMap.cameraY + 195 + rowYOffsets[i], 0, 0, 22 * this.game.state.upgradeProgress[i][0] / this.game.state.upgradeProgress[i][1], 7, 36, (byte) 0, 11);
               } else {
                  GameCanvas.drawNumber(this.game.state.upgrades[i], TileMap.cameraX + 204, TileMap.cameraY + 195 + rowYOffsets[i], smallDigits, 80, 11);
               }
            }

            GameCanvas.drawNumber(this.game.state.score, TileMap.cameraX + 108, TileMap.cameraY + 175, this.rowSprites, 47, 11);
            GameCanvas.drawNumber(this.game.state.upgradeProgress[this.cellIndex][1], TileMap.cameraX + 210, TileMap.cameraY + 175, this.rowSprites, 47, 11);
            SpriteRenderer.drawSprite(69, TileMap.cameraX + 68 + wobble, TileMap.cameraY + 194 + rowYOffsets[this.cellIndex], 36, (byte) 0, 11);
            // Spending happens once per painted frame while actionPending stays set. With a score
            // of zero or less the method returns early, so the warning and the shared cursor at
            // the end are not drawn that frame.
            if (this.actionPending) {
               if (this.game.state.score <= 0) {
                  return;
               }

               // Rows 0 and 1 always cost one score point. Rows 2 and 3 cost one only while their
               // level is below 3 and attack reaches upgradeProgress[row][3]. Progress grows only
               // when attack reaches that value; otherwise the warning starts.
               if (this.cellIndex < 2) {
                  --this.game.state.score;
               } else if (this.game.state.upgrades[this.cellIndex] < 3 && this.game.state.attack >= this.game.state.upgradeProgress[this.cellIndex][3]) {
                  --this.game.state.score;
               }

               if (this.game.state.attack >= this.game.state.upgradeProgress[this.cellIndex][3]) {
                  ++this.game.state.upgradeProgress[this.cellIndex][0];
               } else {
                  this.blocked = true;
                  this.warningTimer = 0;
               }

               // Overflow carries over. With needed 5 and progress 5 the level rises and progress
               // returns to 0. Rows 2 and 3 are capped at level 3, stats are then recomputed from
               // attack, and the pending action ends.
               if (this.game.state.upgradeProgress[this.cellIndex][0] >= this.game.state.upgradeProgress[this.cellIndex][1]) {
                  byte[] progress = this.game.state.upgradeProgress[this.cellIndex];
                  progress[0] -= this.game.state.upgradeProgress[this.cellIndex][1];
                  ++this.game.state.upgrades[this.cellIndex];
                  if (this.game.state.upgrades[2] >= 3) {
                     this.game.state.upgrades[2] = 3;
                  }

                  if (this.game.state.upgrades[3] >= 3) {
                     this.game.state.upgrades[3] = 3;
                  }

                  this.game.state.setLevelStats(this.game.state.attack);
                  this.actionPending = false;
               }
            }

            if (this.blocked) {
               ++this.warningTimer;
               if (this.warningTimer > 20) {
                  this.warningTimer = 0;
                  this.blocked = false;
               }

               SpriteRenderer.drawText((byte) 4, "等级不够", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16711680, 200);
            }
            break;
         case 4:
            SpriteRenderer.drawSprite(110, TileMap.cameraX + 63, TileMap.cameraY + 133, 20, (byte) 0, 11);
            // A quest log entry with -1 at index 0 is empty. Entry 0 is drawn alone at y 190, and
            // later non-empty entries are packed 52 px apart starting at y 242.
            if (this.game.questLog[0][0] != -1) {
               this.drawTypewriterText(TileMap.cameraX + 65, TileMap.cameraY + 190, this.itemTable, this.game.questLog[0][1], 0, 6);
            }

            row = 0;

            for (i = 1; i < this.game.questLog.length; ++i) {
               if (this.game.questLog[i][0] != -1) {
                  this.drawTypewriterText(TileMap.cameraX + 65, TileMap.cameraY + 242 + row * 52, this.itemTable, this.game.questLog[i][1], 0, 6);
                  ++row;
               }
            }
            break;
         case 5:
            this.drawMainMenu(0, 0);
            break;
         case 6:
            this.cellCount = 6;
            this.drawItemList();
            break;
         default:
            break;
      }

      // The tab cursor is drawn for every panel. facingRight turns off its wobble, and the
      // selector is hidden when id 19 is highlighted.
      SpriteRenderer.drawSprite(69, TileMap.cameraX + cursorPositions[this.buyCursor][0] + (this.facingRight ? 0 : wobble), TileMap.cameraY + cursorPositions[this.buyCursor][1], 36, (byte) 0, 12);
      if (this.selectorVisible && !this.specialItemSelected) {
         this.drawSelector(TileMap.cameraX + 110, TileMap.cameraY + 200, this.direction);
      }

   }
}
