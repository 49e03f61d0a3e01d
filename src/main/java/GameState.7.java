/*
 * Runs a timed, auto-scrolling minigame and its intro on an MIDP canvas. advanceIntro draws a
 * loading bar on each call until initStageData reports done, then switches to screen 2, while
 * paintIntro slides a banner and two panels into place before doing the same. paintGame is called
 * once per frame: it draws the HUD and, while active is set, scrolls the camera, moves and tests
 * the enemy rows, and applies gravity to the player's vertical position, count. Once time runs
 * out, lives run out or the player touches the line below the screen, ready is set, pickups turn
 * into gold, and after a delay every field is reset for the next run. onKeyPressed starts a rise,
 * but only while ready is false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas handling state machine, game logic and rendering.
 */
public final class GameState extends Canvas {
	GameCanvas game;
	/**
	 * When this is false, paintGame only draws the HUD and returns before the timer, movement or
	 * collision steps.
	 */
	boolean active;

	boolean finished;

	/** Entity rows: x, y, state, animation frame. */
	short[][] enemies;

	// Animation counters and misc.
	byte loadStep;
	byte introPhase;
	byte walkFrame;
	/**
	 * Pickups gathered this run; the end sequence turns each one into 5 gold, one per frame.
	 */
	byte collected;
	byte endDelay;
	/**
	 * Frame counter for the countdown; it wraps at 10.
	 */
	byte timerTicks;
	/** Countdown shown at the top; drops once every ten frames. */
	byte maxRow = 45;


	private static final String[] supportContacts = {"\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@mail.", "game.example"};

	/**
	 * animStepA and animStepB are the rise and fall speeds, and count is the player's screen y;
	 * count starts at 110 and is restored to it on reset.
	 */
	int animStepA=1,animStepB=1,count=110,centerY;
	int playerOffsetX;
	boolean  rising;

	/** Remaining lives. */
	byte columns=3, hitFlash;
	int bannerY, leftPanelOffset, rightPanelOffset;
	boolean musicEnabled, introMusicStarted;

	protected static final byte MENU_EXIT = 5;
	static MidiPlayer musicPlayer;
	/**
	 * Set once the run has ended; it blocks input and sends paintGame to the payout branch.
	 */
	boolean ready;
	byte[][] sprites;
	boolean facingLeft;



	/** Performs one step of the intro loading sequence. */
	public void advanceIntro() {
		TileMap.setCamera(0, 0);
		SpriteRenderer.drawRegion((byte)1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 10);
		// The bar grows by a sixth of the 240 px width per step, so at loadStep 3 it is 3 * 240 /
		// 6 = 120 px wide.
		SpriteRenderer.drawRegion((byte)1, TileMap.cameraX, TileMap.cameraY+200, loadStep * 240 / 6, 1, true, 20, 0xFF0000, 11);
		// loadStep is cleared before the switch so that a later intro starts again from an empty
		// bar.
		if (initStageData()) {
			loadStep = 0;
			setScreen((byte)2);
		} else {
			loadStep++;
		}
	}

	/** Renders the intro screen showing a rolling background. */
	public void paintIntro(Graphics graphics) {
		if (musicEnabled && !introMusicStarted) {
			introMusicStarted = true;
			musicPlayer.play(0);
		}
		TileMap.setCamera(0, 0);
		// The banner rises 15 px per frame, 0, -15 and so on to -120, which takes 8 frames before
		// the panels start to move.
		if (bannerY > -109) {
			bannerY -= 15;
		} else {
			if (-69 + leftPanelOffset < 141) {
				leftPanelOffset += 15;
			}
			if (293 - rightPanelOffset > 17) {
				rightPanelOffset += 15;
			} else {
				if (centerY < 178) {
					centerY += 15;
				} else {
					// After centerY passes 178 the image bounces back 15 px, then down 2 px, and
					// on the third frame the screen changes.
					switch (introPhase) {
						case 0:
							centerY -= 15;
							introPhase = 1;
							break;
						case 1:
							centerY += 2;
							introPhase = 2;
							break;
						case 2:
							setScreen((byte)2);
							finished = true;
							break;
						default:
							break;
					}
				}
				SpriteRenderer.drawImage(54, 58, centerY, 36, (byte)0, 12);
			}
			SpriteRenderer.drawSprite(68, -53 + leftPanelOffset, 270, 0, 0, 69, 157, 36, (byte)0, 11);
			SpriteRenderer.drawSprite(67, 309 - rightPanelOffset, 282, 0, 0, 53, 173, 36, (byte)0, 11);
		}
		SpriteRenderer.drawImage(53, 0, 0 + bannerY, 20, (byte)0, 10);
	}


	/** Renders a game frame. */
	public void paintGame() {

		byte[][] walkFrames = {{0, 0, 15, 15}, {15, 0, 12, 15}, {27, 0, 4, 15}};
		byte[] walkOffX = {0, 1, 4};
		byte[] walkOffY = {-19, -25, -19};
		TileMap.drawRepeatingLayer(6, TileMap.cameraY, 10, 4, true);
		SpriteRenderer.drawImage(84, TileMap.cameraX +(25+playerOffsetX), TileMap.cameraY + (count-31),36, (byte)0, 20);
		SpriteRenderer.drawImage(111, TileMap.cameraX + 5, TileMap.cameraY + 20,
				36, (byte) 0, 1001);
		game.drawNumber( maxRow , TileMap.cameraX + 60, TileMap.cameraY + 20, sprites,47, 1001);
		walkFrame++;
		walkFrame %= walkFrames.length;
		SpriteRenderer.drawSpriteFrame(72, TileMap.cameraX + 240 - 50 + walkOffX[walkFrame], TileMap.cameraY + 20,
				walkFrames[walkFrame], 36, (byte) 0, 1001);
		SpriteRenderer.drawSprite(47, TileMap.cameraX + 240- 35 , TileMap.cameraY + 20,
				99, 0, 7, 12, 36, (byte) 0, 1001);
		SpriteRenderer.drawSprite(47, TileMap.cameraX + 240- 35, TileMap.cameraY + 20,
				99, 0, 7, 12, 36, (byte) 1, 1001);
		game.drawNumber( collected , TileMap.cameraX + 240-15, TileMap.cameraY +20, sprites,47, 1001);

		if (GameCanvas.variant == 0) {
			SpriteRenderer.drawFrames((byte) 86, TileMap.cameraX + 30 + playerOffsetX, TileMap.cameraY + count, this.facingLeft, GameCanvas.clips, GameCanvas.frames[5], 20);
		}else{
			SpriteRenderer.drawFrames((byte) 87, TileMap.cameraX + 30 + playerOffsetX, TileMap.cameraY + count, this.facingLeft, GameCanvas.clips, GameCanvas.frames[9], 20);
		}



		if(! active )return;



		// At one step per 10 frames, the starting value of 45 lasts 450 frames.
		if (++timerTicks >= 10) {
			timerTicks = 0;
			maxRow--;
			if (maxRow <= 0) {
				maxRow = 0;
			}
		}
		if(!SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+count - 15, 29, 45, TileMap.cameraX, TileMap.cameraY+320+25, 240, 1) &&  maxRow > 0 && !ready){
			TileMap.cameraX +=8;
			for (int i = 0; i < enemies.length; i++) {
				// State 0 is a pickup, 1 is a hazard, and -1 means already taken, so that row is
				// skipped.
				if (enemies[i][2] == 0) {
					enemies[i][3]++;
					enemies[i][3] %= walkFrames.length;
					SpriteRenderer.drawSpriteFrame(72, enemies[i][0] + walkOffX[enemies[i][3]],
							enemies[i][1] + TileMap.cameraY, walkFrames[enemies[i][3]], 36, (byte) 0, 1001);
					if (SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+count - 15, 29, 45,
							enemies[i][0] + walkOffX[enemies[i][3]],
							enemies[i][1] + TileMap.cameraY, 12, 12)) {
						collected++;
						enemies[i][2] = -1;
					}
				}else if (enemies[i][2] == 1) {
					byte[] bossFrames = {0, 1, 2};
					short[][] bossFrameData = {{0, 0, 19, 18}, {0, 18, 30, 22}, {30,
							0, 24, 33}, {31, 33, 12, 6}, {44, 33, 11, 6},
							{58, 0, 24, 54}, {82, 0, 16, 31}, {83, 32, 13, 21},
							{0, 40, 21, 22}, {21, 40, 25, 11}, {21, 51, 37, 20},
							{58, 54, 21, 25}, {79, 54, 27, 29}, {0, 62, 11, 16},
							{0, 78, 29, 27}, {29, 71, 29, 26}, {58, 83, 4, 11},
							{62, 83, 50, 15}, {29, 99, 34, 8}, {64, 99, 29, 18}};
					short[][] bossFrameByte = {{0, 0, -4, 41, 0, 13, 19, -8,
							30, 0, 1, 30, 0, 0, 0}, {9, 0, -15, 51, 0, 14,
							25, 0, 22, 0, 10, 39, -17, 0, 0}, {8, 0, -19,
							31, 0, 15, 19, 0, 4, 0, 2, 28, -19, 0, 0}, {11,
							0, -28, 40, 0, 12, 20, -10, 14, 0, 6, 30, -32,
							15, 0, 7, 46, -37, 2, 0, 16, 16, -12, 41, 0, 3,
							49, -19, 0, 0, 4, 26, 0, 24, 0}, {5, 0, 0,
							0, 0}, {17, 4, -26, 0, 0, 18, 0, -18, 20, 0,
							19, 0, 0, 25, 0}};
					enemies[i][3]++;
					enemies[i][3] %= walkFrames.length;
					SpriteRenderer.drawFrames((byte) 30, enemies[i][0] + walkOffY[enemies[i][3]],
							enemies[i][1] + TileMap.cameraY, this.facingLeft, bossFrameData, bossFrameByte[bossFrames[enemies[i][3]]], 1001);
					if (SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+count, 29, 45,
							enemies[i][0] + walkOffY[enemies[i][3]],
							enemies[i][1] + TileMap.cameraY, 76, 37)) {
						// A hit at zero lives ends the run; otherwise a life is lost only when no
						// flash is running, which gives 15 frames of immunity after each hit.
						if (columns <= 0) {
							ready =true;
						} else if (hitFlash == 0) {
							columns--;
							hitFlash =15;
						}
					}
				}
			}
		}else{
			ready =true;
			if (maxRow <= 0) {
				playerOffsetX += 8;
				animStepB =0;
				animStepA =0;
			} else {
				animStepB =10;
				animStepA =1;
				rising =false;
			}
			// One pickup is paid out per frame, so 4 pickups take 4 frames and add 20 gold, after
			// which endDelay counts 21 more frames.
			if(collected > 0){
				this.game.stat.gold+=5;
				collected--;
			}else{
				endDelay++;
			}
			SpriteRenderer.drawSpriteFrame( 72, TileMap.cameraX+30+ walkOffX[walkFrame],
					TileMap.cameraY+80, walkFrames[walkFrame], 36, (byte) 0, 1001);
			game.drawNumber( collected, TileMap.cameraX+100, TileMap.cameraY+80, sprites,47, 1001);
			SpriteRenderer.drawImage(46,TileMap.cameraX+30,TileMap.cameraY+140,36, (byte)0,11);
			game.drawNumber(this.game.stat.gold, TileMap.cameraX+100, TileMap.cameraY+140, sprites,47, 11);

			if (endDelay > 20) {
				setScreen((byte)15);
				if(GameCanvas.variant == 0) {
					GameCanvas.stage =81;
				}else{
					GameCanvas.stage =12;
				}
				// The next stage depends on variant; every field changed during the run is put
				// back to its starting value here.
				this.game.blockedTiles[14][7] = 1;
				ready = false;
				animStepA = 1;
				animStepB = 1;
				count = 110;
				rising = false;

				timerTicks = 0;
				maxRow = 45;

				collected = 0;
				endDelay = 0;

				playerOffsetX=0;
				columns=3;
			}
		}

		if(hitFlash > 0){
			// A red overlay is drawn only on the odd values 9 down to 1, which makes the screen
			// blink during the last frames of the flash.
			if (hitFlash == 1 || hitFlash == 3 || hitFlash == 5 || hitFlash == 7 || hitFlash == 9){
				SpriteRenderer.drawRegion((byte)1, TileMap.cameraX- 8, TileMap.cameraY, 240,
						320, false, 20, (0xff << 16) | (0x00 << 8) | 0x00, 1000);
			}
			hitFlash--;
		}
		for(int i=0;i<(columns);i++) {
			SpriteRenderer.drawImage(41, TileMap.cameraX+(10+i*10),TileMap.cameraY+40,36, (byte)0, 1001);
		}

		//角色重力
		if(!rising){
			// Fall speed doubles, 1, 2, 4, 8, then stops at 10. During a rise it stays at the 1
			// set by the key, while the rise speed doubles the same way, so count changes by -1,
			// -3, -7 and then -9 each frame.
			animStepB += animStepB;//下落增量
			if (animStepB >= 10) {
				animStepB = 10;
			}
		}else{
			animStepA += animStepA;//上升减量
			if (animStepA >= 10) {
				animStepA = 10;
			}
		}

		if(rising){
			// Upward movement stops while the player's box touches the top line of the screen.
			if(!SpriteRenderer.rectsOverlap(TileMap.cameraX+30, TileMap.cameraY+count - 15, 29, 45,
					TileMap.cameraX, TileMap.cameraY, 240, 1) ){
				count +=  animStepB - animStepA;
			}
		}else{
			count +=  animStepB - animStepA;
		}

	}



	/** Handles key press events. */
	public void onKeyPressed(int key) {
		switch (key) {
			case Canvas.KEY_NUM5:
			case -5:
				// Both speeds are reset to 1 so that every rise starts slowly, however fast the
				// player was falling.
				if(!ready){
					animStepB =1;
					animStepA =1;
					rising =true;

				}
				break;
			default:
				break;
		}
	}
}
