import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * spriteGroups[g] holds the sprites of group g, and only its first spriteCounts[g] entries are
 * live. The update methods read no further than that count.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	
	private int selection = 0;
	private final int[] altFrames = new int[]{3, 4, 5};
	private boolean paused = false;
	private int pendingReset = 0;
	private int altMode = 0;
	private Image backBuffer;
	private int fadeState;
	private byte[] columnData = new byte[14];
	private int currentState;
	private int lastTick;
	private Graphics screenGraphics;
	private Graphics offscreenGraphics;
	// UI/font
	private final Font font = Font.getFont(32, 0, 8);
	private final int fontHeight = font.getHeight();
	private int keyCode;
	private int lastKey;
	private int deathCounter;
	private int levelIndex;
	private Random random;
	private int frameCount;
	public static short[] frameData;
	public static short[] levelData;
	public static short[][] spriteFrames;
	public static short[] paletteData;
	private int difficulty;
	public static int[] colorTable;
	public static int frameBase;
	public static int animBase;
	public static int baseSpriteCount;
	public static int animFrame3;
	public static int cellSize;
	private boolean needsRedraw;
	private Sprite[][] spriteGroups;
	private int[] spriteCounts;
	private Sprite player;
	private Sprite ball;
	private int attackCooldown;
	private int fieldTop;
	private byte[] spawnTable;
	private int gameState;
	private int frameTicks;
	private final int[] chaseOffsets;
	private int bossPhase;
	private int facing;
	private int fireCooldown;
	private boolean fading;
	private int blinkPhase;
	private final int[] explosionSteps;
	private boolean animating;
	private int animFrame2;
	private int animCount;
	private int[][][][] formationPatterns;
	private boolean drawn;
	private boolean formationLeft;
	private final int[] fireOffsets;
	private boolean jumpActive;
	private boolean jumpRecover;
	private boolean exiting;
	private int spawnTimer;
	private char[] chars;
	private int cursorCol;
	private int cursorRow;
	private Sprite[] balls;
	private Sprite[] linkedSprites;
	private int brickCount;
	private int[] brickX;
	private int ballCount;
	private int fadeLevel;
	private final byte[] dataBytes;
	public int gameStage;
	private final int[] scrollMode;
	private boolean autoScroll;
	private int cameraX;
	private int mapHeight;
	private int scrollX;
	private int scrollSpeed;
	private int mapHeight2;

	
	/**
	 * Moves ball toward the player on both axes. fireCooldown acts as a signed speed kept within
	 * -3..3. blinkPhase records the last move: 0 up, 1 down, 2 left, 3 right.
	 */
	private void updateChase() {
		Sprite[] group = this.spriteGroups[7];
		int i;
		if (this.gameState == 1) {	        	
			this.nextRandomByte();
			// Vertical chasing happens only while the two centres are within their combined
			// widths. A 12-pixel dead band on each axis keeps ball from jittering around the
			// target.
			if (Math.abs(this.ball.getCenterX() - this.player.getCenterX()) < this.ball.width + this.player.width) {
				if (this.player.getCenterY() > this.ball.y + this.ball.height + 12) {
					if (this.checkCursorSide(3, this.ball.x, this.ball.y)) {
						// A vertical move that follows a horizontal one restarts the speed at
						// zero, so sideways speed does not carry into the new axis.
						if (this.blinkPhase == 2 || this.blinkPhase == 3) this.fireCooldown = 0;
						if (this.fireCooldown < 3) this.fireCooldown++;
						this.ball.y += this.fireCooldown;
						this.blinkPhase = 1;
						this.fading = true;
						
						// mapHeight << 4 is mapHeight times 16, e.g. 11 gives 176. The top of ball
						// is clamped to stay two of its heights above that floor.
						if (this.ball.y + (this.ball.height << 1) > this.mapHeight << 4) {
							this.ball.y = (this.mapHeight << 4) - (this.ball.height << 1);
						}
					}
				} else if (this.player.getCenterY() < this.ball.y + this.ball.height - 12
						&& this.checkCursorSide(2, this.ball.x, this.ball.y)) {
					if (this.blinkPhase == 2 || this.blinkPhase == 3) this.fireCooldown = 0;
					if (this.fireCooldown > -3) this.fireCooldown--;
					this.ball.y += this.fireCooldown;
					this.blinkPhase = 0;
					this.fading = true;
				}
			}
			if (this.ball.getCenterX() > this.player.getCenterX() + 12) {
				if (this.checkCursorSide(0, this.ball.x, this.ball.y)) {
					if (this.fireCooldown > -3) this.fireCooldown--;
					this.ball.x += this.fireCooldown;
					this.blinkPhase = 2;
					this.fading = true;
				} else if (this.ball.x > this.player.getCenterX() + (this.player.width << 1)) {
					// When blocked sideways and far enough off, ball steps vertically around the
					// obstacle if checkCursorPath allows that side.
					if (this.checkCursorSide(3, this.ball.x, this.ball.y) && this.checkCursorPath(3, 0)) {
						if (this.fireCooldown < 3) this.fireCooldown++;
						this.ball.y += this.fireCooldown;
						this.blinkPhase = 1;
						this.fading = true;
					} else if (this.checkCursorSide(2, this.ball.x, this.ball.y) && this.checkCursorPath(2, 0)) {
						if (this.fireCooldown > -3) this.fireCooldown--;
						this.ball.y += this.fireCooldown;
						this.blinkPhase = 0;
						this.fading = true;
					}
				}
			} else if (this.ball.getCenterX() < this.player.getCenterX() - 12) {
				if (this.checkCursorSide(1, this.ball.x, this.ball.y)) {
					if (this.fireCooldown < 3) this.fireCooldown++;
					this.ball.x += this.fireCooldown;
					this.blinkPhase = 3;
					this.fading = true;
				} else if (this.ball.x + this.ball.width + (this.player.width << 1) < this.player.x) {
					if (this.checkCursorSide(3, this.ball.x, this.ball.y) && this.checkCursorPath(3, 1)) {
						if (this.fireCooldown < 3) this.fireCooldown++;
						this.ball.y += this.fireCooldown;
						this.blinkPhase = 1;
						this.fading = true;
					} else if (this.checkCursorSide(2, this.ball.x, this.ball.y) && this.checkCursorPath(2, 1)) {
						if (this.fireCooldown > -3) this.fireCooldown--;
						this.ball.y += this.fireCooldown;
						this.blinkPhase = 0;
						this.fading = true;
					}
				}
			}
			// If nothing moved this frame, ball coasts along the last axis. When nextRandomByte
			// returns under 100, the speed decays one step toward zero.
			if (this.fading || this.fireCooldown == 0) {
				;
			} else {
				switch (this.blinkPhase) {
					case 0:
					case 1:
						this.ball.y += this.fireCooldown;
						break;
					case 2:
					case 3:
						this.ball.x += this.fireCooldown;
				}

				if (this.nextRandomByte() < 100) {
					if (this.fireCooldown > 0) {
						this.fireCooldown--;
					} else {
						this.fireCooldown++;
					}
				}
			}

			this.fading = false;
			this.ball.x -= this.scrollSpeed;
			if (this.autoScroll) {
				// Minus binds tighter than the shift, so (176 - width) >> 1 is the centred x. With
				// width 32 that is 72, so scrollX shifts by one whenever ball leaves 71..73.
				// scrollX is kept between 0 and (cameraX << 4) - 352.
				if (((176 - this.ball.width >> 1) - 1) > this.ball.x && this.scrollX > 0) {
					--this.scrollX;
					++this.ball.x;
				} else if (((176 - this.ball.width >> 1) + 1 < this.ball.x) && this.scrollX < (this.cameraX << 4) - 352) {
					++this.scrollX;
					--this.ball.x;
				}
			}
		} else if (this.gameState == 5) {
			// In state 5, ball falls at 6 per frame and group 2 is emptied every frame. Once ball
			// leaves the map the state becomes 8.
			this.needsRedraw = false;
			// A pendingReset of 1 rebuilds the player once, passing selection << 1 to setup;
			// selection 2 passes 4.
			if (this.pendingReset == 1) {
				this.altMode = 0;
				this.pendingReset = 0;
				this.player.setup(this.selection << 1, this.player.getCenterX(),
							this.player.getCenterY(), this.player.dx, this.player.dy,
							this.player.frameCount);
				this.player.paletteIndex = 0;
				this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(),
						 this.player.dx, this.player.dy);
			}

			this.spriteCounts[2] = 0;
			this.ball.dy = 6;
			this.ball.dx = 0;
			this.ball.move();
			if (this.ball.isOutside(this.mapHeight << 4)) {
				this.gameState = 8;
				this.deathCounter = 0;
			} else {
				// Java's % keeps the sign of nextInt(), so each offset lies in -11..11.
				this.spawnEffect(0, this.ball.getCenterX() + this.random.nextInt() % 12, this.ball.getCenterY() + this.random.nextInt() % 12, 0, 6);
			}
		}
			
		// Facing flips only once the centres differ by more than 4 pixels, so small overlaps do
		// not flicker the palettes. group[1] gets its own palette (2 or 3) after the whole group
		// is set.
		if (this.facing == 1 && this.player.getCenterX() + 4 < this.ball.getCenterX()) {
			this.facing = 0;

			for (i = 0; i < this.spriteCounts[7]; i++) {
				group[i].paletteIndex = 0;
			}

			group[1].paletteIndex = 2;
		} else if (this.facing == 0 && this.player.getCenterX() - 4 > this.ball.getCenterX()) {
			this.facing = 1;

			for (i = 0; i < this.spriteCounts[7]; i++) {
				group[i].paletteIndex = 1;
			}

			group[1].paletteIndex = 3;
		}

		this.updateLinkedSprites();
		this.frameTicks++;
	}

	/**
	 * chaseOffsets holds x,y pairs for slots 1..4. bossPhase 0 uses entries 0..7; any other phase
	 * uses entries 8..15.
	 */
	private void spawnAttacks() {
		Sprite[] group = this.spriteGroups[7];
		int i;
		if (this.bossPhase == 0) {
			for (i = 0; i < 4; i++) {
				group[i + 1].x = this.ball.x + this.chaseOffsets[i << 1];
				group[i + 1].y = this.ball.y + this.chaseOffsets[(i << 1) + 1];
			}
		} else {
			for (i = 0; i < 4; i++) {
				group[i + 1].x = this.ball.x + this.chaseOffsets[(i << 1) + 8];
				group[i + 1].y = this.ball.y + this.chaseOffsets[(i << 1) + 9];
			}
		}

		Object p = null;
		if (this.gameState == 1) {
			Sprite newSprite;
			// This is a 32-frame cycle. Slot 1 animates on frames 0, 1, 6 and 7 and may shoot on
			// 1. Slot 2 animates on 9, 10, 15 and 16 and fires an aimed shot on 10. The frameCount
			// > 0 checks skip parts with no count left.
			switch (this.frameCount & 31) {
				case 0:
				if (group[1].frameCount > 0) group[1].frameCursor = 1;
				break;
				case 1:
					if (group[1].frameCount > 0) group[1].frameCursor = 2;

					if (this.nextRandomByte() < 100 && group[1].frameCount > 0
							&& (newSprite = this.spawnEnemy(0, this.spawnTable[0], 0, 0, 0, 3)) != null) {
						newSprite.setCenter(group[1].x, group[1].getCenterY());
					}
					break;
				case 6:
					if (group[1].frameCount > 0) group[1].frameCursor = 1;
					break;
				case 7:
					if (group[1].frameCount > 0) group[1].frameCursor = 0;
					break;
				case 9:
					if (group[2].frameCount > 0) group[2].frameCursor = 1;
					break;
				case 10:
					if (group[2].frameCount > 0) {
						group[2].frameCursor = 2;
						if ((newSprite = this.spawnEnemy(8, this.spawnTable[8], group[2].getCenterX(),
									group[2].getCenterY(), 0, 0)) != null) {
							newSprite.paletteIndex = 0;
							newSprite.moveToward(this.player, 4);
							newSprite.setCounter(2, 0);
						}
					}
					break;
				case 15:
					if (group[2].frameCount > 0) group[2].frameCursor = 1;
					break;
				case 16:
					if (group[2].frameCount > 0) group[2].frameCursor = 0;
					break;
				default:
				}
			if ((this.frameCount & 1) == 0) {
				group[4].nextFrame();
			}

			// Slot 3 is active in the first 8 frames of every 16 and emits on even frames. Its
			// straight shot goes left in phase 0 and right otherwise.
			if ((this.frameCount & 15) < 8 && group[3].frameCount != -1) {
				group[3].nextFrame();
				if ((this.frameCount & 1) == 0 && group[3].frameCount > 0) {
					this.spawnParticle(3, group[3].x, group[3].getCenterY() + 3, this.bossPhase == 0 ? -5 : 5, 0);
					if ((newSprite = this.spawnParticle(3, group[3].x + 3, group[3].y + 2, 0, 0)) != null) {
						newSprite.moveToward(this.player, 5);
					}
				}
			}
		}
	}
	
	/**
	 * While no formation runs, slots 1..count-1 sit at the explosionSteps x,y pairs. The method
	 * then drives formation attacks and drops.
	 */
	private void updateEnemySpawns() {
		Sprite bug;
		int i;
		Sprite[] group = this.spriteGroups[7];
		int part;
		if (!this.animating) {
			for (i = 0; i < this.spriteCounts[7] - 1; i++) {
				group[i + 1].x = this.ball.x + this.explosionSteps[i << 1];
				group[i + 1].y = this.ball.y + this.explosionSteps[(i << 1) + 1];
			}
		}

		if (this.gameState == 1) {
			// 47 is binary 101111, so this passes when frameCount mod 64 is 0 or 16, e.g. frames
			// 0, 16, 64 and 80.
			if ((this.frameCount & 47) == 0 && !this.animating
					&& (group[1].frameCount > 0 || group[2].frameCount > 0)) {
				this.animating = true;
				// animFrame2 picks the pattern: 0/1 when the player is above, 4/5 below, 2/3
				// level. Even values use slot 1 and odd values slot 2. Slot 1 is chosen on a draw
				// under 128 if it still has count left.
				if (this.player.getCenterY() < this.ball.getCenterY()) {
					if (this.nextRandomByte() < 128 && group[1].frameCount > 0) {
						this.animFrame2 = 0;
					} else if (group[2].frameCount > 0) {
						this.animFrame2 = 1;
					}
				} else if (this.player.getCenterY() > this.ball.getCenterY() + this.ball.height) {
					if (this.nextRandomByte() < 128 && group[1].frameCount > 0) {
						this.animFrame2 = 4;
					} else if (group[2].frameCount > 0) {
						this.animFrame2 = 5;
					}
				} else if (this.nextRandomByte() < 128 && group[1].frameCount > 0) {
					this.animFrame2 = 2;
				} else if (group[2].frameCount > 0) {
					this.animFrame2 = 3;
				}

				if (this.animFrame2 == 0 || this.animFrame2 == 2 || this.animFrame2 == 4) {
					this.formationLeft = true;
				} else {
					this.formationLeft = false;
				}
			}

			// The formation advances one step every 4 frames. An entry is {slot, cursor, dx, dy}.
			// A 6-value entry also gives a frame offset from baseSpriteCount and a palette.
			if (this.animating && (this.frameCount & 3) == 0) {
				int[][] pattern = this.formationPatterns[this.animFrame2][this.animCount];

				for (i = 0; i < pattern.length; i++) {
					if (pattern[i].length > 4) {
						group[pattern[i][0]].setup(baseSpriteCount + pattern[i][4], pattern[i][2], pattern[i][3], 0,
								0, group[pattern[i][0]].frameCount);
						group[pattern[i][0]].paletteIndex = pattern[i][5];
					}

					group[pattern[i][0]].frameCursor = pattern[i][1];
					group[pattern[i][0]].x = this.ball.x + pattern[i][2];
					group[pattern[i][0]].y = this.ball.y + pattern[i][3];
				}

				// The shot is armed at step 1 for patterns 0..3 and at step 0 for patterns 4 and
				// 5.
				if (this.animFrame2 < 4 && this.animCount == 1 || this.animFrame2 > 3 && this.animCount == 0) {
					this.drawn = true;
				}

				if (this.animCount < this.formationPatterns[this.animFrame2].length - 1) {
					this.animCount++;
				} else {
					this.animCount = 0;
					this.animating = false;
				}
			}
			// The armed shot plays over frame phases 1 to 3: raise the cursor, fire, lower it. The
			// fireOffsets pair is chosen by animFrame2 >> 1, so patterns 2 and 3 both use entries
			// 2 and 3.
			if (this.drawn) {
				switch (this.frameCount & 3) {
				case 1:
					if (this.formationLeft) {
						group[1].frameCursor = 1;
					} else {
						group[2].frameCursor = 1;
					}
					break;
				case 2:
					if (this.formationLeft) {
						this.spawnParticle(16, group[1].x, group[1].getCenterY(),
								this.fireOffsets[(this.animFrame2 >> 1) << 1],
								this.fireOffsets[((this.animFrame2 >> 1) << 1) + 1]);
					} else {
						this.spawnParticle(16, group[2].x, group[2].getCenterY(),
								this.fireOffsets[(this.animFrame2 >> 1) << 1],
								this.fireOffsets[((this.animFrame2 >> 1) << 1) + 1]);
					}

					this.drawn = false;
					break;
				case 3:
					if (this.formationLeft)
						group[1].frameCursor = 0;
					else
						group[2].frameCursor = 0;
				}
			}

			// Every 16 frames a single draw decides the drop. A draw under 100 tries slot 5;
			// otherwise a draw under 200 tries slot 6.
			if ((this.frameCount & 15) == 0) {
				part = this.nextRandomByte();
				bug = null;
				if (part < 100 && group[5].frameCount > 0) {
					bug = this.spawnParticle(5, group[5].x, group[5].y + group[5].height, -5, 1);
				} else if (part < 200 && group[6].frameCount > 0) {
					bug = this.spawnParticle(5, group[6].x, group[6].y + group[6].height, -5, 1);
				}

				if (bug != null) {
					bug.paletteIndex = 0;
					return;
				}
			}
		} else if (this.gameState == 2) {
			if ((this.frameCount & 15) < 7) {
				// This second nextRandomByte is a fresh draw, not the first one reused.
				if (this.nextRandomByte() < 40) {
					this.spawnParticle(3, this.ball.x + 20, this.ball.y + 7, -4, -3);
					this.spawnParticle(3, this.ball.x + 18, this.ball.y + 12, -6, 0);
					this.spawnParticle(3, this.ball.x + 19, this.ball.y + 18, -4, 3);
				} else if (this.nextRandomByte() < 20) {
					bug = this.spawnParticle(5, this.ball.x + 7, this.ball.y + 24, -7, 0);
					if (bug != null) {
						bug.paletteIndex = 0;
					}
				}
			}

			if ((this.frameCount & 1) == 0 && this.nextRandomByte() < 50) {
				this.spawnParticle(3, this.ball.x + 8, this.ball.y + 8, -8, 0);
			}
		}
	}
	
	/**
	 * Tracks the player vertically with a 4-pixel margin and periodically lunges left and back.
	 */
	private void updateDescent() {
		if (this.gameState == 1 || this.gameState == 2) {
			if (!this.animating) {
				if (this.ball.y + this.ball.height + 4 < this.player.y) {
					if (this.fireCooldown < 3) this.fireCooldown++;
					this.ball.y += this.fireCooldown;
					this.fading = true;
				} else if (this.ball.y + this.ball.height - 4 > this.player.y + this.player.height) {
					if (this.fireCooldown > -3) this.fireCooldown--;
					this.ball.y += this.fireCooldown;
					this.fading = true;
				}

				if (!this.fading && this.fireCooldown != 0) {
					this.ball.y += this.fireCooldown;
				}
				this.fading = false;
				// Once every 128 frames (at phase 15) a lunge starts. spawnTimer ramps by 3 from 0
				// to 18, moving ball left 3+6+...+18 = 63. It then falls back to 0, moving it
				// 15+12+...+3 = 45 more, 108 in all. jumpRecover repeats the same ramp to the
				// right, so ball ends where it began.
				if ((this.frameCount & 127) == 15) {
					this.jumpActive = true;
					this.exiting = true;
				}

				if (this.jumpActive) {
					if (this.exiting) {
						if (this.spawnTimer < 16) {
							this.spawnTimer += 3;
						}

						if (this.spawnTimer >= 16) {
							this.exiting = false;
						}
					} else {
						if (this.spawnTimer > 0) {
							this.spawnTimer -= 3;
						}

						if (this.spawnTimer <= 0) {
							this.spawnTimer = 0;
							this.jumpActive = false;
							this.jumpRecover = true;
							this.exiting = true;
						}
					}

					this.ball.x -= this.spawnTimer;
				} else if (this.jumpRecover) {
					if (this.exiting) {
						if (this.spawnTimer < 16) {
							this.spawnTimer += 3;
						}

						if (this.spawnTimer >= 16) {
							this.exiting = false;
						}
					} else {
						if (this.spawnTimer > 0) {
							this.spawnTimer -= 3;
						}

						if (this.spawnTimer <= 0) {
							this.spawnTimer = 0;
							this.jumpRecover = false;
						}
					}
					this.ball.x += this.spawnTimer;
				}
			}
		} else if (this.gameState == 5) {
			this.needsRedraw = false;
			if (this.pendingReset == 1) {
				this.altMode = 0;
				this.pendingReset = 0;
				this.player.setup(this.selection << 1, this.player.getCenterX(),
						 this.player.getCenterY(), this.player.dx, this.player.dy,
						 this.player.frameCount);
				this.player.paletteIndex = 0;
				this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(),
						 this.player.dx, this.player.dy);
			}

			this.spriteCounts[2] = 0;
			this.ball.dy = 6;
			this.ball.dx = 0;
			this.ball.move();
			if (this.ball.isOutside(this.mapHeight << 4)) {
				this.gameState = 8;
				this.deathCounter = 0;
			} else {
				this.spawnEffect(0, this.ball.getCenterX() + this.random.nextInt() % 12, this.ball.getCenterY() + this.random.nextInt() % 12, 0, 6);
			}
		}

		this.updateEnemySpawns();
		this.frameTicks++;
	}
	
	/**
	 * Dispatches by gameState and by the level's scrollMode (0, 1 or 2). cursorRow counts the
	 * calls.
	 */
	private void updateFrame() {
		this.cursorRow++;
		if (this.gameState == 0) {
			// In state 0, ball slides in at 4 per frame until its right edge reaches 174. State 1
			// then starts with dy 2.
			this.ball.dx = -4;
			this.ball.dy = 0;
			this.ball.move();
			if (this.scrollMode[this.levelIndex] == 0) {
				this.spawnAttacks();
				if (this.ball.x + this.ball.width <= 174) {
					this.gameState = 1;
					this.ball.dy = 2;
					this.ball.dx = 0;
					return;
				}
			} else if (this.scrollMode[this.levelIndex] == 1) {
				this.updateLinkedSprites();
				if (this.ball.x + this.ball.width <= 174) {
					this.gameState = 1;
					this.ball.dy = 2;
					this.ball.dx = 0;
					return;
				}
			} else if (this.scrollMode[this.levelIndex] == 2) {
				this.updateEnemySpawns();
				if (this.ball.x + this.ball.width <= 174) {
					this.gameState = 1;
					this.ball.dy = 2;
					this.ball.dx = 0;
					return;
				}
			}
		} else {
			// In state 8, the player moves right at 4 per frame until off the map, then
			// currentState becomes 13.
			if (this.gameState == 8) {
				this.needsRedraw = false;
				if (this.player.isOutside(this.mapHeight << 4)) {
					this.currentState = 13;
					return;
				}

				this.player.dy = 0;
				this.player.dx = 4;
				this.player.move();
				return;
			}
			if (this.scrollMode[this.levelIndex] == 0) {
				this.updateFirstBoss();
			} else if (this.scrollMode[this.levelIndex] == 1) {
				this.updateChase();
			} else if (this.scrollMode[this.levelIndex] == 2) {
				this.updateDescent();
			}
		}
	}
	
	private void updateProjectiles() {
		int i;
		int j;
		int next;
		// Player bullets move until they hit terrain, an enemy, or leave the map.
		bullets:
		for (i = this.spriteCounts[3] - 1; i >= 0; --i) {
			Sprite bullet;
			bullet = this.spriteGroups[3][i];
			
			// Step animation and update bullet position.
			bullet.nextFrame();
			bullet.move();
			
			// Remove bullet if it flies outside playable area.
			if (bullet.isOutside(this.mapHeight << 4)) {
				this.removeActor(bullet);
				this.removeSprite(3, i);
			} else if (this.isSolid(bullet.getCenterX(), bullet.getCenterY())) {
				
				// Terrain stops friendly bullets and spawns impact effect.
				this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), 0, 0);
				this.removeActor(bullet);
				this.removeSprite(3, i);
			} else {
				boolean hit = false;
				Sprite enemy = null;
				for (j = this.spriteCounts[1] - 1; j >= 0; --j) {
					
					// Some enemy frames ignore bullets in certain animation states.
					enemy = this.spriteGroups[1][j];
					// A bullet passes through these combinations: animBase with cursor 0 or 1,
					// animBase+3 with 2, animBase+4 with 2 or 3, animBase+5 with 3, animBase+6
					// with 2, and animBase+11 with a cursor below 2.
					if (enemy.frameIndex != animBase
							|| (enemy.frameCursor != 0 && enemy.frameCursor != 1)) {
						if (enemy.frameIndex != animBase + 3
								|| enemy.frameCursor != 2) {
							if (enemy.frameIndex == animBase + 4
									&& (enemy.frameCursor == 2
											|| enemy.frameCursor == 3)) {
								continue;
							}
							if (enemy.frameIndex == animBase + 5
									&& enemy.frameCursor == 3) {
								continue;
							}
							if (enemy.frameIndex == animBase + 6
									&& enemy.frameCursor == 2) {
								continue;
							}
							if (enemy.frameIndex != animBase + 11
									|| enemy.frameCursor >= 2) {
								
								// First solid enemy hit gets the bullet's damage.
								if (bullet.overlaps(enemy)) {
									hit = true;
									break;
								}
							}
						}
					}
				}
				if (hit) {
					// A linked enemy passes the damage on to its partner sprite when it has one.
					if (enemy.frameIndex == animBase + 3
							|| enemy.frameIndex == animBase + 4) {
						// An enemy with one of these frames that is not found in balls takes no
						// damage.
						for (j = 0; j < this.brickCount; ++j) {
							if (this.balls[j] == enemy) {
								if (this.linkedSprites[j] != null) {
									this.linkedSprites[j].frameCount -= bullet.frameCount;
								} else {
									enemy.frameCount -= bullet.frameCount;
								}
							}
						}
					} else {
						enemy.frameCount -= bullet.frameCount;
					}

					this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), enemy.dx, enemy.dy);
					this.removeActor(bullet);
					this.removeSprite(3, i);
				} else {
					
					// Then check group 6 targets and, in state 12, the boss parts.
					for (j = this.spriteCounts[6] - 1; j >= 0; --j) {
						Sprite target;

						target = this.spriteGroups[6][j];
						if (bullet.overlaps(target)) {
							target.frameCount -= bullet.frameCount;
							this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), target.dx, target.dy);
							this.removeActor(bullet);
							this.removeSprite(3, i);
							continue bullets;
						}
					}

					// In state 12, boss slots are hit only while their count is above 0, and
					// damage goes through damageSlot.
					if (this.currentState == 12) {
						for (j = this.spriteCounts[7] - 1; j >= 0; --j) {
							Sprite bossPart;

							bossPart = this.spriteGroups[7][j];
							if (bullet.overlaps(bossPart) && bossPart.frameCount > 0) {
								this.damageSlot(j, bullet.frameCount);
								this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), bossPart.dx, bossPart.dy);
								this.removeActor(bullet);

								if (bossPart.frameCount != -1) {
									this.removeSprite(3, i);
								}
								break;
							}
						}
					}
				}
			}
		}

		for (i = 0, next = 0, j = this.spriteCounts[2] - 1; j >= 0; --j) {
			Sprite enemyBullet;

			// Enemy bullets keep drifting left and damage the player when they arrive.
			enemyBullet = this.spriteGroups[2][j];
			enemyBullet.nextFrame();
			enemyBullet.x -= this.scrollSpeed;
			enemyBullet.move();
			if (enemyBullet.isOutside(this.mapHeight << 4)) {
				this.removeSprite(2, j);
			} else if (this.isSolid(enemyBullet.getCenterX(), enemyBullet.getCenterY())) {
				
				// Enemy bullets stop on terrain but do not damage anyone.
				this.spawnEffect(2, enemyBullet.getCenterX(), enemyBullet.getCenterY(), 0, 0);
				this.removeSprite(2, j);
			} else if (this.attackCooldown <= 0 && this.fieldTop <= 0
				   && enemyBullet.overlaps(this.player) && this.player.frameCount > 0) {
				// Damage needs attackCooldown and fieldTop both at 0 or below and the player's
				// count above 0. A hit sets paused.
				this.player.frameCount -= enemyBullet.frameCount;
				this.spawnEffect(2, this.player.getCenterX(), this.player.getCenterY(), 0, 0);
				this.paused = true;

				this.removeSprite(2, j);
			}
		}
	}
	
	/**
	 * Reads a five-char record that starts at the opcode char, whose high byte is the type. Next
	 * come a char whose low byte holds the flags, then x, then y. The last char holds param1 in
	 * its high byte, param2 in bits 0-3 and param3 in bits 4-7.
	 */
	private void readSpawnRecord() {
		int type = this.chars[this.cursorCol] >>> 8;
		++this.cursorCol;
		int flags = this.chars[this.cursorCol] & 255;
		++this.cursorCol;
		char posX = this.chars[this.cursorCol];
		++this.cursorCol;
		char posY = this.chars[this.cursorCol];
		++this.cursorCol;
		int param1 = this.chars[this.cursorCol] >>> 8;
		int param2 = this.chars[this.cursorCol] & 15;
		int param3 = this.chars[this.cursorCol] >>> 4 & 15;
		++this.cursorCol;
		int spawnFrame = this.spawnTable[type];
		if (type >= 5) spawnFrame += this.difficulty;

		// Types 3 and 4 need room for two more group 1 entries within the limit of 22.
		if ((type == 3 || type == 4) && this.spriteCounts[1] + 2 > 22) {
			return;
		}

		Sprite enemy;
		if ((enemy = this.spawnEnemy(type, spawnFrame, 0, 0, param2, param3 + this.difficulty - 1)) != null) {
			enemy.x = posX;
			enemy.y = posY;
			if (type == 3 || type == 4) {
				if (type == 3) {
					alignToGrid(enemy);
				}

				this.balls[this.brickCount] = enemy;
				Sprite linked = null;
				// The low flag nibble picks the partner: 0 gives type 6, 1 gives type 5, and 2
				// lets param1 choose (0 for 6, 1 for 5).
				if ((flags & 15) == 0 || (flags & 15) == 2 && param1 == 0) {
					linked = this.spawnEnemy(6, spawnFrame, enemy.getCenterX() + this.brickX[2],
							enemy.getCenterY() + this.ballCount, param2, param3 + this.difficulty - 1);
				} else if ((flags & 15) == 1 || (flags & 15) == 2 && param1 == 1) {
					linked = this.spawnEnemy(5, spawnFrame, enemy.getCenterX() + this.brickX[2],
							enemy.getCenterY() + this.ballCount, param2, param3 + this.difficulty - 1);
				}

				// Without a partner, brickCount stays put, so this balls entry is overwritten by
				// the next pair.
				if (linked != null) {
					this.linkedSprites[this.brickCount] = linked;
					++this.brickCount;
					linked.paletteIndex = flags >>> 4 & 7;
					linked.setCounter(0, flags & 15);
					linked.setCounter(2, 0);
					linked.setCounter(1, 32768);
					linked.setCounter(3, 0);
				} else {
					--this.spriteCounts[1];
				}
			}

			// For example, flags 53 (0x35) give palette 3 from bits 4-6 and mode 5 in counter 0.
			enemy.paletteIndex = flags >>> 4 & 7;
			enemy.setCounter(0, flags & 15);
			enemy.setCounter(2, 0);
			enemy.setCounter(1, 32768);
			enemy.setCounter(3, 0);
			enemy.setCounter(4, param1);
		}
	}
	
	/**
	 * Reads a four-char record: the opcode, a char whose low byte is the projectile type, then x
	 * and y. Types other than 0 and 1 consume the record and spawn nothing.
	 */
	private void readSimpleSpawn() {
		Sprite projectile;
		++this.cursorCol;
		int projectileType = this.chars[this.cursorCol] & 255;
		++this.cursorCol;
		char posX = this.chars[this.cursorCol];
		++this.cursorCol;
		char posY = this.chars[this.cursorCol];
		++this.cursorCol;
		projectile = null;
		if (projectileType == 0) {
			if ((projectile = this.spawnBullet(3, posX, posY, 0, 0)) != null) {
				projectile.x = posX;
				projectile.y = posY;
			}
		} else if (projectileType == 1
				&& (projectile = this.spawnBullet(5, posX, posY, 0, 0)) != null) {
			projectile.x = posX;
			projectile.y = posY;
		}
	}
	
	/**
	 * chars is a stream of records, each led by a trigger value. fadeLevel grows by scrollSpeed on
	 * every call, and each record whose trigger is at or below it runs now, in order.
	 */
	private void runScript() {
		try {
			++this.cursorRow;
			this.fadeLevel += this.scrollSpeed;

			while (this.chars[this.cursorCol] <= this.fadeLevel) {
				++this.cursorCol;
				char opcode = this.chars[this.cursorCol];
				switch (opcode & 255) {
				case 1:
					// Opcode 1 multiplies its high byte by 4 to index dataBytes, so 3 reads
					// entries 12 and 13. The bytes are signed, so scrollSpeed can become negative.
					int offset = (this.chars[this.cursorCol] >>> 8) << 2;
					++this.cursorCol;
					this.scrollSpeed = this.dataBytes[offset];
					this.mapHeight2 = this.dataBytes[offset + 1];
					break;
				case 2:
					this.readSpawnRecord();
					break;
				case 4:
					this.readSimpleSpawn();
				}
			}
		} catch (Exception ex) {
			// Reading past the end of chars throws and lands here, which ends this call's
			// processing.
			Exception exception = ex;
			ex.printStackTrace();
		}
	}
	
	
	
}
