import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

  private int selection = 0;
  private final int[] frameIndices = new int[] {0x000F, 0x000E, 0x000D};
  private final int[] altFrames = new int[] {0x0003, 0x0004, 0x0005};

  private boolean paused = false;
  private int counterR = 0;
  private int pendingReset = 0;

  private int altMode = 0;
  private final int[] flags = new int[] {1};
  private boolean[] keyStates = new boolean[4];
  private int blockSize = 12;
  private int layoutX = 9;
  private Image backBuffer;

  private static final int FADE_IDLE = 0;
  private static final int FADE_IN = 2;
  private static final int FADE_OUT = 1;

  private int fadeState;
  private byte[] columnData = new byte[14];

  private int currentState;

  private int lastTick;

  private Graphics screenGraphics;
  private Graphics offscreenGraphics;
  /**
   * MIDP constants: FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
   */
  private final Font font = Font.getFont(32, 0, 8);
  /**
   * Depends on font being set first; field initialisers run in declaration order.
   */
  private final int fontHeight = font.getHeight();
  private int keyCode;
  private int lastKey;
  private boolean gameOver;

  private int deathCounter;

  private int levelIndex;

  private byte[] buffer;

  private int animFrame;
  private boolean active;
  private Random random;

  private int frameCount;

  private static short[] sharedShorts;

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

  private boolean needsRedraw;

  private final int[] fallSpeeds;

  private boolean flashing;

  private final int[] cursorPositions;
  private final int[] cursorOffsets;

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

  private int fieldTop;
  private int fieldBottom;

  private Sprite[] enemies;
  private Sprite[] bullets;
  private Sprite[] bottomSprites;
  private Sprite[] chasers;
  private Sprite[] dashers;
  private Sprite[] bombSprites;

  private final int[] attackDurations;
  private final int[] attackSprites;

  private final int[] fireMasks;

  private final byte[][] animFrames;
  private final byte[][] altShotPatterns;

  private final int[] jumpVelocities;

  private Sprite anchorSprite;

  private final int[] moveDeltas;

  private int bonusCount;

  private final byte[] stepTableA;
  private final byte[] stepTableB;

  private boolean inAir;
  private boolean collided;
  private boolean chasing;
  private boolean armed;

  private final int[] scoreTable;

  private int animIndex;

  private final int[] crawlerAnims;
  private final int[] enemySpeeds;

  private byte[] spawnTable;
  private short[] palette;

  private final int[] bonusTypes;
  private final int[] directionTable;

  private int gameState;

  private final int[][] groupDefs;

  private final int[][] menuY;

  private int frameTicks;

  private final int[] chaseOffsets;
  private int bossPhase;

  private int facing;

  private final int[] delays;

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

  private Sprite[] linkedSprites;
  private Sprite[] balls;

  private int brickCount;

  private int[] brickX;
  private int[] brickY;

  private int ballCount;

  private int friction;
  private int drag;
  private int minSpeed;
  private int fadeLevel;

  private final byte[] dataBytes;

  public int gameStage;

  private String lastText;
  private int lastLineCount;
  private final int lineHeight;

  private int[] lineStarts;

  private final int[] colorPalette;
  private int[] colorChanges;

  private Image[] images;

  private Sound[] sounds;

  private int minScroll;
  private int scrollLimit;
  private int mapWidth;

  private int stageNum;
  private int stageTimer;

  private boolean fullRedraw;

  private final boolean[] flipped;
  private final int[] scrollMode;

  private boolean autoScroll;

  private int defeatCount;

  private byte[] saveData;

  private short[] tileColors;

  private boolean[] solidTiles;
  private boolean[] groundMap;

  private int cameraX;
  private int mapHeight;

  private int scrollX;
  private int scrollY;

  private int scrollSpeed;

  private int mapHeight2;

  private int loadProgress;

  private boolean inGame;

  private int cursorIndex;
  private int mapRow;

  public static int[] scoreTable2;

  private Sprite[] effectSprites;
  private int[] effectValues;

  private boolean[] enemyAlive;

  private boolean[] dirtyFlags;
  private int enemyCount;

  private int bonusLives;

  private final int[] colors;
  private final int[] cellIndex;
  private final int[] cellBounds;

  private int bonusIndex;
  private final short[][] cheatCodes;

  private boolean bossDefeated;

  private boolean gameWon;

  private byte difficulty2;
  private final short[] cellBuffer;

  private byte playerLives;

  private DirectGraphics directGraphics;
  private DirectGraphics directBuf;

  private byte[][] levelData2;
  private final String[] resourcePaths;

  static {
    // Entry 0 keeps the array default of 0.
    int[] table = new int[8];
    table[1] = 8192;
    table[2] = 16384;
    table[3] = 24576;
    table[4] = 8282;
    table[5] = 270;
    table[6] = 90;
    table[7] = 8462;
    scoreTable2 = table;
  }

  private boolean isFadeIdle() {
    return fadeState == FADE_IDLE;
  }

  private void startFadeOut() {
    // The count 14 is hard-coded here and in updateFade, so it must match columnData's length.
    for (int i = 0; i < 14; i++) {
      // Step 4 means full 16px squares, so this wipe begins fully covered and shrinks away.
      columnData[i] = 4;
    }
    fadeState = FADE_OUT;
  }

  private void startFadeIn() {
    for (int i = 0; i < 14; i++) {
      // Starts with no squares drawn; updateFade grows them to full cover.
      columnData[i] = 0;
    }
    fadeState = FADE_IN;
  }

  // Square-wipe transition: each of the 14 rows holds a size step (0..4) for its 16px black squares
  private void updateFade() {
    if (isFadeIdle()) {
      return;
    }
    int[] clipBak = saveClip();
    screenGraphics.setColor(0x0000);
    if (fadeState == FADE_OUT) {
      for (int i = 13; i >= 0; --i) {
        if (columnData[i] == 0) {
          continue;
        }
        if (columnData[i] < 4) {
          --columnData[i];
        } else {
          // The loop runs bottom-up, so row i+1 has already stepped this tick. A full row
          // therefore starts shrinking one tick after the row below it, and row 13 leads.
          if (i == 13 || columnData[i + 1] < 3) {
            --columnData[i];
          }
        }
      }
      // Row 0 is the last row to start (tick 14) and empties on tick 17, so only it decides when
      // the wipe ends.
      if (columnData[0] == 0) {
        fadeState = FADE_IDLE;
      }
    } else {
      for (int i = 0; i < 14; ++i) {
        if (columnData[i] == 4) {
          continue;
        }
        if (columnData[i] > 0) {
          ++columnData[i];
        } else {
          // This mirrors the shrink. The loop runs top-down, so row i-1 has already grown this
          // tick, and each row starts one tick after the row above it. Row 0 leads.
          if (i == 0 || columnData[i - 1] > 1) {
            ++columnData[i];
          }
        }
      }
      // Row 13 is the last to fill, reaching 4 on tick 17.
      if (columnData[13] == 4) {
        fadeState = FADE_IDLE;
      }
    }

    for (int i = 13; i >= 0; --i) {
      // Rows at step 0 draw nothing, so whatever is already on screen shows through.
      if (columnData[i] == 0) {
        continue;
      }
      // Maps step 0..4 to 0, 4, 8, 12 or 16 pixels.
      int v = ((columnData[i] * 16) / 4);
      // Eleven 16px squares span a 176px row.
      for (int j = 0; j < 176; j += 16) {
        // (16 - v >> 1) parses as (16 - v) >> 1 because shift binds looser than minus. This
        // centres the square in its 16px cell; v = 8 gives an offset of 4.
        screenGraphics.fillRect(j + (16 - v >> 1), i * 16, v, v);
      }
    }
    restoreClip(clipBak);
  }

  /**
   * buffer is a stack of states and animFrame is its depth. States are stored as bytes, so they
   * must stay within -128..127. There is no bounds check, so pushing past buffer.length throws
   * ArrayIndexOutOfBoundsException.
   */
  private void pushState(int nState) {
    buffer[animFrame] = (byte) currentState;
    animFrame++;
    currentState = nState;
  }

  /**
   * Must pair with an earlier pushState. Popping at depth 0 reads index -1 and throws.
   */
  private void popState() {
    --animFrame;
    int nState = buffer[(animFrame)];
    currentState = nState;
  }
}
