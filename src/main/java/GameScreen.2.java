import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 메인 게임 화면 클래스 - 게임 루프의 핵심입니다.
 * GameCanvas를 상속받아 화면을 직접 제어합니다.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	/** 현재 스테이지 (0, 1, 2) */
	private int stage = 0;
	/** 스테이지별 플레이어 초기화 값 */
	private final int[] laneMaxHealth = { 15, 14, 13 };
	private final int[] laneFrameBase = { 3, 4, 5 };
	private boolean paused = false;

	private int actionCooldown = 0;
	private int level = 0;
	private int actionCode = 0;
	/** 키 상태 배열 */
	private boolean[] keyHeld = new boolean[4];

	/** 게임 상태 변수들 */
	private int phase;
	private int cursor;
	private Graphics graphics;
	private final Font font = Font.getFont(32, 0, 8);
	private final int fontHeight = font.getHeight();

	private int boardX;
	private int boardY;
	private boolean inputPending;
	private int stateTimer;
	private int levelIndex;
	private byte[] pixelData;
	private int dataOffset;
	private boolean gameOver;
	private Random random;
	private int frameCounter;
	private static int[] palette;
	public static short[] frameOffsetX;
	public static short[] frameOffsetY;
	private Image[] glyphImages;
	private int tickCount;
	private int difficulty;
	private boolean dirty;
	public static Image[] images;
	public static int[] frameIndexes;
	public static int hudX;
	public static int spriteBase;
	public static int boardWidth;
	public static int boardHeight;
	public static int ammoCount;
	public static int baseFrameCount;
	private int imageBase;
	public static Image[] overlayImages;
	public static short[] animData;
	public static short[] kickTableB;
	public static short[] animTable;
	public static int[] animIndexes;
	private int backgroundType;
	private int countdown;
	private Image background;
	private final int[] lineBuffer;
	private boolean clearingRows;
	private final int[] cursorPositions;
	private boolean soundOn;
	private byte musicTrack;
	private int bestScore;
	private Sprite[][] spriteGroups;
	private int[] groupCounts;
	private Sprite player;
	private int ammo2;
	private int fireTimer;
	private int deathTimer;
	private int ammo;
	private int clearColor;
	private int bossFacing;
	private int bombCount;
	private char[] textBuffer;
	private int itemCount;
	private Image[] hudImages;
	private Image[] buttonImages;
	private Image[] digitImages;
	private final int[] directions;
	private byte[] byteTable;
	private short[] pieceDataShort;
	private boolean[] columnFlags;
	private boolean[] cellFlags;
	private int mapHeight;
	private int cameraY;
	private int counter;
	private int comboCount;
	private int bufferMark;
	public static int[] scoreTable;
	private boolean[] collected;
	private int bonusScore;
	private int continues;
	private int finalMissionFlag;
	private boolean demoMode;
	private boolean musicRequested;
	private byte nextType;

	/**
	 * 메인 게임 루프
	 * 초기화 -> (update + render + 타이밍)을 반복
	 */
	public final void run() {
		initialize();
		fillAll();
		try {
			while (gameOver) {
				final long frameStart = System.currentTimeMillis();
				cursor = phase;
				++frameCounter;
				updateState();
				renderScreen();

				// 100ms 타이밍 유지 (약 10FPS)
				while (System.currentTimeMillis() - frameStart < 100L) {
					Thread.yield();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		CApp.exitApp();
	}

	/** 게임 초기화 */
	private void initialize() {
		for (int i = 0; i < 4; i++) {
			keyHeld[i] = false;
		}

		gameOver = true;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		graphics = getGraphics();
		graphics.setFont(font);
		showLoadProgress(0);
		loadHighScore();
		spriteGroups = new Sprite[10][];
		spriteGroups[0] = new Sprite[2];
		spriteGroups[3] = new Sprite[22];
		spriteGroups[1] = new Sprite[22];
		spriteGroups[2] = new Sprite[24];
		spriteGroups[4] = new Sprite[20];
		spriteGroups[5] = new Sprite[8];
		spriteGroups[7] = new Sprite[16];
		spriteGroups[6] = new Sprite[8];
		spriteGroups[8] = new Sprite[9];
		spriteGroups[9] = new Sprite[4];

		for (int group = 0; group < 10; ++group) {
			for (int slot = 0; slot < spriteGroups[group].length; ++slot) {
				if (group == 1) {
					spriteGroups[group][slot] = new Sprite(new int[5]);
				} else {
					spriteGroups[group][slot] = new Sprite(null);
				}
			}
		}

		spriteGroups[0][0] = new Sprite(new int[4]);

		for (int i = 0; i < 22; ++i) {
			collected[i] = false;
		}

		showLoadProgress(10);

		try {
			InputStream stream = this.getClass().getResourceAsStream("/i");
			palette = new int[256];

			for (int i = 0; i < 256; ++i) {
				palette[i] = -16777216 | readInt(stream);
			}

			showLoadProgress(25);
			loadGraphics(stream);
			showLoadProgress(65);
			stream.close();
			loadImages(0);
			showLoadProgress(85);
		} catch (Exception e) {
			;
		}

		player = spriteGroups[0][0];
		player.init(0, 0, 88, 0, 0, 1);
		groupCounts = new int[10];
		groupCounts[0] = 1;
		showLoadProgress(90);
		ammo2 = 3;
		showLoadProgress(100);
		soundOn = false;
		fillAll();
		fireTimer = 0;
		clearColor = 0;
		difficulty = 1;
		bonusScore = 0;
		phase = 0;
		dirty = false;
	}

	/** 0~255 범위의 난수 반환 */
	private final int nextRandomByte() {
		return random.nextInt() & 0xFF;
	}

	/** 옵션 메뉴 화면 그리기 */
	private void drawOptionsMenu(boolean modeEnabled) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(3, 40, 170, 96);
		drawText("Option", 88, 40, 4);
		drawText("Sound:", 88, 72, 1);
		graphics.drawString(dirty ? "On" : "Off", 88, 72, 0);

		if (!modeEnabled) {
			graphics.setColor(0xC0C0C0);
		}

		drawText("Mode:", 88, 104, 1);
		graphics.drawString(difficulty == 0 ? "easy" : (difficulty == 2 ? "hard" : "normal"), 88, 104, 0);
		graphics.drawImage(hudImages[2], 163, 220 - hudImages[1].getHeight(), 0);
		drawFrame(hudImages[3], 5, 40 + 32 * (comboCount + 1), 1);
	}

	/** 그래픽 데이터 로드 */
	private void loadGraphics(InputStream stream) throws Exception {
		hudX = 0;
		spriteBase = 6;
		int count = readShort(stream);
		imageBase = count;
		baseFrameCount = count;
		count += 5;
		images = new Image[count];
		frameOffsetX = new short[count];
		frameOffsetY = new short[count];
		boardWidth = readShort(stream);
		frameIndexes = new int[boardWidth * 4];

		for (int index = 0; index < boardWidth; ++index) {
			int paletteOffset = stream.read() << 4;
			int offsetX = stream.read() & 255;
			frameIndexes[index * 4 + 0] = stream.read() & 255;
			frameIndexes[index * 4 + 1] = stream.read() & 255;
			frameIndexes[index * 4 + 2] = stream.read() & 255;
			frameIndexes[index * 4 + 3] = stream.read() & 255;
			int width = stream.read() & 255;
			int height = stream.read() & 255;
			frameOffsetX[index] = (short) offsetX;
			frameOffsetY[index] = (short) height;
			int[] pixels = new int[width * height];
			decodeNibbleRow(stream, pixels, paletteOffset, 0, palette);
			images[index] = Image.createRGBImage(pixels, width, height, true);
		}

		showLoadProgress(40);
		int[] groupSizes = new int[3];

		for (int group = 0; group < 3; ++group) {
			groupSizes[group] = readShort(stream);
		}

		int imageIndex = boardWidth;

		for (int group = 0; group < 3; ++group) {
			for (int n = 0; n < groupSizes[group]; ++n) {
				int paletteOffset = stream.read() << 4;
				int offsetX = stream.read() & 255;
				int width = stream.read() & 255;
				int height = stream.read() & 255;
				frameOffsetX[imageIndex] = (short) offsetX;
				frameOffsetY[imageIndex] = (short) height;
				int[] pixels = new int[width * height];
				decodeNibbleRow(stream, pixels, paletteOffset, 0, palette);
				images[imageIndex] = Image.createRGBImage(pixels, width, height, true);
				++imageIndex;
			}
		}

		boardHeight = boardWidth + groupSizes[0];
		ammoCount = boardHeight + groupSizes[1];
	}

	/** 오버레이 이미지 로드 */
	private void loadOverlayImages(InputStream stream) throws Exception {
		short count;
		overlayImages = new Image[count = readShort(stream)];
		kickTableB = new short[count];
		animTable = new short[count];
		animData = new short[count];
		animIndexes = new int[count * 4];

		for (int index = 0; index < count; ++index) {
			int paletteOffset = stream.read() << 4;
			int offsetX = stream.read() & 255;
			animIndexes[index * 4 + 0] = stream.read() & 255;
			animIndexes[index * 4 + 1] = stream.read() & 255;
			animIndexes[index * 4 + 2] = stream.read() & 255;
			animIndexes[index * 4 + 3] = stream.read() & 255;
			int width = stream.read() & 255;
			int height = stream.read() & 255;
			animData[index] = (short) width;
			kickTableB[index] = (short) offsetX;
			animTable[index] = (short) height;
			int[] pixels = new int[width * height];
			decodeNibbleRow(stream, pixels, paletteOffset, 0, palette);
			overlayImages[index] = Image.createRGBImage(pixels, width, height, true);
		}
	}

	/** 4비트 픽셀 데이터 디코딩 */
	private static void decodeNibbleRow(final InputStream stream, final int[] pixels, final int paletteOffset,
			final int transparent, final int[] colors) throws IOException {
		for (int p = 0; p < pixels.length; p += 2) {
			int packed;
			int low;
			if ((low = (packed = stream.read() & 255) & 15) != 0) {
				pixels[p] = colors[paletteOffset + low];
			} else {
				pixels[p] = transparent;
			}

			int high;
			if ((high = packed >> 4 & 15) != 0) {
				pixels[p + 1] = colors[paletteOffset + high];
			} else {
				pixels[p + 1] = transparent;
			}
		}
	}

	/** 바이트 버퍼 디코딩 */
	private static void decodePaletteRow(final byte[] data, final int[] pixels, final int paletteOffset,
			final int transparent, final int[] colors) {
		for (int p = 0; p < 256; p += 2) {
			byte packed;
			int low;
			if ((low = (packed = data[p >> 1]) & 15) != 0) {
				pixels[p] = colors[paletteOffset + low];
			} else {
				pixels[p] = transparent;
			}

			int high;
			if ((high = packed >> 4 & 15) != 0) {
				pixels[p + 1] = colors[paletteOffset + high];
			} else {
				pixels[p + 1] = transparent;
			}
		}
	}

	/** 글리프 이미지 로드 */
	private void loadGlyphImages(InputStream stream, int[] paletteOffsets) throws Exception {
		int count = stream.read() & 255;
		glyphImages = new Image[count];
		int[] pixels = new int[256];
		byte[] data = new byte[256];

		for (int index = 0; index < count; ++index) {
			for (int b = 0; b < 128; ++b) {
				data[b] = (byte) stream.read();
			}

			if (paletteOffsets[index] >= 0) {
				decodePaletteRow(data, pixels, paletteOffsets[index], tickCount, palette);
				glyphImages[index] = Image.createRGBImage(pixels, 16, 16, false);
			}
		}
	}

	/** 단일 프레임 이미지 그리기 */
	private void drawFrame(Image image, int x, int y, int transformIndex) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), scoreTable[transformIndex], x, y, 0);
	}

	/** 스테이지 인트로 화면 그리기 */
	private void drawStageIntro(int step) {
		if (buttonImages == null) {
			try {
				loadImages(1);
			} catch (Exception e) {
				;
			}
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 352);

		for (int i = 0; i < 4; ++i) {
			graphics.drawImage(buttonImages[i], lineBuffer[i << 1], lineBuffer[(i << 1) + 1], 0);
		}

		graphics.setColor(0xFFFFFF);
		if (step > 12 && step < 15) {
			graphics.drawLine(0, 45, (step - 12) * 43, 45);
		} else if (step >= 15) {
			graphics.drawLine(0, 45, 134, 45);
		}

		graphics.drawImage(buttonImages[4], 80, 55, 0);
		if (step > 8 && clearingRows) {
			int slideX = 176 - (step - 8 << 6);
			graphics.drawImage(buttonImages[9], slideX > 1 ? slideX : 1, 5, 0);
			if (slideX < 1) {
				clearingRows = false;
				phase = 2;
			}
		} else if (!clearingRows) {
			graphics.drawImage(buttonImages[10], 1, 5, 0);
			switch (step & '\u000f') {
			case 0:
				graphics.drawImage(buttonImages[5], 7, 6, 0);
				break;
			case 1:
				graphics.drawImage(buttonImages[6], 30, 6, 0);
				break;
			case 2:
				graphics.drawImage(buttonImages[7], 54, 6, 0);
			}

			if ((step & 7) < 4) {
				graphics.drawImage(buttonImages[8], 0, 4, 0);
			}
		}
	}

	/** 클립, 색상, 선 설정 저장 */
	private final int[] saveClip() {
		int[] state = new int[6];
		state[0] = graphics.getClipX();
		state[1] = graphics.getClipY();
		state[2] = graphics.getClipWidth();
		state[3] = graphics.getClipHeight();
		state[4] = graphics.getColor();
		state[5] = graphics.getStrokeStyle();
		return state;
	}

	/** 클립, 색상, 선 설정 복원 */
	private void restoreClip(final int[] state) {
		graphics.setClip(state[0], state[1], state[2], state[3]);
		graphics.setColor(state[4]);
		graphics.setStrokeStyle(state[5]);
	}

	/** 메뉴 커서 그리기 (깜박이는 모서리 표시) */
	private void drawMenuCursor() {
		graphics.drawRegion(hudImages[6], 0, 0, hudImages[6].getWidth(), hudImages[6].getHeight() - 18, 0, 58, 93, 0);
		graphics.setColor(11189213);
		if ((frameCounter & 3) < 2) {
			graphics.drawLine(cursorPositions[comboCount << 2], cursorPositions[(comboCount << 2) + 1],
					cursorPositions[comboCount << 2] + 8, cursorPositions[(comboCount << 2) + 1]);
			graphics.drawLine(cursorPositions[comboCount << 2], cursorPositions[(comboCount << 2) + 1],
					cursorPositions[comboCount << 2], cursorPositions[(comboCount << 2) + 1] + 4);
			graphics.drawLine(cursorPositions[(comboCount << 2) + 2], cursorPositions[(comboCount << 2) + 3],
					cursorPositions[(comboCount << 2) + 2] - 8, cursorPositions[(comboCount << 2) + 3]);
			graphics.drawLine(cursorPositions[(comboCount << 2) + 2], cursorPositions[(comboCount << 2) + 3],
					cursorPositions[(comboCount << 2) + 2], cursorPositions[(comboCount << 2) + 3] - 4);
		} else {
			graphics.drawLine(cursorPositions[comboCount << 2] - 1, cursorPositions[(comboCount << 2) + 1] - 1,
					cursorPositions[comboCount << 2] + 8 - 1, cursorPositions[(comboCount << 2) + 1] - 1);
			graphics.drawLine(cursorPositions[comboCount << 2] - 1, cursorPositions[(comboCount << 2) + 1] - 1,
					cursorPositions[comboCount << 2] - 1, cursorPositions[(comboCount << 2) + 1] - 1 + 4);
			graphics.drawLine(cursorPositions[(comboCount << 2) + 2] + 1, cursorPositions[(comboCount << 2) + 3] + 1,
					cursorPositions[(comboCount << 2) + 2] - 8 + 1, cursorPositions[(comboCount << 2) + 3] + 1);
			graphics.drawLine(cursorPositions[(comboCount << 2) + 2] + 1, cursorPositions[(comboCount << 2) + 3] + 1,
					cursorPositions[(comboCount << 2) + 2] + 1, cursorPositions[(comboCount << 2) + 3] - 4 + 1);
		}

		graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
	}

	/** 게임 상태 재설정 (메뉴로 돌아가기) */
	private final void resetGame() {
		fireTimer = 0;
		bossFacing = 0;
		overlayImages = null;
		kickTableB = null;
		animTable = null;
		animData = null;
		animIndexes = null;
		columnFlags = null;
		byteTable = null;
		pieceDataShort = null;
		cellFlags = null;

		for (int i = 0; i < 5; ++i) {
			images[imageBase + i] = null;
		}

		glyphImages = null;
		textBuffer = null;
		System.gc();
		phase = 1;
		cursor = 1;
		clearingRows = true;
		cameraY = 0;
		stopMusic();
		stateTimer = 0;
		comboCount = 0;
		actionCode = 0;
		level = 0;
		player.colorIndex = 0;
	}

	/** 게임 상태 업데이트 */
	private void updateState() {
		switch (phase) {
		case 0:
			if (isIdle()) {
				if (!soundOn) {
					soundOn = true;
					countdown = 10;
				} else {
					if (countdown == 0) {
						emptyAll();
						countdown = -1;
						break;
					}

					if (countdown > 0) {
						--countdown;
						break;
					}

					backgroundType++;
					background = null;
					System.gc();

					if (backgroundType >= 3) {
						phase = 1;
						break;
					}

					soundOn = false;
					fillAll();
				}
			} else if (!soundOn && background == null) {
				try {
					background = Image.createImage(new StringBuffer("/l").append(backgroundType).append(".png")
							.toString());
				} catch (Exception e) {
					;
				}
			}
			break;
		case 1:
			demoMode = false;
			musicRequested = false;
			nextType = 0;
			++stateTimer;
			break;
		case 2:
			int input;
			if ((input = pollInput()) >= 0) {
				if (input == 0) {
					demoMode = true;
				} else if (input == 1) {
					musicRequested = true;
				} else if (input == 2) {
					nextType = 1;
				} else if (input == 3) {
					nextType = 2;
				}
			}

			if (boardY == -1) {
				--comboCount;
				if (comboCount < 0) {
					comboCount = 4;
				}
			} else if (boardY == -2) {
				++comboCount;
				if (comboCount > 4) {
					comboCount = 0;
				}
			} else if (boardY == -6) {
				switch (comboCount) {
				case 0:
					clearSprites();
					fireTimer = 0;
					ammo2 = 3;
					ammo = 0;
					bonusScore %= 100;
					continues = 2;
					background = null;
					phase = 6;
					comboCount = 0;
					stateTimer = 0;
					break;
				case 1:
					pushState(20);
					comboCount = 0;
					break;
				case 2:
					pushState(9);
					bufferMark = 0;
					break;
				case 3:
					pushState(8);
					bufferMark = 0;
					break;
				case 4:
					gameOver = false;
				}
			}

			++stateTimer;
			break;
		case 3:
			runScript();
			updateScroll();
			updatePlayer();
			resolveCollisions();
			if (stage == 2) {
				updateTurrets();
			}
			updateShots();
			updateEffects();
			updateEnemies();
			updateSprites();
			break;
		case 6:
			if (boardY == -4) {
				++stage;
				if (stage > 2) {
					stage = 0;
				}
			} else if (boardY == -3) {
				--stage;
				if (stage < 0) {
					stage = 2;
				}
			} else if (boardY == -6) {
				graphics.drawImage(digitImages[1], 25 + (digitImages[12].getWidth() + 2) * stage,
						50, 0);
				player.imageIndex = stage << 1;
				player.init((stage << 1) + hudX, 0, 0, 0, 0, laneMaxHealth[stage]);
				cursor = 15;
				phase = 15;
			} else if (boardY == -7) {
				resetGame();
			}
			break;
		case 7:
			if (boardY == -1) {
				--comboCount;
				if (comboCount < 0) {
					comboCount = 4;
				}
			} else if (boardY == -2) {
				++comboCount;
				if (comboCount > 4) {
					comboCount = 0;
				}
			} else if (boardY == -6) {
				switch (comboCount) {
				case 0:
					popState();
					markDirty(4);
					break;
				case 1:
					pushState(19);
					break;
				case 2:
					pushState(9);
					bufferMark = 0;
					break;
				case 3:
					pushState(8);
					bufferMark = 0;
					break;
				case 4:
					resetGame();
				}
			} else if (boardY == -7) {
				popState();
				markDirty(4);
			}
			break;
		case 8:
			if (boardY != 0) {
				markDirty(-1);
				popState();
			}
			break;
		case 9:
			if (boardY == -2) {
				if (bufferMark < itemCount - 1) {
					++bufferMark;
				}
			} else if (boardY == -1) {
				if (bufferMark > 0) {
					--bufferMark;
				}
			} else if (boardY != 0) {
				markDirty(-1);
				popState();
			}
			break;
		case 12:
			if (directions[levelIndex] == 1) {
				runScript();
			}
			updateScroll();
			updatePlayer();
			resolveCollisions();
			if (stage == 2) {
				updateTurrets();
			}
			updateShots();
			updateEffects();
			updateEnemies();
			updateSprites();
			updateFrame();
			if (finalMissionFlag > 0) {
				--finalMissionFlag;
			}
			break;
		case 13:
			if (stateTimer < 16) {
				++stateTimer;
			} else {
				stopMusic();
				saveHighScore();
				if (levelIndex == 3) {
					phase = 14;
					musicTrack = 0;
					spriteGroups[1][0].frameCount = 0;
				} else {
					loadLevel(levelIndex + 1);
					if (directions[levelIndex] != 1) {
						phase = 3;
					}
				}
			}
			break;
		case 14:
			updateIntro();
			if (musicTrack > 2 && boardY == -6) {
				resetGame();
			}
			break;
		case 15:
			loadLevel(nextType);
			phase = 3;
			if (directions[nextType] == 1) {
				phase = 12;
			}
			break;
		case 16:
			if (boardY == -6) {
				stopMusic();
				resetGame();
			}
			break;
		case 17:
		case 18:
			if (deathTimer == 14) {
				emptyAll();
			} else if (deathTimer <= 0) {
				phase = 16;
			}
			--deathTimer;
			break;
		case 19:
			comboCount = 0;
			if (boardY != -3 && boardY != -4) {
				if (boardY == -7 || boardY == -6) {
					markDirty(-1);
					popState();
				}
			} else {
				dirty = !dirty;
				setMusicPlaying(dirty);
			}
			break;
		case 20:
			if (boardY != -1 && boardY != -2) {
				if (boardY != -3 && boardY != -4) {
					if (boardY == -7 || boardY == -6) {
						popState();
					}
				} else if (comboCount == 0) {
					dirty = !dirty;
					setMusicPlaying(dirty);
				} else if (boardY == -4) {
					++difficulty;
					if (difficulty > 2) {
						difficulty = 0;
					}
				} else {
					--difficulty;
					if (difficulty < 0) {
						difficulty = 2;
					}
				}
			} else if (comboCount == 0) {
				comboCount = 1;
			} else {
				comboCount = 0;
			}
		}

		boardY = 0;
		if (inputPending) {
			boardX = 0;
			inputPending = false;
		}

		if (counter != 0) {
			resetCounter();
		}
	}

	/** 엔딩 화면 스프라이트 업데이트 */
	private final void updateIntro() {
		int[] frames = new int[] { spriteBase + 4, spriteBase + 5, spriteBase + 6 };
		Sprite sprite;
		if ((sprite = spriteGroups[1][0]).frameCount == 0) {
			if (musicTrack <= 2) {
				sprite.init(frames[musicTrack],
						4 - images[spriteBase + stateTimer].getWidth() / 2, 88, 0, 0, 1);
			}

			sprite.colorIndex = 1;
		} else if (sprite.isOffScreen(mapHeight << 4)) {
			sprite.frameCount = 0;
			++musicTrack;
		} else {
			sprite.x += 6;
		}
	}

	/** 축하 화면 그리기 */
	private final void drawCongratulations() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		drawWaves();
		Sprite sprite;
		(sprite = spriteGroups[1][0]).draw(graphics, cameraY);
		graphics.setColor(0xFFFFFF);
		drawText("Congratulations", 88, 110 - fontHeight - 6, 4);
		if ((frameCounter & 7) <= 3) {
			int textWidth = String.valueOf(bonusScore).length() * 8;
			drawNumber(bonusScore, 176 - textWidth >> 1, 114);
		}

		graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
	}

	/** RMS에서 최고 점수 로드 */
	private final void loadHighScore() {
		try {
			RecordStore store;
			try {
				byte[] record = (store = RecordStore.openRecordStore("hs_stg", false)).getRecord(1);
				bestScore = record[0] & 255 | (record[1] & 255) << 8 | (record[2] & 255) << 16 | (record[3] & 255) << 24;
			} catch (RecordStoreNotFoundException e) {
				store = RecordStore.openRecordStore("hs_stg", true);
				byte[] empty = new byte[4];
				store.addRecord(empty, 0, empty.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			;
		}
	}

}
