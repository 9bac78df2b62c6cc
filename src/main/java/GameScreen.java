import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    // Screen transition states
    private static final int STATE_IDLE = 0;
    private static final int STATE_DICING = 1;
    private static final int STATE_ATTACHING = 2;

    // Transition grid dimensions
    private static final int COLUMN_COUNT = 14;
    private static final int MAX_VOID = 4;
    private static final int EMPTY = 0;

    // Tile size
    private static final int TILE_SIZE = 16;

    private int selection = 0;
    private final int[] reverseSequence = {15, 14, 13};
    private final int[] forwardSequence = {3, 4, 5};
    private boolean paused = false;
    private int animFrame = 0;
    private int animTimer = 0;
    private int animStep = 0;
    private final int[] defaultList = {1};
    private boolean[] keys = new boolean[4];

    // Screen transition state
    private int cellState;

    // Per-row size of the transition squares (EMPTY to MAX_VOID)
    private byte[] columnHeights = new byte[COLUMN_COUNT];

    private int phase;
    private int nextPhase;
    private Graphics graphics;
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    private int textWidth;
    private int lineCount;
    private boolean textVisible;
    private int scrollOffset;
    private int scrollLimit;

    // Stack of saved phases
    private byte[] buffer;
    private int cursor;

    private boolean running;
    private Random rand;
    private int randomSeed;
    private static int[] sharedTable;
    public static short[] tileData;
    public static short[] tileFlags;
    private Image[] images;
    private int imageIndex;
    private int imageCount;
    private boolean imagesLoaded;
    public static Image[] tileImages;
    public static int[] tileOffsets;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private int tileCount;
    public static Image[] spriteImages;
    public static short[] spriteFrames;
    public static short[] spriteOffsetsX;
    public static short[] spriteOffsetsY;
    public static int[] spriteIndices;
    private int countdown;
    private int backgroundType;
    private Image background;
    private boolean hasBackground;
    private final int[] clipRect;
    private boolean clearingRows;
    private final int[] palette;
    private final int[] altPalette;
    private boolean soundOn;
    private byte difficulty;
    private int level;
    private Entity[][] entityGrid;
    private int[] entityCounts;
    private Entity hero;
    private Entity target;
    private boolean heroDead;
    private final int[][] spawnTable;
    private boolean spawning;
    private int spawnTimer;
    private int cameraX;
    private int cameraY;
    private int cameraSpeed;
    private Entity[] enemies;
    private Entity[] bullets;
    private Entity[] enemyBullets;
    private Entity[] items;
    private Entity[] effects;
    private Entity[] obstacles;
    private final int[] scoreTable;
    private final int[] bonusTable;
    private final byte[][] levelLayouts;
    private final byte[][] levelEvents;
    private final int[] itemProbabilities;
    private Entity boss;
    private final int[] bossPattern;
    private int bossPhase;
    private final byte[] weaponLevels;
    private final byte[] weaponAmmo;
    private boolean shieldActive;
    private boolean bombActive;
    private boolean levelComplete;
    private boolean levelFailed;
    private final int[] comboTimes;
    private int combo;
    private final int[] highScores;
    private final int[] lastScores;
    private byte[] saveData;
    private short[] textOffsets;
    private final int[] menuItems;
    private final int[] menuColors;
    private int menuSelection;
    private final int[][] starField;
    private final int[][] particles;
    private int particleCount;
    private int starCount;
    private final int[] shakeOffsets;
    private int shakeTimer;
    private int flashTimer;
    private final int[] flashColors;
    private int score;
    private boolean newHighScore;
    private int lives;
    private final int[] lifeBonusScores;
    private boolean extraLifeGiven;
    private int ammo;
    private int ammo2;
    private int[][][][] animationData;
    private boolean dialogOpen;
    private boolean dialogDone;
    private final int[] dialogBox;
    private boolean typing;
    private boolean skipRequested;
    private boolean waitingKey;
    private int typePosition;
    private char[] typeBuffer;
    private int typeLength;
    private int typeDelay;
    private Entity[] allies;
    private Entity[] pickups;
    private int pickupCount;
    private int[] pathX;
    private int[] pathY;
    private int pathLength;
    private int pathIndex;
    private int eventCount;
    private int eventIndex;
    private int eventTimer;
    private final byte[] eventQueue;
    public int gameState;
    private String message;
    private int messageTimer;
    private final int screenWidth;
    private int[] messageLines;
    private final int[] softKeyLabels;
    private int[] menuStack;
    private Image[] fontImages;
    private Image[] iconImages;
    private Image[] hudImages;
    private int loadProgress;
    private int loadTotal;
    private int loadStep;
    private InputStream musicStream;
    private Player musicPlayer;
    private final boolean[] trackLoaded;
    private final int[] trackLengths;
    private boolean musicPlaying;
    private int musicTrack;
    private byte[] mapData;
    private short[] mapTiles;
    private boolean[] solidTiles;
    private boolean[] visitedTiles;
    private int mapColumns;
    private int mapRows;
    private int scrollX;
    private int scrollY;
    private int targetScrollX;
    private int targetScrollY;
    private int tileCols;
    private int tileRows;
    private final byte[] tileAttributes;
    private short[] animatedTiles;
    private final int[] tileAnimFrames;
    private int tileAnimTimer;
    private int cursorX;
    private int cursorY;
    public static int[] swapMap;
    private Entity[] npcs;
    private int[] npcStates;
    private boolean[] npcActive;
    private boolean[] npcVisible;
    private int selectedNpc;
    private int npcCount;
    private final int[] doorX;
    private final int[] doorY;
    private final int[] doorTargets;
    private int doorCount;
    private final short[][] scripts;
    private boolean scriptRunning;
    private boolean scriptWaiting;
    private byte scriptStep;
    private final short[] scriptArgs;
    private byte scriptResult;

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
        swapMap = table;
    }

    private boolean isIdle() {
        if (cellState == STATE_IDLE) {
            return true;
        }
        return false;
    }

    // Cover the screen fully, then shrink the squares away
    private void updateWaveOne() {
        for (int x = 0; x < COLUMN_COUNT; x++) {
            columnHeights[x] = MAX_VOID;
        }
        cellState = STATE_DICING;
    }

    // Clear the cover, then grow the squares until the screen is covered
    private void emptyAll() {
        for (int x = 0; x < COLUMN_COUNT; x++) {
            columnHeights[x] = EMPTY;
        }
        cellState = STATE_ATTACHING;
    }

    // Animate and draw the screen transition
    private void animateBoard() {
        if (isIdle()) {
            return;
        }
        int[] clip = saveClip();
        graphics.setColor(0);
        if (cellState == STATE_DICING) {
            // Shrink rows, each starting once the one below has shrunk enough
            for (int x = COLUMN_COUNT - 1; x >= 0; x--) {
                if (columnHeights[x] != EMPTY) {
                    if (columnHeights[x] < MAX_VOID) {
                        columnHeights[x]--;
                    } else {
                        if (x == COLUMN_COUNT - 1 || columnHeights[x + 1] < MAX_VOID - 1) {
                            columnHeights[x]--;
                        }
                    }
                }
            }
            // Shrinking complete
            if (columnHeights[0] == EMPTY) {
                cellState = STATE_IDLE;
            }
        } else {
            // Grow rows, each starting once the one above has grown enough
            for (int x = 0; x < COLUMN_COUNT; x++) {
                if (columnHeights[x] != MAX_VOID) {
                    if (columnHeights[x] > EMPTY) {
                        columnHeights[x]++;
                    } else {
                        if (x == 0 || columnHeights[x - 1] > EMPTY + 1) {
                            columnHeights[x]++;
                        }
                    }
                }
            }
            // Growing complete
            if (columnHeights[COLUMN_COUNT - 1] == MAX_VOID) {
                cellState = STATE_IDLE;
            }
        }
        // Draw a centred square in every cell of each row
        for (int row = COLUMN_COUNT - 1; row >= 0; row--) {
            if (columnHeights[row] == EMPTY) {
                continue;
            }
            int sz = columnHeights[row] * TILE_SIZE / MAX_VOID;
            for (int x = 0; x < 176; x += TILE_SIZE) {
                graphics.fillRect(x + ((TILE_SIZE - sz) >> 1), row * TILE_SIZE, sz, sz);
            }
        }
        restoreClip(clip);
    }

    // Push the current phase
    private void pushState(int newPhase) {
        buffer[cursor++] = (byte) phase;
        phase = newPhase;
    }

    // Pop the previous phase
    private void popState() {
        phase = buffer[--cursor];
    }
}
