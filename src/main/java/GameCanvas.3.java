import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable {
	private int selection = 0;
	private final int[] frameIndices = new int[]{15, 14, 13};
	private final int[] altFrames = new int[]{3, 4, 5};
	private boolean paused = false;
	private int counterR = 0;
	private int pendingReset = 0;
	private int altMode = 0;
	private final int[] flags = new int[]{1};
	private boolean[] keyStates = new boolean[4];
	private int blockSize = 12;
	private int layoutX = 9;
	private int currentState;
	private int lastTick;
	private Graphics screenGraphics;
	private Graphics offscreenGraphics;
	private final Font font = Font.getFont(32, 0, 8);
	private final int fontHeight = this.font.getHeight();
	private int keyCode;
	private int lastKey;
	private boolean gameOver;
	private int deathCounter;
	private int levelIndex;
	private boolean active;
	private Random random;
	private int frameCount;
	private static short[] nibbleColors;
	public static short[] frameData;
	public static short[] levelData;
	private short[][] fieldCells;
	public static short[][] spriteFrames;
	public static short[] paletteData;
	private int backgroundColor;
	private int difficulty;
	private boolean soundOn;
	public static int[] colorTable;
	public static int frameBase;
	public static int animBase;
	public static int baseSpriteCount;
	public static int animFrame3;
	public static int animBase2;
	public static int cellSize;
	private int attemptCount;
	private int countdown;
	private Image[] frames;
	private final int[] fallSpeeds;
	private boolean flashing;
	private final int[] cursorPositions;
	private boolean ready;
	private boolean confirmed;
	private byte direction;
	private int highScore;
	private Sprite[][] spriteGroups;
	private int[] spriteCounts;
	private Sprite player;
	private Sprite ball;
	private boolean flashing2;
	private final int[][] kickTable;
	private boolean dirty;
	private int lives;
	private int attackCooldown;
	private int fieldBottom;
	private int bonusCount;
	private int bossPhase;
	private int spawnTimer;
	public int gameStage;
	private int lastLineCount;
	private Image[] images;
	private Sound[] sounds;
	private final int[] scrollMode;
	private int mapHeight;
	private int scrollY;
	private int mapHeight2;
	private int cursorIndex;
	private int mapRow;
	public static int[] scoreTable2;
	private Sprite[] effectSprites;
	private int[] effectValues;
	private boolean[] enemyAlive;
	private int enemyCount;
	private int bonusLives;
	private int bonusIndex;
	private boolean bossDefeated;
	private boolean gameWon;
	private byte playerLives;
	private DirectGraphics directGraphics;
	
	private void initGame() {
		for(int key = 0; key < 4; ++key) {
			this.keyStates[key] = false;
		}
		
		this.active = true;
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		this.showLoadingProgress(0);
		
		this.loadHighScore();
		this.spriteGroups = new Sprite[10][];
		this.spriteGroups[0] = new Sprite[2];
		this.spriteGroups[3] = new Sprite[22];
		this.spriteGroups[1] = new Sprite[22];
		this.spriteGroups[2] = new Sprite[24];
		this.spriteGroups[4] = new Sprite[20];
		this.spriteGroups[5] = new Sprite[8];
		this.spriteGroups[7] = new Sprite[16];
		this.spriteGroups[6] = new Sprite[8];
		this.spriteGroups[8] = new Sprite[9];
		this.spriteGroups[9] = new Sprite[3];
		
		int group;
		int slot;
		try {
			for(group = 0; group < 10; ++group) {
				for(slot = 0; slot < this.spriteGroups[group].length; ++slot) {
					if(group == 1) {
						this.spriteGroups[group][slot] = new Sprite(new int[5]);
					} else {
						this.spriteGroups[group][slot] = new Sprite(null);
					}
				}
			}
			
			// The player slot is replaced after the loop with its own four-int sprite. Setting
			// spriteCounts[0] to 1 later makes it the one active sprite in group 0.
			this.spriteGroups[0][0] = new Sprite(new int[4]);
			
			// enemyAlive must already hold at least 22 entries, matching groups 1 and 3.
			for(slot = 0; slot < 22; ++slot) {
				this.enemyAlive[slot] = false;
			}
			
			this.showLoadingProgress(10);
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
		
		try {
			// One stream carries the palette and then all sprite frames. It is closed before the
			// other loaders run.
			InputStream stream = this.getClass().getResourceAsStream("/i");
			nibbleColors = new short[256];
			
			for(slot = 0; slot < 256; ++slot) {
				// Every entry gets its top four bits set, whatever the file holds.
				nibbleColors[slot] = (short)(packNibbles(readInt(stream)) | '\uf000');
			}
			
			this.showLoadingProgress(25);
			this.loadSprites(stream);
			this.showLoadingProgress(70);
			stream.close();
			this.loadResources2();
			this.showLoadingProgress(80);
			this.loadResources();
			this.showLoadingProgress(90);
		} catch (Exception ex) {
			Throwable error = ex;
			ex.printStackTrace();
			System.out.println(new StringBuffer("Err in Init: ").append(error.toString()).toString());
		}
		
		this.ball = this.spriteGroups[7][0];
		this.player = this.spriteGroups[0][0];
		this.player.setup(0, 0, 72, 0, 0, 1);
		this.spriteCounts = new int[10];
		this.spriteCounts[0] = 1;
		this.showLoadingProgress(95);
		this.lives = 3;
		this.showLoadingProgress(100);
		this.ready = false;
		this.startFadeOut();
		this.attackCooldown = 0;
		this.difficulty = 1;
		this.enemyCount = 0;
		this.currentState = 0;
		this.soundOn = true;
	}
	
	private final int nextRandomByte() {
		// The mask keeps the result in 0 to 255.
		return this.random.nextInt() & 255;
	}
	
	private void drawOptionsMenu(boolean modeEnabled) {
		this.screenGraphics.setColor(0);
		this.screenGraphics.fillRect(0, 0, 176, 208);
		this.screenGraphics.setColor(16777215);
		this.screenGraphics.drawRect(3, 24, 170, 96);
		this.drawText("Option", 88, 24, 4);
		this.drawText("Sound:", 88, 56, 1);
		this.screenGraphics.drawString(this.soundOn ? "On" : "Off", 88, 56, 0);
		// Without modeEnabled the Mode line is drawn grey, and that colour stays set for the rest
		// of the menu.
		if(!modeEnabled) {
			this.screenGraphics.setColor(12632256);
		}
		
		this.drawText("Mode:", 88, 88, 1);
		this.screenGraphics.drawString(this.difficulty == 0 ? "easy" : (this.difficulty == 2 ? "hard" : "normal"), 88, 88, 0);
		this.screenGraphics.drawImage(this.images[2], 163, 197, 0);
		// Rows are 32 pixels apart: cursor 0 sits at y 56 beside Sound, and cursor 1 sits at 88
		// beside Mode.
		this.drawAnchoredImage(this.images[37], 5, 24 + 32 * (this.cursorIndex + 1), 1);
	}
	
	private void loadSprites(InputStream stream) throws Exception {
		frameBase = 0;
		animBase = 8;
		short count;
		// The header holds the total frame count, the base count and the count of further coloured
		// frames. animFrame3 is the sum of the last two and marks where the colourless sections
		// start.
		spriteFrames = new short[count = readShort(stream)][];
		frameData = new short[count];
		levelData = new short[count];
		paletteData = new short[count];
		baseSpriteCount = readShort(stream);
		animFrame3 = baseSpriteCount + readShort(stream);
		// There are four colour bytes per frame, only for the first animFrame3 frames.
		colorTable = new int[animFrame3 * 4];
		
		int index;
		int paletteOffset;
		int tag;
		int width;
		int height;
		for(index = 0; index < animFrame3; ++index) {
			// A palette is 16 colours, so the offset byte is shifted by four. Byte 3 gives offset
			// 48, and a pixel nibble of 5 then reads nibbleColors[53]. Offset bytes above 15 run
			// past the 256-entry table.
			paletteOffset = stream.read() << 4;
			tag = stream.read() & 255;
			
			for(int part = 0; part < 4; ++part) {
				colorTable[index * 4 + part] = stream.read() & 255;
			}
			
			width = stream.read() & 255;
			height = stream.read() & 255;
			paletteData[index] = (short)width;
			frameData[index] = (short)tag;
			levelData[index] = (short)height;
			// Each byte fills two pixels, so width * height must be even or readNibbleRow writes
			// one entry past the array.
			short[] pixels = new short[width * height];
			readNibbleRow(stream, pixels, paletteOffset, (short)0, nibbleColors);
			spriteFrames[index] = pixels;
		}
		
		this.showLoadingProgress(45);
		int[] extraCounts = new int[3];
		
		for(index = 0; index < 3; ++index) {
			extraCounts[index] = readShort(stream);
		}
		
		this.showLoadingProgress(55);
		// Numbering continues after the coloured frames so all sections share one index space.
		index = animFrame3;
		
		// the three extra sections follow the colored sprites without color entries
		for(int section = 0; section < 3; ++section) {
			for(int entry = 0; entry < extraCounts[section]; ++entry) {
				paletteOffset = stream.read() << 4;
				tag = stream.read() & 255;
				width = stream.read() & 255;
				height = stream.read() & 255;
				paletteData[index] = (short)width;
				frameData[index] = (short)tag;
				levelData[index] = (short)height;
				short[] pixels = new short[width * height];
				readNibbleRow(stream, pixels, paletteOffset, (short)0, nibbleColors);
				spriteFrames[index] = pixels;
				++index;
			}
		}
		
		// With 40 coloured frames and extra counts 5, 7 and 2, animBase2 is 45, cellSize is 52,
		// and the third section fills 52 and 53.
		animBase2 = animFrame3 + extraCounts[0];
		cellSize = animBase2 + extraCounts[1];
	}
	
	// Each byte holds two 4-bit palette indices; index 0 means transparent.
	private static void readNibbleRow(InputStream stream, short[] pixels, int paletteOffset, short transparent, short[] palette) throws IOException {
		for(int pos = 0; pos < pixels.length; pos += 2) {
			// The low nibble is the left pixel: byte 0x3A writes palette[paletteOffset + 10] and
			// then palette[paletteOffset + 3]. The mask on the high nibble undoes sign extension
			// for bytes above 0x7F.
			byte packed = (byte)(stream.read() & 255);
			int low = packed & 15;
			if(low != 0) {
				pixels[pos] = palette[paletteOffset + low];
			} else {
				pixels[pos] = transparent;
			}
			
			int high = packed >> 4 & 15;
			if(high != 0) {
				pixels[pos + 1] = palette[paletteOffset + high];
			} else {
				pixels[pos + 1] = transparent;
			}
		}
	}
	
	/**
	 * This is the fixed-size form for 16 by 16 cells. It reads only the first 128 bytes of
	 * packedBytes and always writes 256 pixels.
	 */
	private static void unpackNibbles(byte[] packedBytes, short[] pixels, int paletteOffset, short transparent, short[] palette) throws IOException {
		for(int pos = 0; pos < 256; pos += 2) {
			byte packed = packedBytes[pos >> 1];
			int low = packed & 15;
			if(low != 0) {
				pixels[pos] = palette[paletteOffset + low];
			} else {
				pixels[pos] = transparent;
			}
			
			int high = packed >> 4 & 15;
			if(high != 0) {
				pixels[pos + 1] = palette[paletteOffset + high];
			} else {
				pixels[pos + 1] = transparent;
			}
		}
	}
	
	/**
	 * paletteOffsets needs an entry for every cell the stream announces, up to 255.
	 */
	private void loadGlyphSet(InputStream stream, int[] paletteOffsets) throws Exception {
		int count = stream.read() & 255;
		this.fieldCells = new short[count][];
		byte[] packed = new byte[256];
		
		for(int cell = 0; cell < count; ++cell) {
			// All 128 bytes are read even for skipped cells, so the stream stays aligned with the
			// next cell. Skipped cells stay null in fieldCells.
			for(int pos = 0; pos < 128; ++pos) {
				packed[pos] = (byte)stream.read();
			}
			
			// a negative offset skips the cell
			if(paletteOffsets[cell] >= 0) {
				short[] pixels = new short[256];
				// Transparent pixels take the background colour, so cells carry no transparency.
				unpackNibbles(packed, pixels, paletteOffsets[cell], (short)(packNibbles(this.backgroundColor) | '\uf000'), nibbleColors);
				this.fieldCells[cell] = pixels;
			}
		}
	}
	
	private void drawAnchoredImage(Image image, int x, int y, int transform) {
		// transform indexes scoreTable2 to get the DirectGraphics manipulation value.
		this.directGraphics.drawImage(image, x, y, 0, scoreTable2[transform]);
	}
	
	private void drawIntroBanner(int tick) {
		this.screenGraphics.setColor(0);
		this.screenGraphics.fillRect(0, 0, 176, 288);
		
		for(int index = 0; index < 4; ++index) {
			// fallSpeeds holds x, y pairs for images 3 to 6.
			this.screenGraphics.drawImage(this.images[3 + index], this.fallSpeeds[index << 1], this.fallSpeeds[(index << 1) + 1], 0);
		}
		
		this.screenGraphics.setColor(16777215);
		if(tick > 12 && tick < 15) {
			// The rule grows 43 pixels per tick on ticks 13 and 14, then stays at 134.
			this.screenGraphics.drawLine(0, 45, (tick - 12) * 43, 45);
		} else if(tick >= 15) {
			this.screenGraphics.drawLine(0, 45, 134, 45);
		}
		
		this.screenGraphics.drawImage(this.images[7], 80, 55, 0);
		if(tick > 8 && this.flashing) {
			// Subtraction binds before the shift, so the banner slides 64 pixels per tick. Tick 9
			// gives 112, tick 10 gives 48, and tick 11 gives -16, which is drawn at 1 and ends the
			// slide.
			int bannerX = 176 - (tick - 8 << 6);
			this.screenGraphics.drawImage(this.images[13], bannerX > 1 ? bannerX : 1, 5, 0);
			if(bannerX < 1) {
				this.flashing = false;
				// Returning here skips the static banner for this frame.
				this.currentState = 2;
				return;
			}
		} else if(!this.flashing) {
			this.screenGraphics.drawImage(this.images[14], 1, 5, 0);
			// Images 8 to 10 show one per tick at the start of every 16 ticks. Image 11 shows on
			// four of every eight ticks.
			switch(tick & 15) {
				case 0:
					this.screenGraphics.drawImage(this.images[8], 7, 6, 0);
					break;
				case 1:
					this.screenGraphics.drawImage(this.images[9], 30, 6, 0);
					break;
				case 2:
					this.screenGraphics.drawImage(this.images[10], 54, 6, 0);
			}
			
			if((tick & 7) < 4) {
				this.screenGraphics.drawImage(this.images[11], 0, 4, 0);
			}
		}
	}
	
	private final int[] saveClip() {
		int[] state;
		(state = new int[6])[0] = this.screenGraphics.getClipX();
		state[1] = this.screenGraphics.getClipY();
		state[2] = this.screenGraphics.getClipWidth();
		state[3] = this.screenGraphics.getClipHeight();
		state[4] = this.screenGraphics.getColor();
		state[5] = this.screenGraphics.getStrokeStyle();
		return state;
	}
	
	private void restoreClip(int[] state) {
		this.screenGraphics.setClip(state[0], state[1], state[2], state[3]);
		this.screenGraphics.setColor(state[4]);
		this.screenGraphics.setStrokeStyle(state[5]);
	}
	
	private void drawCursor() {
		this.screenGraphics.setClip(0, 0, 176, 208);
		// Image 12 is drawn without its bottom 18 rows.
		this.drawClipped(this.images[12], 0, 0, this.images[12].getWidth(), this.images[12].getHeight() - 18, 58, 93);
		// The brackets alternate every two frames, blue in place, then white one pixel further
		// out.
		if((this.frameCount & 3) < 2) {
			this.screenGraphics.setColor(255);
		} else {
			this.screenGraphics.setColor(16777215);
		}
		
		if((this.frameCount & 3) < 2) {
			// cursorPositions holds four ints per entry: top-left x and y, then bottom-right x and
			// y. Each corner gets an 8 by 4 bracket.
			this.screenGraphics.drawLine(this.cursorPositions[this.cursorIndex << 2], this.cursorPositions[(this.cursorIndex << 2) + 1], this.cursorPositions[this.cursorIndex << 2] + 8, this.cursorPositions[(this.cursorIndex << 2) + 1]);
			this.screenGraphics.drawLine(this.cursorPositions[this.cursorIndex << 2], this.cursorPositions[(this.cursorIndex << 2) + 1], this.cursorPositions[this.cursorIndex << 2], this.cursorPositions[(this.cursorIndex << 2) + 1] + 4);
			this.screenGraphics.drawLine(this.cursorPositions[(this.cursorIndex << 2) + 2], this.cursorPositions[(this.cursorIndex << 2) + 3], this.cursorPositions[(this.cursorIndex << 2) + 2] - 8, this.cursorPositions[(this.cursorIndex << 2) + 3]);
			this.screenGraphics.drawLine(this.cursorPositions[(this.cursorIndex << 2) + 2], this.cursorPositions[(this.cursorIndex << 2) + 3], this.cursorPositions[(this.cursorIndex << 2) + 2], this.cursorPositions[(this.cursorIndex << 2) + 3] - 4);
		} else {
			this.screenGraphics.drawLine(this.cursorPositions[this.cursorIndex << 2] - 1, this.cursorPositions[(this.cursorIndex << 2) + 1] - 1, this.cursorPositions[this.cursorIndex << 2] + 8 - 1, this.cursorPositions[(this.cursorIndex << 2) + 1] - 1);
			this.screenGraphics.drawLine(this.cursorPositions[this.cursorIndex << 2] - 1, this.cursorPositions[(this.cursorIndex << 2) + 1] - 1, this.cursorPositions[this.cursorIndex << 2] - 1, this.cursorPositions[(this.cursorIndex << 2) + 1] - 1 + 4);
			this.screenGraphics.drawLine(this.cursorPositions[(this.cursorIndex << 2) + 2] + 1, this.cursorPositions[(this.cursorIndex << 2) + 3] + 1, this.cursorPositions[(this.cursorIndex << 2) + 2] - 8 + 1, this.cursorPositions[(this.cursorIndex << 2) + 3] + 1);
			this.screenGraphics.drawLine(this.cursorPositions[(this.cursorIndex << 2) + 2] + 1, this.cursorPositions[(this.cursorIndex << 2) + 3] + 1, this.cursorPositions[(this.cursorIndex << 2) + 2] + 1, this.cursorPositions[(this.cursorIndex << 2) + 3] - 4 + 1);
		}
	}
	
	private final void startNewRound() {
		this.bossPhase = 0;
		this.currentState = 1;
		// Setting flashing makes the intro banner slide in again.
		this.flashing = true;
		this.scrollY = 0;
		this.deathCounter = 0;
		this.cursorIndex = 0;
		this.altMode = 0;
		this.pendingReset = 0;
		this.player.paletteIndex = 0;
	}
	
	private void updateState() {
		switch(this.currentState) {
			case 0:
				if(this.isFadeIdle()) {
					// While a fade runs, /l0.png, /l1.png and /l2.png load in turn. Once the fade
					// is idle, the image is held 10 ticks and faded in, then freed. After three
					// images the game goes to state 1.
					if(!this.ready) {
						this.ready = true;
						this.countdown = 10;
					} else if(this.countdown == 0) {
						this.startFadeIn();
						// A value of -1 marks the fade-in as started, so the idle tick after it
						// advances to the next image.
						this.countdown = -1;
					} else if(this.countdown > 0) {
						--this.countdown;
					} else {
						++this.attemptCount;
						this.frames[0] = null;
						if(this.attemptCount >= 3) {
							this.currentState = 1;
						} else {
							this.ready = false;
							this.startFadeOut();
						}
					}
				} else if(!this.ready && this.frames[0] == null) {
					try {
						this.frames[0] = Image.createImage(new StringBuffer("/l").append(this.attemptCount).append(".png").toString());
					} catch (Exception ex) {
						Exception error = ex;
						ex.printStackTrace();
					}
				}
				break;
			case 1:
				// Cheat flags are cleared on every tick here, so only ones entered on the menu
				// survive into a game.
				this.bossDefeated = false;
				this.gameWon = false;
				this.playerLives = 0;
				++this.deathCounter;
				break;
			case 2:
				int cheat;
				if((cheat = this.matchCheatCode()) >= 0) {
					if(cheat == 0) {
						this.bossDefeated = true;
					} else if(cheat == 1) {
						this.gameWon = true;
					} else if(cheat == 2) {
						this.playerLives = 1;
					} else if(cheat == 3) {
						this.playerLives = 2;
					}
				}
				
				// -1 and -2 move the cursor, wrapping over five entries. -5 or -6 selects.
				if(this.lastKey == -1) {
					--this.cursorIndex;
					if(this.cursorIndex < 0) {
						this.cursorIndex = 4;
					}
				} else if(this.lastKey == -2) {
					++this.cursorIndex;
					if(this.cursorIndex > 4) {
						this.cursorIndex = 0;
					}
				} else if(this.lastKey == -6 || this.lastKey == -5) {
					switch(this.cursorIndex) {
						case 0:
							this.clearPools();
							this.attackCooldown = 0;
							this.lives = 3;
							this.bonusCount = 0;
							this.enemyCount = 0;
							this.bonusLives = 2;
							
							for(int slot = 0; slot < 4; ++slot) {
								this.frames[slot] = null;
							}
							
							this.currentState = 6;
							this.cursorIndex = 0;
							this.deathCounter = 0;
							break;
						case 1:
							this.pushState(20);
							this.cursorIndex = 0;
							break;
						case 2:
							this.pushState(9);
							this.mapRow = 0;
							break;
						case 3:
							this.pushState(8);
							this.mapRow = 0;
							break;
						case 4:
							this.active = false;
					}
				}
				
				++this.deathCounter;
				break;
			case 3:
				// The level tune is restarted every 16 frames whenever getState() reports it not
				// playing.
				if((this.frameCount & 15) == 0 && this.soundOn && this.sounds[this.levelIndex].getState() != 0) {
					this.sounds[this.levelIndex].play(1);
				}
				
				this.updateInput();
				this.updateScroll();
				this.updatePlayer();
				this.updateProjectiles();
				if(this.selection == 2) {
					this.updateSprites();
				}
				
				this.updateEnemies();
				this.updateBullets();
				this.updateTreasures();
				this.updateSprites2();
				break;
			case 6:
				if(this.lastKey == -4) {
					++this.selection;
					if(this.selection > 2) {
						this.selection = 0;
					}
				} else if(this.lastKey == -3) {
					--this.selection;
					if(this.selection < 0) {
						this.selection = 2;
					}
				} else if(this.lastKey == -6 || this.lastKey == -5) {
					this.confirmed = true;
					// Each character owns two frames, so selection 2 uses frameBase + 4.
					this.player.baseFrame = this.selection << 1;
					this.player.setup((this.selection << 1) + frameBase, 0, 0, 0, 0, this.frameIndices[this.selection]);
					this.lastTick = 15;
					this.currentState = 15;
				} else if(this.lastKey == -7) {
					this.startNewRound();
				}
				break;
			case 7:
				if(this.lastKey == -1) {
					--this.cursorIndex;
					if(this.cursorIndex < 0) {
						this.cursorIndex = 4;
					}
				} else if(this.lastKey == -2) {
					++this.cursorIndex;
					if(this.cursorIndex > 4) {
						this.cursorIndex = 0;
					}
				} else if(this.lastKey == -6 || this.lastKey == -5) {
					switch(this.cursorIndex) {
						case 0:
							this.popState();
							this.switchMode(4);
							break;
						case 1:
							this.pushState(19);
							break;
						case 2:
							this.pushState(9);
							this.mapRow = 0;
							break;
						case 3:
							this.pushState(8);
							this.mapRow = 0;
							break;
						case 4:
							this.popState();
							this.sounds[this.levelIndex].stop();
							this.startNewRound();
					}
				} else if(this.lastKey == -7) {
					this.popState();
					this.switchMode(4);
				}
				break;
			case 8:
				if(this.lastKey == -2) {
					if(this.mapRow < this.lastLineCount - 1) {
						++this.mapRow;
					}
				} else if(this.lastKey == -1) {
					if(this.mapRow > 0) {
						--this.mapRow;
					}
				} else if(this.lastKey != 0) {
					this.switchMode(-1);
					this.popState();
				}
				break;
			case 9:
				if(this.lastKey == -2) {
					if(this.mapRow < this.lastLineCount - 1) {
						++this.mapRow;
					}
				} else if(this.lastKey == -1) {
					if(this.mapRow > 0) {
						--this.mapRow;
					}
				} else if(this.lastKey != 0) {
					this.switchMode(-1);
					this.popState();
				}
				break;
			case 12:
				if((this.frameCount & 15) == 0 && this.soundOn && this.sounds[this.levelIndex].getState() != 0) {
					this.sounds[this.levelIndex].play(1);
				}
				
				// Input is read here only for levels whose scrollMode is 1.
				if(this.scrollMode[this.levelIndex] == 1) {
					this.updateInput();
				}
				
				this.updateScroll();
				this.updatePlayer();
				this.updateProjectiles();
				if(this.selection == 2) {
					this.updateSprites();
				}
				
				this.updateEnemies();
				this.updateBullets();
				this.updateTreasures();
				this.updateSprites2();
				this.updateFrame();
				if(this.bonusIndex > 0) {
					--this.bonusIndex;
				}
				break;
			case 13:
				// The game waits 16 ticks before saving the score and moving on. Level 3 is the
				// last and leads to the ending in state 14.
				if(this.deathCounter < 16) {
					++this.deathCounter;
				} else {
					this.saveHighScore();
					if(this.levelIndex == 3) {
						this.currentState = 14;
						this.direction = 0;
						this.spriteGroups[1][0].frameCount = 0;
					} else {
						this.loadLevel(this.levelIndex + 1);
						if(this.scrollMode[this.levelIndex] != 1) {
							this.currentState = 3;
						}
					}
				}
				break;
			case 14:
				this.updateIntro();
				// A key is accepted only after the sprite has crossed three times.
				if(this.direction > 2 && (this.lastKey == -6 || this.lastKey == -5)) {
					this.startNewRound();
				}
				break;
			case 15:
				// playerLives doubles as the starting level. Cheats 2 and 3 set it to 1 or 2, and
				// the normal path leaves it 0.
				this.loadLevel(this.playerLives);
				this.currentState = 3;
				this.lastTick = 3;
				if(this.scrollMode[this.playerLives] == 1) {
					this.currentState = 12;
				}
				break;
			case 16:
				if(this.lastKey == -6 || this.lastKey == -5) {
					this.startNewRound();
				}
				break;
			case 17:
			case 18:
				// fieldBottom counts down each tick. The fade starts at 14, and state 16 follows
				// once it reaches 0.
				if(this.fieldBottom == 14) {
					this.startFadeIn();
				} else if(this.fieldBottom <= 0) {
					this.currentState = 16;
				}
				
				--this.fieldBottom;
				break;
			case 19:
				// This screen has only the sound row, so the cursor is held at 0.
				this.cursorIndex = 0;
				if(this.lastKey == -3 || this.lastKey == -4) {
					this.soundOn = !this.soundOn;
					this.updateMusic(this.soundOn);
				} else if(this.lastKey == -7 || this.lastKey == -6 || this.lastKey == -5) {
					this.switchMode(-1);
					this.popState();
				}
				break;
			case 20:
				// Up and down toggle between the two rows. Left and right change the row under the
				// cursor, with difficulty wrapping over 0 to 2.
				if(this.lastKey != -1 && this.lastKey != -2) {
					if(this.lastKey != -3 && this.lastKey != -4) {
						if(this.lastKey == -7 || this.lastKey == -6 || this.lastKey == -5) {
							this.popState();
						}
					} else if(this.cursorIndex == 0) {
						this.soundOn = !this.soundOn;
						this.updateMusic(this.soundOn);
					} else if(this.lastKey == -4) {
						++this.difficulty;
						if(this.difficulty > 2) {
							this.difficulty = 0;
						}
					} else {
						--this.difficulty;
						if(this.difficulty < 0) {
							this.difficulty = 2;
						}
					}
				} else if(this.cursorIndex == 0) {
					this.cursorIndex = 1;
				} else {
					this.cursorIndex = 0;
				}
		}
		
		// Clearing lastKey makes each press act on one tick only.
		this.lastKey = 0;
		if(this.gameOver) {
			this.keyCode = 0;
			this.gameOver = false;
		}
		
		if(this.mapHeight2 != 0) {
			this.updateMapRows();
		}
		
	}
	
	private final void updateIntro() {
		int firstFrame = animBase + 4;
		int secondFrame = animBase + 5;
		int thirdFrame = animBase + 6;
		int[] introFrames = new int[]{firstFrame, secondFrame, thirdFrame};
		Sprite sprite;
		if((sprite = this.spriteGroups[1][0]).frameCount == 0) {
			if(this.direction <= 2) {
				// x is 4 minus half the width of frame animBase + deathCounter. The sprite then
				// moves 6 pixels per tick until it leaves mapHeight * 16 pixels.
				sprite.setup(introFrames[this.direction], 4 - paletteData[animBase + this.deathCounter] / 2, 72, 0, 0, 1);
			}
			
			sprite.paletteIndex = 1;
		} else if(sprite.isOutside(this.mapHeight << 4)) {
			sprite.frameCount = 0;
			// direction counts finished passes. Past 2, no new frame is set.
			++this.direction;
		} else {
			sprite.x += 6;
		}
	}
	
	private final void drawCongratulations() {
		this.screenGraphics.setColor(0);
		this.screenGraphics.fillRect(0, 0, 176, 208);
		Sprite sprite;
		(sprite = this.spriteGroups[1][0]).draw(this.directGraphics, this.scrollY);
		this.screenGraphics.setColor(16777215);
		this.drawText("Congratulations", 88, 104 - this.fontHeight - 6, 4);
		// The score shows on four of every eight frames.
		if((this.frameCount & 7) <= 3) {
			// Digits are 8 pixels wide, so a score of 1234 is 32 wide and starts at x 72.
			int textWidth = Integer.toString(this.enemyCount).length() * 8;
			this.drawNumber(this.enemyCount, 176 - textWidth >> 1, 108);
		}
		
		this.screenGraphics.drawImage(this.images[1], 1, 197, 0);
	}
	
	// The high score is kept as a little-endian int in record 1.
	private final void loadHighScore() {
		try {
			RecordStore store;
			try {
				byte[] record = (store = RecordStore.openRecordStore("hs_stg", false)).getRecord(1);
				// The bytes 0x10, 0x27, 0, 0 read as 10000.
				this.highScore = record[0] & 255 | (record[1] & 255) << 8 | (record[2] & 255) << 16 | (record[3] & 255) << 24;
			} catch (RecordStoreNotFoundException ex) {
				// A new store gets a zero record 1 so later setRecord(1) calls succeed. highScore
				// keeps its current field value.
				store = RecordStore.openRecordStore("hs_stg", true);
				byte[] empty = new byte[4];
				store.addRecord(empty, 0, empty.length);
			}
			
			store.closeRecordStore();
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
	}
	
	private final void saveHighScore() {
		// scores reached with cheats are not stored
		if(!this.gameWon && !this.bossDefeated && this.playerLives == 0) {
			if(this.enemyCount > this.highScore) {
				try {
					// The store is opened without create. loadHighScore has already made record 1
					// if the store was missing.
					RecordStore store = RecordStore.openRecordStore("hs_stg", false);
					byte[] record;
					(record = new byte[4])[0] = (byte)(this.enemyCount & 255);
					record[1] = (byte)(this.enemyCount >>> 8 & 255);
					record[2] = (byte)(this.enemyCount >>> 16 & 255);
					record[3] = (byte)(this.enemyCount >>> 24 & 255);
					store.setRecord(1, record, 0, record.length);
					store.closeRecordStore();
					this.highScore = this.enemyCount;
				} catch (Exception ex) {
					Exception error = ex;
					ex.printStackTrace();
				}
			}
		}
	}
	
	// Swaps the removed sprite with the last active one in its group.
	private void removeSprite(int group, int slot) {
		if(this.spriteCounts[group] <= 0) {
			return;
		}
		
		--this.spriteCounts[group];
		// Slot order is not kept: the last active sprite moves into the freed slot, so a caller
		// looping upward must check the same slot again. A slot at or past the count only shrinks
		// the count.
		if(slot < this.spriteCounts[group]) {
			Sprite removed = this.spriteGroups[group][slot];
			this.spriteGroups[group][slot] = this.spriteGroups[group][this.spriteCounts[group]];
			this.spriteGroups[group][this.spriteCounts[group]] = removed;
			// Group 8 has parallel effectSprites and effectValues arrays, which must move with it.
			if(group == 8 && this.spriteCounts[8] > slot) {
				this.effectSprites[slot] = this.effectSprites[this.spriteCounts[8]];
				this.effectValues[slot] = this.effectValues[this.spriteCounts[8]];
			}
		}
	}
	
	private void drawSpriteGroup(int group) {
		// Group 9 is hidden entirely while flashing2 is set.
		if(this.flashing2 && group == 9) {
			return;
		}
		
		// Sprites are drawn last to first, so lower slots end up on top. Sprites outside the
		// 144-pixel region at scrollY are skipped.
		for(int slot = this.spriteCounts[group] - 1; slot >= 0; --slot) {
			if(!this.spriteGroups[group][slot].isOutsideRegion(this.scrollY, 144)) {
				this.spriteGroups[group][slot].draw(this.directGraphics, this.scrollY);
			}
		}
		
	}
	
	private void drawPlayer() {
		this.player.draw(this.directGraphics, this.scrollY);
	}
	
	private void drawLayerSprites() {
		int slot;
		// kickTable rows give the draw order. With scrollMode 1 and dirty set, row 1 is read from
		// entry 9 on. Sprites with frameCount 0 are skipped.
		if(this.scrollMode[this.levelIndex] == 1 && this.dirty) {
			for(slot = 0; slot < this.spriteCounts[7]; ++slot) {
				if(this.spriteGroups[7][this.kickTable[1][slot + 9]].frameCount != 0 && !this.spriteGroups[7][this.kickTable[1][slot + 9]].isOutsideRegion(this.scrollY, 144)) {
					this.spriteGroups[7][this.kickTable[1][slot + 9]].draw(this.directGraphics, this.scrollY);
				}
			}
		} else {
			for(slot = 0; slot < this.spriteCounts[7]; ++slot) {
				if(this.spriteGroups[7][this.kickTable[this.scrollMode[this.levelIndex]][slot]].frameCount != 0 && !this.spriteGroups[7][this.kickTable[this.scrollMode[this.levelIndex]][slot]].isOutsideRegion(this.scrollY, 144)) {
					this.spriteGroups[7][this.kickTable[this.scrollMode[this.levelIndex]][slot]].draw(this.directGraphics, this.scrollY);
				}
			}
		}
	}
	
	private Sprite spawnEffect(int frame, int x, int y, int speedX, int speedY) {
		// Group 4 holds 20 sprites, but only 19 are handed out. When it is full this returns null,
		// and callers must check. The frame is counted from animFrame3.
		if(this.spriteCounts[4] < 19) {
			Sprite effect;
			(effect = this.spriteGroups[4][this.spriteCounts[4]]).setup(animFrame3 + frame, x, y, speedX, speedY, 0);
			effect.setCenter(x, y);
			effect.resetFrameCount();
			++this.spriteCounts[4];
			return effect;
		} else {
			System.out.println("out of effect");
			return null;
		}
	}
}
