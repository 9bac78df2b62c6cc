import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives the game from its own thread. run() loads, initialises, then
 * loops update, paint and pacing while running is true.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private int state;
    private int previousState;
    /**
     * In MIDP terms this is monospace face (32), plain style (0), small size (8).
     */
    private final Font defaultFont = Font.getFont(32, 0, 8);
    private final int defaultFontHeight = defaultFont.getHeight();
    private byte[] byteFlags;
    private boolean running;
    private int frameCount;
    public static short[] mapData;
    public static short[] pixels;
    public static int BLOCK_WIDTH;
    public static int TILE_WIDTH;
    private int retryCount;
    private Image[] images;
    private final int[] menuLayout;
    private boolean needsRedraw;
    private final int[] buttonRects;
    private final int[] labelRects;
    private boolean selectionMade;
    private final int[][] frameSequences;
    private boolean sequenceLooping;
    private Sprite[] rockets;
    private Sprite[] rockets1;
    private Sprite[] rockets2;
    private Sprite[] rockets3;
    private Sprite[] rockets4;
    private Sprite[] rockets5;
    private final int[] launchInterval;
    private final int[] ANI_DOWN;
    private final int[] DIS_VARY;
    private final byte[][] shotPattern;
    private final byte[][] bulletHells;
    private final int[] rushSpeed;
    private Sprite follower;
    private final int[] dashSpeed;
    private final byte[] walkPattern;
    private final byte[] jumpPattern;
    private boolean inJump;
    private boolean MP_UP;
    private boolean LEVEL_UP;
    private boolean follow;
    private final int[] ranges;
    private int rangeIndex;
    private final int[] frameDurations;
    private final int[] attachOffsets;
    private byte[] enemyHealth;
    private short[] enemyScores;
    private final int[] bonusFrames;
    private final int[] hitboxOffsets;
    private final int[][] animFrames;
    private final int[][] animDelays;
    private final int[] partOffsets;
    private int partIndex;
    private int partTimer;
    private final int[] partRects;
    private int effectTimer;
    private boolean effectActive;
    private int effectFrame;
    private final int[] effectOffsets;
    private boolean spawnPending;
    private int spawnCount;
    private int spawnTimer;
    private int[][][][] partLayouts;
    private boolean shieldActive;
    private boolean bonusActive;
    private final int[] recoilOffsets;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean fireHeld;
    private int combo;
    private Sprite[] explosions;
    private Sprite[] debris;
    private int explosionIndex;
    private int[] explosionOffsetsX;
    private int[] explosionOffsetsY;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private final byte[] levelBits;
    private String message;
    private final int lineHeight;
    private int[] lineBreaks;
    private final int[] palette;
    private int[] scoreBuffer;
    private final boolean[] optionEnabled;
    private final int[] optionDelta;
    private boolean optionChanged;
    private int scrollStep;
    private Sprite[] enemies;
    private int[] enemyTimers;
    private boolean[] unlocked;
    private boolean[] completed;
    private final int[] gradientColors;
    private final int[] stageMap;
    private final int[] menuPoints;
    private final short[][] codeDigits;
    private final short[] enteredCode;
    private final String[] storeNames;

    public GameCanvas() {
        defaultFont.charWidth('\u53e3');
        byteFlags = new byte[16];
        retryCount = 2;
        images = new Image[4];
        menuLayout = new int[]{117, 0, 151, 164, 117, 109, 0, 76};
        needsRedraw = true;
        byte[] columnWidths = {46, 60, 42, 44, 34};
        // Twenty values, read as five groups of four. labelRects has the same shape, so entries
        // stay in step.
        buttonRects = new int[]{56, 91, 107, 109, 56, 110, 107, 128, 56, 129, 107, 147, 56, 148, 107, 165, 56, 167, 107, 184};
        labelRects = new int[]{-2, -2, 47, 14, -2, 17, 47, 33, -2, 36, 47, 52, -2, 55, 47, 71, -2, 74, 47, 91};
        selectionMade = false;
        frameSequences = new int[][]{
                {0, 1, 2, 3, 4},
                {2, 3, 4, 0, 1, 5, 6, 7, 8, 2, 4, 0, 1, 3, 5, 6, 7, 8},
                {2, 0, 3, 7, 4, 1, 5, 6}};
        sequenceLooping = false;
        rockets = new Sprite[3];
        rockets1 = new Sprite[3];
        rockets2 = new Sprite[3];
        rockets3 = new Sprite[3];
        rockets4 = new Sprite[3];
        rockets5 = new Sprite[3];
        launchInterval = new int[]{39, 33, 28};
        ANI_DOWN = new int[]{9, 6, 4};
        DIS_VARY = new int[]{7, 3, 1};
        // Row n holds n+1 groups of three values. Each bulletHells row has the same length as its
        // shotPattern row, and the two must keep matching.
        shotPattern = new byte[][]{
                {7, 10, 0},
                {7, 8, -2, 7, 8, 2},
                {7, 10, 0, 10, 6, -4, 10, 6, 4}};
        bulletHells = new byte[][]{
                {0, 0, 0},
                {0, 0, 3, 0, 0, -3},
                {0, 0, 0, 0, 0, 6, 0, 0, -6}};
        // Read as eight pairs. The diagonal pairs of 11 give a length of about 15.6 (sqrt(11*11 +
        // 11*11)), close to the 16 of the straight pairs.
        rushSpeed = new int[]{0, -16, 0, 16, -16, 0, 16, 0, -11, -11, 11, -11, 11, 11, -11, 11};
        follower = null;
        // Forty-eight values, or twelve groups of four. attachOffsets and hitboxOffsets share this
        // shape, and enemyHealth and enemyScores hold twelve entries each.
        dashSpeed = new int[]{
                0, -6, 9, 6, 3, -5, 12, 0, 5, -3, 12, 0, 6, 0, 9, 0,
                5, 3, 12, 2, 3, 5, 12, 2, 0, 6, 9, 5, -3, 5, 12, 3,
                -5, 3, 12, 3, -6, 0, 9, 1, -5, -3, 12, 1, -3, -5, 12, 1};
        walkPattern = new byte[]{0, 1, 0, 1, 0, 1, 2, 3};
        jumpPattern = new byte[]{3, 2, 1, 2, 1, 0};
        inJump = false;
        MP_UP = false;
        LEVEL_UP = false;
        follow = false;
        ranges = new int[]{1, 0, 2, 3, 2, 0};
        rangeIndex = 0;
        frameDurations = new int[]{2, 0, 3, 1, 3, 1, 2, 5, 3, 3, 3, 3, 2, 2, 3, 2, 3, 2, 2, 6, 3, 0, 3, 0};
        attachOffsets = new int[]{
                5, 5, 0, -4, 6, 1, 3, -3, 6, 1, 3, -3, 5, 1, 4, 0,
                6, 3, 3, 3, 6, 3, 3, 3, 5, 4, 0, 4, 6, 2, -3, 3,
                6, 2, -3, 3, 5, 0, -4, 0, 6, 0, -3, -3, 6, 0, -3, -3};
        enemyHealth = new byte[]{20, 13, 10, 13, 13, 10, 10, 20, 12, 30, 25, 25};
        enemyScores = new short[]{100, 100, 200, 200, 200, 300, 500, 400, 100, 400, 500, 300};
        bonusFrames = new int[]{1, 4, 7, 8, 9};
        hitboxOffsets = new int[]{
                0, 6, 0, -7, 1, 0, 5, -5, 1, 0, 5, -5, 0, 0, 7, 0,
                1, 2, 5, 5, 1, 2, 5, 5, 0, 5, 0, 7, 1, 3, -5, 5,
                1, 3, -5, 5, 0, 1, -7, 0, 1, 1, -5, -5, 1, 1, -5, -5};
        animFrames = new int[][]{
                {0, 1, 2, 3, 4},
                {8, 8, 9, 10, 11, 12, 12, 12, 12},
                {13, 14, 14, 15, 16, 17, 17, 18}};
        // Each row has the same length as the animFrames row of the same index (5, 9 and 8).
        // Lengthening one without the other misaligns them.
        animDelays = new int[][]{{-1, 80, 80, 80, -1}, {-1, -1, -1, 130, 80, 80, 80, 80, 80},
                {170, 120, 120, 80, 60, 110, 110, -1}};
        partOffsets = new int[]{-24, 28, 7, 24, 37, 7, 30, 34, 70, 28, 41, 24, 25, 7, 22, 34};
        partIndex = 0;
        partTimer = 0;
        partRects = new int[]{
                0, 22, 12, 13, 5, 11, 27, 12, 6, 3, 44, 3, 6, 30, 44, 30,
                0, 22, 6, 13, 27, 11, 13, 12, 40, 3, 2, 3, 40, 30, 2, 30};
        effectTimer = 0;
        effectActive = false;
        effectFrame = 0;
        effectOffsets = new int[]{3, 23, -8, 22, -1, 25, 19, 2, -9, -6, 2, -7, 7, 15};
        spawnPending = false;
        spawnCount = 0;
        spawnTimer = 0;
        // Innermost rows hold either six or four values, so code reading them cannot assume a
        // fixed length.
        partLayouts = new int[][][][]{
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
        shieldActive = false;
        bonusActive = false;
        recoilOffsets = new int[]{-3, -3, -4, 0, -3, 3};
        byte[] jitter = {-7, 0, -6, -1, 6, 1, -4, -3, -2, 5, 0, 6, -4, 3, -2, -5, 0, -6};
        moveLeft = false;
        moveRight = false;
        fireHeld = false;
        this.combo = 0;
        explosions = new Sprite[5];
        debris = new Sprite[5];
        explosionIndex = 0;
        explosionOffsetsX = new int[]{-4, -3, 4, 4, 3};
        explosionOffsetsY = new int[]{5, -4, -2, 3, 5};
        marginLeft = -6;
        marginTop = -9;
        marginRight = -8;
        marginBottom = -11;
        levelBits = new byte[]{0, 0, 0, 0, 1, 0, 2, 0, 2, 0, 4, 0, 4, 0, 8, 0};
        message = "";
        // Two pixels of spacing between text lines, so line positions follow the font height on
        // each device.
        lineHeight = defaultFontHeight + 2;
        // Holds at most 100 line-break entries.
        lineBreaks = new int[100];
        palette = new int[]{6305566, 32260, 255, 13516032, 9240762};
        scoreBuffer = new int[21];
        optionEnabled = new boolean[]{true, false, true, true};
        optionDelta = new int[]{0, -1, 1, 2};
        optionChanged = false;
        scrollStep = 16;
        // enemies and enemyTimers both hold nine entries and are indexed together.
        enemies = new Sprite[9];
        enemyTimers = new int[9];
        unlocked = new boolean[22];
        completed = new boolean[6];
        gradientColors = new int[]{10095104, 12726784, 15358464, 13179, 23459, 2524107, 25856, 691456, 3323155};
        stageMap = new int[]{0, 1, 1, 2, 2, 2, 7, 8, 8, 12, 9, 12, 13, 13, 14, 14, 15, 15};
        menuPoints = new int[]{60, 94, 76, 90, 76, 98, 100, 84, 100, 94, 100, 104, 60, 94, 76, 87, 76, 101, 100, 79, 100, 94,
                100, 109, 60, 87, 60, 97, 76, 84, 76, 104, 97, 85, 99, 113};
        codeDigits = new short[][]{{49, 50, 49, 57}, {49, 57, 56, 50}, {49, 50, 50, 54}, {48, 55, 50, 51}};
        // Four entries, matching the length of each codeDigits row.
        enteredCode = new short[4];
        storeNames = new String[]{"/s0", "/s1", "/s2", "/s3", "/t"};
    }

    public final void run() {
        // An exception from loading or initialisation is only printed. Execution still reaches the
        // loop, which runs only if running is true.
        try {
            loadResources();
            initGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Main loop: one frame at least every 80 ms
            while (running) {
                long currentTimeMillis = System.currentTimeMillis();
                // Captured before update(), so code run during this frame can compare it with
                // state to see whether the state changed.
                previousState = state;
                frameCount++;
                update();
                repaint();
                // Blocks until the queued paint has finished, so the next update() does not
                // overlap a paint still in progress.
                serviceRepaints();
                Thread.yield();
                // Waits until 80 ms have passed since the frame began. A frame that already took
                // longer does not wait, so the loop never runs faster than one frame per 80 ms
                // (12.5 per second).
                while (System.currentTimeMillis() - currentTimeMillis < 80L) {
                    Thread.yield();
                }
            }
            // Reached only when running turns false. An exception inside the loop returns through
            // the catch without calling this.
            CApp.exitApp();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
