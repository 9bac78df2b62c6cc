import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 메인 게임 화면 클래스 - 게임 루프의 핵심입니다.
 * GameCanvas를 상속받아 화면을 직접 제어합니다.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /** 현재 스테이지 (0, 1, 2) */
    private int body = 0;
    /** 스테이지별 플레이어 초기화 값 */
    private final int[] maxHealth = { 15, 14, 13 };
    private final int[] shotDamage = { 3, 4, 5 };
    private boolean healthChanged = false;

    private int toggleCooldown = 0;
    private int fireMode = 0;
    private int backFire = 0;
    /** 키 상태 배열 */
    private boolean[] keyHeld = new boolean[4];

    /** 게임 상태 변수들 */
    private int phase;
    private int shownPhase;
    private Graphics graphics;
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();

    private int heldKey;
    private int lastKey;
    private boolean keyWasReleased;
    private int stateTimer;
    private int levelIndex;
    private byte[] phaseStack;
    private int phaseDepth;
    private boolean running;
    private Random random;
    private int frameCounter;
    private static int[] palette;
    public static short[] frameWidths;
    public static short[] frameHeights;
    private Image[] tileImages;
    private int backgroundColor;
    private int difficulty;
    private boolean soundEnabled;
    public static Image[] images;
    public static int[] hitBoxes;
    public static int playerBase;
    public static int enemyBase;
    public static int sceneryBase;
    public static int bulletBase;
    public static int itemBase;
    public static int baseFrameCount;
    private int imageBase;
    public static Image[] overlayImages;
    public static short[] overlayImageWidths;
    public static short[] overlayFrameWidths;
    public static short[] overlayFrameHeights;
    public static int[] overlayHitBoxes;
    private int logoIndex;
    private int countdown;
    private Image logoImage;
    private final int[] titlePositions;
    private boolean titleSliding;
    private final int[] cursorPositions;
    private boolean logoShown;
    private byte endingStep;
    private int bestScore;
    private Sprite[][] spriteGroups;
    private int[] groupCounts;
    private Sprite player;
    private int bombs;
    private int bombTimer;
    private int deathTimer;
    private int powerLevel;
    private int flashColor;
    private int bossFacing;
    private int lungeSpeed;
    private char[] scriptData;
    private int lineCount;
    private Image[] hudImages;
    private Image[] titleImages;
    private Image[] bodySelectImages;
    private final int[] bossTypes;
    private byte[] tileMap;
    private short[] tileTransforms;
    private boolean[] solidTiles;
    private boolean[] walkableTiles;
    private int mapHeight;
    private int cameraY;
    private int cameraStep;
    private int menuIndex;
    private int scrollLine;
    public static int[] transforms;
    private boolean[] targeted;
    private int score;
    private int lives;
    private int finalMissionFlag;
    private boolean infiniteLives;
    private boolean infiniteBombs;
    private byte startMission;

    // Screen transition states
    private static final int FADE_IDLE = 0;
    private static final int FADE_OUT = 1;
    private static final int FADE_IN = 2;

    // Transition grid dimensions
    private static final int FADE_ROWS = 14;
    private static final int FULL_STEP = 4;
    private static final int EMPTY = 0;

    // Tile size
    private static final int TILE_SIZE = 16;

    // Screen transition state
    private int fadeState;

    // Per-row size of the transition squares (EMPTY to FULL_STEP)
    private byte[] fadeSteps = new byte[FADE_ROWS];
   private boolean controlsEnabled;
   private boolean bombFlash;
   private final int[][] groupOrder;
   private boolean altDrawOrder;
   private int invincibleTimer;
   private Sprite[] backShotsNew;
   private Sprite[] backShotsMid;
   private Sprite[] backShotsOld;
   private Sprite[] frontShotsNew;
   private Sprite[] frontShotsMid;
   private Sprite[] frontShotsOld;
   private final int[] bombDurations;
   private final int[] fireMasks;
   private final byte[][] shotPatterns;
   private final byte[][] laserPatterns;
   private final int[] directionVelocities;
   private int bossPhase;
   private Sprite[] linkedSprites;
   private Sprite[] partners;
   private int linkedCount;
   private final boolean[] hasBoss;
   private Sprite[] missileTargets;
   private int[] missileDirections;
	private Sprite bombCore;
	private final int[] burstPattern;
	private final byte[] windUpFrames;
	private final byte[] recoverFrames;
	private boolean firing;
	private boolean windingUp;
	private boolean recovering;
	private boolean armed;
	private final int[] angleTable;
	private int scrollSpeed;
   /** initial step*/
   private final int[] step = new int[]{1};
   private final int[] frameSequence; //frame sequence
   private int sequenceIndex; //index into the frame sequence
   private final int[] directionFrames, bulletPatterns; //frame and bullet tables per direction
   private byte[] enemyHealth;
   private int[] linkOffsetsX, linkOffsetsX2; //relative locations
   private int leftLinkOffsetY, rightLinkOffsetY, leftLinkOffsetY2; //vertical offsets of linked sprites
    private int rightLinkOffsetY2;
    private Sprite boss;
    private short[] enemyScores;
    private final int[] treasureTypes;
    private final int[][] bossPartTypes;
    private final int[][] bossPartHealth;
    private int bossTimer;
    private int secondBossFacing;
    private final int[] secondBossPartOffsets;
    private int bossVelocity;
    private boolean bossMoved;
    private int bossDirection;
    private boolean attackActive;
    private boolean endOfScroll;
    private int mapWidth;
    private int scrollOffset;
    private final int[] firstBossPartOffsets;
    private final int[] restingPartOffsets;
    private int attackIndex;
    private int attackStep;
    private int[][][][] attackScripts;
    private boolean shotArmed;
    private boolean attackFromLeft;
    private final int[] fireVelocities;
    private boolean lungeForward;
    private boolean lungeBack;
    private boolean lungeAccelerating;
    private int scriptPos;
    private int levelTicks;
    private int scriptTime;
    private final byte[] scrollSpeeds;
    public int cachedTextLength;
    private String cachedText;
    private final int lineHeight;
    private int[] lineStarts;
    private final int[] colorPalette;
    private int[] colorChanges;
    
    private final int[] cursorOffsets;
    
    public int pendingCount;
    private int loopLength;
    private int loopStart;
    private int rowStride;
    
    private InputStream midiStream;
    
    private Player midiPlayer;
    
    private int tileSize;
    
    private int loadProgress;
    
    private final byte[] waveRows;
    
    private short[] waveColumns;
    
    private final int[] waveColors;
    
    private int waveOffset;
    
    private int waveFlash;

    private final int[] previewPositions;
    private final int[] previewFrames;

    private final short[][] cheatCodes;
    private final short[] cheatBuffer;

    private final int[] previewColors;

    private byte cheatProgress;

    private boolean[] dirtyFlags;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        titlePositions = new int[]{117, 0, 151, 164, 117, 109, 0, 76};
        titleSliding = true;
        cursorPositions = new int[]{56, 91, 107, 109, 56, 110, 107, 128, 56, 129, 107, 147, 56, 148, 107, 165, 56, 167, 107, 184};
        cursorOffsets = new int[]{-2, -2, 47, 14, -2, 17, 47, 33, -2, 36, 47, 52, -2, 55, 47, 71, -2, 74, 47, 91};
        groupOrder = new int[][]{
                {0, 1, 2, 3, 4},
                {2, 3, 4, 0, 1, 5, 6, 7, 8, 2, 4, 0, 1, 3, 5, 6, 7, 8},
                {2, 0, 3, 7, 4, 1, 5, 6}};
        bombDurations = new int[]{39, 33, 28};
        fireMasks = new int[]{7, 3, 1};
        shotPatterns = new byte[][]{
                {7, 10, 0},
                {7, 8, -2, 7, 8, 2},
                {7, 10, 0, 10, 6, -4, 10, 6, 4}};
        laserPatterns = new byte[][]{
                {0, 0, 0},
                {0, 0, 3, 0, 0, -3},
                {0, 0, 0, 0, 0, 6, 0, 0, -6}};
        directionVelocities = new int[]{0, -16, 0, 16, -16, 0, 16, 0, -11, -11, 11, -11, 11, 11, -11, 11};
        burstPattern = new int[]{
                0, -6, 9, 6, 3, -5, 12, 0, 5, -3, 12, 0, 6, 0, 9, 0,
                5, 3, 12, 2, 3, 5, 12, 2, 0, 6, 9, 5, -3, 5, 12, 3,
                -5, 3, 12, 3, -6, 0, 9, 1, -5, -3, 12, 1, -3, -5, 12, 1};
        windUpFrames = new byte[]{0, 1, 0, 1, 0, 1, 2, 3};
        recoverFrames = new byte[]{3, 2, 1, 2, 1, 0};
        frameSequence = new int[]{1, 0, 2, 3, 2, 0};
        directionFrames = new int[]{2, 0, 3, 1, 3, 1, 2, 5, 3, 3, 3, 3, 2, 2, 3, 2, 3, 2, 2, 6, 3, 0, 3, 0};
        bulletPatterns = new int[]{
                5, 5, 0, -4, 6, 1, 3, -3, 6, 1, 3, -3, 5, 1, 4, 0,
                6, 3, 3, 3, 6, 3, 3, 3, 5, 4, 0, 4, 6, 2, -3, 3,
                6, 2, -3, 3, 5, 0, -4, 0, 6, 0, -3, -3, 6, 0, -3, -3};
        enemyHealth = new byte[]{20, 13, 10, 13, 13, 10, 10, 20, 12, 30, 25, 25};
        enemyScores = new short[]{100, 100, 200, 200, 200, 300, 500, 400, 100, 400, 500, 300};
        treasureTypes = new int[]{1, 4, 7, 8, 9};
        angleTable = new int[]{
                0, 6, 0, -7, 1, 0, 5, -5, 1, 0, 5, -5, 0, 0, 7, 0,
                1, 2, 5, 5, 1, 2, 5, 5, 0, 5, 0, 7, 1, 3, -5, 5,
                1, 3, -5, 5, 0, 1, -7, 0, 1, 1, -5, -5, 1, 1, -5, -5};
        bossPartTypes = new int[][]{
                {0, 1, 2, 3, 4},
                {8, 8, 9, 10, 11, 12, 12, 12, 12},
                {13, 14, 14, 15, 16, 17, 17, 18}};
        bossPartHealth = new int[][]{{-1, 80, 80, 80, -1}, {-1, -1, -1, 130, 80, 80, 80, 80, 80},
                {170, 120, 120, 80, 60, 110, 110, -1}};
        firstBossPartOffsets = new int[]{-24, 28, 7, 24, 37, 7, 30, 34, 70, 28, 41, 24, 25, 7, 22, 34};
        secondBossPartOffsets = new int[]{
                0, 22, 12, 13, 5, 11, 27, 12, 6, 3, 44, 3, 6, 30, 44, 30,
                0, 22, 6, 13, 27, 11, 13, 12, 40, 3, 2, 3, 40, 30, 2, 30};
        restingPartOffsets = new int[]{3, 23, -8, 22, -1, 25, 19, 2, -9, -6, 2, -7, 7, 15};
        fireVelocities = new int[]{-3, -3, -4, 0, -3, 3};
        linkedSprites = new Sprite[5];
        partners = new Sprite[5];
        linkOffsetsX = new int[]{-4, -3, 4, 4, 3};
        linkOffsetsX2 = new int[]{5, -4, -2, 3, 5};
        scrollSpeeds = new byte[]{0, 0, 0, 0, 1, 0, 2, 0, 2, 0, 4, 0, 4, 0, 8, 0};
        lineHeight = fontHeight + 2;
        colorPalette = new int[]{6305566, 32260, 255, 13516032, 9240762};
        hasBoss = new boolean[]{true, false, true, true};
        bossTypes = new int[]{0, -1, 1, 2};
        previewColors = new int[]{10095104, 12726784, 15358464, 13179, 23459, 2524107, 25856, 691456, 3323155};
        previewFrames = new int[]{0, 1, 1, 2, 2, 2, 7, 8, 8, 12, 9, 12, 13, 13, 14, 14, 15, 15};
        previewPositions = new int[]{60, 94, 76, 90, 76, 98, 100, 84, 100, 94, 100, 104, 60, 94, 76, 87, 76, 101, 100, 79, 100, 94,
                100, 109, 60, 87, 60, 97, 76, 84, 76, 104, 97, 85, 99, 113};
        cheatCodes = new short[][]{{49, 50, 49, 57}, {49, 57, 56, 50}, {49, 50, 50, 54}, {48, 55, 50, 51}};
        cheatBuffer = new short[4];
        phaseStack = new byte[16];
        targeted = new boolean[22];
        backShotsNew = new Sprite[3];
        backShotsMid = new Sprite[3];
        backShotsOld = new Sprite[3];
        frontShotsNew = new Sprite[3];
        frontShotsMid = new Sprite[3];
        frontShotsOld = new Sprite[3];
        bombCore = null;
        missileTargets = new Sprite[9];
        missileDirections = new int[9];
        leftLinkOffsetY = -6;
        rightLinkOffsetY = -9;
        leftLinkOffsetY2 = -8;
        rightLinkOffsetY2 = -11;
        cachedText = "";
        lineStarts = new int[100];
        colorChanges = new int[21];
        tileSize = 16;
        dirtyFlags = new boolean[6];
        waveRows = new byte[]{0, 2, 5, 9, 14, 20, 27, 35};
        waveColors = new int[]{0x000040, 0x000060, 0x000080, 0x0000A0, 0x0000C0, 0x0000E0, 0x0000FF, 0x4040FF, 0x8080FF};
        attackScripts = new int[][][][]{
                {
                        {{1, 0, -7, 18, 10, 0}, {7, 1, 7, 15}, {4, 0, 19, 2}},
                        {{1, 0, -7, 11, 14, 0}, {7, 2, 7, 15}, {4, 0, 19, 2}},
                        {{1, 0, -7, 18, 10, 0}, {7, 1, 7, 15}, {4, 0, 19, 2}},
                        {{1, 0, 3, 23, 14, 2}, {7, 0, 7, 15}, {4, 1, 19, 2}}
                },
                {
                        {{2, 0, -18, 17, 10, 0}},
                        {{2, 0, -18, 10, 14, 0}},
                        {{2, 0, -18, 17, 10, 0}},
                        {{2, 0, -8, 22, 14, 2}}
                },
                {
                        {{1, 0, -7, 18, 10, 0}, {7, 1, 7, 15}, {4, 0, 19, 2}},
                        {{1, 0, -15, 18}, {7, 1, 7, 15}, {4, 0, 19, 2}},
                        {{1, 0, -7, 18}, {7, 1, 7, 15}, {4, 0, 19, 2}},
                        {{1, 0, 3, 23, 14, 2}, {7, 0, 7, 15}, {4, 1, 19, 2}}
                },
                {
                        {{2, 0, -18, 17, 10, 0}},
                        {{2, 0, -26, 17}},
                        {{2, 0, -18, 17}},
                        {{2, 0, -8, 22, 14, 2}}
                },
                {
                        {{1, 0, -3, 27}},
                        {{1, 0, 3, 23}}
                },
                {
                        {{2, 0, -14, 26}},
                        {{2, 0, -8, 22}}
                }
        };
    }


    // Index remap table: entries 1 and 2 are swapped
    static {
        int[] table = new int[8];
        table[1] = 2;
        table[2] = 1;
        table[3] = 3;
        table[4] = 4;
        table[5] = 5;
        table[6] = 6;
        table[7] = 7;
        transforms = table;
    }

    private boolean isFadeIdle() {
        if (fadeState == FADE_IDLE) {
            return true;
        }
        return false;
    }

    // Cover the screen fully, then shrink the squares away
    private void startFadeOut() {
        for (int x = 0; x < FADE_ROWS; x++) {
            fadeSteps[x] = FULL_STEP;
        }
        fadeState = FADE_OUT;
    }

    // Clear the cover, then grow the squares until the screen is covered
    private void startFadeIn() {
        for (int x = 0; x < FADE_ROWS; x++) {
            fadeSteps[x] = EMPTY;
        }
        fadeState = FADE_IN;
    }

    // Animate and draw the screen transition
    private void updateFade() {
        if (isFadeIdle()) {
            return;
        }
        int[] clip = saveClip();
        graphics.setColor(0);
        if (fadeState == FADE_OUT) {
            // Shrink rows, each starting once the one below has shrunk enough
            for (int x = FADE_ROWS - 1; x >= 0; x--) {
                if (fadeSteps[x] != EMPTY) {
                    if (fadeSteps[x] < FULL_STEP) {
                        fadeSteps[x]--;
                    } else {
                        if (x == FADE_ROWS - 1 || fadeSteps[x + 1] < FULL_STEP - 1) {
                            fadeSteps[x]--;
                        }
                    }
                }
            }
            // Shrinking complete
            if (fadeSteps[0] == EMPTY) {
                fadeState = FADE_IDLE;
            }
        } else {
            // Grow rows, each starting once the one above has grown enough
            for (int x = 0; x < FADE_ROWS; x++) {
                if (fadeSteps[x] != FULL_STEP) {
                    if (fadeSteps[x] > EMPTY) {
                        fadeSteps[x]++;
                    } else {
                        if (x == 0 || fadeSteps[x - 1] > EMPTY + 1) {
                            fadeSteps[x]++;
                        }
                    }
                }
            }
            // Growing complete
            if (fadeSteps[FADE_ROWS - 1] == FULL_STEP) {
                fadeState = FADE_IDLE;
            }
        }
        // Draw a centred square in every cell of each row
        for (int row = FADE_ROWS - 1; row >= 0; row--) {
            if (fadeSteps[row] == EMPTY) {
                continue;
            }
            int size = fadeSteps[row] * TILE_SIZE / FULL_STEP;
            for (int x = 0; x < 176; x += TILE_SIZE) {
                graphics.fillRect(x + ((TILE_SIZE - size) >> 1), row * TILE_SIZE, size, size);
            }
        }
        restoreClip(clip);
    }

    // Push the current phase
    private void pushState(int newPhase) {
        phaseStack[phaseDepth++] = (byte) phase;
        phase = newPhase;
    }

    // Pop the previous phase
    private void popState() {
        phase = phaseStack[--phaseDepth];
    }

    /**
     * 메인 게임 루프
     * 초기화 -> (update + render + 타이밍)을 반복
     */
    public final void run() {
        initialize();
        startFadeOut();
        try {
            while (running) {
                final long frameStart = System.currentTimeMillis();
                shownPhase = phase;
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

        running = true;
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
            targeted[i] = false;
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
        bombs = 3;
        showLoadProgress(100);
        logoShown = false;
        startFadeOut();
        bombTimer = 0;
        flashColor = 0;
        difficulty = 1;
        score = 0;
        phase = 0;
        soundEnabled = false;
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
        graphics.drawString(soundEnabled ? "On" : "Off", 88, 72, 0);

        if (!modeEnabled) {
            graphics.setColor(0xC0C0C0);
        }

        drawText("Mode:", 88, 104, 1);
        graphics.drawString(difficulty == 0 ? "easy" : (difficulty == 2 ? "hard" : "normal"), 88, 104, 0);
        graphics.drawImage(hudImages[2], 163, 220 - hudImages[1].getHeight(), 0);
        drawTransformed(hudImages[3], 5, 40 + 32 * (menuIndex + 1), 1);
    }

    /** 그래픽 데이터 로드 */
    private void loadGraphics(InputStream stream) throws Exception {
        playerBase = 0;
        enemyBase = 6;
        int count = readShort(stream);
        imageBase = count;
        baseFrameCount = count;
        count += 5;
        images = new Image[count];
        frameWidths = new short[count];
        frameHeights = new short[count];
        sceneryBase = readShort(stream);
        hitBoxes = new int[sceneryBase * 4];

        for (int index = 0; index < sceneryBase; ++index) {
            int paletteOffset = stream.read() << 4;
            int frameWidth = stream.read() & 255;
            hitBoxes[index * 4 + 0] = stream.read() & 255;
            hitBoxes[index * 4 + 1] = stream.read() & 255;
            hitBoxes[index * 4 + 2] = stream.read() & 255;
            hitBoxes[index * 4 + 3] = stream.read() & 255;
            int width = stream.read() & 255;
            int height = stream.read() & 255;
            frameWidths[index] = (short) frameWidth;
            frameHeights[index] = (short) height;
            int[] pixels = new int[width * height];
            decodeNibbles(stream, pixels, paletteOffset, 0, palette);
            images[index] = Image.createRGBImage(pixels, width, height, true);
        }

        showLoadProgress(40);
        int[] groupSizes = new int[3];

        for (int group = 0; group < 3; ++group) {
            groupSizes[group] = readShort(stream);
        }

        int imageIndex = sceneryBase;

        for (int group = 0; group < 3; ++group) {
            for (int n = 0; n < groupSizes[group]; ++n) {
                int paletteOffset = stream.read() << 4;
                int frameWidth = stream.read() & 255;
                int width = stream.read() & 255;
                int height = stream.read() & 255;
                frameWidths[imageIndex] = (short) frameWidth;
                frameHeights[imageIndex] = (short) height;
                int[] pixels = new int[width * height];
                decodeNibbles(stream, pixels, paletteOffset, 0, palette);
                images[imageIndex] = Image.createRGBImage(pixels, width, height, true);
                ++imageIndex;
            }
        }

        bulletBase = sceneryBase + groupSizes[0];
        itemBase = bulletBase + groupSizes[1];
    }

    /** 오버레이 이미지 로드 */
    private void loadOverlayImages(InputStream stream) throws Exception {
        short count;
        overlayImages = new Image[count = readShort(stream)];
        overlayFrameWidths = new short[count];
        overlayFrameHeights = new short[count];
        overlayImageWidths = new short[count];
        overlayHitBoxes = new int[count * 4];

        for (int index = 0; index < count; ++index) {
            int paletteOffset = stream.read() << 4;
            int frameWidth = stream.read() & 255;
            overlayHitBoxes[index * 4 + 0] = stream.read() & 255;
            overlayHitBoxes[index * 4 + 1] = stream.read() & 255;
            overlayHitBoxes[index * 4 + 2] = stream.read() & 255;
            overlayHitBoxes[index * 4 + 3] = stream.read() & 255;
            int width = stream.read() & 255;
            int height = stream.read() & 255;
            overlayImageWidths[index] = (short) width;
            overlayFrameWidths[index] = (short) frameWidth;
            overlayFrameHeights[index] = (short) height;
            int[] pixels = new int[width * height];
            decodeNibbles(stream, pixels, paletteOffset, 0, palette);
            overlayImages[index] = Image.createRGBImage(pixels, width, height, true);
        }
    }

    /** 4비트 픽셀 데이터 디코딩 */
    private static void decodeNibbles(final InputStream stream, final int[] pixels, final int paletteOffset,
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
    private static void unpackNibbles(final byte[] data, final int[] pixels, final int paletteOffset,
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
    private void loadTileImages(InputStream stream, int[] paletteOffsets) throws Exception {
        int count = stream.read() & 255;
        tileImages = new Image[count];
        int[] pixels = new int[256];
        byte[] data = new byte[256];

        for (int index = 0; index < count; ++index) {
            for (int b = 0; b < 128; ++b) {
                data[b] = (byte) stream.read();
            }

            if (paletteOffsets[index] >= 0) {
                unpackNibbles(data, pixels, paletteOffsets[index], backgroundColor, palette);
                tileImages[index] = Image.createRGBImage(pixels, 16, 16, false);
            }
        }
    }

    /** 단일 프레임 이미지 그리기 */
    private void drawTransformed(Image image, int x, int y, int transformIndex) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transforms[transformIndex], x, y, 0);
    }

    /** 스테이지 인트로 화면 그리기 */
    private void drawTitle(int tick) {
        if (titleImages == null) {
            try {
                loadImages(1);
            } catch (Exception e) {
                ;
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 352);

        for (int i = 0; i < 4; ++i) {
            graphics.drawImage(titleImages[i], titlePositions[i << 1], titlePositions[(i << 1) + 1], 0);
        }

        graphics.setColor(0xFFFFFF);
        if (tick > 12 && tick < 15) {
            graphics.drawLine(0, 45, (tick - 12) * 43, 45);
        } else if (tick >= 15) {
            graphics.drawLine(0, 45, 134, 45);
        }

        graphics.drawImage(titleImages[4], 80, 55, 0);
        if (tick > 8 && titleSliding) {
            int slideX = 176 - (tick - 8 << 6);
            graphics.drawImage(titleImages[9], slideX > 1 ? slideX : 1, 5, 0);
            if (slideX < 1) {
                titleSliding = false;
                phase = 2;
            }
        } else if (!titleSliding) {
            graphics.drawImage(titleImages[10], 1, 5, 0);
            switch (tick & '\u000f') {
            case 0:
                graphics.drawImage(titleImages[5], 7, 6, 0);
                break;
            case 1:
                graphics.drawImage(titleImages[6], 30, 6, 0);
                break;
            case 2:
                graphics.drawImage(titleImages[7], 54, 6, 0);
            }

            if ((tick & 7) < 4) {
                graphics.drawImage(titleImages[8], 0, 4, 0);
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
            graphics.drawLine(cursorPositions[menuIndex << 2], cursorPositions[(menuIndex << 2) + 1],
                    cursorPositions[menuIndex << 2] + 8, cursorPositions[(menuIndex << 2) + 1]);
            graphics.drawLine(cursorPositions[menuIndex << 2], cursorPositions[(menuIndex << 2) + 1],
                    cursorPositions[menuIndex << 2], cursorPositions[(menuIndex << 2) + 1] + 4);
            graphics.drawLine(cursorPositions[(menuIndex << 2) + 2], cursorPositions[(menuIndex << 2) + 3],
                    cursorPositions[(menuIndex << 2) + 2] - 8, cursorPositions[(menuIndex << 2) + 3]);
            graphics.drawLine(cursorPositions[(menuIndex << 2) + 2], cursorPositions[(menuIndex << 2) + 3],
                    cursorPositions[(menuIndex << 2) + 2], cursorPositions[(menuIndex << 2) + 3] - 4);
        } else {
            graphics.drawLine(cursorPositions[menuIndex << 2] - 1, cursorPositions[(menuIndex << 2) + 1] - 1,
                    cursorPositions[menuIndex << 2] + 8 - 1, cursorPositions[(menuIndex << 2) + 1] - 1);
            graphics.drawLine(cursorPositions[menuIndex << 2] - 1, cursorPositions[(menuIndex << 2) + 1] - 1,
                    cursorPositions[menuIndex << 2] - 1, cursorPositions[(menuIndex << 2) + 1] - 1 + 4);
            graphics.drawLine(cursorPositions[(menuIndex << 2) + 2] + 1, cursorPositions[(menuIndex << 2) + 3] + 1,
                    cursorPositions[(menuIndex << 2) + 2] - 8 + 1, cursorPositions[(menuIndex << 2) + 3] + 1);
            graphics.drawLine(cursorPositions[(menuIndex << 2) + 2] + 1, cursorPositions[(menuIndex << 2) + 3] + 1,
                    cursorPositions[(menuIndex << 2) + 2] + 1, cursorPositions[(menuIndex << 2) + 3] - 4 + 1);
        }

        graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
    }

    /** 게임 상태 재설정 (메뉴로 돌아가기) */
    private final void returnToTitle() {
        bombTimer = 0;
        bossFacing = 0;
        overlayImages = null;
        overlayFrameWidths = null;
        overlayFrameHeights = null;
        overlayImageWidths = null;
        overlayHitBoxes = null;
        solidTiles = null;
        tileMap = null;
        tileTransforms = null;
        walkableTiles = null;

        for (int i = 0; i < 5; ++i) {
            images[imageBase + i] = null;
        }

        tileImages = null;
        scriptData = null;
        System.gc();
        phase = 1;
        shownPhase = 1;
        titleSliding = true;
        cameraY = 0;
        stopMusic();
        stateTimer = 0;
        menuIndex = 0;
        backFire = 0;
        fireMode = 0;
        player.transform = 0;
    }

    /** 게임 상태 업데이트 */
    private void updateState() {
        switch (phase) {
        case 0:
            if (isFadeIdle()) {
                if (!logoShown) {
                    logoShown = true;
                    countdown = 10;
                } else {
                    if (countdown == 0) {
                        startFadeIn();
                        countdown = -1;
                        break;
                    }

                    if (countdown > 0) {
                        --countdown;
                        break;
                    }

                    logoIndex++;
                    logoImage = null;
                    System.gc();

                    if (logoIndex >= 3) {
                        phase = 1;
                        break;
                    }

                    logoShown = false;
                    startFadeOut();
                }
            } else if (!logoShown && logoImage == null) {
                try {
                    logoImage = Image.createImage(new StringBuffer("/l").append(logoIndex).append(".png")
                            .toString());
                } catch (Exception e) {
                    ;
                }
            }
            break;
        case 1:
            infiniteLives = false;
            infiniteBombs = false;
            startMission = 0;
            ++stateTimer;
            break;
        case 2:
            int cheat;
            if ((cheat = checkCheatCode()) >= 0) {
                if (cheat == 0) {
                    infiniteLives = true;
                } else if (cheat == 1) {
                    infiniteBombs = true;
                } else if (cheat == 2) {
                    startMission = 1;
                } else if (cheat == 3) {
                    startMission = 2;
                }
            }

            if (lastKey == -1) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            } else if (lastKey == -2) {
                ++menuIndex;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            } else if (lastKey == -6) {
                switch (menuIndex) {
                case 0:
                    clearSprites();
                    bombTimer = 0;
                    bombs = 3;
                    powerLevel = 0;
                    score %= 100;
                    lives = 2;
                    logoImage = null;
                    phase = 6;
                    menuIndex = 0;
                    stateTimer = 0;
                    break;
                case 1:
                    pushState(20);
                    menuIndex = 0;
                    break;
                case 2:
                    pushState(9);
                    scrollLine = 0;
                    break;
                case 3:
                    pushState(8);
                    scrollLine = 0;
                    break;
                case 4:
                    running = false;
                }
            }

            ++stateTimer;
            break;
        case 3:
            runScript();
            updateScroll();
            updatePlayer();
            updateProjectiles();
            if (body == 2) {
                updateMissiles();
            }
            updateScenery();
            updateGates();
            updateTreasures();
            updateEnemies();
            break;
        case 6:
            if (lastKey == -4) {
                ++body;
                if (body > 2) {
                    body = 0;
                }
            } else if (lastKey == -3) {
                --body;
                if (body < 0) {
                    body = 2;
                }
            } else if (lastKey == -6) {
                graphics.drawImage(bodySelectImages[1], 25 + (bodySelectImages[12].getWidth() + 2) * body,
                        50, 0);
                player.type = body << 1;
                player.init((body << 1) + playerBase, 0, 0, 0, 0, maxHealth[body]);
                shownPhase = 15;
                phase = 15;
            } else if (lastKey == -7) {
                returnToTitle();
            }
            break;
        case 7:
            if (lastKey == -1) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            } else if (lastKey == -2) {
                ++menuIndex;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            } else if (lastKey == -6) {
                switch (menuIndex) {
                case 0:
                    popState();
                    markDirty(4);
                    break;
                case 1:
                    pushState(19);
                    break;
                case 2:
                    pushState(9);
                    scrollLine = 0;
                    break;
                case 3:
                    pushState(8);
                    scrollLine = 0;
                    break;
                case 4:
                    returnToTitle();
                }
            } else if (lastKey == -7) {
                popState();
                markDirty(4);
            }
            break;
        case 8:
            if (lastKey != 0) {
                markDirty(-1);
                popState();
            }
            break;
        case 9:
            if (lastKey == -2) {
                if (scrollLine < lineCount - 1) {
                    ++scrollLine;
                }
            } else if (lastKey == -1) {
                if (scrollLine > 0) {
                    --scrollLine;
                }
            } else if (lastKey != 0) {
                markDirty(-1);
                popState();
            }
            break;
        case 12:
            if (bossTypes[levelIndex] == 1) {
                runScript();
            }
            updateScroll();
            updatePlayer();
            updateProjectiles();
            if (body == 2) {
                updateMissiles();
            }
            updateScenery();
            updateGates();
            updateTreasures();
            updateEnemies();
            updateBoss();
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
                    endingStep = 0;
                    spriteGroups[1][0].frameCount = 0;
                } else {
                    loadLevel(levelIndex + 1);
                    if (bossTypes[levelIndex] != 1) {
                        phase = 3;
                    }
                }
            }
            break;
        case 14:
            updateEnding();
            if (endingStep > 2 && lastKey == -6) {
                returnToTitle();
            }
            break;
        case 15:
            loadLevel(startMission);
            phase = 3;
            if (bossTypes[startMission] == 1) {
                phase = 12;
            }
            break;
        case 16:
            if (lastKey == -6) {
                stopMusic();
                returnToTitle();
            }
            break;
        case 17:
        case 18:
            if (deathTimer == 14) {
                startFadeIn();
            } else if (deathTimer <= 0) {
                phase = 16;
            }
            --deathTimer;
            break;
        case 19:
            menuIndex = 0;
            if (lastKey != -3 && lastKey != -4) {
                if (lastKey == -7 || lastKey == -6) {
                    markDirty(-1);
                    popState();
                }
            } else {
                soundEnabled = !soundEnabled;
                setMusicPlaying(soundEnabled);
            }
            break;
        case 20:
            if (lastKey != -1 && lastKey != -2) {
                if (lastKey != -3 && lastKey != -4) {
                    if (lastKey == -7 || lastKey == -6) {
                        popState();
                    }
                } else if (menuIndex == 0) {
                    soundEnabled = !soundEnabled;
                    setMusicPlaying(soundEnabled);
                } else if (lastKey == -4) {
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
            } else if (menuIndex == 0) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
        }

        lastKey = 0;
        if (keyWasReleased) {
            heldKey = 0;
            keyWasReleased = false;
        }

        if (cameraStep != 0) {
            resetCameraStep();
        }
    }

    /** 엔딩 화면 스프라이트 업데이트 */
    private final void updateEnding() {
        int[] frames = new int[] { enemyBase + 4, enemyBase + 5, enemyBase + 6 };
        Sprite sprite;
        if ((sprite = spriteGroups[1][0]).frameCount == 0) {
            if (endingStep <= 2) {
                sprite.init(frames[endingStep],
                        4 - images[enemyBase + stateTimer].getWidth() / 2, 88, 0, 0, 1);
            }

            sprite.transform = 1;
        } else if (sprite.isOffScreen(mapHeight << 4)) {
            sprite.frameCount = 0;
            ++endingStep;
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
            int textWidth = String.valueOf(score).length() * 8;
            drawNumber(score, 176 - textWidth >> 1, 114);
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

   private final void saveHighScore() {
      if(this.infiniteBombs || this.infiniteLives || this.startMission != 0) {
         return;
      }

      if(this.score > this.bestScore) {
         try {
            RecordStore store = RecordStore.openRecordStore("hs_stg", false);
            // score stored little-endian in record 1
            byte[] bytes;
            (bytes = new byte[4])[0] = (byte)(this.score & 255);
            bytes[1] = (byte)(this.score >>> 8 & 255);
            bytes[2] = (byte)(this.score >>> 16 & 255);
            bytes[3] = (byte)(this.score >>> 24 & 255);
            try {
               store.setRecord(1, bytes, 0, bytes.length);
            } finally {
               store.closeRecordStore();
            }
            this.bestScore = this.score;
         } catch (Exception ignored) {
            ;
         }
      }
   }

   // Removes an entry by swapping it with the last live one of its group.
   private void removeSprite(int group, int index) {
      if (this.groupCounts[group] <= 0) {
         return;
      }

      --this.groupCounts[group];
      if (index < this.groupCounts[group]) {
         Sprite removed = this.spriteGroups[group][index];
         this.spriteGroups[group][index] = this.spriteGroups[group][this.groupCounts[group]];
         this.spriteGroups[group][this.groupCounts[group]] = removed;
         if (group == 8 && this.groupCounts[8] > index) {
            this.missileTargets[index] = this.missileTargets[this.groupCounts[8]];
            this.missileDirections[index] = this.missileDirections[this.groupCounts[8]];
         }
      }
   }

   private void drawGroup(int groupId) {
      if (this.bombFlash && groupId == 9) {
         return;
      }

      for (int i = this.groupCounts[groupId] - 1; i >= 0; --i) {
         if (!this.spriteGroups[groupId][i].isOffScreenWithOffset(this.cameraY, 176)) {
            this.spriteGroups[groupId][i].draw(this.graphics, this.cameraY);
         }
      }
   }

   private void drawPlayer() {
      this.player.draw(this.graphics, this.cameraY);
   }

   private void drawBossParts() {
      Sprite[] parts = this.spriteGroups[7];
      int count = this.groupCounts[7];
      int bossType = bossTypes[levelIndex];

      if (bossType == 1 && altDrawOrder) {
         int base = 9;
         for (int i = 0; i < count; ++i) {
            if (parts[groupOrder[1][i + base]].frameCount != 0 && !parts[groupOrder[1][i + base]].isOffScreenWithOffset(cameraY, 176)) {
               parts[groupOrder[1][i + base]].drawAlternate(graphics, cameraY);
            }
         }
      } else {
         for (int i = 0; i < count; ++i) {
            if (parts[groupOrder[bossType][i]].frameCount != 0 && !parts[groupOrder[bossType][i]].isOffScreenWithOffset(cameraY, 176)) {
               parts[groupOrder[bossType][i]].drawAlternate(graphics, cameraY);
            }
         }
      }
   }

   private Sprite spawnEffect(int frame, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[4] < 19) {
         (created = this.spriteGroups[4][this.groupCounts[4]]).init(sceneryBase + frame, x, y, vx, vy, 0);
         created.setCenter(x, y);
         created.syncFrameCount();
         ++this.groupCounts[4];
         return created;
      }
      System.out.println("out of effect");
      return null;
   }

   private Sprite spawnGate(int frame, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[9] < 3) {
         (created = this.spriteGroups[9][this.groupCounts[9]]).init(sceneryBase + frame, x, y, vx, vy, 0);
         created.setCenter(x, y);
         created.syncFrameCount();
         ++this.groupCounts[9];
         return created;
      }
      System.out.println("out of gate");
      return null;
   }

   private Sprite spawnEffect(int frame, Sprite source) {
      return this.spawnEffect(frame, source.getCenterX(), source.getCenterY(), source.dx, source.dy);
   }

   private void spawnTreasure(int frame, int x, int y, int vx, int vy) {
      if (this.groupCounts[5] < 7) {
         Sprite treasure = this.spriteGroups[5][this.groupCounts[5]];
         treasure.init(frame + itemBase - 1, x, y, vx, vy, 0);
         ++this.groupCounts[5];
      } else {
         System.out.println("out of treasure");
      }
   }

   private void updatePlayer() {
      if (this.player.frameCount <= -10000) {
         --this.deathTimer;
         if (this.deathTimer <= 0) {
            this.deathTimer = 18;
            if (this.phase == 12) {
               this.phase = 18;
            } else {
               this.phase = 17;
            }
            this.shownPhase = this.phase;
         }
         return;
      }

      if (this.toggleCooldown >= 0) {
         --this.toggleCooldown;
         if (this.toggleCooldown < 0) {
            this.toggleCooldown = 0;
         }
      }

      if (this.controlsEnabled && this.invincibleTimer <= 0) {
         if (this.isSolid(this.player.x + (this.player.width >> 1), this.player.y)) {
            this.spawnEffect(2, this.player.x + (this.player.width >> 1), this.player.y, 0, 0);
            --this.player.frameCount;
            if (this.player.y + this.player.height + 5 < this.mapHeight << 4) {
               this.player.y += 5;
            }
            this.healthChanged = true;
         } else if (this.isSolid(this.player.x + this.player.width, this.player.y + (this.player.height >> 1))) {
            this.spawnEffect(2, this.player.x + this.player.width, this.player.y + (this.player.height >> 1), 0, 0);
            --this.player.frameCount;
            if (this.player.x >= 5) {
               this.player.x -= 5;
            }
            this.healthChanged = true;
         } else if (this.isSolid(this.player.x + (this.player.width >> 1), this.player.y + this.player.height)) {
            this.spawnEffect(2, this.player.x + (this.player.width >> 1), this.player.y + this.player.height, 0, 0);
            --this.player.frameCount;
            if (this.player.y >= 5) {
               this.player.y -= 5;
            }
            this.healthChanged = true;
         } else if (this.isSolid(this.player.x, this.player.y + (this.player.height >> 1))) {
            this.spawnEffect(2, this.player.x, this.player.y + (this.player.height >> 1), 0, 0);
            --this.player.frameCount;
            if (this.player.x + this.player.width + 5 <= 176) {
               this.player.x += 5;
            }
            this.healthChanged = true;
         }
      }

      if (this.phase == 12 && this.bombTimer <= 0) {
         for (int i = this.groupCounts[7] - 1; i >= 0; --i) {
            if (this.spriteGroups[7][i].frameCount != 0 && this.spriteGroups[7][i].collidesWith(this.player)) {
               --this.player.frameCount;
               if (this.spriteGroups[7][i].frameCount > 0) {
                  this.damageBossPart(i, 1);
               }
               break;
            }
         }
      } else if (this.lastKey == 42) {
         this.phase = 12;
         if (this.hasBoss[this.levelIndex]) {
            this.loadBoss(0);
            return;
         }

         this.bossPhase = 8;
         if (this.fireMode == 1) {
            this.backFire = 0;
            this.fireMode = 0;
            this.player.init(this.body << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
            this.player.transform = 0;
            this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
         }
         return;
      }

      if (this.invincibleTimer > 0) {
         --this.invincibleTimer;
      }

      if (this.player.frameCount <= 0) {
         this.player.frameCount = 1;
         this.spawnEffect(0, this.player.getCenterX(), this.player.getCenterY(), 0, 0);
         if (this.lives <= 0) {
            this.player.frameCount = -10000;
            this.controlsEnabled = false;
            this.player.x = -40;
            this.player.y = this.cameraY + 176 >> 1;
            this.deathTimer = 24;
            if (this.score < 99999999) {
               this.addScore(1);
            }
            this.saveHighScore();
            return;
         }

         if (!this.infiniteLives) {
            --this.lives;
            this.markDirty(2);
         }

         this.bombs = 3;
         this.powerLevel = 0;
         this.invincibleTimer = 30;
         this.fireMode = 0;
         this.player.init((this.body << 1) + playerBase, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.maxHealth[this.body]);
         this.player.transform = 0;
         this.backFire = 0;
         this.player.setCenter(8, this.cameraY + 88);
      }

      if (this.controlsEnabled && this.lastKey == -6) {
         this.pushState(7);
         this.markDirty(4);
         this.menuIndex = 0;
         return;
      }

      int playerX = this.player.getCenterX();
      int playerY = this.player.getCenterY();
      if (this.bombTimer > 0) {
         if (this.body == 0) {
            switch (this.bombTimer) {
               case 30:
                  this.spawnEffect(baseFrameCount - sceneryBase, 196, 176 + this.cameraY - 35, -10, -10);
                  this.spawnEffect(baseFrameCount - sceneryBase + 4, 256, 176 + this.cameraY + 35, -10, -10);
                  this.spawnEffect(baseFrameCount - sceneryBase, 141, 176 + this.cameraY + 20, -10, -10);
                  this.spawnEffect(baseFrameCount - sceneryBase + 4, 191, 176 + this.cameraY + 80, -10, -10);
                  break;
               case 39:
                  this.spawnEffect(baseFrameCount - sceneryBase, 176, 176 + this.cameraY, -6, -6);
                  this.spawnEffect(baseFrameCount - sceneryBase + 4, 236, 176 + this.cameraY + 60, -6, -6);
                  break;
               default:
                  break;
            }
         } else if (this.body == 1) {
            if (this.bombTimer == this.bombDurations[1]) {
               this.spawnEffect(baseFrameCount - sceneryBase, 88, 88 + this.cameraY, 0, 0);
            }
         } else {
            int roll;
            if ((roll = this.nextRandomByte()) < 176) {
               this.spawnEffect(baseFrameCount - sceneryBase, roll, this.cameraY + 88, 0, 0);
            }
         }

         this.groupCounts[2] = 0;

         for (int i = this.groupCounts[1] - 1; i >= 0; --i) {
            Sprite enemy;
            if (!(enemy = this.spriteGroups[1][i]).isOffScreen(this.mapHeight << 4)) {
               if (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4) {
                  for (int j = 0; j < this.linkedCount; ++j) {
                     if (this.linkedSprites[j] == enemy) {
                        if (this.partners[j] != null) {
                           this.partners[j].frameCount -= 2;
                        } else {
                           enemy.frameCount -= 2;
                        }
                     }
                  }
                  continue;
               }
               enemy.frameCount -= 2;
            }
         }

         if (this.phase == 12) {
            for (int i = this.groupCounts[7] - 1; i >= 0; --i) {
               if (this.spriteGroups[7][i].frameCount != 0) {
                  this.damageBossPart(i, 1);
               }
            }
         }

         --this.bombTimer;
      }

      this.player.frame = 1;
      if (this.controlsEnabled) {
         if (this.lastKey == 53 && this.bombs > 0 && this.bombTimer <= 0) {
            if (!this.infiniteBombs) {
               --this.bombs;
               this.markDirty(1);
            }

            this.bombTimer = this.bombDurations[this.body];
         }

         if (this.keyHeld[0]) {
            if (this.player.y > 0) {
               if (this.fireMode == 0) {
                  this.player.y -= 6;
               } else {
                  this.player.y -= 5;
               }

               if (this.player.y < 0) {
                  this.player.y = 0;
               }
            }

            this.player.frame = 2;
         } else if (this.keyHeld[1]) {
            if (this.player.y + this.player.height < this.mapHeight << 4) {
               if (this.fireMode == 0) {
                  this.player.y += 6;
               } else {
                  this.player.y += 5;
               }

               if (this.player.y > (this.mapHeight << 4) - this.player.height) {
                  this.player.y = (this.mapHeight << 4) - this.player.height;
               }
            }

            this.player.frame = 0;
         }

         this.cameraY = ((this.mapHeight << 4) - 176) * this.player.y / ((this.mapHeight << 4) - this.player.height);
         if (this.keyHeld[2]) {
            if (this.fireMode == 0 && this.player.x > 6) {
               this.player.x -= 6;
            } else if (this.fireMode == 1 && this.player.x > 5) {
               this.player.x -= 5;
            }
         } else if (this.keyHeld[3]) {
            if (this.fireMode == 0 && this.player.x + this.player.width < 171) {
               this.player.x += 6;
            } else if (this.fireMode == 1 && this.player.x + this.player.width < 171) {
               this.player.x += 5;
            }
         }

         if (this.toggleCooldown == 0 && this.heldKey != 0) {
            if (this.fireMode == 1 && (this.heldKey == 51 || this.heldKey == 20)) {
               if (this.backFire == 0) {
                  this.backFire = 1;
                  this.player.transform = 1;
               } else {
                  this.backFire = 0;
                  this.player.transform = 0;
               }

               this.toggleCooldown = 15;
            } else if (this.heldKey == 57 || this.heldKey == 20) {
               if (this.fireMode == 0) {
                  this.fireMode = 1;
                  this.backFire = 0;
                  this.player.init((this.body << 1) + 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                  this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
                  this.toggleCooldown = 15;
               } else if (this.backFire == 0) {
                  this.fireMode = 0;
                  this.player.init(this.body << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                  this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
                  this.toggleCooldown = 15;
               }
            }
         }

         if (this.phase != 12 || this.bossPhase != 8) {
            switch (this.player.type) {
               case 0:
               case 1:
                  if ((this.frameCounter & 3) == 0) {
                     for (int i = this.powerLevel * 3; i >= 0; i -= 3) {
                        int slot = i / 3;
                        if (this.fireMode != 0 && this.backFire != 0) {
                           if (this.backShotsMid[slot] != null) {
                              this.backShotsOld[slot] = this.backShotsMid[slot];
                              this.backShotsOld[slot].init(this.backShotsMid[slot].type + 1, this.backShotsMid[slot].getCenterX(), this.backShotsMid[slot].getCenterY(), this.backShotsMid[slot].dx, this.backShotsMid[slot].dy, this.backShotsMid[slot].frameCount);
                           }

                           if (this.backShotsNew[slot] != null) {
                              this.backShotsMid[slot] = this.backShotsNew[slot];
                              this.backShotsMid[slot].init(this.backShotsNew[slot].type + 1, this.backShotsNew[slot].getCenterX(), this.backShotsNew[slot].getCenterY(), this.backShotsNew[slot].dx, this.backShotsNew[slot].dy, this.backShotsNew[slot].frameCount);
                           }

                           this.backShotsNew[slot] = this.spawnPlayerShot(0, playerX + this.laserPatterns[this.powerLevel][i + 1], playerY + this.laserPatterns[this.powerLevel][i + 2], -8, 0);
                           if (this.backShotsNew[slot] != null) {
                              this.backShotsNew[slot].transform = 1;
                           }
                        } else {
                           if (this.frontShotsMid[slot] != null) {
                              this.frontShotsOld[slot] = this.frontShotsMid[slot];
                              this.frontShotsOld[slot].init(this.frontShotsMid[slot].type + 1, this.frontShotsMid[slot].getCenterX(), this.frontShotsMid[slot].getCenterY(), this.frontShotsMid[slot].dx, this.frontShotsMid[slot].dy, this.frontShotsMid[slot].frameCount);
                           }

                           if (this.frontShotsNew[slot] != null) {
                              this.frontShotsMid[slot] = this.frontShotsNew[slot];
                              this.frontShotsMid[slot].init(this.frontShotsNew[slot].type + 1, this.frontShotsNew[slot].getCenterX(), this.frontShotsNew[slot].getCenterY(), this.frontShotsNew[slot].dx, this.frontShotsNew[slot].dy, this.frontShotsNew[slot].frameCount);
                           }

                           this.frontShotsNew[slot] = this.spawnPlayerShot(this.laserPatterns[this.powerLevel][i], playerX + this.laserPatterns[this.powerLevel][i + 1], playerY + this.laserPatterns[this.powerLevel][i + 2], 8, 0);
                           if (this.frontShotsNew[slot] != null) {
                              this.frontShotsNew[slot].transform = 0;
                           }
                        }
                     }
                     return;
                  }
                  break;
               case 2:
               case 3:
                  break;
               case 4:
               case 5:
                  if ((this.frameCounter & this.fireMasks[this.powerLevel]) == 0 && (this.powerLevel == 0 && (this.frameCounter & 7) == 0 || this.powerLevel > 0)) {
                     if (this.fireMode != 0 && this.backFire != 0) {
                        if (this.backShotsMid[0] != null) {
                           this.backShotsOld[0] = this.backShotsMid[0];
                           this.backShotsOld[0].init(15 + bulletBase, this.backShotsOld[0].getCenterX(), this.backShotsOld[0].getCenterY(), this.backShotsOld[0].dx, this.backShotsOld[0].dy, this.backShotsOld[0].frameCount);
                        }

                        if (this.backShotsNew[0] != null) {
                           this.backShotsMid[0] = this.backShotsNew[0];
                           this.backShotsMid[0].init(14 + bulletBase, this.backShotsMid[0].getCenterX(), this.backShotsMid[0].getCenterY(), this.backShotsMid[0].dx, this.backShotsMid[0].dy, this.backShotsMid[0].frameCount);
                        }

                        this.backShotsNew[0] = this.spawnMissile(13 + playerBase, playerX, playerY - 5, -8, 0);
                        if (this.backShotsNew[0] != null) {
                           Sprite target = this.findNearestTarget(this.player);
                           this.missileTargets[this.groupCounts[8] - 1] = target;
                           this.missileDirections[this.groupCounts[8] - 1] = 9;
                        }
                        return;
                     }

                     if (this.frontShotsMid[0] != null) {
                        this.frontShotsOld[0] = this.frontShotsMid[0];
                        this.frontShotsOld[0].init(15 + bulletBase, this.frontShotsMid[0].getCenterX(), this.frontShotsMid[0].getCenterY(), this.frontShotsMid[0].dx, this.frontShotsMid[0].dy, this.frontShotsMid[0].frameCount);
                     }

                     if (this.frontShotsNew[0] != null) {
                        this.frontShotsMid[0] = this.frontShotsNew[0];
                        this.frontShotsMid[0].init(14 + bulletBase, this.frontShotsMid[0].getCenterX(), this.frontShotsMid[0].getCenterY(), this.frontShotsMid[0].dx, this.frontShotsMid[0].dy, this.frontShotsMid[0].frameCount);
                     }

                     this.frontShotsNew[0] = this.spawnMissile(13 + playerBase, playerX, playerY - 5, 8, 0);
                     if (this.frontShotsNew[0] != null) {
                        Sprite target = this.findNearestTarget(this.player);
                        this.missileTargets[this.groupCounts[8] - 1] = target;
                        this.missileDirections[this.groupCounts[8] - 1] = 3;
                        return;
                     }
                  }
                  return;
               default:
                  return;
            }

            if ((this.frameCounter & 3) == 0) {
               for (int i = this.powerLevel * 3; i >= 0; i -= 3) {
                  int slot = i / 3;
                  if (this.fireMode != 0 && this.backFire != 0) {
                     if (this.backShotsMid[slot] != null) {
                        this.backShotsOld[slot] = this.backShotsMid[slot];
                        this.backShotsOld[slot].init(this.backShotsMid[slot].dx <= -8 ? 9 + bulletBase : 12 + bulletBase, this.backShotsMid[slot].getCenterX(), this.backShotsMid[slot].getCenterY(), this.backShotsMid[slot].dx, this.backShotsMid[slot].dy, this.backShotsMid[slot].frameCount);
                     }

                     if (this.backShotsNew[slot] != null) {
                        this.backShotsMid[slot] = this.backShotsNew[slot];
                        this.backShotsMid[slot].init(this.backShotsNew[slot].dx <= -8 ? 8 + bulletBase : 11 + bulletBase, this.backShotsNew[slot].getCenterX(), this.backShotsNew[slot].getCenterY(), this.backShotsNew[slot].dx, this.backShotsNew[slot].dy, this.backShotsNew[slot].frameCount);
                     }

                     this.backShotsNew[slot] = this.spawnPlayerShot(this.shotPatterns[this.powerLevel][i], playerX, playerY, -this.shotPatterns[this.powerLevel][i + 1], this.shotPatterns[this.powerLevel][i + 2]);
                     if (this.backShotsNew[slot] != null) {
                        if (this.powerLevel == 2 && this.backShotsNew[slot].dy > 0) {
                           this.backShotsNew[slot].transform = 3;
                        } else {
                           this.backShotsNew[slot].transform = 1;
                        }
                     }
                  } else {
                     if (this.frontShotsMid[slot] != null) {
                        this.frontShotsOld[slot] = this.frontShotsMid[slot];
                        this.frontShotsOld[slot].init(this.frontShotsMid[slot].dx >= 8 ? 9 + bulletBase : 12 + bulletBase, this.frontShotsMid[slot].getCenterX(), this.frontShotsMid[slot].getCenterY(), this.frontShotsMid[slot].dx, this.frontShotsMid[slot].dy, this.frontShotsMid[slot].frameCount);
                     }

                     if (this.frontShotsNew[slot] != null) {
                        this.frontShotsMid[slot] = this.frontShotsNew[slot];
                        this.frontShotsMid[slot].init(this.frontShotsNew[slot].dx >= 8 ? 8 + bulletBase : 11 + bulletBase, this.frontShotsNew[slot].getCenterX(), this.frontShotsNew[slot].getCenterY(), this.frontShotsNew[slot].dx, this.frontShotsNew[slot].dy, this.frontShotsNew[slot].frameCount);
                     }

                     this.frontShotsNew[slot] = this.spawnPlayerShot(this.shotPatterns[this.powerLevel][i], playerX, playerY, this.shotPatterns[this.powerLevel][i + 1], this.shotPatterns[this.powerLevel][i + 2]);
                     if (this.frontShotsNew[slot] != null) {
                        if (this.powerLevel == 2 && this.frontShotsNew[slot].dy > 0) {
                           this.frontShotsNew[slot].transform = 2;
                        } else {
                           this.frontShotsNew[slot].transform = 0;
                        }
                     }
                  }
               }
               return;
            }
         }
      }
   }

   private void clearSprites() {
      for(int i = 1; i < 10; ++i) {
         this.groupCounts[i] = 0;
      }

   }

   private final Sprite spawnEnemyBullet(int frame, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[2] < 23) {
         (created = this.spriteGroups[2][this.groupCounts[2]]).init(bulletBase + frame, x, y, vx, vy, 1);
         short imageW = frameWidths[bulletBase + frame];
         short imageH = frameHeights[bulletBase + frame];
         created.setBox(imageW >> 3, imageH >> 3, imageW - (imageW >> 2), imageH - (imageH >> 2));
         ++this.groupCounts[2];
         return created;
      }
      return null;
   }

   private final Sprite spawnMissile(int frame, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[8] < 8) {
         (created = this.spriteGroups[8][this.groupCounts[8]]).init(bulletBase + frame, x, y, vx, vy, 1);
         short imageW = frameWidths[bulletBase + frame];
         short imageH = frameHeights[bulletBase + frame];
         created.setBox(imageW >> 3, imageH >> 3, imageW - (imageW >> 2), imageH - (imageH >> 2));
         ++this.groupCounts[8];
         return created;
      }
      return null;
   }

   private final Sprite spawnPlayerShot(int frame, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[3] < 21) {
         (created = this.spriteGroups[3][this.groupCounts[3]]).type = bulletBase + frame;
         created.init(bulletBase + frame, x, y, vx, vy, this.shotDamage[this.body]);
         ++this.groupCounts[3];
         return created;
      }
      return null;
   }

   private final Sprite spawnEnemy(int imageOffset, int health, int x, int y, int dirIndex, int speedFactor) {
      Sprite created;
      if (this.groupCounts[1] < 21) {
         (created = this.spriteGroups[1][this.groupCounts[1]]).init(imageOffset + enemyBase, x, y, this.directionVelocities[dirIndex * 2] * speedFactor >> 4, this.directionVelocities[dirIndex * 2 + 1] * speedFactor >> 4, health);
         ++this.groupCounts[1];
         return created;
      }
      System.out.println("out of enemys");
      return null;
   }

    
    private void updateScenery() {
    	for (int index = groupCounts[4] - 1; index >= 0; --index) {
    		Sprite effect;
    		if (!(effect = spriteGroups[4][index]).isOffScreen(mapHeight << 4) && effect.frameCount > 0) {
	    		if (effect.type == sceneryBase + 3) {
	    			effect.x -= scrollSpeed;
	    			if (effect.x < 127) {
	    				effect.x = -100;
	    			} else if (effect.x < 129) {
	    				effect.frame = 2;
	    			} else if (effect.x < 132) {
	    				effect.frame = 1;
	    			}
	    		} else if (effect.type == sceneryBase + 1) {
	    			--effect.frameCount;
	    			effect.setCenter(player.getCenterX(), player.getCenterY());
	    			effect.nextFrame();
	    		} else if (body == 1 && bombTimer > 0 && (effect.type == baseFrameCount || effect.type == baseFrameCount + 1)) {
	    			int randomX;
	    			if (bombTimer > 17 && (bombTimer & 1) == 0) {
	    				randomX = nextRandomByte();
	    				int randomY = nextRandomByte();
	    				Sprite particle = spawnEffect(baseFrameCount - sceneryBase + 2, (randomX > 176) ? (randomX - 176) : randomX, (randomY > 176) ? (cameraY + randomY - 176) : (cameraY + randomY), 0, 0);
	    				if (particle != null && bombCore != null) {
	    					particle.setSpeedTowards(bombCore, randomX >> 3);
	    				}
	    			}
	    			if (bombTimer > 10 && effect.type == baseFrameCount) {
	    				effect.nextFrame();
	    				if (bombTimer == 31) {
	    					bombCore = spawnEffect(baseFrameCount - sceneryBase + 1, effect.getCenterX(), effect.getCenterY() - 10, 0, 0);
	    				}
	    			} else if (bombTimer == 10 && effect.type == baseFrameCount) {
	    				effect.frameCount = 0;
	    			}
	    			if (bombTimer > 14 && effect.type == baseFrameCount + 1) {
	    				if ((bombTimer & 3) < 2) {
	    					++effect.y;
	    				} else {
	    					--effect.y;
	    				}
	    			} else if (bombTimer < 15 && effect.type == baseFrameCount + 1) {
	    				if ((bombTimer & 1) == 0) {
	    					--effect.frameCount;
	    					effect.nextFrame();
	    				}
	    				if (bombTimer == 11) {
	    					// burst of 12 shots, four table entries per shot
	    					for (int i = 0; i < 12; ++i) {
	    						Sprite shot;
	    						if ((shot = spawnPlayerShot(burstPattern[(i << 2) + 2], bombCore.getCenterX(), bombCore.getCenterY(), burstPattern[i << 2], burstPattern[(i << 2) + 1])) != null) {
	    							shot.transform = burstPattern[(i << 2) + 3];
	    						}
	    					}
	    				}
	    			}
	    		} else if (body == 0 && bombTimer > 0 && effect.type >= baseFrameCount && effect.type < baseFrameCount + 4) {
	    			int nextFrame;
	    			if ((nextFrame = effect.type + 1) == baseFrameCount + 4) {
	    				nextFrame = baseFrameCount;
	    			}
	    			effect.init(nextFrame, effect.getCenterX(), effect.getCenterY(), effect.dx, effect.dy, 10);
	    			effect.move();
	    		} else {
	    			if (effect.type < baseFrameCount || body != 0) {
	    				--effect.frameCount;
	    			}
	    			effect.move();
	    			effect.nextFrame();
	    		}
    		} else if (effect.type == sceneryBase + 3 || (body == 0 && effect.type >= baseFrameCount)) {
	    		if (effect.type > sceneryBase + 8 && effect.x + effect.width > 0) {
	    			effect.move();
	    		} else if (effect.x + effect.width < 0) {
	    			this.removeSprite(4, index);
	    		} else {
	    			effect.x -= scrollSpeed;
	    		}
    		} else {
    			this.removeSprite(4, index);
    		}
    	}
    }
    
    private void updateGates() {
    	for (int index = groupCounts[9] - 1; index >= 0; --index) {
    		Sprite gate = spriteGroups[9][index];
    		gate.x -= scrollSpeed;
    		if (gate.x < 127) {
    			removeSprite(9, index);
    		} else if (gate.x < 129) {
    			gate.frame = 2;
    		} else if (gate.x < 132) {
    			gate.frame = 1;
    		}
    	}
    }
    
    private void updateTreasures() {
    	int kind, nextKind, index;
    	for (index = groupCounts[5] - 1; index >= 0; --index) {
    		Sprite item;
    		kind = (item = spriteGroups[5][index]).type - itemBase;
    		if (item.isOffScreen(mapHeight << 4)) {
    			removeSprite(5, index);
    		} else {
    			// random drift
    			int roll;
    			if ((roll = nextRandomByte()) < 40) {
    				item.x += ((roll < 20) ? 2 : 1);
    			} else if (roll < 80) {
    				item.x -= ((roll < 60) ? 2 : 1);
    			} else if (roll < 120) {
    				item.y += ((roll < 100) ? 2 : 1);
    			} else if (roll < 160) {
    				item.y -= ((roll < 140) ? 2 : 1);
    			}
    			if (kind < 3) {
    				if ((frameCounter & 63) == 0) {
    					nextKind = kind + 1;
    					if ((kind = nextKind) == 3) {
    						kind = 0;
    					}
    					item.init(kind + itemBase, item.getCenterX(), item.getCenterY(), 0, 0, 0);
    				}
    				if ((frameCounter & 7) == 0) {
    					item.nextFrame();
    				}
    			} else if (kind < 6) {
    				if ((frameCounter & 63) == 0) {
    					nextKind = kind + 1;
    					if ((kind = nextKind) == 6) {
    						kind = 3;
    					}
    					item.init(kind + itemBase, item.getCenterX(), item.getCenterY(), 0, 0, 0);
    				}
    				item.nextFrame();
    			} else {
    				item.nextFrame();
    			}
    			if (item.collidesWith(player)) {
    				removeSprite(5, index);
    				addScore(200);
    				switch (kind) {
    				case 0:
    					if (body == 0 && powerLevel < 2) {
    						++powerLevel;
    						markDirty(5);
    					}
    					break;
    				case 1:
    					if (body == 1 && powerLevel < 2) {
    						++powerLevel;
    						markDirty(5);
    					}
    					break;
    				case 2:
    					if (body == 2 && powerLevel < 2) {
    						++powerLevel;
    						markDirty(5);
    					}
    					break;
    				case 3:
    					if (body == 0) {
    						addScore(1000);
    					}
    					addScore(1000);
    					break;
    				case 4:
    					if (body == 1) {
    						addScore(1000);
    					}
    					addScore(1000);
    					break;
    				case 5:
    					if (body == 2) {
    						addScore(1000);
    					}
    					addScore(1000);
    					break;
    				case 6:
    					++lives;
    					markDirty(2);
    					break;
    				case 7:
    					player.frameCount += 4;
    					if (player.frameCount > maxHealth[body]) {
    						player.frameCount = maxHealth[body];
    					}
    					break;
    				case 8:
    					++bombs;
    					markDirty(1);
    					break;
    				default: break;
    				}
    			}
    		}
    	}
    }
    
    private void updateShooter(Sprite sprite) {
    	int tick = sprite.getSlot(2);
    	if (isSolid(sprite.getCenterX(), sprite.getCenterY())) {
    		steerSprite(sprite);
    		return;
    	} else {
    		if (sprite.getCenterX() > player.getCenterX()) {
				sprite.transform = 0;
			} else {
				sprite.transform = 1;
			}
	    	if ((sprite.state & 1) != 0) {
	    		firing = true;
	    	} else {
	    		firing = false;
	    	}
	    	if ((sprite.state & 2) != 0) {
	    		windingUp = true;
	    	} else {
	    		windingUp = false;
	    	}
	    	if ((sprite.state & 4) != 0) {
	    		recovering = true;
			} else {
				recovering = false;
			}
	    	if ((sprite.state & 8) != 0) {
	    		armed = true;
			} else {
				armed = false;
			}
			if (!firing) {
				if ((!windingUp && !recovering) && (tick & 47) == 0) {
					steerSprite(sprite);
					sprite.state |= 2;
				} else if (windingUp && (tick & 47) > 0 && (tick & 47) <= windUpFrames.length) {
					sprite.frame = windUpFrames[(tick & 47) - 1];
					if ((tick & 47) == windUpFrames.length) {
						sprite.state &= 0xfd;
						sprite.state |= 1;
					}
				}
				if (recovering && (tick & 31) > 0 && (tick & 31) <= recoverFrames.length) {
					sprite.frame = recoverFrames[(tick & 31) - 1];
					if ((tick & 31) == recoverFrames.length) {
						sprite.state &= 0xfb;
					}
				}
			} else if ((tick & 7) == 0 && !armed) {
				sprite.frame = 4;
				sprite.state |= 8;
			} else if ((tick & 7) == 3 && armed) {
				Sprite shot;
				if ((shot = spawnEnemyBullet(3, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
					shot.setSpeedTowards(player, 4);
				}
				sprite.frame = 3;
				sprite.state &= 0xf7;
				sprite.state &= 0xfe;
				sprite.state |= 4;
			}
    	}
    	sprite.x -= scrollSpeed;
    }
    
    private void updateHoming(Sprite sprite) {
    	int tick = sprite.getSlot(2);
    	if (sprite.getCenterX() > player.getCenterX() + 44) {
    		sprite.dx = -3;
    	} else if ((sprite.getCenterX() < player.getCenterX() - 44) || sprite.x < 2) {
			sprite.dx = 3;
	    } else if ((nextRandomByte()) < 60) {
			sprite.dx = 0;
		}
	    if ((Math.abs(sprite.getCenterY() - player.getCenterY())) > 44) {
	    	if (sprite.y > player.y) {
				sprite.dy = -2;
			} else {
				sprite.dy = 2;
			}
    	} else {
    		sprite.dy = 0;
    	}
	    if (isBlockedAhead(sprite)) {
	    	turnAtWall(sprite);
	    }
    	if (sprite.dy == 0) {
    		sprite.frame = 1;
    	} else if (sprite.dy > 0) {
    		sprite.frame = 0;
    	} else {
    		sprite.frame = 2;
    	}
    	if (sprite.dx < 0) {
			sprite.transform = 0;
		} else if (sprite.dx > 0) {
			sprite.transform = 1;
	    } else if (sprite.dy == 0) {
			sprite.frame = 3;
			sprite.transform = 0;
	    }
	    Sprite shot;
	    if ((tick & 31) == 0 && (shot = spawnEnemyBullet(4, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
    		shot.setSpeedTowards(player, 4);
    	}
	    sprite.x -= scrollSpeed;
    	sprite.move();
    }
    
    private void updateMissiles() {
    	int index, nearestDistance;
    	Sprite nearest, nearestEnemy;
    	if ((frameCounter & 3) == 0) {
    		if (frontShotsOld[0] != null) {
    			frontShotsOld[0].init(frontShotsOld[0].type, frontShotsOld[0].getCenterX(), frontShotsOld[0].getCenterY(), frontShotsOld[0].dx, frontShotsOld[0].dy, frontShotsOld[0].frameCount);
    		}
    		if (backShotsOld[0] != null) {
    			backShotsOld[0].init(backShotsOld[0].type, backShotsOld[0].getCenterX(), backShotsOld[0].getCenterY(), backShotsOld[0].dx, backShotsOld[0].dy, backShotsOld[0].frameCount);
    		}
    		if (frontShotsMid[0] != null) {
    			frontShotsMid[0].init(frontShotsMid[0].type, frontShotsMid[0].getCenterX(), frontShotsMid[0].getCenterY(), frontShotsMid[0].dx, frontShotsMid[0].dy, frontShotsMid[0].frameCount);
    		}
    		if (backShotsMid[0] != null) {
    			backShotsMid[0].init(backShotsMid[0].type, backShotsMid[0].getCenterX(), backShotsMid[0].getCenterY(), backShotsMid[0].dx, backShotsMid[0].dy, backShotsMid[0].frameCount);
    		}
    	}
    					
    	for (int missileIndex = groupCounts[8] - 1; missileIndex >= 0; --missileIndex) {
    		Sprite missile = spriteGroups[8][missileIndex];
	        if (missileDirections[missileIndex] == 3) {
	        	missile.transform = 0;
	            missile.setVelocityForDirection(missileDirections[missileIndex], 10);
	        }
	        if (missile.isOffScreen(mapHeight << 4)) {
	            removeSprite(8, missileIndex);
	        } else {
	        	if (groupCounts[1] > 0) {
	        		for (index = 0; index < groupCounts[1]; ++index) {
	        			Sprite targetSprite = spriteGroups[1][index];
		                if (missile.collidesWith(targetSprite) && targetSprite.frameCount > 0) {
		                	if (targetSprite.type == enemyBase + 3 || targetSprite.type == enemyBase + 4) {
		                		// linked targets pass the damage on to their partner when present
		                		for (int linkIndex = 0; linkIndex < linkedCount; ++linkIndex) {
		                			if (linkedSprites[linkIndex] == targetSprite) {
		                				if (partners[linkIndex] != null) {
		                					partners[linkIndex].frameCount -= missile.frameCount;
		                				} else {
		                					targetSprite.frameCount -= missile.frameCount;
		                				}
		                			}
		                		}
		                	} else {
			                    targetSprite.frameCount -= missile.frameCount;
		                	}
		                    missile.frameCount = 0;
		                }
	        		}
	        	}
	    		if (missile.frameCount <= 0) {
	    			spawnEffect(2, missile);
	    			removeSprite(8, missileIndex);
	    		} else {
	    			missile.move();
	    			if ((frameCounter & 3) == 0 && groupCounts[1] > 0 && (nearestEnemy = findNearestTarget(missile)) != player) {
	    				missileTargets[missileIndex] = nearestEnemy;
	    			}
	    			if ((frameCounter & 3) == 0) {
	    				Sprite target = missileTargets[missileIndex];
	    				if (missileTargets[missileIndex] != player) {
	    					int targetDir = missile.directionTo(missileTargets[missileIndex]);
	    					int base;
	    					if (missileDirections[missileIndex] != targetDir) {
	    						// turn one step of 12 toward the target
	    						if (Math.abs(targetDir - missileDirections[missileIndex]) <= 6) {
	    							if (targetDir < missileDirections[missileIndex]) {
	    								--missileDirections[missileIndex];
	    							} else {
	    								++missileDirections[missileIndex];
	    							}
	    						} else if (targetDir < missileDirections[missileIndex]) {
	    							++missileDirections[missileIndex];
	    							if (missileDirections[missileIndex] > 11) {
	    								missileDirections[missileIndex] -= 12;
	    							}
	    						} else {
	    							--missileDirections[missileIndex];
	    							if (missileDirections[missileIndex] < 0) {
	    								missileDirections[missileIndex] += 12;
	    							}
	    						}
	    						base = missileDirections[missileIndex] << 2;
	    						missile.frame = angleTable[base];
	    						missile.transform = angleTable[base + 1];
	    						missile.dx = angleTable[base + 2];
	    						missile.dy = angleTable[base + 3];
	    					}
	    				} else {
	    					int base = missileDirections[missileIndex] << 2;
	    					missile.frame = angleTable[base];
	    					missile.transform = angleTable[base + 1];
	    					missile.dx = angleTable[base + 2];
	    					missile.dy = angleTable[base + 3];
	    				}
	    				if (target != player && missile.collidesWith(target) && target.frameCount > 0) {
	    					if ((index = indexOfBossPart(target)) >= 0) {
	    						damageBossPart(index, missile.frameCount);
	    					} else {
	    						target.frameCount -= missile.frameCount;
	    					}
	    					missile.frameCount = 0;
	    				}
	    			}
	    			if (missile.frameCount <= 0) {
	    				this.spawnEffect(0, missile);
	    				this.removeSprite(8, missileIndex);
	    			} else if (phase == 12) {
	    				nearestDistance = 65535;
	    				index = 0;
	    				nearest = null;
	    				for (int j = groupCounts[7] - 1; j >= 0; --j) {
	    					Sprite part;
	    					int distance;
		    				if (!(part = spriteGroups[7][j]).isOffScreen(mapHeight << 4) && part.frameCount > 0 && (distance = missile.getDistanceSquaredTo(part)) < nearestDistance) {
		    					nearestDistance = distance;
		    					nearest = part;
		    					index = j;
		    				}
	    				}
	    				if (nearest == null) {
	    					nearest = player;
	    				}
	    				missileTargets[missileIndex] = nearest;
	    				if (nearest != player && missile.collidesWith(nearest) && nearest.frameCount >= 0) {
	    					damageBossPart(index, missile.frameCount);
	    					spawnEffect(2, missile.getCenterX(), missile.getCenterY(), nearest.dx, nearest.dy);
	    					removeSprite(8, missileIndex);
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    private void updateWanderer(Sprite sprite) {
    	int kind = sprite.getSlot(0);
    	int tick = sprite.getSlot(2);
        switch (kind) {
        case 0:
            if ((tick & 31) == 0) {
                sprite.frame = 1;
            } else {
                if ((tick & 31) == 4) {
                    Sprite bullet;
                    if ((bullet = spawnEnemyBullet(3, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
                        bullet.setSpeedTowards(player, 4);
                    }
                } else if ((tick & 31) == 8) {
                	sprite.frame = 0;
                }
            }
            if (this.isBlockedAhead(sprite)) {
                int speed = 0;
                if (sprite.dx != 0) {
                    speed = Math.abs(sprite.dx);
                } else {
                    speed = Math.abs(sprite.dy);
                }
                sprite.dx = 0;
                sprite.dy = 0;
                // pick a new direction at random
                int roll;
                if ((roll = nextRandomByte()) < 64) {
                	sprite.dx = -speed;
                    sprite.transform = 0;
                } else if (roll < 128) {
                	sprite.dx = speed;
                    sprite.transform = 1;
                } else if (roll < 192) {
                	sprite.dy = -speed;
                    sprite.transform = 4;
                } else {
                	sprite.dy = speed;
                    sprite.transform = 6;
                }
            }
            break;
        default:
            break;
        }
        sprite.x -= scrollSpeed;
        sprite.move();
    }

  /**
   * update left linked sprite
   *
   * sprite - instance
   */
  private void updateLinkedLeft (Sprite sprite) {

      //locals
      final int kind = sprite.getSlot (0); //type
      final int tick = sprite.getSlot (2); //tick

      //walking types
      if ( kind == 0 || kind == 1) {

          //change frame
          if ((tick & 0x01) == 0) sprite.frame = 0;
                      else sprite.frame = 1;

          //horizontal movement while ground stays below
          if (sprite.x > player.x + 2
                  && !isSolid (sprite.x, sprite.getCenterY ())
                  && isSolid (sprite.x, sprite.getCenterY ()+ sprite.height)) {

              //moving
              sprite.x -= step[0];

          } else if (sprite.getCenterX () < player.getCenterX ()
                  && !isSolid (sprite.x + sprite.width, sprite.getCenterY ())
                  && isSolid (sprite.x + sprite.width, sprite.getCenterY ()+ sprite.height)) {

              //moving
              sprite.x += step[0];
          }
      }

      //general
      sprite.x -= scrollSpeed;

      if (kind == 0) {

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && partners[i] != null) {

                  final Sprite partner = partners[i];

                  //direction from the linked sprite to the player
                  int angle = partners[i].directionTo (player);

                  //place linked sprite
                  switch (angle) {

                      case 0:

                              partner.frame = 2;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[2], sprite.getCenterY ()+ leftLinkOffsetY);
                              break;

                      case 1:
                      case 2:

                              partner.frame = 3;
                              sprite.transform = 1;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[0], sprite.getCenterY ()+ leftLinkOffsetY);
                              break;

                      case 3: case 4: case 5: case 6:

                              partner.frame = 4;
                              sprite.transform = 1;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[1], sprite.getCenterY ()+ leftLinkOffsetY);
                              break;

                      case 7: case 8: case 9:

                              partner.frame = 0;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[4], sprite.getCenterY ()+ leftLinkOffsetY);
                              break;

                      case 10: case 11:

                              partner.frame = 1;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[3], sprite.getCenterY ()+ leftLinkOffsetY);
                              break;
                  }

                  //weapons
                  if ((tick & 0x1f) == 0) {

                      Sprite bullet = null;

                      //select
                      switch (angle) {

                          case 0:

                                  if ((bullet = spawnEnemyBullet( 5
                                          , partner.getCenterX ()+ 3 , partner.getCenterY ()
                                          , 0, -5)) != null) {

                                      bullet.transform = 4;
                                      bullet.x += 7;
                                  }
                                  break;

                         case 1:
                          case 2:
                              bullet = spawnEnemyBullet( 6
                                      , partner.getCenterX (), partner.getCenterY ()
                                      , 3, -3);

                              if ( bullet != null)
                                  bullet.transform = 1;
                              break;

                          case 3: case 4: case 5: case 6:
                              if ((bullet = spawnEnemyBullet( 5
                                          , partner.getCenterX (), partner.getCenterY ()
                                          , 5, 0)) != null) {

                                      bullet.transform = 1;
                                }
                                break;

                          case 7: case 8: case 9:
                                  if ((bullet = spawnEnemyBullet( 5
                                          , partner.getCenterX (), partner.getCenterY ()
                                          , -5, 0)) != null) {

                                      bullet.transform = 0;
                                  }
                                  break;

                          case 10: case 11:
                                  if ((bullet = spawnEnemyBullet( 6
                                          , partner.getCenterX (), partner.getCenterY ()
                                          , -3, -3)) != null) {

                                      bullet.transform = 0;
                                  }
                                  break;
                      }
                  } //close (tick & 0x1f) == 0
              }
          } //close cycle

      } else if (kind == 1) {

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && partners[i] != null) {

                  Sprite partner = partners[i];
                  //direction from the linked sprite to the player
                  int angle = partners[i].directionTo (player);

                  //place linked sprite
                  switch (angle) {

                      case 0:

                              partner.frame = 2;
                              partner.transform = 0;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[0], sprite.getCenterY ()+ leftLinkOffsetY2);
                              break;

                      case 1:
                      case 2:

                              partner.frame = 1;
                              partner.transform = 1;
                              sprite.transform = 1;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[1], sprite.getCenterY ()+ leftLinkOffsetY2);
                              break;

                      case 3: case 4: case 5: case 6:

                              partner.frame = 0;
                              partner.transform = 1;
                              sprite.transform = 1;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[2], sprite.getCenterY ()+ leftLinkOffsetY2);
                              break;

                      case 7: case 8: case 9:

                              partner.frame = 0;
                              partner.transform = 0;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[3], sprite.getCenterY ()+ leftLinkOffsetY2);
                              break;

                      case 10: case 11:

                              partner.frame = 1;
                              partner.transform = 0;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[4], sprite.getCenterY ()+ leftLinkOffsetY2);
                              break;
                  }

                  //weapons
                  if ((tick & 0x1f) == 0) {

                      Sprite bullet = null;

                      //select
                      switch (angle) {

                          case 0:

                                  if ((bullet = spawnEnemyBullet( 5
                                          , partner.getCenterX ()+ 3 , partner.getCenterY ()
                                          , 0, -5)) != null) {

                                      bullet.transform = 4;
                                      bullet.x += 7;
                                  }
                                  break;


                          case 1:
                          case 2:

                              bullet = spawnEnemyBullet( 6
                                      , partner.getCenterX (), partner.getCenterY ()
                                      , 3, -3);

                              if ( bullet != null)
                                  bullet.transform = 1;
                              break;

                          case 3: case 4: case 5: case 6:
                              if ((bullet = spawnEnemyBullet( 5
                                           , partner.getCenterX (), partner.getCenterY ()
                                           , 5, 0)) != null) {

                                       bullet.transform = 1;
                                  }
                                  break;

                          case 7: case 8: case 9:
                                  if ((bullet = spawnEnemyBullet( 5
                                             , partner.getCenterX (), partner.getCenterY ()
                                             , -5, 0)) != null) {

                                         bullet.transform = 0;
                                   }
                                   break;

                          case 10: case 11:
                                  if ((bullet = spawnEnemyBullet( 6
                                           , partner.getCenterX (), partner.getCenterY ()
                                           , -3, -3)) != null) {

                                      bullet.transform = 0;
                                  }
                                  break;
                      }
                  } //close (tick & 0x1f) == 0
              }
           } //close cycle

      } else if (kind == 2) {

          //update animation
          sprite.frame = 2;

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && partners[i] != null) {

                  final Sprite partner = partners[i];

                  partner.setCenter (sprite.getCenterX (), sprite.getCenterY ()- 5);

                  if ((sprite.getSlot (4)) == 0) {

                      partner.frame = 2;
                  } else {

                      partner.frame = 3;
                  }
              }
           } //close cycle

           //switch type once on screen
           if (sprite.x < 127)
               sprite.exchangeSlot ( 0
                    , sprite.getSlot (4));
      }
  }

  /**
   * update right linked sprite
   *
   * sprite - instance
   */
  private void updateLinkedRight (Sprite sprite) {

      //locals
      final int kind = sprite.getSlot (0);
      final int tick = sprite.getSlot (2);

      //moving types
      if ( kind == 0 || kind == 1) {

          //change frame
          if ((tick & 0x01) == 0) sprite.frame = 0;
                      else sprite.frame = 1;

          //general
          sprite.x -= scrollSpeed;
          sprite.move ();

          //horizontal movement
          if (sprite.getCenterX () > player.getCenterX ()+ 44) {

              sprite.dx = -3;

          } else if (sprite.getCenterX () >= player.getCenterX ()- 44 && sprite.x >= 2) {

              if (nextRandomByte () < 60) sprite.dx = 0;

          } else sprite.dx = 3;

          //vertical movement
          if (sprite.y < player.y + player.height) {

              if (sprite.y + sprite.height < ( mapHeight << 4)) {

                  if (nextRandomByte () < 50) {

                      sprite.dy = 2;
                  }
              } else {

                  sprite.dy = 0;
              }
          } else if (sprite.y > player.y + (player.height << 1)) {

              if (nextRandomByte () < 50) {

                  sprite.dy = -2;
              } else {

                  sprite.dy = 0;
              }
          }

          //bypass
          if (isBlockedAhead (sprite)) {

              turnAtWall (sprite);
          }
      }

      if (kind == 0) {

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && partners[i] != null) {

                  Sprite partner = partners[i];
                  //direction from the linked sprite to the player
                  int angle = partners[i].directionTo (player);

                  //place linked sprite
                  switch (angle) {

                      case 0:

                              partner.frame = 2;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[2], sprite.getCenterY ()+ rightLinkOffsetY);
                              break;

                      case 1:
                      case 2:

                              partner.frame = 3;
                              sprite.transform = 1;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[0], sprite.getCenterY ()+ rightLinkOffsetY);
                              break;

                      case 3: case 4: case 5:

                              partner.frame = 4;
                              sprite.transform = 1;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[1], sprite.getCenterY ()+ rightLinkOffsetY);
                              break;

                      case 6: case 7: case 8: case 9:

                              partner.frame = 0;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[4], sprite.getCenterY ()+ rightLinkOffsetY);
                              break;

                      case 10: case 11:

                              partner.frame = 1;
                              sprite.transform = 0;
                              partner.setCenter (sprite.getCenterX ()+ linkOffsetsX[3], sprite.getCenterY ()+ rightLinkOffsetY);
                              break;
                  }

                  //weapons
                  if ((tick & 0x1f) == 0) {

                      Sprite bullet = null;

                      //select
                      switch (angle) {

                             case 0:

                                    if ((bullet = spawnEnemyBullet( 5
                                          , partner.getCenterX ()+ 3 , partner.getCenterY ()
                                          , 0, -5)) != null) {

                                      bullet.transform = 4;
                                      bullet.x += 7;
                                    }
                                    break;

                            case 1:
                            case 2:

                                   bullet = spawnEnemyBullet( 6
                                           , partner.getCenterX (), partner.getCenterY ()
                                           , 3, -3);

                                    if ( bullet != null)
                                        bullet.transform = 1;
                                    break;

                            case 3: case 4: case 5:

                                   if ( (bullet = spawnEnemyBullet( 5
                                            , partner.getCenterX (), partner.getCenterY ()
                                            , 5, 0)) != null) {

                                       bullet.transform = 1;
                                   }
                                   break;

                            case 6: case 7: case 8: case 9:
                                    if ((bullet = spawnEnemyBullet( 5
                                            , partner.getCenterX (), partner.getCenterY ()
                                            , -5, 0)) != null) {

                                        bullet.transform = 0;
                                    }
                                    break;

                            case 10: case 11:
                                    if ((bullet = spawnEnemyBullet( 6
                                             , partner.getCenterX (), partner.getCenterY ()
                                             , -3, -3)) != null) {

                                         bullet.transform = 0;
                                    }
                                    break;
                        }
                    } //close (tick & 0x1f) == 0
                }
            } //close cycle

       } else if (kind == 1) {

             //cycle
             for (int i = 0; i < linkedCount; i++) {

                 //matching pair
                 if (linkedSprites[i] == sprite && partners[i] != null) {

                     Sprite partner = partners[i];
                     //direction from the linked sprite to the player
                     int angle = partners[i].directionTo (player);

                     //place linked sprite
                     switch (angle) {

                         case 0:

                                 partner.frame = 2;
                                 partner.transform = 0;
                                 sprite.transform = 0;
                                 partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[0], sprite.getCenterY ()+ rightLinkOffsetY2);
                                 break;

                         case 1:
                         case 2:

                                 partner.frame = 1;
                                 partner.transform = 1;
                                 sprite.transform = 1;
                                 partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[1], sprite.getCenterY ()+ rightLinkOffsetY2);
                                 break;

                         case 3: case 4: case 5:

                                 partner.frame = 0;
                                 partner.transform = 1;
                                 sprite.transform = 1;
                                 partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[2], sprite.getCenterY ()+ rightLinkOffsetY2);
                                 break;

                         case 6: case 7: case 8: case 9:

                                 partner.frame = 0;
                                 partner.transform = 0;
                                 sprite.transform = 0;
                                 partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[3], sprite.getCenterY ()+ rightLinkOffsetY2);
                                 break;

                         case 10: case 11:

                                 partner.frame = 1;
                                 partner.transform = 0;
                                 sprite.transform = 0;
                                 partner.setCenter (sprite.getCenterX ()+ linkOffsetsX2[4], sprite.getCenterY ()+ rightLinkOffsetY2);
                                 break;
                     }

                     //weapons
                     if ((tick & 0x1f) == 0) {

                         Sprite bullet = null;

                         //select
                         switch (angle) {

                             case 0:

                                     if ((bullet = spawnEnemyBullet( 5
                                              , partner.getCenterX ()+ 3 , partner.getCenterY ()
                                              , 0, -5)) != null) {

                                         bullet.transform = 4;
                                         bullet.x += 7;
                                    }
                                    break;

                            case 1:
                            case 2:

                                   bullet = spawnEnemyBullet( 6
                                          , partner.getCenterX (), partner.getCenterY ()
                                          , 3, -3);

                                    if ( bullet != null)
                                        bullet.transform = 1;
                                    break;

                            case 3: case 4: case 5:

                                   if ( (bullet = spawnEnemyBullet( 5
                                           , partner.getCenterX (), partner.getCenterY ()
                                           , 5, 0)) != null) {

                                         bullet.transform = 1;
                                   }
                                   break;

                            case 6: case 7: case 8: case 9:
                                    if ((bullet = spawnEnemyBullet( 5
                                            , partner.getCenterX (), partner.getCenterY ()
                                            , -5, 0)) != null) {

                                        bullet.transform = 0;
                                    }
                                    break;

                            case 10: case 11:
                                    if ((bullet = spawnEnemyBullet( 6
                                             , partner.getCenterX (), partner.getCenterY ()
                                             , -3, -3)) != null) {

                                        bullet.transform = 0;
                                    }
                                    break;
                         }
                     } //close (tick & 0x1f) == 0
                 }
             } //close cycle

      } else if (kind == 2) {

          //update animation
          if ((tick & 0x01) == 0) {

              sprite.frame = 2;
          } else {

              sprite.frame = 3;
          }

          //horizontal
          sprite.x -= scrollSpeed;

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && partners[i] != null) {

                   Sprite partner = partners[i];

                   partner.setCenter (sprite.getCenterX (), sprite.getCenterY ()- 5);

                   if ((sprite.getSlot (4)) == 0) {

                       partner.frame = 2;
                   } else {

                       partner.frame = 3;
                   }
              }
          } //close cycle

          //switch type once on screen
          if (sprite.x < 127)
              sprite.exchangeSlot ( 0
                  , sprite.getSlot (4));
      }
  }

  /**
   * update sprite that follows the player and fires at it
   *
   * sprite - instance
   */
  private void updateFlyer (Sprite sprite) {

      //locals
      final int tick = sprite.getSlot (2);

      //bypass
      if (isBlockedAhead (sprite)) {

          //bypass
          turnAtWall (sprite);
      }

      //horizontal movement
      if (sprite.getCenterX () > player.getCenterX ()+ 44) {

          sprite.dx = -3;

      } else if (sprite.getCenterX () >= player.getCenterX ()- 44 && sprite.x >= 2) {

          if (nextRandomByte () < 60) sprite.dx = 0;

      } else sprite.dx = 3;

      //vertical movement
      if (Math.abs (sprite.getCenterY ()- player.getCenterY ()) > 44) {

          if (sprite.y > player.y) sprite.dy = -2;
                             else sprite.dy = 2;
      } else {

          sprite.dy = 0;
      }

      //bypass
      if (isBlockedAhead (sprite)) {

          //bypass
          turnAtWall (sprite);
      }

      //change frame
      if (sprite.dx == 0) {

          //front
          sprite.frame = 1;
      } else {

          //side
          sprite.frame = 0;
      }

      //orientation
      if (sprite.dx < 0) sprite.transform = 0;
      else if (sprite.dx > 0) sprite.transform = 1;

      Sprite shot = null;
      //create bullet every 64 ticks
      if ((tick & 0x3f) == 0
          && (shot = spawnEnemy( 8
                                 , enemyHealth[sprite.type- enemyBase] //health
                                 , sprite.getCenterX (), sprite.getCenterY ()
                                 , 0, 0)) != null) {

          //update image
          shot.transform = 0;
          //update direction
          shot.setSpeedTowards (player, 4);
          //reset tick
          shot.exchangeSlot (2, 0);
      }

      //general
      sprite.x -= scrollSpeed;
      sprite.move ();
  }

  /**
   * update bursting sprite
   *
   * sprite - instance
   */
  private void updateBurst (Sprite sprite) {

    //locals
    final int tick = sprite.getSlot (2);

    //update vars
    if (tick == 15) {

      //reset movement
      sprite.dx = 0;
      sprite.dy = 0;
    }

    //change frame
    if (tick > 15 && (tick & 0x01) == 0) {

      //one
      sprite.frame = 1;
    } else if (tick > 15 && (tick & 0x01) == 1) {

      //two
      sprite.frame = 2;
    }

    //burst
    if ((sprite.getDistanceSquaredTo (player) < 400 //radius 20
        || tick > 45)
        && sprite.frame != 0) {

  		//fire four bullets, straight or diagonal
  		if (nextRandomByte () < 128) {

        //create bullet
        spawnEnemyBullet( 3
                   , sprite.x, sprite.y
                   , +4, 0);
        //create bullet
            spawnEnemyBullet( 3
                   , sprite.x, sprite.y
                   , -4, 0);
        //create bullet
        spawnEnemyBullet( 3
                   , sprite.x, sprite.y
                   , 0, +4);
        //create bullet
        spawnEnemyBullet( 3
                   , sprite.x, sprite.y
                   , 0, -4);
  		} else {

        //create bullet
      spawnEnemyBullet( 3
                , sprite.x, sprite.y
                , 3, -3);
      //create bullet
      spawnEnemyBullet( 3
                , sprite.x, sprite.y
                , 3, +3);
      //create bullet
      spawnEnemyBullet( 3
                , sprite.x, sprite.y
                , -3, +3);
      //create bullet
      spawnEnemyBullet( 3
                , sprite.x, sprite.y
                , -3, -3);
      }

  		//stop rolling
  		sprite.frameCount = 0;
  		sprite.dx = 0;
  		sprite.dy = 0;
    }

    //general
    sprite.x -= scrollSpeed;
    sprite.move ();
  }

  /**
   * update random moving sprite
   *
   * sprite - instance
   */
  private void updateRandomMover (Sprite sprite) {

  	//bypass
  	if (isBlockedAhead (sprite)) {

  		//locals
  		int speed = 0;
      //register
  		if (sprite.dx != 0) speed = Math.abs (sprite.dx);
  		                else speed = Math.abs (sprite.dy);

      //zero speeds
  		sprite.dx = 0;
  		sprite.dy = 0;

      //randomize direction
      int roll = nextRandomByte ();
      if (roll < 64) sprite.dx = -speed;
      else if (roll < 128) sprite.dx = speed;
      else if (roll < 192) sprite.dy = -speed;
      else sprite.dy = speed;
	   }

     //general
     sprite.x -= scrollSpeed;
  	 sprite.move ();

     //update index
     if (sequenceIndex < frameSequence.length- 1) ++sequenceIndex;
     else sequenceIndex = 0;

     //update image
     sprite.frame = frameSequence[sequenceIndex];

     //update color
     if (sequenceIndex == 2 || sequenceIndex == 5) {

       sprite.transform = 1;
   } else sprite.transform = 0;
  }

  /**
   * update sprite that turns to the player and fires
   *
   * sprite - instance
   */
  private void updateTurret (Sprite sprite) {

      //locals
      final int kind = sprite.getSlot (0);
      final int tick = sprite.getSlot (2);

      //identity
      switch (kind) {

        case 0:

              //general
              sprite.x -= scrollSpeed;

              //bullets
              if ((tick & 0x03) == 0) {

                  //index
                  int angle = sprite.directionTo (player);

                  //set image
                  sprite.frame = directionFrames[(angle << 1)];
                  sprite.transform = directionFrames[(angle << 1)+ 1];

                  Sprite shot = null;
                  //generate bullets every 16 ticks
                  if ((tick & 0x0f) == 0
                      && (shot = spawnEnemyBullet( bulletPatterns[angle << 2]
                                              , sprite.getCenterX (), sprite.getCenterY ()
                                              , bulletPatterns[(angle << 2)+ 2], bulletPatterns[(angle << 2)+ 3])) != null
                      ) {

                          //shift
                          shot.transform = bulletPatterns[(angle << 2)+ 1];

                          if (angle == 0 || angle == 6) {

                            //adjust
                            shot.x += 7;
                          }
                  }
              }

              break;

          case 1:

              //general
              sprite.x -= scrollSpeed;

              if (sprite.x < 127) {

                  //set orientation image
                  sprite.frame = 2;
                  //update value
                  sprite.exchangeSlot (0, 0);
              } else if (sprite.x < 129) {

                //set orientation image
                sprite.frame = 1;
              }
              break;
      }
  }

  /**
   * update sprite that stops and spawns other sprites
   *
   * sprite - instance
   */
  private void updateLauncher (Sprite sprite) {

          //locals
          final int kind = sprite.getSlot (0);
          final int tick = sprite.getSlot (2);

          //events
          if (tick < 33) {

              //flag
              if (tick == 32) {

                  //animate
                  sprite.transform = 1;
                  //stop
                  sprite.dx = 0;
              } else {

                  //move forward
                  sprite.dx = -2;
              }
          } else if (tick > 32 && tick < 48) {

              Sprite spawned = null;

              //create
              if ((tick & 0x03) == 0) {

                  int direction = nextRandomByte ();
                  //choose direction
                  if (direction < 80) direction = 2;
                  else if (direction < 160) direction = 4;
                  else direction = 7;

                  //identity
                  switch (kind) {

                      case 0:

                            //create
                            if ((spawned = spawnEnemy ( 2
                                , enemyHealth[2] //health
                                , sprite.x, sprite.getCenterY ()
                                , direction, 3)) != null) {

                                //identity
                                spawned.exchangeSlot (0, 0);
                                spawned.exchangeSlot (2, 0);
                                spawned.exchangeSlot (1, 0);
                                spawned.exchangeSlot (3, tick- 16);
                                //color
                                spawned.transform = 0;
                            }
                            break;

                        case 1:

                            //create
                            if ((spawned = spawnEnemy ( 8
                                , enemyHealth[8] //health
                                , sprite.x, sprite.getCenterY ()
                                , direction, 3)) != null) {

                                //identity
                                spawned.exchangeSlot (0, 0);
                                spawned.exchangeSlot (2, 0);
                                spawned.exchangeSlot (1, 0);
                                spawned.exchangeSlot (3, tick- 16);
                                //color
                                spawned.transform = 0;
                            }
                          break;
                      }
                  }
          } else if (tick == 48) {

              //fly backward
              sprite.dx = 3;
          }

          //animation
          sprite.nextFrame ();
          //horizontal
          sprite.x -= scrollSpeed;
          //update
          sprite.move ();
  }

    private void updateEnemies() {
        for (int i = groupCounts[1] - 1; i >= 0; i--) {
            Sprite enemy = spriteGroups[1][i];
            if (bombTimer <= 0 && player.frameCount > 0 && invincibleTimer <= 0) {
                if (enemy.collidesWith(player)) {
                    if (enemy.type == enemyBase && (enemy.frame == 0 || enemy.frame == 1)) {
                        steerSprite(enemy);
                        continue;
                    }
                    else if (enemy.type == enemyBase + 3 && enemy.frame == 2 && enemy.x >= 127) {
                        enemy.x -= scrollSpeed;
                        continue;
                    }
                    else if (enemy.type == enemyBase + 4 && (enemy.frame == 2 || enemy.frame == 3) && enemy.x >= 127) {
                        enemy.x -= scrollSpeed;
                        continue;
                    }
                    else if (enemy.type == enemyBase + 5 && enemy.frame == 3 && enemy.x >= 127) {
                        enemy.x -= scrollSpeed;
                        continue;
                    }
                    else if (enemy.type == enemyBase + 6 && enemy.frame == 2 && enemy.x >= 127) {
                        enemy.x -= scrollSpeed;
                        continue;
                    }
                    else if (enemy.type == enemyBase + 11 && enemy.frame < 2 && enemy.x >= 127) {
                        enemy.x -= scrollSpeed;
                        continue;
                    }
                    else {
                        player.frameCount--;
                        spawnEffect(2, player.getCenterX(), player.getCenterY(), 0, 0);
                        if (enemy.frameCount > 0 && (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4)) {
                            for (int j = 0; j < linkedCount; j++) {
                                if (linkedSprites[j] == enemy) {
                                    partners[j].frameCount--;
                                }
                            }
                        }
                        else {
                            enemy.frameCount--;
                        }
                        healthChanged = true;
                    }
                }
            }
            try {
                if (enemy.frameCount <= 0) {
                    if (targeted[i]) {
                        for (int j = 0; j < groupCounts[8]; j++) {
                            if (missileTargets[j] == enemy) {
                                missileTargets[j] = player;
                            }
                        }
                    }
                    targeted[i] = false;
                    if (enemy.type == enemyBase + 6 || enemy.type == enemyBase + 5) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (partners[j] == enemy) {
                                partners[j] = null;
                                linkedSprites[j].frameCount = 0;
                                break;
                            }
                        }
                    }
                    else if (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (linkedSprites[j] == enemy) {
                                linkedCount--;
                                linkedSprites[j] = linkedSprites[linkedCount];
                                partners[j] = partners[linkedCount];
                                break;
                            }
                        }
                    }
                    addScore(enemyScores[enemy.type - enemyBase]);
                    spawnEffect(0, enemy.getCenterX(), enemy.getCenterY(), 0, 0);
                    int treasure;
                    if ((treasure = enemy.getSlot(4)) > 1 && nextRandomByte() < (3 - difficulty) * 90) {
                        spawnTreasure(treasureTypes[treasure - 2], enemy.getCenterX(), enemy.getCenterY(), 0, 0);
                    }
                    removeSprite(1, i);
                    continue;
                }
            }
            catch (Exception e) {}
            int entryState;
            // Bit 15 of slot 1 marks a sprite that has not yet entered the screen
            if (((entryState = enemy.getSlot(1)) & 0x8000) != 0x0) {
                enemy.move();
                if (enemy.x < 176 && enemy.x >= -enemy.width && enemy.y < mapHeight << 4 && enemy.y >= -enemy.height) {
                    enemy.exchangeSlot(1, entryState & 0xFFFF7FFF);
                }
                else if (enemy.getSlot(2) >= 64) {
                    removeSprite(1, i);
                    continue;
                }
            }
            else {
                if (enemy.isOffScreen(mapHeight << 4)) {
                    if (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (enemy == linkedSprites[j]) {
                                if (partners[j] != null) {
                                    partners[j].frameCount = 0;
                                }
                                linkedCount--;
                                linkedSprites[j] = linkedSprites[linkedCount];
                                partners[j] = partners[linkedCount];
                                break;
                            }
                        }
                    }
                    removeSprite(1, i);
                    continue;
                }
                switch (enemy.type - enemyBase) {
                    case 0: {
                        updateShooter(enemy);
                        break;
                    }
                    case 1: {
                        updateHoming(enemy);
                        break;
                    }
                    case 2: {
                        updateWanderer(enemy);
                        break;
                    }
                    case 3: {
                        updateLinkedLeft(enemy);
                        break;
                    }
                    case 4: {
                        updateLinkedRight(enemy);
                        break;
                    }
                    case 7: {
                        updateFlyer(enemy);
                        break;
                    }
                    case 8: {
                        updateBurst(enemy);
                        break;
                    }
                    case 9: {
                        updateRandomMover(enemy);
                        break;
                    }
                    case 10: {
                        updateLauncher(enemy);
                        break;
                    }
                    case 11: {
                        updateTurret(enemy);
                        break;
                    }
                }
            }
            enemy.nextSlot(2);
        }
    }

    private Sprite findNearestTarget(final Sprite sprite) {
        int nearestDistance = 65535;
        int nearestIndex = 22;
        Sprite nearest = null;
        for (int i = 0; i < groupCounts[1]; i++) {
            Sprite candidate;
            if (((candidate = spriteGroups[1][i]).type != enemyBase || (candidate.frame != 0 && candidate.frame != 1)) && (candidate.type != enemyBase + 3 || candidate.frame != 2) && (candidate.type != enemyBase + 4 || (candidate.frame != 2 && candidate.frame != 3)) && (candidate.type != enemyBase + 5 || candidate.frame != 3) && (candidate.type != enemyBase + 6 || candidate.frame != 2) && !candidate.isOffScreen(mapHeight << 4)) {
                int distance;
                if ((distance = sprite.getDistanceSquaredTo(candidate)) < nearestDistance) {
                    nearestDistance = distance;
                    nearest = candidate;
                    nearestIndex = i;
                }
            }
        }
        if (nearest == null) {
            nearest = player;
        }
        else {
            targeted[nearestIndex] = true;
        }
        return nearest;
    }

    private void loadBoss(int bossPhase) {
        this.bossPhase = bossPhase;
        groupCounts[7] = 0;
        for (int i = 0; i < this.bossPartTypes[this.bossTypes[this.levelIndex]].length; i++) {
            this.addBossPart(this.bossPartTypes[this.bossTypes[this.levelIndex]][i], this.bossPartHealth[this.bossTypes[this.levelIndex]][i]);
        }
        if (this.bossTypes[this.levelIndex] != 0) {
            if (this.bossTypes[this.levelIndex] == 1) {
                spriteGroups[7][1].transform = 2;
                this.dropBoss();
            }
            else if (this.bossTypes[this.levelIndex] == 2) {
                spriteGroups[7][1].transform = 2;
                spriteGroups[7][2].transform = 2;
                spriteGroups[7][4].frame = 1;
            }
        }
        if (this.bossTypes[this.levelIndex] != 1) {
            boss.setCenter(240, cameraY + 88);
        }
        bossTimer = 0;
    }

    private void addBossPart(int type, int health) {
        spriteGroups[7][groupCounts[7]].setUp(type, 0, 0, 0, 0, (health <= 0) ? health : (health + difficulty * 5));
        spriteGroups[7][groupCounts[7]].transform = 0;
        groupCounts[7]++;
    }

    private void damageFirstBoss(final int part, final int damage) {
        Sprite[] parts;
        final Sprite sprite = (parts = spriteGroups[7])[part];
        if (sprite.frameCount == -1) {
            return;
        }
        if (sprite.frameCount >= 0) {
            sprite.frameCount -= damage;
            if (sprite.frameCount <= 0) {
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                sprite.frameCount = -1;
                if (part > 0 && part < 4) {
                    sprite.setUp(sprite.type + 4, sprite.getCenterX(), sprite.getCenterY(), 0, 0, -1);
                    sprite.frame = 0;
                }
                // Once every part is destroyed the boss is defeated
                for (int i = 0; i < groupCounts[7] && parts[i].frameCount == -1; i++) {
                    if (i == groupCounts[7] - 1) {
                        this.bossPhase = 5;
                    }
                }
            }
        }
    }

    private void damageSecondBoss(int part, final int damage) {
        final Sprite[] parts = spriteGroups[7];
        if (part == 4 && parts[3].frameCount > 0) {
            part = 3;
        }
        final Sprite sprite = parts[part];
        if (sprite.frameCount == -1) {
            return;
        }
        if (sprite.frameCount >= 0) {
            sprite.frameCount -= damage;
            if (sprite.frameCount <= 0) {
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                if (sprite.frameCount < 0) {
                    sprite.frameCount = 0;
                }
                if (part == 3) {
                    parts[4].frameCount = 0;
                    spawnEffect(0, parts[4].getCenterX(), parts[4].getCenterY(), 0, 0);
                }
                for (int i = 3; i < groupCounts[7] && parts[i].frameCount == 0; i++) {
                    if (i == groupCounts[7] - 1) {
                        this.bossPhase = 5;
                    }
                }
            }
        }
    }

    private void damageThirdBoss(int part, final int damage) {
        final Sprite[] parts = spriteGroups[7];
        // The core cannot be hit while a shielding part is still alive
        if (part == 0 && (parts[4].frameCount > 0 || parts[5].frameCount > 0 || parts[6].frameCount > 0)) {
            if (parts[5].frameCount > 0) {
                part = 5;
            }
            else if (parts[6].frameCount > 0) {
                part = 6;
            }
            else {
                part = 4;
            }
        }
        final Sprite sprite = parts[part];
        if (sprite.frameCount == -1) {
            return;
        }
        if (sprite.frameCount >= 0) {
            sprite.frameCount -= damage;
            if (sprite.frameCount <= 0) {
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                if (sprite.frameCount < 0) {
                    sprite.frameCount = 0;
                }
                if (part == 1) {
                    parts[7].frameCount = 0;
                    spawnEffect(0, parts[7].getCenterX(), parts[7].getCenterY(), 0, 0);
                }
                else if (part == 0) {
                    parts[0].frameCount = -1;
                    this.bossPhase = 5;
                }
                if (this.bossPhase == 1) {
                    if (sprite == parts[1] || sprite == parts[2]) {
                        this.attackActive = false;
                    }
                    if (parts[1].frameCount == 0 && parts[2].frameCount == 0) {
                        this.bossPhase = 2;
                    }
                }
            }
        }
    }

    private void damageBossPart(final int part, final int damage) {
        if (this.bossTypes[this.levelIndex] == 0) {
            this.damageFirstBoss(part, damage);
        }
        else if (this.bossTypes[this.levelIndex] == 1) {
            this.damageSecondBoss(part, damage);
        }
        else if (this.bossTypes[this.levelIndex] == 2) {
            this.damageThirdBoss(part, damage);
        }
    }

    private void updateFirstBoss() {
        if (this.bossPhase == 1) {
            this.boss.move();
            if (this.boss.frameCount == -1) {
                int roll;
                if ((roll = this.nextRandomByte()) < 6) {
                    this.boss.dx = -2;
                }
                else if (roll < 12) {
                    this.boss.dx = 2;
                }
                else if (roll < 20) {
                    this.boss.dx = 0;
                    this.boss.dy = 3;
                }
                else if (roll < 28) {
                    this.boss.dx = 0;
                    this.boss.dy = -3;
                }
                else if (roll < 120) {
                    this.boss.dx = 0;
                    this.boss.dy = 0;
                }
                if (this.boss.y < this.player.y && roll < 16) {
                    this.boss.dy = 3;
                }
                else if (this.boss.y + this.boss.height >= mapHeight << 4 || this.boss.getCenterY() - this.boss.height > this.player.getCenterY()) {
                    this.boss.dy = -2;
                }
            }
            if (this.bossTimer >= 200) {
                if (this.bossFacing == 0) {
                    if (this.boss.x + this.boss.width < -5) {
                        this.bossFacing = 1;
                        for (int i = 0; i < 5; i++) {
                            spriteGroups[7][i].transform = 1;
                        }
                    }
                    else {
                        this.boss.dx = -3;
                    }
                }
                else if (this.boss.x < 10) {
                    this.boss.dx = 3;
                }
            }
            this.updateFirstBossParts();
            if (this.boss.getCenterX() > 176) {
                this.boss.x = 176 - (this.boss.width >> 1);
            }
            else if (this.bossFacing == 1 && this.boss.getCenterX() > 88) {
                this.boss.x = 88 - (this.boss.width >> 1);
            }
            if (this.boss.y < 0) {
                this.boss.y = 0;
            }
            else if (this.boss.getCenterY() > mapHeight << 4) {
                this.boss.y = (mapHeight << 4) - (this.boss.height >> 1);
            }
        }
        else if (this.bossPhase == 5) {
            this.endOfScroll = false;
            if (this.fireMode == 1) {
                this.backFire = 0;
                this.fireMode = 0;
                this.player.init(this.body << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                this.player.transform = 0;
                this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
            }
            groupCounts[2] = 0;
            this.flashColor = -1;
            this.boss.dy = 6;
            this.boss.dx = 0;
            this.boss.move();
            this.updateFirstBossParts();
            if (this.boss.isOffScreen(mapHeight << 4)) {
                this.flashColor = 0;
                this.bossPhase = 8;
                this.stateTimer = 0;
            }
            else {
                this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        ++this.bossTimer;
    }

    private void updateSecondBossParts() {
        final Sprite[] parts = spriteGroups[7];
        if (this.secondBossFacing == 0) {
            for (int i = 0; i < groupCounts[7] - 1; i++) {
                parts[i + 1].x = this.boss.x + this.secondBossPartOffsets[i << 1];
                parts[i + 1].y = this.boss.y + this.secondBossPartOffsets[(i << 1) + 1];
            }
        }
        else {
            for (int j = 0; j < groupCounts[7] - 1; j++) {
                parts[j + 1].x = this.boss.x + this.secondBossPartOffsets[(j << 1) + 16];
                parts[j + 1].y = this.boss.y + this.secondBossPartOffsets[(j << 1) + 17];
            }
        }
        if (this.bossPhase == 1) {
            int shift = 0;
            switch (this.frameCounter & 0x3F) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    shift = ((this.secondBossFacing == 0) ? ((this.frameCounter & 0x3F) - 8) : (8 - (this.frameCounter & 0x3F)));
                    parts[3].x += shift;
                    parts[4].x += shift;
                    break;
                }
                case 15: {
                    this.altDrawOrder = true;
                    parts[3].x += ((this.secondBossFacing == 0) ? 6 : -6);
                    parts[4].x += ((this.secondBossFacing == 0) ? 6 : -6);
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21: {
                    shift = ((this.secondBossFacing == 0) ? (22 - (this.frameCounter & 0x3F)) : ((this.frameCounter & 0x3F) - 22));
                    parts[3].x += shift;
                    parts[4].x += shift;
                    break;
                }
                case 24: {
                    parts[3].frame = 1;
                    break;
                }
                case 37: {
                    parts[3].frame = 0;
                    break;
                }
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46: {
                    shift = ((this.secondBossFacing == 0) ? ((this.frameCounter & 0x3F) - 40) : (40 - (this.frameCounter & 0x3F)));
                    parts[3].x += shift;
                    parts[4].x += shift;
                    break;
                }
                case 47: {
                    this.altDrawOrder = false;
                    parts[3].x += ((this.secondBossFacing == 0) ? 6 : -6);
                    parts[4].x += ((this.secondBossFacing == 0) ? 6 : -6);
                    break;
                }
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53: {
                    shift = ((this.secondBossFacing == 0) ? (54 - (this.frameCounter & 0x3F)) : ((this.frameCounter & 0x3F) - 54));
                    parts[3].x += shift;
                    parts[4].x += shift;
                    break;
                }
            }
            if (parts[3].frameCount > 0 && (this.frameCounter & 0x3F) > 25 && (this.frameCounter & 0x3F) < 36) {
                if (this.nextRandomByte() < 50) {
                    final Sprite shot;
                    if ((shot = this.spawnEnemyBullet(((this.boss.x & 0x1) == 0x0) ? 16 : 17, parts[3].x + ((this.secondBossFacing == 0) ? 0 : parts[3].width), parts[3].getCenterY(), 0, 0)) != null) {
                        shot.setSpeedTowards(this.player, 4);
                    }
                }
            }
            // Turrets re-aim at the player every fourth frame
            if ((this.frameCounter & 0x3) == 0x0) {
                for (int j = 5; j < 9; j++) {
                    if (parts[j].frameCount > 0) {
                        int angle;
                        switch (angle = parts[j].directionTo(this.player)) {
                            case 0: {
                                parts[j].frame = 0;
                                parts[j].transform = 4;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), 0, -4);
                                    break;
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                parts[j].frame = 1;
                                parts[j].transform = 1;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), 3, -3);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                parts[j].frame = 0;
                                parts[j].transform = 1;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), 4, 0);
                                    break;
                                }
                                break;
                            }
                            case 4:
                            case 5: {
                                parts[j].frame = 1;
                                parts[j].transform = 3;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), 3, 3);
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                parts[j].frame = 0;
                                parts[j].transform = 6;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), 0, 4);
                                    break;
                                }
                                break;
                            }
                            case 7:
                            case 8: {
                                parts[j].frame = 1;
                                parts[j].transform = 2;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), -3, 3);
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                parts[j].frame = 0;
                                parts[j].transform = 0;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), -4, 0);
                                    break;
                                }
                                break;
                            }
                            case 10:
                            case 11: {
                                parts[j].frame = 1;
                                parts[j].transform = 0;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnEnemyBullet(3, parts[j].getCenterX(), parts[j].getCenterY(), -3, -3);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateSecondBoss() {
        final Sprite[] parts = spriteGroups[7];
        if (this.bossPhase == 1) {
            this.nextRandomByte();
            if (Math.abs(this.boss.getCenterX() - this.player.getCenterX()) < this.boss.width + this.player.width) {
                if (this.player.getCenterY() > this.boss.y + this.boss.height + 12) {
                    if (this.canMoveTo(3, this.boss.x, this.boss.y)) {
                        if (this.bossDirection == 2 || this.bossDirection == 3) {
                            this.bossVelocity = 0;
                        }
                        if (this.bossVelocity < 3) {
                            this.bossVelocity++;
                        }
                        this.boss.y += this.bossVelocity;
                        this.bossDirection = 1;
                        this.bossMoved = true;
                        if (this.boss.y + (this.boss.height << 1) > mapHeight << 4) {
                            this.boss.y = (mapHeight << 4) - (this.boss.height << 1);
                        }
                    }
                }
                else if (this.player.getCenterY() < this.boss.y + this.boss.height - 12 && this.canMoveTo(2, this.boss.x, this.boss.y)) {
                    if (this.bossDirection == 2 || this.bossDirection == 3) {
                        this.bossVelocity = 0;
                    }
                    if (this.bossVelocity > -3) {
                        --this.bossVelocity;
                    }
                    this.boss.y += this.bossVelocity;
                    this.bossDirection = 0;
                    this.bossMoved = true;
                }
            }
            if (this.boss.getCenterX() > this.player.getCenterX() + 12) {
                if (this.canMoveTo(0, this.boss.x, this.boss.y)) {
                    if (this.bossVelocity > -3) {
                        --this.bossVelocity;
                    }
                    this.boss.x += this.bossVelocity;
                    this.bossDirection = 2;
                    this.bossMoved = true;
                }
                else if (this.boss.x > this.player.getCenterX() + (this.player.width << 1)) {
                    if (this.canMoveTo(3, this.boss.x, this.boss.y) && this.hasClearPath(3, 0)) {
                        if (this.bossVelocity < 3) {
                            this.bossVelocity++;
                        }
                        this.boss.y += this.bossVelocity;
                        this.bossDirection = 1;
                        this.bossMoved = true;
                    }
                    else if (this.canMoveTo(2, this.boss.x, this.boss.y) && this.hasClearPath(2, 0)) {
                        if (this.bossVelocity > -3) {
                            --this.bossVelocity;
                        }
                        this.boss.y += this.bossVelocity;
                        this.bossDirection = 0;
                        this.bossMoved = true;
                    }
                }
            }
            else if (this.boss.getCenterX() < this.player.getCenterX() - 12) {
                if (this.canMoveTo(1, this.boss.x, this.boss.y)) {
                    if (this.bossVelocity < 3) {
                        ++this.bossVelocity;
                    }
                    this.boss.x += this.bossVelocity;
                    this.bossDirection = 3;
                    this.bossMoved = true;
                }
                else if (this.boss.x + this.boss.width + (this.player.width << 1) < this.player.x) {
                    if (this.canMoveTo(3, this.boss.x, this.boss.y) && this.hasClearPath(3, 1)) {
                        if (this.bossVelocity < 3) {
                            this.bossVelocity++;
                        }
                        this.boss.y += this.bossVelocity;
                        this.bossDirection = 1;
                        this.bossMoved = true;
                    }
                    else if (this.canMoveTo(2, this.boss.x, this.boss.y) && this.hasClearPath(2, 1)) {
                        if (this.bossVelocity > -3) {
                            --this.bossVelocity;
                        }
                        this.boss.y += this.bossVelocity;
                        this.bossDirection = 0;
                        this.bossMoved = true;
                    }
                }
            }
            // Without a new move the boss drifts on and slowly loses speed
            if (!this.bossMoved && this.bossVelocity != 0) {
                switch (this.bossDirection) {
                    case 0:
                    case 1: {
                        this.boss.y += this.bossVelocity;
                        break;
                    }
                    case 2:
                    case 3: {
                        this.boss.x += this.bossVelocity;
                        break;
                    }
                }
                if (this.nextRandomByte() < 100) {
                    if (this.bossVelocity > 0) {
                        --this.bossVelocity;
                    }
                    else {
                        this.bossVelocity++;
                    }
                }
            }
            this.bossMoved = false;
            this.boss.x -= this.scrollSpeed;
            if (this.endOfScroll) {
                if ((176 - this.boss.width >> 1) - 1 > this.boss.x && this.scrollOffset > 0) {
                    --this.scrollOffset;
                    ++this.boss.x;
                }
                else if ((176 - this.boss.width >> 1) + 1 < this.boss.x && this.scrollOffset < (this.mapWidth << 4) - 352) {
                    ++this.scrollOffset;
                    --this.boss.x;
                }
            }
        }
        else if (this.bossPhase == 5) {
            this.endOfScroll = false;
            if (this.fireMode == 1) {
                this.backFire = 0;
                this.fireMode = 0;
                this.player.init(this.body << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                this.player.transform = 0;
                this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
            }
            groupCounts[2] = 0;
            this.flashColor = -1;
            this.boss.dy = 6;
            this.boss.dx = 0;
            this.boss.move();
            if (this.boss.isOffScreen(mapHeight << 4)) {
                this.flashColor = 0;
                this.bossPhase = 8;
                this.stateTimer = 0;
            }
            else {
                this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        if (this.secondBossFacing == 1 && this.player.getCenterX() + 4 < this.boss.getCenterX()) {
            this.secondBossFacing = 0;
            for (int i = 0; i < groupCounts[7]; i++) {
                parts[i].transform = 0;
            }
            parts[1].transform = 2;
        }
        else if (this.secondBossFacing == 0 && this.player.getCenterX() - 4 > this.boss.getCenterX()) {
            this.secondBossFacing = 1;
            for (int i = 0; i < groupCounts[7]; i++) {
                parts[i].transform = 1;
            }
            parts[1].transform = 3;
        }
        this.updateSecondBossParts();
        ++this.bossTimer;
    }

    private void updateFirstBossParts() {
        Sprite[] parts = this.spriteGroups[7];
        int i;
        if (this.bossFacing == 0) {
            for(i = 0; i < 4; ++i) {
                parts[i + 1].x = this.boss.x + this.firstBossPartOffsets[i << 1];
                parts[i + 1].y = this.boss.y + this.firstBossPartOffsets[(i << 1) + 1];
            }
        } else {
            for(i = 0; i < 4; ++i) {
                parts[i + 1].x = this.boss.x + this.firstBossPartOffsets[(i << 1) + 8];
                parts[i + 1].y = this.boss.y + this.firstBossPartOffsets[(i << 1) + 9];
            }
        }

        if (this.bossPhase == 1) {
            switch(this.frameCounter & 31) {
            case 0:
                if (parts[1].frameCount > 0) {
                    parts[1].frame = 1;
                }
                break;
            case 1:
                if (parts[1].frameCount > 0) {
                    parts[1].frame = 2;
                }

                Sprite enemy;
                if (this.nextRandomByte() < 100 && parts[1].frameCount > 0 && (enemy = this.spawnEnemy(0, this.enemyHealth[0], 0, 0, 0, 3)) != null) {
                    enemy.setCenter(parts[1].x, parts[1].getCenterY());
                }
                break;
            case 6:
                if (parts[1].frameCount > 0) {
                    parts[1].frame = 1;
                }
                break;
            case 7:
                if (parts[1].frameCount > 0) {
                    parts[1].frame = 0;
                }
                break;
            case 9:
                if (parts[2].frameCount > 0) {
                    parts[2].frame = 1;
                }
                break;
            case 10:
                if (parts[2].frameCount > 0) {
                    parts[2].frame = 2;
                    Sprite shot;
                    if ((shot = this.spawnEnemy(8, this.enemyHealth[8], parts[2].getCenterX(), parts[2].getCenterY(), 0, 0)) != null) {
                        shot.transform = 0;
                        shot.setSpeedTowards(this.player, 4);
                        shot.exchangeSlot(2, 0);
                    }
                }
                break;
            case 15:
                if (parts[2].frameCount > 0) {
                    parts[2].frame = 1;
                }
                break;
            case 16:
                if (parts[2].frameCount > 0) {
                    parts[2].frame = 0;
                }
            }

            if ((this.frameCounter & 1) == 0) {
                parts[4].nextFrame();
            }

            if ((this.frameCounter & 15) < 8 && parts[3].frameCount != -1) {
                parts[3].nextFrame();
                if ((this.frameCounter & 1) == 0 && parts[3].frameCount > 0) {
                    this.spawnEnemyBullet(3, parts[3].x, parts[3].getCenterY() + 3, this.bossFacing == 0 ? -5 : 5, 0);
                    Sprite aimed;
                    if ((aimed = this.spawnEnemyBullet(3, parts[3].x + 3, parts[3].y + 2, 0, 0)) != null) {
                        aimed.setSpeedTowards(this.player, 5);
                    }
                }
            }
        }

    }

    private void updateThirdBossParts() {
        Sprite[] parts = this.spriteGroups[7];
        int i;
        if (!this.attackActive) {
            for(i = 0; i < this.groupCounts[7] - 1; ++i) {
                parts[i + 1].x = this.boss.x + this.restingPartOffsets[i << 1];
                parts[i + 1].y = this.boss.y + this.restingPartOffsets[(i << 1) + 1];
            }
        }

        if (this.bossPhase == 1) {
            if ((this.frameCounter & 47) == 0 && !this.attackActive && (parts[1].frameCount > 0 || parts[2].frameCount > 0)) {
                this.attackActive = true;
                if (this.player.getCenterY() < this.boss.getCenterY()) {
                    if (this.nextRandomByte() < 128 && parts[1].frameCount > 0) {
                        this.attackIndex = 0;
                    } else if (parts[2].frameCount > 0) {
                        this.attackIndex = 1;
                    }
                } else if (this.player.getCenterY() > this.boss.getCenterY() + this.boss.height) {
                    if (this.nextRandomByte() < 128 && parts[1].frameCount > 0) {
                        this.attackIndex = 4;
                    } else if (parts[2].frameCount > 0) {
                        this.attackIndex = 5;
                    }
                } else if (this.nextRandomByte() < 128 && parts[1].frameCount > 0) {
                    this.attackIndex = 2;
                } else if (parts[2].frameCount > 0) {
                    this.attackIndex = 3;
                }

                if (this.attackIndex == 0 || this.attackIndex == 2 || this.attackIndex == 4) {
                    this.attackFromLeft = true;
                } else {
                    this.attackFromLeft = false;
                }
            }

            if (this.attackActive && (this.frameCounter & 3) == 0) {
                // each step row: part index, frame, x offset, y offset[, image, color]
                int[][] steps = this.attackScripts[this.attackIndex][this.attackStep];

                for(i = 0; i < steps.length; ++i) {
                    if (steps[i].length > 4) {
                        parts[steps[i][0]].setUp(steps[i][4], steps[i][2], steps[i][3], 0, 0, parts[steps[i][0]].frameCount);
                        parts[steps[i][0]].transform = steps[i][5];
                    }

                    parts[steps[i][0]].frame = steps[i][1];
                    parts[steps[i][0]].x = this.boss.x + steps[i][2];
                    parts[steps[i][0]].y = this.boss.y + steps[i][3];
                }

                if (this.attackIndex >= 4 || this.attackStep != 1) {
                    if (this.attackIndex > 3 && this.attackStep == 0) {
                        this.shotArmed = true;
                    }
                } else {
                    this.shotArmed = true;
                }

                if (this.attackStep < this.attackScripts[this.attackIndex].length - 1) {
                    ++this.attackStep;
                } else {
                    this.attackStep = 0;
                    this.attackActive = false;
                }
            }

            if (this.shotArmed) {
                switch(this.frameCounter & 3) {
                case 1:
                    if (this.attackFromLeft) {
                        parts[1].frame = 1;
                    } else {
                        parts[2].frame = 1;
                    }
                    break;
                case 2:
                    if (this.attackFromLeft) {
                        this.spawnEnemyBullet(16, parts[1].x, parts[1].getCenterY(), this.fireVelocities[this.attackIndex >> 1 << 1], this.fireVelocities[(this.attackIndex >> 1 << 1) + 1]);
                    } else {
                        this.spawnEnemyBullet(16, parts[2].x, parts[2].getCenterY(), this.fireVelocities[this.attackIndex >> 1 << 1], this.fireVelocities[(this.attackIndex >> 1 << 1) + 1]);
                    }

                    this.shotArmed = false;
                    break;
                case 3:
                    if (this.attackFromLeft) {
                        parts[1].frame = 0;
                    } else {
                        parts[2].frame = 0;
                    }
                }
            }

            if ((this.frameCounter & 15) == 0) {
                int roll = this.nextRandomByte();
                Sprite shot = null;
                if (roll < 100 && parts[5].frameCount > 0) {
                    shot = this.spawnEnemyBullet(5, parts[5].x, parts[5].y + parts[5].height, -5, 1);
                } else if (roll < 200 && parts[6].frameCount > 0) {
                    shot = this.spawnEnemyBullet(5, parts[6].x, parts[6].y + parts[6].height, -5, 1);
                }

                if (shot != null) {
                    shot.transform = 0;
                    return;
                }
            }
        } else if (this.bossPhase == 2) {
            if ((this.frameCounter & 7) == 0) {
                if (this.nextRandomByte() < 100) {
                    this.spawnEnemyBullet(3, this.boss.x + 20, this.boss.y + 7, -4, -3);
                    this.spawnEnemyBullet(3, this.boss.x + 18, this.boss.y + 12, -6, 0);
                    this.spawnEnemyBullet(3, this.boss.x + 19, this.boss.y + 18, -4, 3);
                } else {
                    Sprite shot;
                    if ((shot = this.spawnEnemyBullet(5, this.boss.x + 7, this.boss.y + 24, -7, 0)) != null) {
                        shot.transform = 0;
                    }
                }
            }

            if ((this.frameCounter & 1) == 0 && this.nextRandomByte() < 50) {
                this.spawnEnemyBullet(3, this.boss.x + 8, this.boss.y + 8, -8, 0);
            }

        }
    }

    private void updateThirdBoss() {
        if (this.bossPhase != 1 && this.bossPhase != 2) {
            if (this.bossPhase == 5) {
                this.healthChanged = false;
                if (this.fireMode == 1) {
                    this.backFire = 0;
                    this.fireMode = 0;
                    this.player.init(this.body << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                    this.player.transform = 0;
                    this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
                }

                this.groupCounts[2] = 0;
                this.flashColor = -1;
                this.boss.dy = 6;
                this.boss.dx = 0;
                this.boss.move();
                if (this.boss.isOffScreen(this.mapHeight << 4)) {
                    this.flashColor = 0;
                    this.bossPhase = 8;
                    this.stateTimer = 0;
                } else {
                    this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
                }
            }
        } else if (!this.attackActive) {
            // follow the player vertically
            if (this.boss.y + this.boss.height + 4 < this.player.y) {
                if (this.bossVelocity < 3) {
                    ++this.bossVelocity;
                }

                this.boss.y += this.bossVelocity;
                this.bossMoved = true;
            } else if (this.boss.y + this.boss.height - 4 > this.player.y + this.player.height) {
                if (this.bossVelocity > -3) {
                    --this.bossVelocity;
                }

                this.boss.y += this.bossVelocity;
                this.bossMoved = true;
            }

            if (!this.bossMoved && this.bossVelocity != 0) {
                this.boss.y += this.bossVelocity;
            }

            this.bossMoved = false;
            // periodic lunge forward and back
            if ((this.frameCounter & 127) == 15) {
                this.lungeForward = true;
                this.lungeAccelerating = true;
            }

            if (this.lungeForward) {
                if (this.lungeAccelerating) {
                    if (this.lungeSpeed < 16) {
                        this.lungeSpeed += 3;
                    }

                    if (this.lungeSpeed >= 16) {
                        this.lungeAccelerating = false;
                    }
                } else {
                    if (this.lungeSpeed > 0) {
                        this.lungeSpeed -= 3;
                    }

                    if (this.lungeSpeed <= 0) {
                        this.lungeSpeed = 0;
                        this.lungeForward = false;
                        this.lungeBack = true;
                        this.lungeAccelerating = true;
                    }
                }

                this.boss.x -= this.lungeSpeed;
            } else if (this.lungeBack) {
                if (this.lungeAccelerating) {
                    if (this.lungeSpeed < 16) {
                        this.lungeSpeed += 3;
                    }

                    if (this.lungeSpeed >= 16) {
                        this.lungeAccelerating = false;
                    }
                } else {
                    if (this.lungeSpeed > 0) {
                        this.lungeSpeed -= 3;
                    }

                    if (this.lungeSpeed <= 0) {
                        this.lungeSpeed = 0;
                        this.lungeBack = false;
                    }
                }

                this.boss.x += this.lungeSpeed;
            }
        }

        this.updateThirdBossParts();
        ++this.bossTimer;
    }

    private void updateBoss() {
        ++this.levelTicks;
        if (this.bossPhase == 0) {
            this.boss.dx = -4;
            this.boss.dy = 0;
            this.boss.move();
            if (this.bossTypes[this.levelIndex] == 0) {
                this.updateFirstBossParts();
                if (this.boss.x + this.boss.width <= 174) {
                    this.bossPhase = 1;
                }
            } else if (this.bossTypes[this.levelIndex] == 1) {
                this.updateSecondBossParts();
                if (this.boss.x + this.boss.width <= 174) {
                    this.bossPhase = 1;
                }
            } else if (this.bossTypes[this.levelIndex] == 2) {
                this.updateThirdBossParts();
                if (this.boss.x + this.boss.width <= 174) {
                    this.bossPhase = 1;
                }
            }

        } else {
            if (this.bossPhase == 8) {
                this.healthChanged = false;
                if (this.player.isOffScreen(this.mapHeight << 4)) {
                    this.phase = 13;
                    return;
                }

                this.player.dy = 0;
                this.player.dx = 4;
                this.player.move();
            } else {
                if (this.bossTypes[this.levelIndex] == 0) {
                    this.updateFirstBoss();
                    return;
                }

                if (this.bossTypes[this.levelIndex] == 1) {
                    this.updateSecondBoss();
                    return;
                }

                if (this.bossTypes[this.levelIndex] == 2) {
                    this.updateThirdBoss();
                }

            }
        }
    }

    private void updateProjectiles() {
        bullets:
        for(int bulletIndex = this.groupCounts[3] - 1; bulletIndex >= 0; --bulletIndex) {
            Sprite bullet;
            (bullet = this.spriteGroups[3][bulletIndex]).nextFrame();
            bullet.move();
            if (bullet.isOffScreen(this.mapHeight << 4)) {
                this.clearShotSlot(bullet);
                this.removeSprite(3, bulletIndex);
            } else if (!this.isSolid(bullet.getCenterX(), bullet.getCenterY())) {
                for(int targetIndex = this.groupCounts[1] - 1; targetIndex >= 0; --targetIndex) {
                    Sprite target;
                    // targets in these image/frame states cannot be hit
                    if ((target = this.spriteGroups[1][targetIndex]).type == enemyBase && (target.frame == 0 || target.frame == 1) || target.type == enemyBase + 3 && target.frame == 2 || target.type == enemyBase + 4 && (target.frame == 2 || target.frame == 3) || target.type == enemyBase + 5 && target.frame == 3 || target.type == enemyBase + 6 && target.frame == 2 || target.type == enemyBase + 11 && target.frame < 2 || !bullet.collidesWith(target)) {
                        continue;
                    }

                    if (target.type == enemyBase + 3 || target.type == enemyBase + 4) {
                        // linked targets pass the damage on to their partner when they have one
                        for(int link = 0; link < this.linkedCount; ++link) {
                            if (this.linkedSprites[link] == target) {
                                if (this.partners[link] != null) {
                                    this.partners[link].frameCount -= bullet.frameCount;
                                } else {
                                    target.frameCount -= bullet.frameCount;
                                }
                            }
                        }
                    } else {
                        target.frameCount -= bullet.frameCount;
                    }

                    this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), target.dx, target.dy);
                    this.clearShotSlot(bullet);
                    this.removeSprite(3, bulletIndex);
                    continue bullets;
                }

                for(int blockIndex = this.groupCounts[6] - 1; blockIndex >= 0; --blockIndex) {
                    Sprite block = this.spriteGroups[6][blockIndex];
                    if (bullet.collidesWith(block)) {
                        block.frameCount -= bullet.frameCount;
                        this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), block.dx, block.dy);
                        this.clearShotSlot(bullet);
                        this.removeSprite(3, bulletIndex);
                        continue bullets;
                    }
                }

                if (this.phase == 12) {
                    for(int partIndex = this.groupCounts[7] - 1; partIndex >= 0; --partIndex) {
                        Sprite part = this.spriteGroups[7][partIndex];
                        if (bullet.collidesWith(part) && part.frameCount > 0) {
                            this.damageBossPart(partIndex, bullet.frameCount);
                            this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), part.dx, part.dy);
                            this.clearShotSlot(bullet);
                            if (part.frameCount != -1) {
                                this.removeSprite(3, bulletIndex);
                            }
                            break;
                        }
                    }
                }
            } else {
                this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), 0, 0);
                this.clearShotSlot(bullet);
                this.removeSprite(3, bulletIndex);
            }
        }

        for(int enemyBulletIndex = this.groupCounts[2] - 1; enemyBulletIndex >= 0; --enemyBulletIndex) {
            Sprite enemyBullet;
            (enemyBullet = this.spriteGroups[2][enemyBulletIndex]).nextFrame();
            enemyBullet.x -= this.scrollSpeed;
            enemyBullet.move();
            if (enemyBullet.isOffScreen(this.mapHeight << 4)) {
                this.removeSprite(2, enemyBulletIndex);
            } else if (this.isSolid(enemyBullet.getCenterX(), enemyBullet.getCenterY())) {
                this.spawnEffect(2, enemyBullet.getCenterX(), enemyBullet.getCenterY(), 0, 0);
                this.removeSprite(2, enemyBulletIndex);
            } else if (this.bombTimer <= 0 && this.invincibleTimer <= 0 && enemyBullet.collidesWith(this.player) && this.player.frameCount > 0) {
                this.player.frameCount -= enemyBullet.frameCount;
                this.spawnEffect(2, this.player.getCenterX(), this.player.getCenterY(), 0, 0);
                this.healthChanged = true;
                this.removeSprite(2, enemyBulletIndex);
            }
        }

    }

    private void spawnScriptedActor() {
        // record: kind, flags, x, y, packed mode/param/tier
        int kind = this.scriptData[this.scriptPos] >>> 8;
        ++this.scriptPos;
        int flags = this.scriptData[this.scriptPos] & 255;
        ++this.scriptPos;
        char spawnX = this.scriptData[this.scriptPos];
        ++this.scriptPos;
        char spawnY = this.scriptData[this.scriptPos];
        ++this.scriptPos;
        int mode = this.scriptData[this.scriptPos] >>> 8;
        int param = this.scriptData[this.scriptPos] & 15;
        int tier = this.scriptData[this.scriptPos] >>> 4 & 15;
        ++this.scriptPos;
        int strength = this.enemyHealth[kind];
        if (kind >= 5) {
            strength += this.difficulty;
        }

        if (kind != 3 && kind != 4 || this.groupCounts[1] + 2 <= 22) {
            Sprite actor;
            if ((actor = this.spawnEnemy(kind, strength, 0, 0, param, tier + this.difficulty - 1)) != null) {
                actor.x = spawnX;
                actor.y = spawnY;
                if (kind == 3 || kind == 4) {
                    if (kind == 3) {
                        alignToGrid(actor);
                    }

                    this.linkedSprites[this.linkedCount] = actor;
                    Sprite partner = null;
                    if ((flags & 15) != 0 && ((flags & 15) != 2 || mode != 0)) {
                        if ((flags & 15) == 1 || (flags & 15) == 2 && mode == 1) {
                            partner = this.spawnEnemy(5, strength, actor.getCenterX() + this.linkOffsetsX[2], actor.getCenterY() + this.leftLinkOffsetY, param, tier + this.difficulty - 1);
                        }
                    } else {
                        partner = this.spawnEnemy(6, strength, actor.getCenterX() + this.linkOffsetsX[2], actor.getCenterY() + this.leftLinkOffsetY, param, tier + this.difficulty - 1);
                    }

                    if (partner != null) {
                        this.partners[this.linkedCount] = partner;
                        ++this.linkedCount;
                        partner.transform = flags >>> 4 & 7;
                        partner.exchangeSlot(0, flags & 15);
                        partner.exchangeSlot(2, 0);
                        partner.exchangeSlot(1, 32768);
                        partner.exchangeSlot(3, 0);
                        partner.exchangeSlot(4, 0);
                    } else {
                        --this.groupCounts[1];
                    }
                }

                actor.transform = flags >>> 4 & 7;
                actor.exchangeSlot(0, flags & 15);
                actor.exchangeSlot(2, 0);
                actor.exchangeSlot(1, 32768);
                actor.exchangeSlot(3, 0);
                actor.exchangeSlot(4, mode);
            }

        }
    }

    private void spawnGateFromScript() {
        ++this.scriptPos;
        int gateType = this.scriptData[this.scriptPos] & 255;
        ++this.scriptPos;
        char gateX = this.scriptData[this.scriptPos];
        ++this.scriptPos;
        char gateY = this.scriptData[this.scriptPos];
        ++this.scriptPos;
        if (gateType == 0) {
            Sprite gate;
            if ((gate = this.spawnGate(3, gateX, gateY, 0, 0)) != null) {
                gate.x = gateX;
                gate.y = gateY;
            }
        } else {
            Sprite gate;
            if (gateType == 1 && (gate = this.spawnGate(4, gateX, gateY, 0, 0)) != null) {
                gate.x = gateX;
                gate.y = gateY;
            }
        }

    }

    private void runScript() {
        ++this.levelTicks;
        this.scriptTime += this.scrollSpeed;
        // run every script entry whose time has been reached
        while(this.scriptData[this.scriptPos] <= this.scriptTime) {
            ++this.scriptPos;
            switch(this.scriptData[this.scriptPos] & 255) {
            case 1:
                int speedIndex = this.scriptData[this.scriptPos] >>> 8 << 2;
                ++this.scriptPos;
                this.scrollSpeed = this.scrollSpeeds[speedIndex];
                this.cameraStep = this.scrollSpeeds[speedIndex + 1];
                break;
            case 2:
                this.spawnScriptedActor();
                break;
            case 4:
                this.spawnGateFromScript();
            }
        }

    }

    private final void drawWrappedChars(char[] chars, int length, int firstLine, int x, int y, int maxWidth, int maxHeight, boolean measure) {
        int pos;
        int lineStart;
        if (measure) {
            this.cachedTextLength = length;
            pos = 0;
            lineStart = 0;
        } else {
            lineStart = pos = this.lineStarts[firstLine];
        }

        int lineWidth = 0;
        int visibleLines = maxHeight / this.lineHeight;
        int line = measure ? 0 : firstLine;
        if (!measure) {
            length = Math.min(this.lineStarts[Math.min(this.lineCount, firstLine + Math.min(this.lineCount, visibleLines))], length);

            // restore the colour in effect at the first visible character
            for(int i = 0; i < this.colorChanges[this.colorChanges.length - 1] && pos > this.colorChanges[i << 1]; ++i) {
                this.graphics.setColor(this.colorChanges[(i << 1) + 1]);
            }
        } else {
            this.lineStarts[0] = 0;
            this.colorChanges[this.colorChanges.length - 1] = 0;
        }

        boolean atLineStart = true;
        boolean checkWord = true;

        while(pos < length) {
            char ch = chars[pos];
            if (checkWord) {
                int wordWidth = lineWidth;
                int scan = pos;

                wordScan:
                while(scan < length && wordWidth <= maxWidth) {
                    switch(chars[scan]) {
                    case ' ':
                    case '\n':
                        checkWord = false;
                        if (wordWidth > 0) {
                            atLineStart = false;
                        }
                        break wordScan;
                    default:
                        wordWidth += this.font.charWidth(chars[scan]);
                        ++scan;
                    }
                }

                // the next word does not fit: wrap before it
                if (wordWidth > maxWidth && !atLineStart) {
                    if (line >= firstLine && line < firstLine + visibleLines && pos > lineStart) {
                        this.graphics.drawChars(chars, lineStart, pos - lineStart, x, y + this.lineHeight * (line - firstLine), 0);
                    }

                    ++line;
                    if (measure) {
                        this.lineStarts[line] = pos;
                    }

                    lineWidth = 0;
                    lineStart = pos;
                    atLineStart = true;
                    checkWord = true;
                    continue;
                }
            }

            if (ch == '\n') {
                if (line >= firstLine && line < firstLine + visibleLines && pos > lineStart) {
                    this.graphics.drawChars(chars, lineStart, pos - lineStart, x, y + this.lineHeight * (line - firstLine), 0);
                }

                ++line;
                ++pos;
                if (measure) {
                    this.lineStarts[line] = pos;
                }

                lineWidth = 0;
                lineStart = pos;
                atLineStart = true;
                checkWord = true;
                continue;
            } else if (ch == '$') {
                // '$' plus a letter selects a palette colour
                ++pos;
                this.graphics.setColor(this.colorPalette[chars[pos] - 97]);
                lineStart = pos + 1;
                if (measure) {
                    this.colorChanges[this.colorChanges[this.colorChanges.length - 1] << 1] = pos;
                    this.colorChanges[(this.colorChanges[this.colorChanges.length - 1] << 1) + 1] = this.colorPalette[chars[pos] - 97];
                    ++this.colorChanges[this.colorChanges.length - 1];
                }
            } else {
                if (ch == ' ') {
                    if (atLineStart) {
                        ++lineStart;
                        lineWidth -= this.font.charWidth(ch);
                    }

                    checkWord = true;
                }

                lineWidth += this.font.charWidth(ch);
            }

            if (lineWidth > maxWidth) {
                if (line >= firstLine && line < firstLine + visibleLines) {
                    this.graphics.drawChars(chars, lineStart, pos - lineStart, x, y + this.lineHeight * (line - firstLine), 0);
                }

                ++line;
                if (measure) {
                    this.lineStarts[line] = pos;
                }

                lineWidth = 0;
                lineStart = pos;
                atLineStart = true;
            } else {
                ++pos;
            }
        }

        if (pos > lineStart) {
            if (line >= firstLine && line < firstLine + visibleLines) {
                this.graphics.drawChars(chars, lineStart, pos - lineStart, x, y + this.lineHeight * (line - firstLine), 0);
            }

            ++line;
            if (measure) {
                this.lineStarts[line] = pos;
            }
        }

        if (measure) {
            this.lineCount = line;
        }

    }

    private final void drawWrappedText(String text, int firstLine, int x, int y, int maxWidth, int maxHeight) {
        char[] chars;
        int length = (chars = text.toCharArray()).length;
        boolean measure;
        // line breaks are measured again only when the text differs from the cached one
        if ((measure = this.cachedTextLength != length || length > 10 && this.cachedText.compareTo(text.substring(0, 10)) != 0) && length > 10) {
            this.cachedText = text.substring(0, 10);
        }

        this.drawWrappedChars(chars, length, firstLine, x, y, maxWidth, maxHeight, measure);
    }
    
   
    private void loadImages(int imageSet) throws Exception
    {
        int count = 0;
        switch (imageSet)
        {
            default:
                break;
            case 0: // '\0'
                hudImages = new Image[7];
                count = 7;
                break;

            case 1: // '\001'
                titleImages = new Image[11];
                count = 11;
                break;

            case 2: // '\002'
                bodySelectImages = new Image[21];
                count = 21;
                break;
        }
        InputStream inputStream = getClass().getResourceAsStream((new StringBuffer("/u")).append(imageSet).toString());
        byte[] data = null;
        for (int j = 0; j < count; j++)
        {
            int length = readShort(inputStream);
            if (data == null || data.length < length)
                data = new byte[length];
            new DataInputStream(inputStream).readFully(data, 0, length);
            switch (imageSet)
            {
                case 0: // '\0'
                    hudImages[j] = Image.createImage(data, 0, length);
                    break;

                case 1: // '\001'
                    titleImages[j] = Image.createImage(data, 0, length);
                    break;

                case 2: // '\002'
                    bodySelectImages[j] = Image.createImage(data, 0, length);
                    break;
            }
        }

        inputStream.close();
    }

    private static short readShort(InputStream stream) throws IOException
    {
        return (short)(0xff & stream.read() | 0xff00 & stream.read() << 8);
    }

    private static int readInt(InputStream stream) throws IOException
    {
        return 0xff & stream.read() | 0xff00 & stream.read() << 8 | 0xff0000 & stream.read() << 16 | -16777216 & stream.read() << 24;
    }

    private void loadLevel(int mission)
    {
        bodySelectImages = null;
        overlayImages = null;
        overlayFrameWidths = null;
        overlayFrameHeights = null;
        overlayImageWidths = null;
        overlayHitBoxes = null;
        solidTiles = null;
        tileMap = null;
        tileTransforms = null;
        walkableTiles = null;
        tileImages = null;
        scriptData = null;
        System.gc();
        if (hasBoss[mission])
        {
            try
            {
                java.io.InputStream bossStream = getClass().getResourceAsStream("/b" + bossTypes[mission]);
                loadOverlayImages(bossStream);
                bossStream.close();
            }catch(Exception e)
            {
            }
            boss = spriteGroups[7][0];
        }
        levelIndex = mission;
        InputStream inputStream = getClass().getResourceAsStream((new StringBuffer("/s").append(mission)).toString());
        try
        {
            int paletteCount = 0xff & inputStream.read();
            int[] paletteOffsets = new int[paletteCount];
            for (int k = 0; k < paletteCount; k++)
                paletteOffsets[k] = inputStream.read() << 4 & 255;

            int[] usedPaletteOffsets = new int[paletteOffsets.length];
            for (int l = 0; l < usedPaletteOffsets.length; l++)
                usedPaletteOffsets[l] = -1;

            System.gc();
            if (levelIndex == 0)
                try
                {
                    java.io.InputStream bodyStream = getClass().getResourceAsStream("/bo" + String.valueOf(body));
                    int imageIndex = imageBase;
                    int count = readShort(bodyStream);
                    for (int n = 0; n < count; n++)
                    {
                        int paletteOffset = bodyStream.read() << 4;
                        int frameWidth = 0xff & bodyStream.read();
                        int width = 0xff & bodyStream.read();
                        int height = 0xff & bodyStream.read();
                        frameWidths[imageIndex] = (short) frameWidth;
                        frameHeights[imageIndex] = (short) height;
                        int[] pixels = new int[width * height];
                        decodeNibbles(bodyStream, pixels, paletteOffset, 0, palette);
                        images[imageIndex] = Image.createRGBImage(pixels, width, height, true);
                        imageIndex++;
                    }

                    bodyStream.close();
                }
                catch (Exception ignored) { }
            backgroundColor = 0xff000000 | readInt(inputStream);
            loopLength = readShort(inputStream);
            mapWidth = readShort(inputStream);
            mapHeight = readShort(inputStream);
            loopStart = mapWidth - loopLength;
            rowStride = mapWidth + 11;
            solidTiles = new boolean[rowStride * mapHeight];
            tileMap = new byte[rowStride * mapHeight];
            tileTransforms = new short[rowStride * mapHeight];
            if (levelIndex == 2)
                walkableTiles = new boolean[rowStride * mapHeight];
            for (int row = 0; row < mapHeight; row++)
            {
                for (int column = 0; column < mapWidth; column++)
                {
                    tileMap[row * rowStride + column] = (byte) inputStream.read();
                    if (tileMap[row * rowStride + column] == 7 || tileMap[row * rowStride + column] == 8 || tileMap[row * rowStride + column] == 9 || tileMap[row * rowStride + column] == 18 || tileMap[row * rowStride + column] == 19 || tileMap[row * rowStride + column] == 28 || tileMap[row * rowStride + column] == 29 || tileMap[row * rowStride + column] == 26 || tileMap[row * rowStride + column] == 27 || tileMap[row * rowStride + column] == 86 || tileMap[row * rowStride + column] == 87 || tileMap[row * rowStride + column] == 88)
                        solidTiles[row * rowStride + column] = true;
                    else
                        solidTiles[row * rowStride + column] = false;
                    if (levelIndex == 2)
                        if (tileMap[row * rowStride + column] == 75 || tileMap[row * rowStride + column] == 17)
                            walkableTiles[row * rowStride + column] = true;
                        else
                            walkableTiles[row * rowStride + column] = false;
                    usedPaletteOffsets[tileMap[row * rowStride + column]] = paletteOffsets[tileMap[row * rowStride + column]];
                }

                // repeat the first 11 columns past the end of the row so the map wraps when scrolling
                for (int column = 0; column < 11; column++)
                {
                    tileMap[row * rowStride + column + mapWidth] = tileMap[row * rowStride + column];
                    solidTiles[row * rowStride + column + mapWidth] = solidTiles[row * rowStride + column];
                    if (levelIndex == 2)
                        walkableTiles[row * rowStride + column + mapWidth] = walkableTiles[row * rowStride + column];
                }

            }

            for (int row = 0; row < mapHeight; row++)
            {
                for (int column = 0; column < mapWidth; column++)
                    tileTransforms[row * rowStride + column] = (short)transforms[(byte) inputStream.read()];

                for (int column = 0; column < 11; column++)
                    tileTransforms[row * rowStride + column + mapWidth] = tileTransforms[row * rowStride + column];

            }

            mapWidth += 11;
            short scriptLength = readShort(inputStream);
            scriptData = new char[scriptLength];
            for (int pos = 0; pos < scriptLength; pos++)
                scriptData[pos] = (char) readShort(inputStream);

            inputStream.close();
            java.io.InputStream tileStream = getClass().getResourceAsStream("t");
            loadTileImages(tileStream, usedPaletteOffsets);
            tileStream.close();
            scriptPos = 0;
            scriptTime = 0;
            scrollOffset = 0;
            cameraY = mapHeight << 2;
            levelTicks = 0;
            controlsEnabled = true;
            player.setCenter(8, cameraY + 88);
            player.frameCount = maxHealth[body];
            
            clearSprites();
            markDirty(-1);
            levelTicks = 0;
            invincibleTimer = 30;
            if (bossTypes[levelIndex] == 1)
            {
                phase = 12;
                loadBoss(0);
                if (endOfScroll)
                    endOfScroll = false;
            }
            System.gc();
            midiStream = getClass().getResourceAsStream((new StringBuffer("/")).append(levelIndex).append(".mid").toString());
            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(-1);
            if (soundEnabled)
                midiPlayer.start();
            if (levelIndex == 2)
                finalMissionFlag = -1;
        }
        catch (Exception exception) { }
    }

    private void setMusicPlaying(boolean play)
    {
        if (levelIndex < 0 || levelIndex >= 3)
            return;
        if (midiPlayer == null)
            return;
        try
        {
            if (play)
            {
                if (midiPlayer.getState() == 300)
                    midiPlayer.start();
            }
            else
            if (midiPlayer.getState() == 400)
                midiPlayer.stop();
        }
        catch (Exception exception) { }
    }

    private void updateScroll()
    {
        scrollOffset += scrollSpeed;
        cameraY += cameraStep;
        if (hasBoss[levelIndex])
        {
            if (scrollOffset >= (mapWidth << 4) - 176)
                scrollOffset -= (mapWidth << 4) - 176;
            if (phase == 12)
            {
                if (bossTypes[levelIndex] == 1)
                {
                    if (scrollOffset >= (mapWidth << 4) - 352)
                    {
                        scrollSpeed = 0;
                        endOfScroll = true;
                    }
                }
                else
                if (scrollOffset >= (mapWidth << 4) - 176)
                    scrollOffset = loopStart << 4;
            }
            else
            if (scrollOffset >= loopStart << 4)
            {
                phase = 12;
                loadBoss(0);
            }
        }
        else
        if (scrollOffset >= (mapWidth << 4) - 352)
        {
            scrollOffset = (mapWidth << 4) - 352;
            scrollSpeed = 0;
            phase = 12;
            bossPhase = 8;
            if (fireMode == 1)
            {
                backFire = 0;
                fireMode = 0;
                player.init(body << 1, player.getCenterX(), player.getCenterY(), player.dx, player.dy, player.frameCount);
                player.transform = 0;
                spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
            }
            stateTimer = 0;
        }
    }

    private void drawTiles()
    {
        int right = 176;
        int bottom = 199;
        int startX = -(scrollOffset & 15);
        int startY = -(cameraY & 15);
        int firstColumn = scrollOffset >> 4;
        int row = cameraY >> 4;
        if (startX != 0)
            right = 192 + startX;
        if (startY != 0)
            bottom = 192 + startY + 23;
        startY += 23;
        if (flashColor != 0 && (levelTicks & 3) == 0)
        {
            graphics.setColor(flashColor);
            graphics.fillRect(0, 23, 176, 176);
            return;
        }
        graphics.setColor(backgroundColor);
        for (int y = startY; y < bottom; y += tileSize)
        {
            int cell = row * mapWidth + firstColumn;
            try
            {
                for (int x = startX; x < right; x += tileSize)
                {
                    byte tile = tileMap[cell];
                    try
                    {
                        if (tile == 0)
                            graphics.fillRect(x, y, tileSize, tileSize);
                        else
                            graphics.drawRegion(tileImages[tile], 0, 0, tileSize, tileSize, tileTransforms[cell], x, y, 0);
                    }
                    catch (Exception exception) { }
                    cell++;
                }

            }
            catch (Exception ignored) { }
            row++;
        }

    }

    private void showLoadProgress(int percent)
    {
        loadProgress = percent;
        drawLoadingScreen();
        flushGraphics();
    }

    private final void drawLoadingScreen()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(36, 83, 104, 6, 5, 5);
        int barWidth = (loadProgress * 100) /  100;
        graphics.setColor(0xff0000);
        graphics.fillRect(38, 85, barWidth, 4);
        graphics.setColor(0xffffff);
        drawText("loading...", 88, 93, 4);
    }

    private void drawWaves()
    {
        waveOffset -= 2;
        if (waveColumns == null)
        {
            waveColumns = new short[44];
            for (int i = 0; i < 22; i++)
            {
                waveColumns[i] = (short)(i * 8);
                waveColumns[22 + i] = (short)((i - 11) * 16 + 88);
            }

        }
        int offset = waveOffset & 7;
        if (waveFlash > 0)
            graphics.setColor(waveColors[waveFlash + 8]);
        else
            graphics.setColor(waveOffset & 31);
        graphics.fillRect(0, 23, 176, 176);
        if (waveFlash > 0)
            waveFlash--;
        if (waveFlash < 4)
        {
            graphics.setColor(waveColors[offset]);
            byte depth = waveRows[waveRows.length - 1];
            for (int k = 0; k < waveRows.length; k++)
            {
                graphics.drawLine(0, depth - waveRows[k] + 23, 176, depth - waveRows[k] + 23);
                graphics.drawLine(0, 176 - depth + waveRows[k] + 23, 176, 199 - depth + waveRows[k]);
            }

            for (int l = 0; l < 22; l++)
            {
                graphics.drawLine(waveColumns[l] + offset, depth + 23, waveColumns[22 + l] + offset * 2, 23);
                graphics.drawLine(waveColumns[l] + offset, 199 - depth, waveColumns[22 + l] + offset * 2, 199);
            }

        }
    }

    private void renderScreen()
    {
        switch (shownPhase)
        {
            default:
                break;

            case 0: // '\0'
                graphics.setClip(0, 0, 176, 220);
                if (logoImage != null)
                {
                    if (logoIndex == 2)
                        graphics.setColor(0);
                    else
                        graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 220 - logoImage.getHeight() >> 1, 0);
                }
                break;

            case 20: // '\024'
                drawOptionsMenu(true);
                break;

            case 19: // '\023'
                drawOptionsMenu(false);
                break;

            case 3: // '\003'
            case 7: // '\007'
            case 12: // '\f'
                int[] clip = saveClip();
                graphics.setClip(0, 23, 176, 176);
                if (bombTimer > 10 && body == 1)
                {
                    if (bombTimer > 18 && (bombTimer & 1) == 0)
                        graphics.setColor(0xffffff);
                    else
                        graphics.setColor(0);
                    bombFlash = true;
                    graphics.fillRect(0, 23, 176, 176);
                } else
                if (bombTimer > 0 && (bombTimer & 3) < 3 && body == 0)
                {
                    graphics.setColor(0);
                    bombFlash = true;
                    graphics.fillRect(0, 23, 176, 176);
                } else
                {
                    bombFlash = false;
                    drawTiles();
                }
                drawGroup(1);
                if (shownPhase == 12)
                    drawBossParts();
                drawGroup(9);
                drawGroup(2);
                drawGroup(6);
                drawGroup(3);
                drawGroup(8);
                if (invincibleTimer > 0)
                {
                    if (invincibleTimer <= 24 && (invincibleTimer & 1) == 0)
                        drawPlayer();
                } else
                {
                    drawPlayer();
                }
                drawGroup(5);
                drawGroup(4);
                restoreClip(clip);
                drawStatusBar();
                if (shownPhase == 7)
                {
                    int panelX = 176 - hudImages[6].getWidth() >> 1;
                    int panelY = (176 - hudImages[6].getHeight() + 18 >> 1) + 23;
                    graphics.drawRegion(hudImages[6], 0, 18, hudImages[6].getWidth(), hudImages[6].getHeight() - 36, 0, panelX, panelY + 18, 0);
                    graphics.drawRegion(hudImages[6], 0, 90, hudImages[6].getWidth(), 18, 0, panelX, panelY, 0);
                    graphics.setColor(0xaabbdd);
                    if ((frameCounter & 3) < 2)
                    {
                        graphics.drawLine(cursorOffsets[menuIndex << 2] + panelX, cursorOffsets[(menuIndex << 2) + 1] + panelY, cursorOffsets[menuIndex << 2] + 8 + panelX, cursorOffsets[(menuIndex << 2) + 1] + panelY);
                        graphics.drawLine(cursorOffsets[menuIndex << 2] + panelX, cursorOffsets[(menuIndex << 2) + 1] + panelY, cursorOffsets[menuIndex << 2] + panelX, cursorOffsets[(menuIndex << 2) + 1] + 4 + panelY);
                        graphics.drawLine(cursorOffsets[(menuIndex << 2) + 2] + panelX, cursorOffsets[(menuIndex << 2) + 3] + panelY, cursorOffsets[(menuIndex << 2) + 2] - 8 + panelX, cursorOffsets[(menuIndex << 2) + 3] + panelY);
                        graphics.drawLine(cursorOffsets[(menuIndex << 2) + 2] + panelX, cursorOffsets[(menuIndex << 2) + 3] + panelY, cursorOffsets[(menuIndex << 2) + 2] + panelX, cursorOffsets[(menuIndex << 2) + 3] - 4 + panelY);
                    } else
                    {
                        graphics.drawLine(cursorOffsets[menuIndex << 2] - 1 + panelX, cursorOffsets[(menuIndex << 2) + 1] - 1 + panelY, cursorOffsets[menuIndex << 2] + 8 - 1 + panelX, cursorOffsets[(menuIndex << 2) + 1] - 1 + panelY);
                        graphics.drawLine(cursorOffsets[menuIndex << 2] - 1 + panelX, cursorOffsets[(menuIndex << 2) + 1] - 1 + panelY, cursorOffsets[menuIndex << 2] - 1 + panelX, cursorOffsets[(menuIndex << 2) + 1] - 1 + 4 + panelY);
                        graphics.drawLine(cursorOffsets[(menuIndex << 2) + 2] + 1 + panelX, cursorOffsets[(menuIndex << 2) + 3] + 1 + panelY, cursorOffsets[(menuIndex << 2) + 2] - 8 + 1 + panelX, cursorOffsets[(menuIndex << 2) + 3] + 1 + panelY);
                        graphics.drawLine(cursorOffsets[(menuIndex << 2) + 2] + 1 + panelX, cursorOffsets[(menuIndex << 2) + 3] + 1 + panelY, cursorOffsets[(menuIndex << 2) + 2] + 1 + panelX, cursorOffsets[(menuIndex << 2) + 3] - 4 + 1 + panelY);
                    }
                }
                if (shownPhase == 3 && levelTicks <= 12)
                {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    int coverHeight = (12 - levelTicks) * 110 / 12;
                    graphics.fillRect(0, 0, 176, coverHeight);
                    graphics.fillRect(0, 220 - coverHeight, 176, coverHeight);
                    graphics.setColor(0xffffff);
                    String[] missionNumbers = {"1", "2", "3"};
                    String missionTitle;
                    if (levelIndex == 3)
                    {
                        missionTitle = "Final Mission";
                    } else
                    {
                        missionTitle = (new StringBuffer("Mission ")).append(missionNumbers[levelIndex]).toString();
                    }
                    drawText(missionTitle, 88, 80, 4);
                    markDirty(-1);
                } 
               
                break;

            case 2: // '\002'
                drawTitle(stateTimer);
                drawMenuCursor();
                break;

            case 1: // '\001'
                graphics.setClip(0, 0, 176, 220);
                drawTitle(stateTimer);
                break;

            case 14: // '\016'
                drawCongratulations();
                break;

            case 6: // '\006'
                drawBodySelect();
                break;

            case 16: // '\020'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0xff0000);
                drawText("Mission Failed", 88, 220 - fontHeight >> 1, 4);
                graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
                break;

            case 9: // '\t'
                drawTextPanel("Help","With the development on the earth, resources are running out. People have united and stared to looking for new energy sources in the universe. In the year UC 01, rare nuclear resources was found on Mars. People began to build base on Mars. Emigration to Mars has also begun from then. On 15th, Feb, UC 45, immigrants on Mars announced their independence from the earth community. On 17th, Feb, UC 47, earth alliance declared war to Mars, which was called the First Universe War. Immigrants on Mars has built a fortress on one of the secondary planet of Mars. Earth alliance deployed their elites troop to infiltrate the fortress, preparing to launch a sudden strike.\n\nControls\uff1a\nleft soft key\uff1aGame Menu\uff1b\nkey up/2\uff1aUP\uff1b\nkey down/8\uff1aDOWN\uff1b\nkey left/4\uff1aLEFT\uff1b\nkey right/6\uff1aRIGHT\uff1b\nkey 5\uff1a\nBOMB\uff1b\nkey 9\uff1aChange Body\uff1b\nkey 3\uff1aChange Direction\uff08Robot\uff09\u3002");
                break;
            case 8: // '\b'
                drawTextPanel("About", "CopyRight \nSample Mobile Games Inc. ");
                break;

            case 13: // '\r'
                if (stateTimer <= 16)
                {
                    int coverHeight = 110 * stateTimer / 16;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, coverHeight);
                    graphics.fillRect(0, 220 - coverHeight, 176, coverHeight);
                }
                break;
        }
        if (fadeState != FADE_IDLE)
            updateFade();
        flushGraphics();
    }

    private final void stopMusic()
    {
        if (midiPlayer == null)
            return;
        setMusicPlaying(false);
        try
        {
            midiPlayer.stop();
        }
        catch (Exception exception) { }
        midiPlayer.close();
        try
        {
            midiStream.close();
        }
        catch (Exception ignored) { }
        midiPlayer = null;
        midiStream = null;
    }

    private void drawTextPanel(String title, String text)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xffffff);
        graphics.drawString(title, 176 - font.stringWidth(title) >> 1, 0, 0);
        graphics.drawRect(0, 23, 175, 175);
        drawWrappedText(text, scrollLine, 4, 27, 168, 168);
        graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
        graphics.drawImage(hudImages[2], 163, 220 - hudImages[1].getHeight(), 0);
    }

    public final void keyPressed(int keyCode)
    {
        heldKey = keyCode;
        switch (heldKey)
        {
            case -4:
            case 54: // '6'
                keyHeld[3] = true;
                break;

            case -3:
            case 52: // '4'
                keyHeld[2] = true;
                break;

            case -2:
            case 56: // '8'
                keyHeld[1] = true;
                break;

            case -1:
            case 50: // '2'
                keyHeld[0] = true;
                break;
        }
        lastKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
        default:
            break;
        case -1:
        case 50: // '2'
            keyHeld[0] = false;
            break;

        case -2:
        case 56: // '8'
            keyHeld[1] = false;
            break;

        case -3:
        case 52: // '4'
            keyHeld[2] = false;
            break;

        case -4:
        case 54: // '6'
            keyHeld[3] = false;
            break;
        }
        keyWasReleased = true;
    }

    private void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY)
    {
        graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, destX, destY, 0);
    }

    private void drawNumber(int number, int x, int y)
    {
        String digits = Integer.toString(number);
        for (int i = 0; i < digits.length(); i++) {

            int digit = digits.charAt(i) - 48;
            drawImageRegion(hudImages[0], 8 * digit, 0, 8, 10, x + 8 * i, y);
        }
    }

    private void setScore(int newScore)
    {
        if (newScore > 99999999)
            newScore = 99999999;
        if (newScore > score) {
            int oldMilestone = score / 100000;
            if (oldMilestone < newScore / 100000) {
                lives++;
                markDirty(2);
            }
        }
        score = newScore;
        markDirty(0);
    }

    private void addScore(int amount)
    {
        setScore(score + amount + 100 * difficulty);
    }

    private void markDirty(int index)
    {
        if (index < 0) {
            for (int j = 0; j < dirtyFlags.length; j++)
                dirtyFlags[j] = true;
        } else {
            dirtyFlags[index] = true;
        }
    }

    private void drawStatusBar()
    {
        boolean redrawAll = false;
        for (int i = 0; i < 6; i++) {

            if (!dirtyFlags[i])
                continue;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xCE0002);
            graphics.fillRect(0, 0, 176, 23);
            graphics.fillRect(0, 199, 176, 21);
            graphics.drawRegion(hudImages[5], 35, 26, hudImages[5].getWidth() - 35, hudImages[5].getHeight() - 26, 3, 176 - hudImages[5].getWidth() + 35, 0, 0);
            graphics.drawRegion(hudImages[5], 35, 26, hudImages[5].getWidth() - 35, hudImages[5].getHeight() - 26, 0, 0, 200, 0);
            graphics.setColor(0);
            graphics.drawLine(0, 22, 176, 22);
            graphics.drawLine(0, 199, 176, 199);
            graphics.setColor(0xAAAAAA);
            graphics.fillRect(22, 0, 4, 11);
            graphics.fillRect(26, 6, 58, 7);
            graphics.fillRect(26, 2, 30, 3);
            graphics.fillRect(51, 0, 3, 2);
            graphics.drawRect(4, 3, 13, 13);
            graphics.drawRect(120, 4, 53, 13);
            graphics.drawRect(31, 207, 39, 7);
            graphics.drawLine(0, 21, 176, 21);
            graphics.drawLine(0, 200, 176, 200);
            graphics.fillRect(11, 205, 3, 19);
            graphics.fillRect(74, 205, 3, 19);
            graphics.fillRect(159, 201, 4, 19);
            graphics.setColor(0);
            graphics.fillRect(23, 0, 2, 10);
            graphics.drawLine(25, 9, 27, 9);
            graphics.drawLine(25, 3, 54, 3);
            graphics.drawLine(52, 0, 52, 2);
            graphics.fillRect(5, 4, 12, 12);
            graphics.fillRect(121, 5, 52, 12);
            graphics.fillRect(17, 206, 10, 10);
            graphics.fillRect(145, 206, 10, 10);
            graphics.fillRect(27, 210, 5, 2);
            graphics.fillRect(80, 206, 14, 10);
            graphics.fillRect(94, 210, 6, 2);
            graphics.fillRect(100, 207, 3, 7);
            graphics.fillTriangle(103, 207, 103, 213, 109, 213);
            graphics.drawLine(12, 200, 12, 220);
            graphics.drawLine(75, 201, 75, 220);
            graphics.fillRect(160, 201, 2, 20);
            redrawAll = true;
            break;
        }
        if (redrawAll || healthChanged) {
            drawEnergyBar(27, 7, 55, 5);
            healthChanged = false;
        }
        if (redrawAll || toggleCooldown >= 0)
            drawTimerBar(32, 208, 38, 6);
        if (redrawAll || dirtyFlags[0])
            drawNumber(score, 122, 7);
        if (redrawAll || dirtyFlags[2])
            drawNumber(lives <= 9 ? lives : 9, 7, 5);
        if (redrawAll || dirtyFlags[1])
            drawNumber(bombs, 146, 206);
        if (redrawAll || dirtyFlags[5]) {
            graphics.setColor(0xFFFF00);
            graphics.drawLine(101, 212, 107, 212);
            if (powerLevel > 0)
                graphics.drawLine(101, 210, 105, 210);
            if (powerLevel > 1)
                graphics.drawLine(101, 208, 103, 208);
        }
        if (redrawAll || dirtyFlags[4]) {
            graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
            if (phase == 7)
                graphics.drawImage(hudImages[2], 163, 220 - hudImages[1].getHeight(), 0);
        }
        for (int k = 0; k < 6; k++)
            dirtyFlags[k] = false;
    }

    private final void drawBodySelect() {

        if (titleImages != null)
            titleImages = null;

        if (bodySelectImages == null)
            try {
                loadImages(2);
            } catch (Exception ignored) {
            }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if ((frameCounter & 7) < 2)
            graphics.setColor(previewColors[body * 3]);
        else if ((frameCounter & 7) < 4)
            graphics.setColor(previewColors[body * 3 + 1]);
        else if ((frameCounter & 7) < 6)
            graphics.setColor(previewColors[body * 3 + 2]);
        else
            graphics.setColor(previewColors[body * 3 + 1]);

        for (int z = 0; z < 20; z++) {
            graphics.drawLine(0, z * 12, 176, z * 12);
            graphics.drawLine(z * 12, 0, z * 12, 220);
        }

        int y = 0;
        for (int s = 0; s < 23; s++) {
            graphics.drawImage(bodySelectImages[0], 0, y, 0);
            drawTransformed(bodySelectImages[0], 176 - bodySelectImages[0].getWidth(), y + 20, 1);
            y += bodySelectImages[0].getHeight();
        }

        for (int k = 0; k < 3; k++)
            graphics.drawImage(body == k ? bodySelectImages[10] : bodySelectImages[11], 25 + bodySelectImages[10].getWidth() * k, 73, 0);
        graphics.drawImage(bodySelectImages[18 + body], 25 + bodySelectImages[10].getWidth() * body + (bodySelectImages[10].getWidth() - bodySelectImages[18 + body].getWidth() >> 1), 73 + (bodySelectImages[10].getHeight() - bodySelectImages[18 + body].getHeight() >> 1), 0);
        for (int k = 0; k < 3; k++)
            graphics.drawImage(bodySelectImages[9], 25 + bodySelectImages[9].getWidth() * k, 31, 0);

        for (int k = 0; k < 3; k++)
            graphics.drawImage(body == k ? bodySelectImages[12 + (k << 1)] : bodySelectImages[13 + (k << 1)], 26 + (bodySelectImages[12].getWidth() + 2) * k, 36, 0);

        graphics.drawImage(bodySelectImages[8], 25, 68, 0);
        graphics.drawImage(bodySelectImages[7], 9, 45, 0);
        drawTransformed(bodySelectImages[7], 151, 45, 1);
        graphics.drawImage(bodySelectImages[2], 9, 84, 0);
        drawTransformed(bodySelectImages[2], 9, 84 + bodySelectImages[2].getHeight(), 2);
        drawTransformed(bodySelectImages[2], 159, 84, 1);
        drawTransformed(bodySelectImages[2], 159, 84 + bodySelectImages[2].getHeight(), 3);
        graphics.drawImage(bodySelectImages[3], 17, 92, 0);
        drawTransformed(bodySelectImages[3], 17, 92 + bodySelectImages[3].getHeight(), 2);
        graphics.drawImage(bodySelectImages[5], 32, 93, 0);
        drawTransformed(bodySelectImages[5], 32, 154, 2);
        graphics.drawImage(bodySelectImages[6], 25, 102, 0);
        drawTransformed(bodySelectImages[6], 25, 102 + bodySelectImages[6].getHeight(), 2);
        drawTransformed(bodySelectImages[6], 25 + bodySelectImages[6].getWidth(), 102, 1);
        drawTransformed(bodySelectImages[6], 25 + bodySelectImages[6].getWidth(), 102 + bodySelectImages[6].getHeight(), 3);
        graphics.drawImage(bodySelectImages[4], 121, 92, 0);
        graphics.setColor(3323155);
        int health = maxHealth[body] - 8 << 1;
        for (int i = 0; i < health; i++)
            graphics.drawLine(134, 139 - (i << 1), 137, 139 - (i << 1));

        graphics.setColor(15358464);
        int power = shotDamage[body] + 2 << 1;
        for (int j = 0; j < power; j++)
            graphics.drawLine(143, 139 - (j << 1), 146, 139 - (j << 1));

        graphics.setColor(2524107);
        int thirdBar = shotDamage[body] + 5;
        for (int j = 0; j < thirdBar; j++)
            graphics.drawLine(151, 139 - (j << 1), 154, 139 - (j << 1));

        player.init((frameCounter & 0x1f) < 15 ? body << 1 : (body << 1) + 1, 88, 110, 0, 0, 1);
        player.setCenter(45, cameraY + 110);
        player.draw(graphics, cameraY);
        Sprite effect;
        (effect = spriteGroups[4][0]).init(sceneryBase + 1, 45, cameraY, 0, 0, 0);
        effect.setCenter(45, cameraY + 110);
        if ((frameCounter & 0x1f) >= 12 && (frameCounter & 0x1f) < 18) {
            effect.frame = (frameCounter & 0x1f) - 12;
            effect.draw(graphics, cameraY);
        } else if ((frameCounter & 0x1f) >= 29 || (frameCounter & 0x1f) < 3) {
            if ((frameCounter & 0x1f) >= 29)
                effect.frame = (frameCounter & 0x1f) - 29;
            else
                effect.frame = (frameCounter & 0x1f) + 3;
            effect.draw(graphics, cameraY);
        }

        Sprite[] shots = spriteGroups[2];
        for (int k = 0; k < 6; k++) {
            shots[k].init(bulletBase + previewFrames[body * 6 + k], 0, 0, 0, 0, 1);
            shots[k].setCenter(previewPositions[(k << 1) + body * 12] + ((frameCounter & 1) << 3), previewPositions[(k << 1) + 1 + body * 12]);
            if (body == 1) {
                if (k == 5)
                    shots[k].transform = 2;
                else if (k == 3)
                    shots[k].transform = 0;
            } else if (body == 2) {
                if (k == 0) {
                    shots[k].frame = 1;
                } else if (k == 3) {
                    shots[k].frame = 1;
                    shots[k].transform = 2;
                } else if (k == 4) {
                    shots[k].frame = 1;
                    shots[k].transform = 2;
                } else if (k == 5)
                    shots[k].transform = 4;
            } else if (body == 0) {
                shots[k].transform = 0;
            }
            shots[k].draw(graphics, cameraY);
        }

        graphics.drawImage(hudImages[5], 0, 220 - hudImages[5].getHeight(), 0);
        drawTransformed(hudImages[5], 176 - hudImages[5].getWidth(), 0, 3);
        graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
        graphics.drawImage(hudImages[2], 163, 220 - hudImages[2].getHeight(), 0);
    }

    // Collects key presses and, once enough are buffered, returns the index of the matching code or -1.
    private int checkCheatCode()
    {
        if (cheatProgress >= 4) {
            for (int i = 0; i < cheatCodes.length; i++) {
                int matched = 0;
                for (int k = 0; k < cheatCodes[i].length; k++) {

                    if (cheatCodes[i][k] == cheatBuffer[k])
                        matched++;
                }
                if (matched != cheatCodes[i].length)
                    continue;
                cheatProgress = 0;
                return i;
            }
            cheatProgress = 0;
        } else if (lastKey != 0)
            if (lastKey == 42) {
                cheatProgress = 0;
            } else {
                cheatBuffer[cheatProgress] = (short) lastKey;
                cheatProgress++;
            }
        return -1;
    }

    private void resetCameraStep()
    {
        cameraStep = 0;
    }

    private void drawTimerBar(int x, int y, int width, int height)
    {
        int fill = (15 - toggleCooldown << 8) * (width - 2 << 8) / 3840 >> 8;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xAA00FF);
        graphics.fillRect(x + 1, y + 1, fill, height - 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(x + 2, y + 2, x + fill, y + 2);
        graphics.setColor(0xFFAAFF);
        graphics.drawLine(x + 2, y + 3, x + fill, y + 3);
    }

    private void drawEnergyBar(int x, int y, int width, int height)
    {
        int fill = (player.frameCount << 4) * (width - 2 << 4) / (maxHealth[body] << 4) >> 4;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFF00);
        graphics.fillRect(x + 1, y + 1, fill, height - 2 >> 1);
        graphics.setColor(0xFF0000);
        graphics.fillRect(x + 1, y + 1 + (height - 2 >> 1), fill, height - 2 - (height - 2 >> 1));
    }

    private boolean isSolid(int x, int y) {
        if (y > 0 && y < mapHeight << 4 && solidTiles[(scrollOffset + x >> 4) + (y >> 4) * rowStride])
            return true;
        return false;
    }

    // Moves the sprite down so its bottom edge sits on the next 16-pixel tile boundary.
    private static void alignToGrid(Sprite sprite) {
        sprite.y = (sprite.y + sprite.height >> 4 << 4) + 16 - sprite.height;
    }

    private void steerSprite(Sprite sprite) {
        if (sprite.getCenterX() < 88)
            sprite.x += nextRandomByte() >> 2;
        else
            sprite.x -= nextRandomByte() >> 2;
        if (sprite.getCenterY() < cameraY + 88)
            sprite.y += nextRandomByte() >> 2;
        else
            sprite.y -= nextRandomByte() >> 2;

        if (sprite.collidesWith(player) || sprite.isOffScreenWithOffset(cameraY, 176))
            steerSprite(sprite);
    }

    private boolean isBlockedAhead(Sprite sprite) {
        if (sprite.dx > 0 && isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
            return true;
        if (sprite.dx < 0 && isSolid(sprite.x - 3, sprite.getCenterY()))
            return true;
        if (sprite.dy > 0 && isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3))
            return true;
        if (sprite.dy < 0 && isSolid(sprite.getCenterX(), sprite.y - 3))
            return true;
        return false;
    }

    private void turnAtWall(Sprite sprite)
    {
        if (sprite.dx > 0) {
            sprite.dx = 0;
            if (!isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3) && (sprite.y + sprite.height + 19 > mapHeight || !isSolid(sprite.getCenterX(), sprite.y + sprite.height + 19) || !isSolid(sprite.x + sprite.width + 3, sprite.y + sprite.height + 19)) && (sprite.y + sprite.height + 35 > mapHeight || !isSolid(sprite.getCenterX(), sprite.y + sprite.height + 35) || !isSolid(sprite.x + sprite.width + 3, sprite.y + sprite.height + 35)) && (sprite.y < 3 || isSolid(sprite.getCenterX(), sprite.y - 3)))
                sprite.dy = 3;
            else
                sprite.dy = -3;
        } else if (sprite.dx < 0) {
            sprite.dx = 0;
            if (!isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3) && (sprite.y + sprite.height + 19 > mapHeight || !isSolid(sprite.getCenterX(), sprite.y + sprite.height + 19) || !isSolid(sprite.x - 3, sprite.y + sprite.height + 19)) && (sprite.y + sprite.height + 35 > mapHeight || !isSolid(sprite.getCenterX(), sprite.y + sprite.height + 35) || !isSolid(sprite.x - 3, sprite.y + sprite.height + 35)) && (sprite.y < 3 || isSolid(sprite.getCenterX(), sprite.y - 3)))
                sprite.dy = 3;
            else
                sprite.dy = -3;
        } else if (sprite.dy > 0) {
            sprite.dy = 0;
            if (sprite.x >= 3 && isSolid(sprite.x - 3, sprite.getCenterY()) || sprite.x >= 19 && isSolid(sprite.x - 19, sprite.getCenterY()) && isSolid(sprite.x - 19, sprite.y + sprite.height + 3) || sprite.x >= 35 && isSolid(sprite.x - 35, sprite.getCenterY()) && isSolid(sprite.x - 35, sprite.y + sprite.height + 3) || !isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
                sprite.dx = 3;
            else
                sprite.dx = -3;
        } else if (sprite.dy < 0) {
            sprite.dy = 0;
            if (sprite.x >= 3 && isSolid(sprite.x - 3, sprite.getCenterY()) || sprite.x >= 19 && isSolid(sprite.x - 19, sprite.getCenterY()) && isSolid(sprite.x - 19, sprite.y - 3) || sprite.x >= 35 && isSolid(sprite.x - 35, sprite.getCenterY()) && isSolid(sprite.x - 35, sprite.y - 3) || !isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
                sprite.dx = 3;
            else
                sprite.dx = -3;
        }
        if (isBlockedAhead(sprite))
            turnAtWall(sprite);
    }

    private void clearShotSlot(Sprite sprite) {
        for (int i = 0; i < 3; i++) {

            if (sprite == backShotsNew[i]) {
                backShotsNew[i] = null;
                return;
            }
            if (sprite == frontShotsOld[i]) {
                frontShotsOld[i] = null;
                return;
            }
            if (sprite == frontShotsNew[i]) {
                frontShotsNew[i] = null;
                return;
            }
            if (sprite == backShotsOld[i]) {
                backShotsOld[i] = null;
                return;
            }
            if (sprite == backShotsMid[i]) {
                backShotsMid[i] = null;
                return;
            }
            if (sprite == frontShotsMid[i]) {
                frontShotsMid[i] = null;
                return;
            }
        }
    }

    private void dropBoss()
    {
        boss.y = 10;
        boss.x = scrollOffset + 176 + 4;
        while (!isBossSupported()) {
            boss.y += 16;
        }
    }

    private boolean isBossSupported()
    {
        if (walkableTiles[(scrollOffset + boss.x + 11 >> 4) + (boss.y + 8 >> 4) * rowStride] && walkableTiles[(scrollOffset + boss.x + 11 >> 4) + (boss.y + 36 >> 4) * rowStride])
            return true;
        return false;
    }

    private boolean canMoveTo(int dir, int x, int y)
    {
        if (y > 5 && y + (boss.height << 1) + 4 < mapHeight << 4)
            switch (dir) {
                default:
                    break;
                case 0:
                    if (walkableTiles[(scrollOffset + x >> 4) + (y + 10 >> 4) * rowStride] && walkableTiles[(scrollOffset + x >> 4) + (y + 32 >> 4) * rowStride])
                        return true;
                    break;
                case 1:
                    if (walkableTiles[(scrollOffset + x + boss.width >> 4) + (y + 10 >> 4) * rowStride] && walkableTiles[(scrollOffset + x + boss.width >> 4) + (y + 32 >> 4) * rowStride])
                        return true;
                    break;
                case 2:
                    if (walkableTiles[(scrollOffset + x + 11 >> 4) + (y >> 4) * rowStride] && walkableTiles[(scrollOffset + x + 42 >> 4) + (y >> 4) * rowStride])
                        return true;
                    break;
                case 3:
                    if (walkableTiles[(scrollOffset + x + 11 >> 4) + (y + (boss.height << 1) >> 4) * rowStride] && walkableTiles[(scrollOffset + x + 42 >> 4) + (y + (boss.height << 1) >> 4) * rowStride])
                        return true;
                    break;
            }
        return false;
    }

    private boolean hasClearPath(int dir, int side)
    {
        switch (dir) {
        default:
            break;
        case 2:
            if (side == 1) {
                for (int j = 0; j < mapHeight - 1 << 2; j++)
                    if (canMoveTo(1, boss.x, boss.y - (j << 2)))
                        return true;
            } else {
                for (int j = 0; j < mapHeight - 1 << 2; j++)
                    if (canMoveTo(0, boss.x, boss.y - (j << 2)))
                        return true;
            }
            break;

        case 3:
            if (side == 1) {
                for (int k = 0; k < mapHeight - 1 << 2; k++)
                    if (canMoveTo(1, boss.x, boss.y + (k << 2)))
                        return true;
            } else {
                for (int k = 0; k < mapHeight - 1 << 2; k++)
                    if (canMoveTo(0, boss.x, boss.y + (k << 2)))
                        return true;
            }
            break;
        }
        return false;
    }

    private int indexOfBossPart(Sprite sprite)
    {
        Sprite parts[] = spriteGroups[7];
        for (int i = 0; i < groupCounts[7]; i++)
            if (sprite == parts[i])
                return i;
        return -1;
    }

    private void drawText(String text, int x, int y, int anchor)
    {
        int stringWidth = font.stringWidth(text);
        if ((anchor & 1) != 0)
            x -= stringWidth;
        else if ((anchor & 4) != 0)
            x -= stringWidth >> 1;
        if ((anchor & 2) != 0)
            y -= fontHeight - 1;
        else if ((anchor & 8) != 0)
            y -= (fontHeight >> 1) - 1;
        graphics.drawString(text, x, y, 0);
    }
}
