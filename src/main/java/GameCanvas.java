/*
 * Runs a side-scrolling shooter on a Nokia full-screen canvas. run() loads every resource, then
 * loops: it calls updateState() for one frame of the current state and repaints synchronously
 * about every 80 ms, and paint() hands off to renderScreen(), which draws the screen chosen by
 * shownState. currentState drives a state machine of logos, title, menus, level play, boss fight,
 * level clear, ending and game over, and pushState/popState lay overlays such as the pause menu
 * and text panels over a saved state. Sprites live in fixed pools in spriteGroups. groupCounts
 * gives the live prefix of each pool, spawn helpers fill the slot at the count, and removeSprite
 * keeps the prefix packed. Each level comes from a bundled blob holding a tile map with collision
 * flags and a script of timed spawn records, and the map is drawn through a ring back buffer that
 * gains one tile column as the view scrolls.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends FullCanvas so the game owns the whole screen, soft keys included, and implements
 * Runnable so a thread can run the frame loop in run(). The update code and paint() share every
 * field with no locking. After each repaint, run() waits in serviceRepaints, so one frame's
 * updates never run while that frame is being painted.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Selected character, 0 to 2, chosen in state 6. It indexes maxHealth, shotDamage and
   * bombDurations and picks a group of three in previewColors. body << 1 is the character's first
   * sprite frame, and that value plus 1 is its alternate form.
   */
  private int body = 0;
  /**
   * Full health for each body. Level start and respawn set the player's frameCount to it, health
   * pickups stop at it, and drawEnergyBar divides by it, so no entry may be 0.
   */
  private final int[] maxHealth = new int[] {0x000F, 0x000E, 0x000D};
  /**
   * Value handed to every player shot of the current body by spawnPlayerShot. drawBodySelect also
   * turns it into the heights of two preview bars.
   */
  private final int[] shotDamage = new int[] {0x0003, 0x0004, 0x0005};

  /**
   * Set when player damage or healing should redraw the energy bar. drawHud draws the bar and
   * clears the flag, so the bar is not repainted on frames where nothing changed.
   */
  private boolean healthChanged = false;
  /**
   * Frames left before the form and facing keys can act again. A toggle sets it to 15 and
   * updatePlayer counts it down to 0. drawTimerBar fills its bar from 15 minus this value, so the
   * bar is full when the keys are ready.
   */
  private int toggleCooldown = 0;
  /**
   * Player form: 0 normal, 1 alternate, entered with key 9 or select. In form 1 the player moves 5
   * px per frame instead of 6, and backFire can only be set in this form.
   */
  private int fireMode = 0;

  /**
   * 1 while the alternate form faces and fires left. Shots then go into the backShots stages with
   * negative dx, and player.transform is 1. It is reset to 0 on respawn, on a form change and when
   * a boss starts falling.
   */
  private int backFire = 0;
  /**
   * Single-entry array holding the per-frame pixel step of the ground walker in updateLinkedLeft.
   */
  private final int[] step = new int[] {1};
  /**
   * Held flags for up, down, left and right, in that order. keyPressed sets them, keyReleased
   * clears them, and hideNotify clears all four so a key released while the canvas was hidden does
   * not stay held.
   */
  private boolean[] keyHeld = new boolean[4];
  /**
   * Back buffer width in 16-px tile columns. Eleven columns span the 176-px view exactly, and the
   * twelfth covers the partly shown columns at both edges when scrollX is not a multiple of 16.
   */
  private int ringColumns = 12;
  /**
   * Back buffer height in tiles. loadLevel sets it to mapHeight, so the buffer holds the whole map
   * height and cameraY only changes where the buffer is drawn.
   */
  private int ringRows = 9;
  /**
   * Ring of map tiles, ringColumns by ringRows, that drawTiles fills column by column and blits
   * twice to the play area.
   */
  private Image backBuffer;

  /**
   * fadeState values. FADE_OUT starts with full black squares and shrinks them, uncovering the
   * screen. FADE_IN starts with no squares and grows them until the screen is black. updateFade
   * sets FADE_IDLE when either has finished.
   */
  private static final int FADE_IDLE = 0;
  private static final int FADE_IN = 2;
  private static final int FADE_OUT = 1;

  /**
   * Group index of the boss parts. Slot 0 of this group is the boss body held in boss, and the
   * part offset tables place slots 1 and up relative to it.
   */
  private static final int BOSS_GROUP = 7;

  /**
   * bossPhase values named for the fight. Other phases are plain numbers: 0 while the boss slides
   * in, 5 while it falls after defeat, and 8 once it is gone and the player flies out.
   */
  private static final int MODE_FIGHT = 1;
  private static final int MODE_PARTS_LOST = 2;

  private int fadeState;
  /**
   * One size step per 16-px row. Fourteen rows make 224 px, which covers the 208-px screen height.
   */
  private byte[] fadeSteps = new byte[14];

  /**
   * State run by updateState. Values used: 0 logos, 1 title intro, 2 main menu, 3 level play, 6
   * body select, 7 pause menu, 8 About, 9 Help, 12 boss fight, 13 level clear, 14 ending, 15 level
   * load, 16 Mission Failed, 17 and 18 dying, 19 and 20 options.
   */
  private int currentState;

  /**
   * Copy of currentState that run() takes before each updateState, and the value renderScreen
   * switches on. Code that must change what is drawn in the same frame sets it together with
   * currentState.
   */
  private int shownState;

  /**
   * Graphics from paint. paint sets it at its start and nulls it at its end, so every drawing
   * helper that uses it may only be called during paint.
   */
  private Graphics screenGraphics;
  /**
   * Graphics of backBuffer, recreated by each loadLevel. drawTiles draws its tile columns into it.
   */
  private Graphics offscreenGraphics;
  /**
   * The arguments 32, 0 and 8 are the MIDP values for a monospace face, plain style and small
   * size. paint sets this font on the screen Graphics, so all text uses it.
   */
  private final Font font = Font.getFont(32, 0, 8);
  private final int fontHeight = font.getHeight();
  /**
   * Key code of the last press. It is kept until the frame in which updateState sees a release, so
   * it reads as held. updatePlayer uses it for the form and facing toggles.
   */
  private int heldKey;
  /**
   * Key pressed since the previous frame. updateState clears it to 0 at the end of every frame, so
   * menus, cheats and the bomb key see each press exactly once.
   */
  private int lastKey;
  /**
   * Set by keyReleased. updateState clears heldKey, and this flag, at the end of the frame in
   * which it sees the flag set.
   */
  private boolean keyWasReleased;

  /**
   * Frames spent on the current screen. drawTitle animates from it, state 13 counts 16 frames with
   * it, and boss defeat resets it to 0.
   */
  private int stateTimer;

  /**
   * Current level, 0 to 3. It indexes hasBoss, bossTypes, sounds and resourceData, and clearing
   * level 3 leads to the ending.
   */
  private int levelIndex;

  /**
   * Return states saved by pushState, with room for 16.
   */
  private byte[] stateStack;

  /**
   * Number of states saved in stateStack.
   */
  private int stateDepth;
  private boolean running;
  /**
   * Seeded from the clock in initialize. nextRandomByte and the explosion scatter of a falling
   * boss both draw from it.
   */
  private Random random;

  /**
   * Incremented once per loop pass before updateState. Periodic behaviour tests its low bits:
   * (frameCounter & 3) == 0 holds on every fourth frame, and & 63 gives a 64-frame cycle.
   */
  private int frameCounter;

  /**
   * 256 colours in 4444 format, read from /i. A frame or tile nibble n reads palette[offset + n],
   * where offset picks one 16-colour block per frame or per tile.
   */
  private static short[] palette;

  /**
   * Per-frame tables indexed by absolute frame number. They are public and static so other classes
   * can look frames up, and spriteFrames holds the decoded 4444 pixels.
   */
  public static short[] frameWidths;
  public static short[] frameHeights;
  /**
   * Decoded 16×16 tiles of the current level, indexed by tile id. Ids the level's map never uses
   * stay null.
   */
  private short[][] tilePixels;
  public static short[][] spriteFrames;
  public static short[] imageWidths;

  /**
   * Level background as 24-bit RGB, read by loadLevel. drawTiles fills tile id 0 with it, and it
   * is packed to 4444 for the transparent pixels of tiles.
   */
  private int backgroundColor;

  /**
   * 0 easy, 1 normal, 2 hard, as drawOptionsMenu labels them. Each step adds 100 to every score
   * award, 5 health to boss parts and speed to scripted enemies, and lowers the odds of a treasure
   * drop.
   */
  private int difficulty;

  /**
   * Music on or off, toggled from both options screens. setMusicPlaying applies the change to the
   * current level's tune.
   */
  private boolean soundEnabled;

  /**
   * Four box bytes per frame, only for frames below sceneryBase, read by loadSprites. It is public
   * and static so other classes can read it.
   */
  public static int[] hitBoxes;

  /**
   * Start index of each section of the frame tables. playerBase 0 and enemyBase 8 are fixed, and
   * the others come from the counts in the /i header read by loadSprites.
   */
  public static int playerBase;
  public static int enemyBase;
  public static int baseSpriteCount;
  public static int sceneryBase;
  public static int bulletBase;
  public static int itemBase;

  /**
   * Which /l<n>.png logo state 0 is showing, 0 to 2. Reaching 3 starts the title.
   */
  private int logoIndex;

  /**
   * Frames the current logo stays fully shown. It is set to 10 after the logo appears, 0 starts
   * the fade to black, and -1 marks that fade as running.
   */
  private int countdown;

  /**
   * Only slot 0 is used, for the current logo. New Game nulls all four slots so the last logo
   * image can be freed.
   */
  private Image[] logoImages;

  /**
   * False while the player is dead or a level is ending. updatePlayer then skips wall damage, the
   * pause key, movement and firing.
   */
  private boolean controlsEnabled;

  /**
   * x, y pairs for title images 3 to 6.
   */
  private final int[] titlePositions;

  /**
   * True while the title banner slides in. drawTitle clears it and moves to state 2 when the slide
   * ends, and returnToTitle sets it again.
   */
  private boolean titleSliding;

  private final int[] cursorPositions;
  private final int[] cursorOffsets;

  /**
   * Whether the current logo has faded in and is counting down.
   */
  private boolean logoShown;
  /**
   * Set when a body is chosen, so the next body-select paint draws images[16] once over the
   * selection.
   */
  private boolean confirmed;

  /**
   * Completed passes of the ending sprite. A key returns to the title only after pass 2.
   */
  private byte endingStep;

  /**
   * Best score, loaded from and saved to the record store hs_stg.
   */
  private int bestScore;
  /**
   * spriteGroups[g] is the fixed pool of group g, and its first groupCounts[g] sprites are live.
   * Spawning initialises the slot at the count and raises the count, and removeSprite lowers it.
   */
  private Sprite[][] spriteGroups;
  private int[] groupCounts;

  /**
   * Fixed references to slot 0 of groups 0 and 7. removeSprite is never called on those groups, so
   * these always point at the player and the boss body.
   */
  private Sprite player;
  private Sprite boss;

  /**
   * True while a bomb's full-screen flash is drawn; drawGroup then hides group 9.
   */
  private boolean bombFlash;

  /**
   * Boss part draw order for each bossTypes value, read by drawBossParts.
   */
  private final int[][] groupOrder;

  /**
   * Set by updateSecondBossParts while parts 3 and 4 are slid out. It switches drawBossParts to
   * the second half of groupOrder row 1.
   */
  private boolean altDrawOrder;

  /**
   * Bombs in stock, 3 at the start and after every respawn; drawn by drawHud.
   */
  private int bombs;

  /**
   * Frames left of the current bomb, started from bombDurations[body]. While it is above 0, enemy
   * bullets are cleared every frame, enemies and boss parts take damage every frame, and the
   * player takes no contact or bullet damage.
   */
  private int bombTimer;

  /**
   * Frames of protection after a respawn or a level start, each of which sets 35. While it runs
   * the player blinks and takes no damage from walls, enemies or bullets.
   */
  private int invincibleTimer;
  /**
   * Frames left in the death sequence: 24 while the dead player waits, then 18 once state 17 or 18
   * begins.
   */
  private int deathTimer;

  /**
   * Three generations of the latest volleys, one slot per shot in a volley. New is the newest, Mid
   * the one before and Old the oldest. Each volley re-inits Old from Mid and Mid from New with the
   * next frame type, which draws a trail behind the newest shot.
   */
  private Sprite[] backShotsNew;
  private Sprite[] backShotsMid;
  private Sprite[] backShotsOld;
  private Sprite[] frontShotsNew;
  private Sprite[] frontShotsMid;
  private Sprite[] frontShotsOld;

  /**
   * Bomb length in frames for each body.
   */
  private final int[] bombDurations;
  /**
   * Effect frame, counted from sceneryBase, used by the bombs of bodies 1 and 2. Entry 0 is not
   * read.
   */
  private final int[] bombEffects;

  /**
   * Frame masks for body 2 missiles, one per powerLevel. A missile fires when frameCounter & mask
   * is 0.
   */
  private final int[] fireMasks;

  private final byte[][] shotPatterns;
  private final byte[][] laserPatterns;

  /**
   * Eight directions as (dx, dy) scaled by 16: up, down, left, right, up-left, up-right,
   * down-right, down-left. 11 stands for 16 divided by the square root of 2.
   */
  private final int[] directionVelocities;

  /**
   * Effect spawned at bombTimer 31 by a body 1 bomb. Particles are steered toward it and the
   * twelve-shot burst leaves from it. Nothing clears it after the bomb ends.
   */
  private Sprite bombCore;

  private final int[] burstPattern;

  /**
   * Weapon level, 0 to 2. Pickups raise it, and respawn and New Game reset it to 0. It indexes
   * shotPatterns, laserPatterns and fireMasks, and level 2 fires three shots per volley.
   */
  private int powerLevel;

  /**
   * Frame sequences that updateShooter plays while winding up to fire and while recovering after a
   * shot.
   */
  private final byte[] windUpFrames;
  private final byte[] recoverFrames;

  /**
   * Scratch copies of shooter state bits 1, 2, 4 and 8, reloaded from the enemy at the start of
   * every updateShooter call.
   */
  private boolean firing;
  private boolean windingUp;
  private boolean recovering;
  private boolean armed;

  /**
   * Six-step animation shared by every random mover.
   */
  private final int[] frameSequence;

  private int sequenceIndex;

  private final int[] directionFrames;
  private final int[] bulletPatterns;

  /**
   * Base health per enemy kind, indexed by type - enemyBase. Scripted kinds 5 and up add
   * difficulty to it.
   */
  private byte[] enemyHealth;
  /**
   * Points per enemy kind. addScore adds the difficulty bonus on top.
   */
  private short[] enemyScores;

  /**
   * Item kinds dropped by enemies whose counter 4 holds 2 to 6. spawnTreasure subtracts 1, so
   * these become kinds 0, 3, 6, 7 and 8 in updateTreasures: power for body 0, points, an extra
   * life, health and a bomb.
   */
  private final int[] treasureTypes;
  /**
   * Twelve missile directions, each as (frame, transform, dx, dy). The straight axes move 6 or 7
   * px per frame and the diagonals 5 on each axis.
   */
  private final int[] angleTable;

  /**
   * Boss phase: 0 entering, MODE_FIGHT, MODE_PARTS_LOST (third boss only), 5 falling, 8 cleared.
   * loadBoss sets it to 0, and the end of a bossless level sets 8 directly.
   */
  private int bossPhase;

  /**
   * Frame offsets from baseSpriteCount for each part, one row per bossTypes value, with slot 0 the
   * body.
   */
  private final int[][] bossPartTypes;

  private final int[][] bossPartHealth;

  /**
   * Frames since loadBoss. The first boss starts its long sweep once this reaches 200.
   */
  private int bossTimer;

  private final int[] firstBossPartOffsets;
  /**
   * Facing of the first boss: 0 while it faces left, 1 after it has passed off the left edge and
   * turned right. Facing 1 selects the second half of firstBossPartOffsets.
   */
  private int bossFacing;

  /**
   * Facing of the second boss: 0 left, 1 right. It picks the offset set and the side toward which
   * parts 3 and 4 slide.
   */
  private int secondBossFacing;

  private final int[] secondBossPartOffsets;

  /**
   * Signed speed of the second and third boss bodies, kept within -3 to 3. bossMoved records
   * whether this frame chose a move, and bossDirection the axis and sign of the last one.
   */
  private int bossVelocity;
  private boolean bossMoved;
  private int bossDirection;

  /**
   * x, y offsets for parts 1 to 7 of the third boss while no formation attack runs.
   */
  private final int[] restingPartOffsets;
  /**
   * Third boss formation attack: whether one is running, which script row it uses and its current
   * step.
   */
  private boolean attackActive;
  private int attackIndex;
  private int attackStep;
  /**
   * Indexed [attackIndex][step][entry]. Each entry is {slot, frame, dx, dy}, optionally followed
   * by a frame offset and a transform. attackIndex 0 to 3 have four steps and 4 and 5 have two.
   */
  private int[][][][] attackScripts;
  /**
   * Set when a formation reaches its firing step; the shot then plays out over the next frame
   * phases 1 to 3.
   */
  private boolean shotArmed;
  private boolean attackFromLeft;

  /**
   * dx, dy pairs for the third boss's arm shot, chosen by attackIndex >> 1: up-left, straight left
   * and down-left.
   */
  private final int[] fireVelocities;
  /**
   * Third boss lunge: forward first, then back, each half with a speed ramp. lungeAccelerating
   * marks the rising part of a ramp.
   */
  private boolean lungeForward;
  private boolean lungeBack;
  private boolean lungeAccelerating;
  private int lungeSpeed;

  /**
   * Level script as 16-bit chars, read by runScript from scriptPos onward. Each record starts with
   * a trigger value that is compared with scriptTime.
   */
  private char[] scriptData;
  private int scriptPos;
  /**
   * Frames since the level started. The mission banner opens over its first 12 values.
   */
  private int levelTicks;

  /**
   * Carrier enemies (kinds 3 and 4) and their riders (kinds 5 and 6), stored at matching indexes.
   * linkedCount is the number of live pairs, and a null partner means the rider is gone.
   */
  private Sprite[] linkedSprites;
  private Sprite[] partners;

  private int linkedCount;

  /**
   * Rider x offsets from the carrier centre, indexed by the bucket of the rider's aim.
   * linkOffsetsX serves kind 0 carriers and linkOffsetsX2 kind 1.
   */
  private int[] linkOffsetsX;
  private int[] linkOffsetsX2;

  /**
   * Rider y offsets for left or right carriers; the 2 suffix is for kind 1.
   */
  private int leftLinkOffsetY;

  private int rightLinkOffsetY;
  private int leftLinkOffsetY2;
  private int rightLinkOffsetY2;
  /**
   * Total scroll distance, used as the script clock. It only advances while the map scrolls.
   */
  private int scriptTime;

  /**
   * Pairs of (scrollSpeed, cameraStep) chosen by script opcode 1.
   */
  private final byte[] scrollSpeeds;

  /**
   * Length of the last measured text, public. drawWrappedText compares it to decide whether to
   * measure again.
   */
  public int cachedTextLength;

  /**
   * First 10 characters of the last measured text.
   */
  private String cachedText;
  /**
   * Wrapped line count of the last measured text. The scrolling states keep scrollLine below it.
   */
  private int lineCount;
  /**
   * Font height plus 2 px of spacing.
   */
  private final int lineHeight;

  /**
   * Start index of each wrapped line, written while measuring. With 100 entries, text may wrap to
   * at most 99 lines.
   */
  private int[] lineStarts;

  /**
   * Text colours selected by '$a' to '$e' in panel text.
   */
  private final int[] colorPalette;
  /**
   * Room for 10 colour changes as pairs, with the count kept in the last element.
   */
  private int[] colorChanges;

  /**
   * The 38 images read from /u, indexed by fixed numbers throughout the drawing code.
   */
  private Image[] images;

  /**
   * One tone per level, read from /u and indexed by levelIndex.
   */
  private Sound[] sounds;

  /**
   * Number of columns at the end of the map that repeat during a boss fight. loopStart = mapWidth
   * - loopLength is their first column, and reaching it starts the boss.
   */
  private int loopLength;
  private int loopStart;
  /**
   * Tiles per stored map row: the level width plus 11 copied columns.
   */
  private int rowStride;

  /**
   * Pixel x inside backBuffer of the column drawn last.
   */
  private int ringX;
  /**
   * Map x at which the view's right edge needs the next column.
   */
  private int nextColumnX;

  /**
   * Set by loadLevel so that the next drawTiles fills the whole back buffer before it starts
   * adding single columns.
   */
  private boolean fullRedraw;

  /**
   * Per level: whether reaching loopStart starts a boss, and which boss, 0 to 2, or -1 for none.
   */
  private final boolean[] hasBoss;
  private final int[] bossTypes;

  /**
   * Second boss only. True once the map has reached its end, when scrollX follows the boss back
   * and forth and drawTiles also adds columns on the left.
   */
  private boolean autoScroll;

  /**
   * Tile edge in pixels. Much of the index math shifts by 4 instead of using this field, so only
   * 16 works.
   */
  private int tileSize;

  /**
   * Tile id of each cell, rowStride cells per row.
   */
  private byte[] tileMap;

  /**
   * DirectGraphics manipulation of each cell, already mapped through manipulations.
   */
  private short[] tileTransforms;

  /**
   * Collision flags per cell. solidTiles exists for every level; walkableTiles is built only for
   * level 2, whose walking boss uses it.
   */
  private boolean[] solidTiles;
  private boolean[] walkableTiles;

  /**
   * Map width in tiles. After loadLevel it includes the 11 copied columns.
   */
  private int mapWidth;
  private int mapHeight;

  /**
   * Horizontal scroll in map pixels; map x is scrollX plus screen x.
   */
  private int scrollX;
  /**
   * Top of the 144-px view in map pixels. The play area is drawn from screen y 33.
   */
  private int cameraY;

  /**
   * Pixels the map scrolls per frame, set by script opcode 1. 0 stops both the scrolling and the
   * script clock.
   */
  private int scrollSpeed;

  /**
   * One-frame vertical camera move from script opcode 1. updateScroll applies it, and updateState
   * resets it to 0 at the end of the frame.
   */
  private int cameraStep;

  /**
   * Percent drawn by drawLoadingScreen.
   */
  private int loadProgress;

  /**
   * True only inside showLoadProgress, which makes paint draw the loading screen.
   */
  private boolean loadingPaint;

  /**
   * Selected item in the current menu.
   */
  private int menuIndex;
  /**
   * First visible line of a text panel.
   */
  private int scrollLine;

  /**
   * Manipulation values for the DirectGraphics drawing calls, indexed by transform code and filled
   * in the static block.
   */
  public static int[] manipulations;

  private Sprite[] missileTargets;
  private int[] missileDirections;

  /**
   * One flag per enemy slot, set when findNearestTarget picks that enemy. A dying enemy whose flag
   * is set points every missile aimed at it back at the player, which serves as the no-target
   * marker.
   */
  private boolean[] targeted;

  /**
   * HUD fields needing a redraw: 0 score, 1 bombs, 2 lives, 4 soft key labels, 5 power. Index 3
   * has no field of its own, but any set flag triggers a full HUD redraw.
   */
  private boolean[] hudDirty;
  /**
   * Capped at 99999999 by setScore.
   */
  private int score;

  /**
   * Spare lives. A life is spent when health reaches 0, and reaching 0 with none left ends the
   * game.
   */
  private int lives;

  /**
   * Body select art: three grid colours per body.
   */
  private final int[] previewColors;
  /**
   * Six preview shot frames per body.
   */
  private final int[] previewFrames;
  /**
   * Six x, y preview shot positions per body.
   */
  private final int[] previewPositions;

  /**
   * Set to -1 on level 2. State 12 counts it down only while it is positive.
   */
  private int finalMissionFlag;
  /**
   * Four cheat sequences of four key codes each. checkCheatCode returns the index of a match, and
   * updateState maps that index to its effect.
   */
  private final short[][] cheatCodes;

  /**
   * Cheat effect: losing all health costs no life. The title screen resets it, and it stops
   * saveHighScore from saving.
   */
  private boolean infiniteLives;

  /**
   * Cheat effect: a bomb costs nothing from the stock. The title screen resets it.
   */
  private boolean infiniteBombs;

  /**
   * Keys collected toward a cheat, 0 to 4.
   */
  private byte cheatProgress;
  private final short[] cheatBuffer;

  /**
   * First level of a new game: 0 normally, 1 or 2 through cheats.
   */
  private byte startMission;

  /**
   * DirectGraphics for the screen during paint.
   */
  private DirectGraphics dg;
  /**
   * DirectGraphics for backBuffer, created by loadLevel.
   */
  private DirectGraphics directBuf;

  /**
   * Raw level blobs /s0 to /s3 and the tile set /t, each read whole by loadResourceData.
   */
  private byte[][] resourceData;
  private final String[] resourceNames;

  static {
    // Transform codes mapped to DirectGraphics values: 0 none, 1 FLIP_HORIZONTAL (8192), 2
    // FLIP_VERTICAL (16384), 3 both flips, 4 horizontal flip plus ROTATE_90, 5 ROTATE_270, 6
    // ROTATE_90, 7 horizontal flip plus ROTATE_270. loadLevel and drawTransformed index this
    // table, so codes must stay within 0 to 7.
    int[] table = new int[8];
    table[1] = 8192;
    table[2] = 16384;
    table[3] = 24576;
    table[4] = 8282;
    table[5] = 270;
    table[6] = 90;
    table[7] = 8462;
    manipulations = table;
  }

  private boolean isFadeIdle() {
    return fadeState == FADE_IDLE;
  }

  private void startFadeOut() {
    // The count 14 is hard-coded here and in updateFade, so it must match fadeSteps's length.
    for (int i = 0; i < 14; i++) {
      fadeSteps[i] = 4;
    }
    // The first fade frame already draws full squares, so the screen turns black at once and is
    // then uncovered.
    fadeState = FADE_OUT;
  }

  private void startFadeIn() {
    for (int i = 0; i < 14; i++) {
      fadeSteps[i] = 0;
    }
    // updateFade grows row 0 first and each later row once the row above has passed step 1, so
    // black covers the screen from the top down.
    fadeState = FADE_IN;
  }

  // Square-wipe transition: each of the 14 rows holds a size step (0..4) for its 16px black squares
  private void updateFade() {
    if (isFadeIdle()) {
      return;
    }
    // The clip and colour are saved so the black fill leaves the paint Graphics as it found it.
    int[] clip = saveClip();
    screenGraphics.setColor(0x0000);
    if (fadeState == FADE_OUT) {
      // Rows uncover from the bottom up. Row 13 starts at once, a row still at 4 waits until the
      // row below has dropped under 3, and a row already shrinking loses one step per frame.
      for (int i = 13; i >= 0; --i) {
        if (fadeSteps[i] == 0) {
          continue;
        }
        if (fadeSteps[i] < 4) {
          --fadeSteps[i];
        } else {
          if (i == 13 || fadeSteps[i + 1] < 3) {
            --fadeSteps[i];
          }
        }
      }
      // Row 0 starts shrinking last, so when it reaches 0 every row is clear.
      if (fadeSteps[0] == 0) {
        fadeState = FADE_IDLE;
      }
    } else {
      // Row 0 starts growing at once and each later row once the row above is past step 1. A row
      // already growing gains one step per frame.
      for (int i = 0; i < 14; ++i) {
        if (fadeSteps[i] == 4) {
          continue;
        }
        if (fadeSteps[i] > 0) {
          ++fadeSteps[i];
        } else {
          if (i == 0 || fadeSteps[i - 1] > 1) {
            ++fadeSteps[i];
          }
        }
      }
      // Row 13 starts growing last, so when it reaches 4 the screen is fully covered.
      if (fadeSteps[13] == 4) {
        fadeState = FADE_IDLE;
      }
    }

    // Rows at step 0 draw nothing. The others draw squares of step × 4 px, so step 4 draws 16-px
    // squares that fill every cell.
    for (int i = 13; i >= 0; --i) {
      if (fadeSteps[i] == 0) {
        continue;
      }
      int size = ((fadeSteps[i] * 16) / 4);
      // Eleven 16-px cells cover the 176-px width.
      for (int j = 0; j < 176; j += 16) {
        // (16 - size >> 1) parses as (16 - size) >> 1 because shift binds looser than minus. This
        // centres the square in its 16px cell; size = 8 gives an offset of 4.
        screenGraphics.fillRect(j + (16 - size >> 1), i * 16, size, size);
      }
    }
    restoreClip(clip);
  }

  /**
   * stateStack is a stack of states and stateDepth is its depth. States are stored as bytes, so they
   * must stay within -128..127. There is no bounds check, so pushing past stateStack.length throws
   * ArrayIndexOutOfBoundsException.
   */
  private void pushState(int newState) {
    stateStack[stateDepth] = (byte) currentState;
    stateDepth++;
    currentState = newState;
  }

  /**
   * Each pop must follow an earlier pushState. At depth 0 the index becomes -1 and the array
   * access throws.
   */
  private void popState() {
    --stateDepth;
    currentState = stateStack[stateDepth];
  }


  /**
   * Builds the fixed lookup tables only. Images, sounds, sprites and levels are loaded later by
   * run() on the game thread.
   */
  public GameCanvas() {
    font.charWidth('\u53e3');
    // Sixteen return states. The deepest nesting used is play, then pause, then an options or text
    // screen.
    stateStack = new byte[16];
    // State 0 replaces this with 10 once the first logo is shown, before it ever reads countdown.
    countdown = 2;
    logoImages = new Image[4];
    titlePositions = new int[]{117, 0, 151, 164, 117, 109, 0, 76};
    titleSliding = true;
    // Twenty values, read as five groups of four. cursorOffsets has the same shape, so entries
    // stay in step.
    cursorPositions = new int[]{56, 91, 107, 109, 56, 110, 107, 128, 56, 129, 107, 147, 56, 148, 107, 165, 56, 167, 107, 184};
    cursorOffsets = new int[]{-2, -2, 47, 14, -2, 17, 47, 33, -2, 36, 47, 52, -2, 55, 47, 71, -2, 74, 47, 91};
    bombFlash = false;
    // Row index is bossTypes. Row 1 holds two orders of nine: entries 0 to 8 are used normally and
    // 9 to 17 while altDrawOrder is set. Each order lists part slots and must cover the boss's
    // part count.
    groupOrder = new int[][]{
        {0, 1, 2, 3, 4},
        {2, 3, 4, 0, 1, 5, 6, 7, 8, 2, 4, 0, 1, 3, 5, 6, 7, 8},
        {2, 0, 3, 7, 4, 1, 5, 6}};
    altDrawOrder = false;
    // Three slots per stage, one for each shot of a powerLevel 2 volley. The missile code of body
    // 2 uses only slot 0.
    backShotsNew = new Sprite[3];
    backShotsMid = new Sprite[3];
    backShotsOld = new Sprite[3];
    frontShotsNew = new Sprite[3];
    frontShotsMid = new Sprite[3];
    frontShotsOld = new Sprite[3];
    // Body 0's bomb effects appear at timer values 39 and 30, and body 1's effect at its start
    // value 33 and its core at 31. These lengths therefore decide whether and when those steps
    // happen.
    bombDurations = new int[]{39, 33, 28};
    bombEffects = new int[]{9, 6, 4};
    // Level 0 fires a missile every eighth frame, level 1 every fourth, level 2 every second.
    fireMasks = new int[]{7, 3, 1};
    // Row n holds n+1 groups of three values. Each laserPatterns row has the same length as its
    // shotPatterns row, and the two must keep matching.
    shotPatterns = new byte[][]{
        {7, 10, 0},
        {7, 8, -2, 7, 8, 2},
        {7, 10, 0, 10, 6, -4, 10, 6, 4}};
    // Three values per shot: shot type, then x and y offsets from the player centre. Row n is
    // powerLevel n.
    laserPatterns = new byte[][]{
        {0, 0, 0},
        {0, 0, 3, 0, 0, -3},
        {0, 0, 0, 0, 0, 6, 0, 0, -6}};
    // Index 2 is straight left and 4 and 7 the upper and lower diagonals, which updateLauncher
    // uses for its spawns.
    directionVelocities = new int[]{0, -16, 0, 16, -16, 0, 16, 0, -11, -11, 11, -11, 11, 11, -11, 11};
    bombCore = null;
    // Forty-eight values, or twelve groups of four. bulletPatterns and angleTable share this
    // shape, and enemyHealth and enemyScores hold twelve entries each.
    burstPattern = new int[]{
        0, -6, 9, 6, 3, -5, 12, 0, 5, -3, 12, 0, 6, 0, 9, 0,
        5, 3, 12, 2, 3, 5, 12, 2, 0, 6, 9, 5, -3, 5, 12, 3,
        -5, 3, 12, 3, -6, 0, 9, 1, -5, -3, 12, 1, -3, -5, 12, 1};
    // Eight wind-up frames, played for masked tick values 1 to 8.
    windUpFrames = new byte[]{0, 1, 0, 1, 0, 1, 2, 3};
    // Six recovery frames, played for masked tick values 1 to 6.
    recoverFrames = new byte[]{3, 2, 1, 2, 1, 0};
    firing = false;
    windingUp = false;
    recovering = false;
    armed = false;
    // Frames of the random mover's walk; sequenceIndex steps through them.
    frameSequence = new int[]{1, 0, 2, 3, 2, 0};
    sequenceIndex = 0;
    directionFrames = new int[]{2, 0, 3, 1, 3, 1, 2, 5, 3, 3, 3, 3, 2, 2, 3, 2, 3, 2, 2, 6, 3, 0, 3, 0};
    // Entry groups are (bullet type, transform, dx, dy) for the twelve turret aims.
    bulletPatterns = new int[]{
        5, 5, 0, -4, 6, 1, 3, -3, 6, 1, 3, -3, 5, 1, 4, 0,
        6, 3, 3, 3, 6, 3, 3, 3, 5, 4, 0, 4, 6, 2, -3, 3,
        6, 2, -3, 3, 5, 0, -4, 0, 6, 0, -3, -3, 6, 0, -3, -3};
    // Indexed by enemy kind. Kind 8 is also used for the bursts that flyers and the first boss
    // launch.
    enemyHealth = new byte[]{20, 13, 10, 13, 13, 10, 10, 20, 12, 30, 25, 25};
    enemyScores = new short[]{100, 100, 200, 200, 200, 300, 500, 400, 100, 400, 500, 300};
    // spawnTreasure subtracts 1 from each value, giving item kinds 0, 3, 6, 7 and 8.
    treasureTypes = new int[]{1, 4, 7, 8, 9};
    // Speeds of 7 on straight axes and 5 per axis on diagonals keep missiles at about the same
    // pace in every direction.
    angleTable = new int[]{
        0, 6, 0, -7, 1, 0, 5, -5, 1, 0, 5, -5, 0, 0, 7, 0,
        1, 2, 5, 5, 1, 2, 5, 5, 0, 5, 0, 7, 1, 3, -5, 5,
        1, 3, -5, 5, 0, 1, -7, 0, 1, 1, -5, -5, 1, 1, -5, -5};
    // Row index is bossTypes. Health entries of -1 make a part invulnerable: addBossPart keeps
    // values of 0 or less unchanged, and the damage methods return when frameCount is -1.
    bossPartTypes = new int[][]{
        {0, 1, 2, 3, 4},
        {8, 8, 9, 10, 11, 12, 12, 12, 12},
        {13, 14, 14, 15, 16, 17, 17, 18}};
    // Each row has the same length as the bossPartTypes row of the same index (5, 9 and 8).
    // Lengthening one without the other misaligns them.
    bossPartHealth = new int[][]{{-1, 80, 80, 80, -1}, {-1, -1, -1, 130, 80, 80, 80, 80, 80},
        {170, 120, 120, 80, 60, 110, 110, -1}};
    // x, y pairs for parts 1 to 4: entries 0 to 7 for facing left and 8 to 15 for facing right.
    firstBossPartOffsets = new int[]{-24, 28, 7, 24, 37, 7, 30, 34, 70, 28, 41, 24, 25, 7, 22, 34};
    bossFacing = 0;
    secondBossFacing = 0;
    // Two sets of eight x, y pairs for parts 1 to 8: entries 0 to 15 face left and 16 to 31 face
    // right.
    secondBossPartOffsets = new int[]{
        0, 22, 12, 13, 5, 11, 27, 12, 6, 3, 44, 3, 6, 30, 44, 30,
        0, 22, 6, 13, 27, 11, 13, 12, 40, 3, 2, 3, 40, 30, 2, 30};
    bossVelocity = 0;
    bossMoved = false;
    bossDirection = 0;
    // Seven x, y pairs, one for each of parts 1 to 7 of the third boss.
    restingPartOffsets = new int[]{3, 23, -8, 22, -1, 25, 19, 2, -9, -6, 2, -7, 7, 15};
    attackActive = false;
    attackIndex = 0;
    attackStep = 0;
    // Patterns 0 and 1 aim up, 2 and 3 level, 4 and 5 down. Even patterns move slot 1 and odd ones
    // slot 2, and the other slots of an entry move parts 7 and 4 alongside.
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
    shotArmed = false;
    attackFromLeft = false;
    // Index pairs by attackIndex >> 1: (-3, -3), (-4, 0), (-3, 3).
    fireVelocities = new int[]{-3, -3, -4, 0, -3, 3};
    lungeForward = false;
    lungeBack = false;
    lungeAccelerating = false;
    this.levelTicks = 0;
    linkedSprites = new Sprite[5];
    partners = new Sprite[5];
    linkedCount = 0;
    // Five rider x offsets for a kind 0 carrier, indexed by aim bucket.
    linkOffsetsX = new int[]{-4, -3, 4, 4, 3};
    // Five rider x offsets for a kind 1 carrier.
    linkOffsetsX2 = new int[]{5, -4, -2, 3, 5};
    leftLinkOffsetY = -6;
    rightLinkOffsetY = -9;
    leftLinkOffsetY2 = -8;
    rightLinkOffsetY2 = -11;
    // Eight pairs of (scrollSpeed, cameraStep). Script opcode 1 multiplies its argument by 4, so
    // only even-numbered pairs are reachable.
    scrollSpeeds = new byte[]{0, 0, 0, 0, 1, 0, 2, 0, 2, 0, 4, 0, 4, 0, 8, 0};
    cachedText = "";
    // Two pixels between wrapped lines.
    lineHeight = fontHeight + 2;
    lineStarts = new int[100];
    // Colours for '$a' to '$e' as 24-bit RGB.
    colorPalette = new int[]{6305566, 32260, 255, 13516032, 9240762};
    colorChanges = new int[21];
    // Level 1 has no boss. With hasBoss false, updateScroll ends that level at the map end
    // instead.
    hasBoss = new boolean[]{true, false, true, true};
    // Level 1 has -1, which makes damageBossPart ignore hits.
    bossTypes = new int[]{0, -1, 1, 2};
    autoScroll = false;
    tileSize = 16;
    // missileTargets and missileDirections both hold nine entries and are indexed together.
    missileTargets = new Sprite[9];
    // Homing direction of each missile, 0 to 11, on the same wheel as angleTable.
    missileDirections = new int[9];
    // One flag per enemy slot, matching the 22 slots of group 1.
    targeted = new boolean[22];
    // One dirty flag per HUD field; drawHud reads and clears six.
    hudDirty = new boolean[6];
    // Three grid colours for each of the three bodies.
    previewColors = new int[]{10095104, 12726784, 15358464, 13179, 23459, 2524107, 25856, 691456, 3323155};
    previewFrames = new int[]{0, 1, 1, 2, 2, 2, 7, 8, 8, 12, 9, 12, 13, 13, 14, 14, 15, 15};
    previewPositions = new int[]{60, 94, 76, 90, 76, 98, 100, 84, 100, 94, 100, 104, 60, 94, 76, 87, 76, 101, 100, 79, 100, 94,
        100, 109, 60, 87, 60, 97, 76, 84, 76, 104, 97, 85, 99, 113};
    // Rows are compared in order, so if two rows matched, the lower index would win.
    cheatCodes = new short[][]{{49, 50, 49, 57}, {49, 57, 56, 50}, {49, 50, 50, 54}, {48, 55, 50, 51}};
    // Four entries, matching the length of each cheatCodes row.
    cheatBuffer = new short[4];
    // Index 4, the tile set, is shared by every level.
    resourceNames = new String[]{"/s0", "/s1", "/s2", "/s3", "/t"};
  }

  /**
   * Loads once, then runs the frame loop until running is cleared by the menu's exit item or the
   * loop throws.
   */
  public final void run() {
    try {
      loadResources();
      initialize();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // Main loop: one frame at least every 80 ms
      while (running) {
        // Start of the frame, used below to pad the frame to 80 ms.
        long currentTimeMillis = System.currentTimeMillis();
        // Captured before updateState(), so code run during this frame can compare it with
        // state to see whether the state changed.
        shownState = currentState;
        // Counted before updateState, so the periodic checks in this frame see the new value.
        frameCounter++;
        updateState();
        repaint();
        // Blocks until the queued paint has finished, so the next updateState() does not
        // overlap a paint still in progress.
        serviceRepaints();
        Thread.yield();
        // Busy-waits with yield for the rest of the 80 ms, about 12.5 frames per second. A frame
        // that ran longer than 80 ms starts the next one at once.
        while (System.currentTimeMillis() - currentTimeMillis < 80L) {
          Thread.yield();
        }
      }
      // Reached only once running is false.
      CApp.exitApp();
      return;
    } catch (Exception e) {
      // An exception thrown by any frame ends the loop, skipping CApp.exitApp.
      e.printStackTrace();
      return;
    }
  }

  /**
   * Allocates the sprite pools, reads the palette and sprite frames from /i, the level blobs and
   * the images, places the player and sets the first logo fade. Progress is painted at each stage
   * through showLoadProgress.
   */
  private void initialize() {
    // No key counts as held at start.
    for(int key = 0; key < 4; ++key) {
      this.keyHeld[key] = false;
    }

    this.running = true;
    this.random = new Random();
    this.random.setSeed(System.currentTimeMillis());
    // Paints the empty loading bar before any loading starts.
    this.showLoadProgress(0);

    // Reads the best score before anything else can fail.
    this.loadHighScore();
    // Group roles as used: 0 player, 1 enemies, 2 enemy bullets, 3 player shots, 4 effects, 5
    // treasures, 6 extra shot targets, 7 boss parts, 8 missiles, 9 gates. Sizes bound how many of
    // each can be live.
    this.spriteGroups = new Sprite[10][];
    this.spriteGroups[0] = new Sprite[2];
    this.spriteGroups[3] = new Sprite[22];
    this.spriteGroups[1] = new Sprite[22];
    this.spriteGroups[2] = new Sprite[24];
    this.spriteGroups[4] = new Sprite[20];
    this.spriteGroups[5] = new Sprite[8];
    this.spriteGroups[BOSS_GROUP] = new Sprite[16];
    this.spriteGroups[6] = new Sprite[8];
    this.spriteGroups[8] = new Sprite[9];
    this.spriteGroups[9] = new Sprite[3];

    int group;
    int slot;
    try {
      for(group = 0; group < 10; ++group) {
        for(slot = 0; slot < this.spriteGroups[group].length; ++slot) {
          // Enemies get five ints, matching the counter indexes 0 to 4 used on them; every other
          // sprite gets none.
          if(group == 1) {
            this.spriteGroups[group][slot] = new Sprite(new int[5]);
          } else {
            this.spriteGroups[group][slot] = new Sprite(null);
          }
        }
      }

      // The player slot is replaced after the loop with its own four-int sprite. Setting
      // groupCounts[0] to 1 later makes it the one active sprite in group 0.
      this.spriteGroups[0][0] = new Sprite(new int[4]);

      // targeted must already hold at least 22 entries, matching groups 1 and 3.
      for(slot = 0; slot < 22; ++slot) {
        // Clears all 22 flags, matching the enemy pool size.
        this.targeted[slot] = false;
      }

      this.showLoadProgress(10);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      // /i holds the 256 palette colours as little-endian ints, then the sprite frames that
      // loadSprites reads from the same stream.
      InputStream stream = this.getClass().getResourceAsStream("/i");
      palette = new short[256];

      for(slot = 0; slot < 256; ++slot) {
        // Each colour is reduced to 4444 with an opaque alpha nibble, so 0xFF8040 becomes 0xFF84.
        palette[slot] = (short)(packNibbles(readInt(stream)) | '\uf000');
      }

      this.showLoadProgress(25);
      this.loadSprites(stream);
      this.showLoadProgress(70);
      stream.close();
      // The level blobs are read whole here; loadResources then reads the images and tones again
      // from /u.
      this.loadResourceData();
      this.showLoadProgress(80);
      this.loadResources();
      this.showLoadProgress(90);
    } catch (Exception ex) {
      Throwable error = ex;
      ex.printStackTrace();
      // Loading errors only print; the canvas keeps running with whatever loaded.
      System.out.println(new StringBuffer("Err in Init: ").append(error.toString()).toString());
    }

    this.boss = this.spriteGroups[BOSS_GROUP][0];
    this.player = this.spriteGroups[0][0];
    // Placeholder setup; the real frame and health are set when a body is chosen.
    this.player.init(0, 0, 72, 0, 0, 1);
    this.groupCounts = new int[10];
    // Only the player is live at start; every other group starts empty.
    this.groupCounts[0] = 1;
    this.showLoadProgress(95);
    this.bombs = 3;
    this.showLoadProgress(100);
    this.logoShown = false;
    // Uncovers the first logo as it is loaded in state 0.
    this.startFadeOut();
    this.bombTimer = 0;
    this.difficulty = 1;
    this.score = 0;
    // Starts with the logos.
    this.currentState = 0;
    this.soundEnabled = true;
  }

  /**
   * Low 8 bits of nextInt, 0 to 255. A threshold such as < 128 gives even odds and < 40 about one
   * chance in six.
   */
  private final int nextRandomByte() {
    return this.random.nextInt() & 255;
  }

  /**
   * Draws the options screen for state 19, with Mode greyed, and for state 20. Labels are
   * right-aligned at x 88 by drawText anchor 1, and each value is drawn from x 88 rightward.
   */
  private void drawOptionsMenu(boolean modeEnabled) {
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, 176, 208);
    this.screenGraphics.setColor(16777215);
    this.screenGraphics.drawRect(3, 24, 170, 96);
    this.drawText("Option", 88, 24, 4);
    this.drawText("Sound:", 88, 56, 1);
    this.screenGraphics.drawString(this.soundEnabled ? "On" : "Off", 88, 56, 0);
    // The grey colour stays set for the Mode row and its value.
    if(!modeEnabled) {
      this.screenGraphics.setColor(12632256);
    }

    this.drawText("Mode:", 88, 88, 1);
    // Any difficulty other than 0 or 2 reads "normal".
    this.screenGraphics.drawString(this.difficulty == 0 ? "easy" : (this.difficulty == 2 ? "hard" : "normal"), 88, 88, 0);
    this.screenGraphics.drawImage(this.images[2], 163, 197, 0);
    // The arrow marks menuIndex at y 24 + 32 × (menuIndex + 1): index 0 points at Sound (y 56) and
    // 1 at Mode (y 88).
    this.drawTransformed(this.images[37], 5, 24 + 32 * (this.menuIndex + 1), 1);
  }

  /**
   * Reads frame metadata and 4-bit pixels from /i. Boxed frames come first, then three boxless
   * sections, and sceneryBase, bulletBase and itemBase mark the section starts in one shared index
   * space.
   */
  private void loadSprites(InputStream stream) throws Exception {
    // With playerBase 0 and enemyBase 8 fixed, the file must store the three bodies' six player
    // frames first and the enemy frames from index 8.
    playerBase = 0;
    enemyBase = 8;
    short count;
    // The header holds the total frame count, the base count and the count of further boxed
    // frames. sceneryBase is the sum of the last two and marks where the boxless sections
    // start.
    spriteFrames = new short[count = readShort(stream)][];
    frameWidths = new short[count];
    frameHeights = new short[count];
    imageWidths = new short[count];
    baseSpriteCount = readShort(stream);
    sceneryBase = baseSpriteCount + readShort(stream);
    // There are four box bytes per frame, only for the first sceneryBase frames.
    hitBoxes = new int[sceneryBase * 4];

    int index;
    int paletteOffset;
    int frameWidth;
    int width;
    int height;
    for(index = 0; index < sceneryBase; ++index) {
      // A palette is 16 colours, so the offset byte is shifted by four. Byte 3 gives offset
      // 48, and a pixel nibble of 5 then reads palette[53]. Offset bytes above 15 run
      // past the 256-entry table.
      paletteOffset = stream.read() << 4;
      // frameWidth is stored on its own; width × height only sizes the pixel array.
      frameWidth = stream.read() & 255;

      for(int part = 0; part < 4; ++part) {
        hitBoxes[index * 4 + part] = stream.read() & 255;
      }

      width = stream.read() & 255;
      height = stream.read() & 255;
      imageWidths[index] = (short)width;
      frameWidths[index] = (short)frameWidth;
      frameHeights[index] = (short)height;
      // Each byte fills two pixels, so width * height must be even or decodeNibbles writes
      // one entry past the array.
      short[] pixels = new short[width * height];
      decodeNibbles(stream, pixels, paletteOffset, (short)0, palette);
      spriteFrames[index] = pixels;
    }

    this.showLoadProgress(45);
    // Frame counts of the three boxless sections: scenery, bullets and items.
    int[] extraCounts = new int[3];

    for(index = 0; index < 3; ++index) {
      extraCounts[index] = readShort(stream);
    }

    this.showLoadProgress(55);
    // Numbering continues after the boxed frames so all sections share one index space.
    index = sceneryBase;

    // the three extra sections follow the boxed sprites without box entries
    for(int section = 0; section < 3; ++section) {
      for(int entry = 0; entry < extraCounts[section]; ++entry) {
        paletteOffset = stream.read() << 4;
        frameWidth = stream.read() & 255;
        width = stream.read() & 255;
        height = stream.read() & 255;
        imageWidths[index] = (short)width;
        frameWidths[index] = (short)frameWidth;
        frameHeights[index] = (short)height;
        short[] pixels = new short[width * height];
        decodeNibbles(stream, pixels, paletteOffset, (short)0, palette);
        spriteFrames[index] = pixels;
        ++index;
      }
    }

    // With 40 boxed frames and extra counts 5, 7 and 2, bulletBase is 45, itemBase is 52,
    // and the third section fills 52 and 53.
    bulletBase = sceneryBase + extraCounts[0];
    itemBase = bulletBase + extraCounts[1];
  }

  // Each byte holds two 4-bit palette indices; index 0 means transparent.
  private static void decodeNibbles(InputStream stream, short[] pixels, int paletteOffset, short transparent, short[] colors) throws IOException {
    // One byte fills each pixel pair. A short stream returns -1, whose low byte 255 decodes as two
    // nibbles of 15.
    for(int pos = 0; pos < pixels.length; pos += 2) {
      // The low nibble is the left pixel: byte 0x3A writes colors[paletteOffset + 10] and
      // then colors[paletteOffset + 3]. The mask on the high nibble undoes sign extension
      // for bytes above 0x7F.
      byte packed = (byte)(stream.read() & 255);
      int low = packed & 15;
      if(low != 0) {
        pixels[pos] = colors[paletteOffset + low];
      } else {
        pixels[pos] = transparent;
      }

      int high = packed >> 4 & 15;
      if(high != 0) {
        pixels[pos + 1] = colors[paletteOffset + high];
      } else {
        pixels[pos + 1] = transparent;
      }
    }
  }

  /**
   * Same decode as decodeNibbles, but from a 128-byte buffer into one 16×16 tile, so pixels must
   * hold 256 entries.
   */
  private static void unpackNibbles(byte[] packedBytes, short[] pixels, int paletteOffset, short transparent, short[] colors) throws IOException {
    for(int pos = 0; pos < 256; pos += 2) {
      byte packed = packedBytes[pos >> 1];
      int low = packed & 15;
      if(low != 0) {
        pixels[pos] = colors[paletteOffset + low];
      } else {
        pixels[pos] = transparent;
      }

      int high = packed >> 4 & 15;
      if(high != 0) {
        pixels[pos + 1] = colors[paletteOffset + high];
      } else {
        pixels[pos + 1] = transparent;
      }
    }
  }

  /**
   * Reads the shared tile set: a count byte, then 128 packed bytes per 16×16 tile. paletteOffsets
   * comes from loadLevel with -1 for unused ids and must hold at least count entries.
   */
  private void loadTileSet(InputStream stream, int[] paletteOffsets) throws Exception {
    int count = stream.read() & 255;
    this.tilePixels = new short[count][];
    byte[] packed = new byte[256];

    for(int cell = 0; cell < count; ++cell) {
      // All 128 bytes are read even for skipped cells, so the stream stays aligned with the
      // next cell. Skipped cells stay null in tilePixels.
      for(int pos = 0; pos < 128; ++pos) {
        packed[pos] = (byte)stream.read();
      }

      // a negative offset skips the cell
      if(paletteOffsets[cell] >= 0) {
        short[] pixels = new short[256];
        // Transparent nibbles get the level background colour, so every tile is drawn opaque and
        // the back buffer needs no clear before a column is drawn.
        unpackNibbles(packed, pixels, paletteOffsets[cell], (short)(packNibbles(this.backgroundColor) | '\uf000'), palette);
        this.tilePixels[cell] = pixels;
      }
    }
  }

  /**
   * Draws through dg, which exists only during paint.
   */
  private void drawTransformed(Image image, int x, int y, int transformIndex) {
    // transformIndex indexes manipulations to get the DirectGraphics manipulation value.
    this.dg.drawImage(image, x, y, 0, manipulations[transformIndex]);
  }

  /**
   * Draws the title for states 1 and 2; tick is stateTimer. The banner slide runs only while
   * titleSliding is set and ends the intro.
   */
  private void drawTitle(int tick) {
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, 176, 288);

    for(int index = 0; index < 4; ++index) {
      // titlePositions holds x, y pairs for images 3 to 6.
      this.screenGraphics.drawImage(this.images[3 + index], this.titlePositions[index << 1], this.titlePositions[(index << 1) + 1], 0);
    }

    this.screenGraphics.setColor(16777215);
    if(tick > 12 && tick < 15) {
      // The underline grows 43 px per tick over ticks 13 and 14, then holds at 134 px from tick
      // 15.
      this.screenGraphics.drawLine(0, 45, (tick - 12) * 43, 45);
    } else if(tick >= 15) {
      this.screenGraphics.drawLine(0, 45, 134, 45);
    }

    this.screenGraphics.drawImage(this.images[7], 80, 55, 0);
    if(tick > 8 && this.titleSliding) {
      // Shift binds looser than minus, so this is 176 - (tick - 8) × 64. Tick 9 gives 112, tick 10
      // gives 48, and tick 11 gives -16, which ends the slide.
      int bannerX = 176 - (tick - 8 << 6);
      this.screenGraphics.drawImage(this.images[13], bannerX > 1 ? bannerX : 1, 5, 0);
      if(bannerX < 1) {
        this.titleSliding = false;
        // The change to state 2 is made during paint, not in updateState, and takes effect in the
        // next frame's update.
        this.currentState = 2;
        return;
      }
    } else if(!this.titleSliding) {
      this.screenGraphics.drawImage(this.images[14], 1, 5, 0);
      // In each 16-tick cycle, images 8, 9 and 10 appear for one tick each, at ticks 0, 1 and 2.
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

      // Image 11 blinks, shown on the first 4 ticks of every 8.
      if((tick & 7) < 4) {
        this.screenGraphics.drawImage(this.images[11], 0, 4, 0);
      }
    }
  }

  /**
   * Returns clip x, y, width, height, colour and stroke style in that order, the layout
   * restoreClip reads.
   */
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

  /**
   * Draws the menu panel, images[12] without its bottom 18 rows, and two L-shaped corner brackets
   * around the menuIndex item.
   */
  private void drawMenuCursor() {
    this.screenGraphics.setClip(0, 0, 176, 208);
    this.drawImageRegion(this.images[12], 0, 0, this.images[12].getWidth(), this.images[12].getHeight() - 18, 58, 93);
    // Colour and offset alternate every 2 frames: blue brackets on the item corners, then white
    // brackets one pixel further out on each side.
    if((this.frameCounter & 3) < 2) {
      this.screenGraphics.setColor(255);
    } else {
      this.screenGraphics.setColor(16777215);
    }

    if((this.frameCounter & 3) < 2) {
      this.screenGraphics.drawLine(this.cursorPositions[this.menuIndex << 2], this.cursorPositions[(this.menuIndex << 2) + 1], this.cursorPositions[this.menuIndex << 2] + 8, this.cursorPositions[(this.menuIndex << 2) + 1]);
      this.screenGraphics.drawLine(this.cursorPositions[this.menuIndex << 2], this.cursorPositions[(this.menuIndex << 2) + 1], this.cursorPositions[this.menuIndex << 2], this.cursorPositions[(this.menuIndex << 2) + 1] + 4);
      this.screenGraphics.drawLine(this.cursorPositions[(this.menuIndex << 2) + 2], this.cursorPositions[(this.menuIndex << 2) + 3], this.cursorPositions[(this.menuIndex << 2) + 2] - 8, this.cursorPositions[(this.menuIndex << 2) + 3]);
      this.screenGraphics.drawLine(this.cursorPositions[(this.menuIndex << 2) + 2], this.cursorPositions[(this.menuIndex << 2) + 3], this.cursorPositions[(this.menuIndex << 2) + 2], this.cursorPositions[(this.menuIndex << 2) + 3] - 4);
    } else {
      this.screenGraphics.drawLine(this.cursorPositions[this.menuIndex << 2] - 1, this.cursorPositions[(this.menuIndex << 2) + 1] - 1, this.cursorPositions[this.menuIndex << 2] + 8 - 1, this.cursorPositions[(this.menuIndex << 2) + 1] - 1);
      this.screenGraphics.drawLine(this.cursorPositions[this.menuIndex << 2] - 1, this.cursorPositions[(this.menuIndex << 2) + 1] - 1, this.cursorPositions[this.menuIndex << 2] - 1, this.cursorPositions[(this.menuIndex << 2) + 1] - 1 + 4);
      this.screenGraphics.drawLine(this.cursorPositions[(this.menuIndex << 2) + 2] + 1, this.cursorPositions[(this.menuIndex << 2) + 3] + 1, this.cursorPositions[(this.menuIndex << 2) + 2] - 8 + 1, this.cursorPositions[(this.menuIndex << 2) + 3] + 1);
      this.screenGraphics.drawLine(this.cursorPositions[(this.menuIndex << 2) + 2] + 1, this.cursorPositions[(this.menuIndex << 2) + 3] + 1, this.cursorPositions[(this.menuIndex << 2) + 2] + 1, this.cursorPositions[(this.menuIndex << 2) + 3] - 4 + 1);
    }
  }

  /**
   * Resets the menu, scroll view and player form for a fresh start from the title. Score, lives
   * and sprites are reset later, when New Game is chosen.
   */
  private final void returnToTitle() {
    this.bossFacing = 0;
    this.currentState = 1;
    // Setting titleSliding makes the intro banner slide in again.
    this.titleSliding = true;
    this.cameraY = 0;
    this.stateTimer = 0;
    this.menuIndex = 0;
    this.backFire = 0;
    this.fireMode = 0;
    this.player.transform = 0;
  }

  /**
   * Runs one frame of currentState, then consumes lastKey and any pending release and clears the
   * one-frame camera step. Arrow codes -1 to -4 are FullCanvas up, down, left and right, -5 is the
   * select key, and -6 and -7 are the left and right soft keys.
   */
  private void updateState() {
    switch(this.currentState) {
      case 0:
        // Each logo waits for its fade to finish, shows for 10 frames, fades to black, then the
        // next one loads; after the third the title starts.
        if(this.isFadeIdle()) {
          if(!this.logoShown) {
            this.logoShown = true;
            this.countdown = 10;
          } else if(this.countdown == 0) {
            this.startFadeIn();
            this.countdown = -1;
          } else if(this.countdown > 0) {
            --this.countdown;
          } else {
            ++this.logoIndex;
            this.logoImages[0] = null;
            if(this.logoIndex >= 3) {
              this.currentState = 1;
            } else {
              this.logoShown = false;
              this.startFadeOut();
            }
          }
        } else if(!this.logoShown && this.logoImages[0] == null) {
          try {
            this.logoImages[0] = Image.createImage(new StringBuffer("/l").append(this.logoIndex).append(".png").toString());
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        break;
      case 1:
        // Cheat effects from earlier games are cleared on every title frame.
        this.infiniteLives = false;
        this.infiniteBombs = false;
        this.startMission = 0;
        ++this.stateTimer;
        break;
      case 2:
        int cheat;
        // Every key press feeds the cheat buffer, so menu navigation counts toward the four keys
        // too.
        if((cheat = this.checkCheatCode()) >= 0) {
          if(cheat == 0) {
            this.infiniteLives = true;
          } else if(cheat == 1) {
            this.infiniteBombs = true;
          } else if(cheat == 2) {
            this.startMission = 1;
          } else if(cheat == 3) {
            this.startMission = 2;
          }
        }

        // Up and down move through the five items and wrap around.
        if(this.lastKey == -1) {
          --this.menuIndex;
          if(this.menuIndex < 0) {
            this.menuIndex = 4;
          }
        } else if(this.lastKey == -2) {
          ++this.menuIndex;
          if(this.menuIndex > 4) {
            this.menuIndex = 0;
          }
        } else if(this.lastKey == -6 || this.lastKey == -5) {
          switch(this.menuIndex) {
            case 0:
              // New Game: empties every group but the player, restores bombs, power, score and two
              // spare lives, then goes to body select.
              this.clearSprites();
              this.bombTimer = 0;
              this.bombs = 3;
              this.powerLevel = 0;
              this.score = 0;
              this.lives = 2;

              for(int slot = 0; slot < 4; ++slot) {
                this.logoImages[slot] = null;
              }

              this.currentState = 6;
              this.menuIndex = 0;
              this.stateTimer = 0;
              break;
            case 1:
              // Opens the main options screen over the menu.
              this.pushState(20);
              this.menuIndex = 0;
              break;
            case 2:
              // Help text, starting at its first line.
              this.pushState(9);
              this.scrollLine = 0;
              break;
            case 3:
              // About text, starting at its first line.
              this.pushState(8);
              this.scrollLine = 0;
              break;
            case 4:
              // Exit: the run loop ends after this frame.
              this.running = false;
          }
        }

        ++this.stateTimer;
        break;
      case 3:
        // The tune is restarted every 16 frames when it is not in state 0, Nokia's SOUND_PLAYING,
        // so the music loops with a gap of up to 16 frames.
        if((this.frameCounter & 15) == 0 && this.soundEnabled && this.sounds[this.levelIndex].getState() != 0) {
          this.sounds[this.levelIndex].play(1);
        }

        // Order matters: the script spawns first, then the map scrolls and the player moves and
        // fires, so shots fired this frame already move and hit in the same frame.
        this.runScript();
        this.updateScroll();
        this.updatePlayer();
        this.updateProjectiles();
        // Only body 2 fires missiles, so only it needs the missile update.
        if(this.body == 2) {
          this.updateMissiles();
        }

        this.updateEnemies();
        this.updateScenery();
        this.updateTreasures();
        this.updateGates();
        break;
      case 6:
        // Right and left cycle the body through 0 to 2.
        if(this.lastKey == -4) {
          ++this.body;
          if(this.body > 2) {
            this.body = 0;
          }
        } else if(this.lastKey == -3) {
          --this.body;
          if(this.body < 0) {
            this.body = 2;
          }
        } else if(this.lastKey == -6 || this.lastKey == -5) {
          this.confirmed = true;
          // Each character owns two frames, so body 2 uses playerBase + 4.
          this.player.type = this.body << 1;
          // The form frame is body << 1 plus playerBase, with full health for that body.
          this.player.init((this.body << 1) + playerBase, 0, 0, 0, 0, this.maxHealth[this.body]);
          // Setting shownState as well makes this frame's paint reflect the change at once.
          this.shownState = 15;
          this.currentState = 15;
        } else if(this.lastKey == -7) {
          this.returnToTitle();
        }
        break;
      case 7:
        // Pause menu with the same five-item wrap as the main menu.
        if(this.lastKey == -1) {
          --this.menuIndex;
          if(this.menuIndex < 0) {
            this.menuIndex = 4;
          }
        } else if(this.lastKey == -2) {
          ++this.menuIndex;
          if(this.menuIndex > 4) {
            this.menuIndex = 0;
          }
        } else if(this.lastKey == -6 || this.lastKey == -5) {
          switch(this.menuIndex) {
            case 0:
              // Resume: the saved play state comes back and the soft key labels are redrawn.
              this.popState();
              this.markDirty(4);
              break;
            case 1:
              // In-game options, where Mode is shown greyed and cannot change.
              this.pushState(19);
              break;
            case 2:
              this.pushState(9);
              this.scrollLine = 0;
              break;
            case 3:
              this.pushState(8);
              this.scrollLine = 0;
              break;
            // Quit: popState first returns the stack to its depth before pausing, then
            // returnToTitle overwrites the popped state.
            case 4:
              this.popState();
              this.sounds[this.levelIndex].stop();
              this.returnToTitle();
          }
        } else if(this.lastKey == -7) {
          // The right soft key also resumes.
          this.popState();
          this.markDirty(4);
        }
        break;
      case 8:
        if(this.lastKey == -2) {
          // Down and up scroll by one wrapped line within 0 to lineCount - 1; any other key closes
          // the panel and redraws the whole HUD.
          if(this.scrollLine < this.lineCount - 1) {
            ++this.scrollLine;
          }
        } else if(this.lastKey == -1) {
          if(this.scrollLine > 0) {
            --this.scrollLine;
          }
        } else if(this.lastKey != 0) {
          this.markDirty(-1);
          this.popState();
        }
        break;
      case 9:
        if(this.lastKey == -2) {
          if(this.scrollLine < this.lineCount - 1) {
            ++this.scrollLine;
          }
        } else if(this.lastKey == -1) {
          if(this.scrollLine > 0) {
            --this.scrollLine;
          }
        } else if(this.lastKey != 0) {
          this.markDirty(-1);
          this.popState();
        }
        break;
      case 12:
        if((this.frameCounter & 15) == 0 && this.soundEnabled && this.sounds[this.levelIndex].getState() != 0) {
          this.sounds[this.levelIndex].play(1);
        }

        // Input is read here only for levels whose bossTypes is 1.
        if(this.bossTypes[this.levelIndex] == 1) {
          // Only boss type 1 keeps reading the level script during the fight.
          this.runScript();
        }

        this.updateScroll();
        this.updatePlayer();
        this.updateProjectiles();
        if(this.body == 2) {
          this.updateMissiles();
        }

        this.updateEnemies();
        this.updateScenery();
        this.updateTreasures();
        this.updateGates();
        // The boss update runs after the player, shots and enemies have moved this frame.
        this.updateBoss();
        // Only positive values count down, so the -1 set for level 2 stays.
        if(this.finalMissionFlag > 0) {
          --this.finalMissionFlag;
        }
        break;
      case 13:
        // Bars close over 16 frames, drawn by renderScreen, before the next level loads.
        if(this.stateTimer < 16) {
          ++this.stateTimer;
        } else {
          // Saved before leaving, so the score is stored after every cleared level.
          this.saveHighScore();
          if(this.levelIndex == 3) {
            this.currentState = 14;
            this.endingStep = 0;
            // frameCount 0 makes updateEnding set up the first pass on its next call.
            this.spriteGroups[1][0].frameCount = 0;
          } else {
            // loadLevel already sets state 12 for a type 1 boss level, so only other levels switch
            // to plain play here.
            this.loadLevel(this.levelIndex + 1);
            if(this.bossTypes[this.levelIndex] != 1) {
              this.currentState = 3;
            }
          }
        }
        break;
      case 14:
        this.updateEnding();
        // Select or the left soft key returns to the title once the three passes are done.
        if(this.endingStep > 2 && (this.lastKey == -6 || this.lastKey == -5)) {
          this.returnToTitle();
        }
        break;
      case 15:
        // startMission is the first level played. Cheats 2 and 3 set it to 1 or 2, and
        // the normal path leaves it 0.
        this.loadLevel(this.startMission);
        // shownState is set too, so this frame paints the level screen.
        this.currentState = 3;
        this.shownState = 3;
        if(this.bossTypes[this.startMission] == 1) {
          this.currentState = 12;
        }
        break;
      case 16:
        // Mission Failed waits for select or the left soft key.
        if(this.lastKey == -6 || this.lastKey == -5) {
          this.returnToTitle();
        }
        break;
      case 17:
      case 18:
        // deathTimer counts down each tick. The fade starts at 14, and state 16 follows
        // once it reaches 0.
        if(this.deathTimer == 14) {
          this.startFadeIn();
        } else if(this.deathTimer <= 0) {
          // renderScreen has no case for 17 or 18, so until state 16 only the fade is painted over
          // the last frame.
          this.currentState = 16;
        }

        --this.deathTimer;
        break;
      case 19:
        // Kept at 0 so the arrow stays on Sound, the only item this screen changes.
        this.menuIndex = 0;
        if(this.lastKey == -3 || this.lastKey == -4) {
          // Left or right toggles sound and starts or stops the tune.
          this.soundEnabled = !this.soundEnabled;
          this.setMusicPlaying(this.soundEnabled);
        } else if(this.lastKey == -7 || this.lastKey == -6 || this.lastKey == -5) {
          // Leaving redraws the whole HUD over the options screen.
          this.markDirty(-1);
          this.popState();
        }
        break;
      case 20:
        // Up or down switches between Sound (0) and Mode (1). Left or right changes the selected
        // value, with difficulty wrapping from 2 to 0 and from 0 to 2.
        if(this.lastKey != -1 && this.lastKey != -2) {
          if(this.lastKey != -3 && this.lastKey != -4) {
            if(this.lastKey == -7 || this.lastKey == -6 || this.lastKey == -5) {
              this.popState();
            }
          } else if(this.menuIndex == 0) {
            this.soundEnabled = !this.soundEnabled;
            this.setMusicPlaying(this.soundEnabled);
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
        } else if(this.menuIndex == 0) {
          this.menuIndex = 1;
        } else {
          this.menuIndex = 0;
        }
    }

    // lastKey is one-shot and cleared in every state.
    this.lastKey = 0;
    // heldKey stays set from press to release, so holding a key keeps it active; toggleCooldown
    // limits how often the held key acts.
    if(this.keyWasReleased) {
      this.heldKey = 0;
      this.keyWasReleased = false;
    }

    // cameraStep was applied once by updateScroll this frame.
    if(this.cameraStep != 0) {
      this.resetCameraStep();
    }

  }

  private final void updateEnding() {
    // The three ending frames are enemy frames 4 to 6, shown one per pass.
    int firstFrame = enemyBase + 4;
    int secondFrame = enemyBase + 5;
    int thirdFrame = enemyBase + 6;
    int[] frames = new int[]{firstFrame, secondFrame, thirdFrame};
    Sprite sprite;
    if((sprite = this.spriteGroups[1][0]).frameCount == 0) {
      if(this.endingStep <= 2) {
        // x is 4 minus half the width of frame enemyBase + stateTimer. The sprite then
        // moves 6 pixels per tick until it leaves mapHeight * 16 pixels.
        sprite.init(frames[this.endingStep], 4 - imageWidths[enemyBase + this.stateTimer] / 2, 72, 0, 0, 1);
      }

      // transform 1 is FLIP_HORIZONTAL in manipulations.
      sprite.transform = 1;
    } else if(sprite.isOffScreen(this.mapHeight << 4)) {
      sprite.frameCount = 0;
      // endingStep counts finished passes. Past 2, no new frame is set.
      ++this.endingStep;
    } else {
      // 6 px per frame to the right.
      sprite.x += 6;
    }
  }

  /**
   * Draws the ending: the passing sprite, the heading and the final score.
   */
  private final void drawCongratulations() {
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, 176, 208);
    Sprite sprite;
    (sprite = this.spriteGroups[1][0]).draw(this.screenGraphics, this.cameraY);
    this.screenGraphics.setColor(16777215);
    this.drawText("Congratulations", 88, 104 - this.fontHeight - 6, 4);
    // The score blinks, shown on 4 of every 8 frames, centred using 8 px per digit as drawNumber
    // draws.
    if((this.frameCounter & 7) <= 3) {
      int textWidth = Integer.toString(this.score).length() * 8;
      this.drawNumber(this.score, 176 - textWidth >> 1, 108);
    }

    this.screenGraphics.drawImage(this.images[1], 1, 197, 0);
  }

  // The high score is kept as a little-endian int in record 1.
  private final void loadHighScore() {
    try {
      RecordStore store;
      try {
        byte[] record = (store = RecordStore.openRecordStore("hs_stg", false)).getRecord(1);
        // Bytes 0x10, 0x27, 0, 0 give 10000.
        this.bestScore = record[0] & 255 | (record[1] & 255) << 8 | (record[2] & 255) << 16 | (record[3] & 255) << 24;
      } catch (RecordStoreNotFoundException ex) {
        // A new store gets a zero record 1 so later setRecord(1) calls succeed. bestScore
        // keeps its current field value.
        store = RecordStore.openRecordStore("hs_stg", true);
        byte[] empty = new byte[4];
        // Record 1 is the first id a new record store hands out, so the zero record becomes record
        // 1.
        store.addRecord(empty, 0, empty.length);
      }

      // On a read error the catch below leaves the store open and bestScore unchanged.
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private final void saveHighScore() {
    // scores reached with cheats are not stored
    if(!this.infiniteBombs && !this.infiniteLives && this.startMission == 0) {
      // Only a new best is written.
      if(this.score > this.bestScore) {
        try {
          RecordStore store = RecordStore.openRecordStore("hs_stg", false);
          byte[] record;
          (record = new byte[4])[0] = (byte)(this.score & 255);
          record[1] = (byte)(this.score >>> 8 & 255);
          record[2] = (byte)(this.score >>> 16 & 255);
          record[3] = (byte)(this.score >>> 24 & 255);
          try {
            // Record 1 must already exist; loadHighScore creates it at startup.
            store.setRecord(1, record, 0, record.length);
          } finally {
            store.closeRecordStore();
          }
          // Updated only after a successful write.
          this.bestScore = this.score;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  // Swaps the removed sprite with the last active one in its group.
  private void removeSprite(int group, int slot) {
    // An empty group is left alone. The slot is not checked against the count, so callers pass a
    // live index.
    if(this.groupCounts[group] <= 0) {
      return;
    }

    --this.groupCounts[group];
    // The sprite moved into the freed slot comes from a higher index, so loops that count down
    // from groupCounts - 1 have already handled it and skip nothing.
    if(slot < this.groupCounts[group]) {
      Sprite removed = this.spriteGroups[group][slot];
      this.spriteGroups[group][slot] = this.spriteGroups[group][this.groupCounts[group]];
      this.spriteGroups[group][this.groupCounts[group]] = removed;
      // Group 8 has parallel missileTargets and missileDirections arrays, which must move with it.
      if(group == 8 && this.groupCounts[8] > slot) {
        this.missileTargets[slot] = this.missileTargets[this.groupCounts[8]];
        this.missileDirections[slot] = this.missileDirections[this.groupCounts[8]];
      }
    }
  }

  private void drawGroup(int group) {
    // Group 9 is hidden entirely while bombFlash is set.
    if(this.bombFlash && group == 9) {
      return;
    }

    // Sprites are drawn last to first, so lower slots end up on top. Sprites outside the
    // 144-pixel region at cameraY are skipped.
    for(int slot = this.groupCounts[group] - 1; slot >= 0; --slot) {
      if(!this.spriteGroups[group][slot].isOffScreenWithOffset(this.cameraY, 144)) {
        this.spriteGroups[group][slot].draw(this.screenGraphics, this.cameraY);
      }
    }

  }

  /**
   * The player is drawn whatever its position; no offscreen test is made.
   */
  private void drawPlayer() {
    this.player.draw(this.screenGraphics, this.cameraY);
  }

  private void drawBossParts() {
    int slot;
    // groupOrder rows give the draw order. With bossTypes 1 and altDrawOrder set, row 1 is read from
    // entry 9 on. Sprites with frameCount 0 are skipped.
    if(this.bossTypes[this.levelIndex] == 1 && this.altDrawOrder) {
      for(slot = 0; slot < this.groupCounts[BOSS_GROUP]; ++slot) {
        if(this.spriteGroups[BOSS_GROUP][this.groupOrder[1][slot + 9]].frameCount != 0 && !this.spriteGroups[BOSS_GROUP][this.groupOrder[1][slot + 9]].isOffScreenWithOffset(this.cameraY, 144)) {
          this.spriteGroups[BOSS_GROUP][this.groupOrder[1][slot + 9]].draw(this.screenGraphics, this.cameraY);
        }
      }
    } else {
      for(slot = 0; slot < this.groupCounts[BOSS_GROUP]; ++slot) {
        if(this.spriteGroups[BOSS_GROUP][this.groupOrder[this.bossTypes[this.levelIndex]][slot]].frameCount != 0 && !this.spriteGroups[BOSS_GROUP][this.groupOrder[this.bossTypes[this.levelIndex]][slot]].isOffScreenWithOffset(this.cameraY, 144)) {
          this.spriteGroups[BOSS_GROUP][this.groupOrder[this.bossTypes[this.levelIndex]][slot]].draw(this.screenGraphics, this.cameraY);
        }
      }
    }
  }

  /**
   * Spawns an effect of frame sceneryBase + frame centred on (x, y).
   */
  private Sprite spawnEffect(int frame, int x, int y, int speedX, int speedY) {
    // Group 4 holds 20 sprites, but only 19 are handed out. When it is full this returns null,
    // and callers must check. The frame is counted from sceneryBase.
    if(this.groupCounts[4] < 19) {
      Sprite effect;
      (effect = this.spriteGroups[4][this.groupCounts[4]]).init(sceneryBase + frame, x, y, speedX, speedY, 0);
      effect.setCenter(x, y);
      effect.syncFrameCount();
      ++this.groupCounts[4];
      return effect;
    } else {
      System.out.println("out of effect");
      return null;
    }
  }

  /**
   * At most two gates are live, though group 9 holds three sprites.
   */
  private Sprite spawnGate(int type, int x, int y, int dx, int dy) {
    if (groupCounts[9] < 2) {
      Sprite gate;
      (gate = spriteGroups[9][groupCounts[9]]).init(sceneryBase + type, x, y, dx, dy, 0);
      gate.setCenter(x, y);
      gate.syncFrameCount();
      groupCounts[9]++;
      return gate;
    }
    System.out.println("out of gate");
    return null;
  }

  /**
   * Effect centred on source, moving with the source's velocity.
   */
  private Sprite spawnEffect(int type, Sprite source) {
    return spawnEffect(type, source.getCenterX(), source.getCenterY(), source.dx, source.dy);
  }

  /**
   * Kind type - 1 is added to itemBase. At most 7 treasures are live, and a full group drops the
   * item.
   */
  private void spawnTreasure(int type, int x, int y, int dx, int dy) {
    if (groupCounts[5] < 7) {
      spriteGroups[5][groupCounts[5]].init(type + itemBase - 1, x, y, dx, dy, 0);
      groupCounts[5]++;
      return;
    }
    System.out.println("out of treasure");
  }

  /**
   * One frame of the player: death wait, wall contact, boss contact, respawn, pause key, bomb,
   * movement, form toggles and firing, in that order. Several early returns skip the steps after
   * them.
   */
  private void updatePlayer() {
    // -10000 is the game-over marker set below; the player stays frozen while deathTimer runs out.
    if (player.frameCount <= -10000) {
      deathTimer--;
      if (deathTimer <= 0) {
        deathTimer = 18;
        // The dying state records whether a boss was being fought.
        if (currentState == 12) {
          currentState = 18;
        } else {
          currentState = 17;
        }
        shownState = currentState;
      }
      return;
    }
    // Counts down to 0 and stops there.
    if (toggleCooldown >= 0) {
      toggleCooldown--;
      if (toggleCooldown < 0) {
        toggleCooldown = 0;
      }
    }
    // touching a wall hurts and pushes the player away from it
    if (controlsEnabled && invincibleTimer <= 0) {
      // Probes are tried in order: top centre, right middle, bottom centre, left middle. Only the
      // first solid one counts, so walls cost at most 1 health per frame.
      if (isSolid(player.x + (player.width >> 1), player.y)) {
        spawnEffect(2, player.x + (player.width >> 1), player.y, 0, 0);
        player.frameCount--;
        // mapHeight << 4 is the map height in pixels, at 16 per row.
        if (player.y + player.height + 5 < mapHeight << 4) {
          player.y += 5;
        }
        healthChanged = true;
      } else if (isSolid(player.x + player.width, player.y + (player.height >> 1))) {
        spawnEffect(2, player.x + player.width, player.y + (player.height >> 1), 0, 0);
        player.frameCount--;
        if (player.x >= 5) {
          player.x -= 5;
        }
        healthChanged = true;
      } else if (isSolid(player.x + (player.width >> 1), player.y + player.height)) {
        spawnEffect(2, player.x + (player.width >> 1), player.y + player.height, 0, 0);
        player.frameCount--;
        if (player.y >= 5) {
          player.y -= 5;
        }
        healthChanged = true;
      } else if (isSolid(player.x, player.y + (player.height >> 1))) {
        spawnEffect(2, player.x, player.y + (player.height >> 1), 0, 0);
        player.frameCount--;
        if (player.x + player.width + 5 <= 176) {
          player.x += 5;
        }
        healthChanged = true;
      }
    }
    // Only the first overlapping boss part counts each frame. Parts at -1 still hurt the player
    // but take no damage themselves.
    if (currentState == 12 && bombTimer <= 0) {
      for (int idx = groupCounts[BOSS_GROUP] - 1; idx >= 0; idx--) {
        if (spriteGroups[BOSS_GROUP][idx].frameCount != 0 && spriteGroups[BOSS_GROUP][idx].collidesWith(player)) {
          player.frameCount--;
          if (spriteGroups[BOSS_GROUP][idx].frameCount > 0) {
            damageBossPart(idx, 1);
          }
          break;
        }
      }
    }
    if (invincibleTimer > 0) {
      invincibleTimer--;
    }
    // Health is gone. With lives left, a life is spent and the player respawns at the left with
    // full health; otherwise the game-over path below runs.
    if (player.frameCount <= 0) {
      player.frameCount = 1;
      spawnEffect(0, player.getCenterX(), player.getCenterY(), 0, 0);
      if (lives <= 0) {
        player.frameCount = -10000;
        controlsEnabled = false;
        player.x = -40;
        // Shift binds looser than addition, so this is (cameraY + 144) / 2. With cameraY
        // 100 the player is parked at y 122.
        player.y = cameraY + 144 >> 1;
        // The dead player waits 24 frames before the dying state starts.
        deathTimer = 24;
        // Saves at once so game over keeps a new best score.
        saveHighScore();
        return;
      }
      if (!infiniteLives) {
        lives--;
        markDirty(2);
      }
      // Respawn restores 3 bombs and drops the weapon to level 0.
      bombs = 3;
      powerLevel = 0;
      // 35 frames of protection after respawning.
      invincibleTimer = 35;
      fireMode = 0;
      player.init((body << 1) + playerBase, player.getCenterX(), player.getCenterY(), player.dx, player.dy,
          maxHealth[body]);
      player.transform = 0;
      backFire = 0;
      // Respawn position: x 8, in the middle of the view.
      player.setCenter(8, cameraY + 72);
    }
    // The left soft key pauses; the return skips movement and firing for this frame.
    if (controlsEnabled && lastKey == -6) {
      pushState(7);
      markDirty(4);
      menuIndex = 0;
      return;
    }
    int playerX = player.getCenterX();
    int playerY = player.getCenterY();
    if (bombTimer > 0) {
      // Body 0 spawns two effects at the bomb's start (timer 39) and four at timer 30, below and
      // right of the view, drifting up-left.
      if (body == 0) {
        switch (bombTimer) {
          case 30:
            {
              spawnEffect(9, 196, 144 + cameraY - 35, -10, -10);
              spawnEffect(13, 256, 144 + cameraY + 35, -10, -10);
              spawnEffect(9, 141, 144 + cameraY + 20, -10, -10);
              spawnEffect(13, 191, 144 + cameraY + 80, -10, -10);
              break;
            }
          case 39:
            {
              spawnEffect(9, 176, 144 + cameraY, -6, -6);
              spawnEffect(13, 236, 144 + cameraY + 60, -6, -6);
              break;
            }
          default:
            break;
        }
      } else if (body == 1) {
        // Body 1 places one effect in the view centre on the bomb's first frame.
        if (bombTimer == bombDurations[1]) {
          spawnEffect(bombEffects[1], 88, 72 + cameraY, 0, 0);
        }
      } else {
        // Body 2 spawns an explosion at a random x on the view's middle row, on each frame the
        // roll is below 176.
        int randomX;
        if ((randomX = nextRandomByte()) < 176) {
          spawnEffect(bombEffects[2], randomX, cameraY + 72, 0, 0);
        }
      }
      // a bomb clears all enemy bullets and damages every visible enemy
      groupCounts[2] = 0;
      // Every enemy on the map loses 2 per bomb frame.
      for (int idx = groupCounts[1] - 1; idx >= 0; idx--) {
        Sprite enemy;
        if (!(enemy = spriteGroups[1][idx]).isOffScreen(mapHeight << 4)) {
          // Carriers pass the 2 damage to their rider, or take it themselves if the rider is gone.
          // A carrier with no entry in linkedSprites takes nothing, and continue skips the plain
          // subtraction either way.
          if (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4) {
            for (int link = 0; link < linkedCount; link++) {
              if (linkedSprites[link] == enemy) {
                if (partners[link] != null) {
                  partners[link].frameCount -= 2;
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
      // In a boss fight every part with a non-zero frameCount is hit for 1 per frame.
      if (currentState == 12) {
        for (int idx = groupCounts[BOSS_GROUP] - 1; idx >= 0; idx--) {
          if (spriteGroups[BOSS_GROUP][idx].frameCount != 0) {
            damageBossPart(idx, 1);
          }
        }
      }
      bombTimer--;
    }
    // Frame 1 is the level pose; up uses frame 2 and down frame 0.
    player.frame = 1;
    if (controlsEnabled) {
      // Key code 53 is the 5 key, BOMB in the help text. A bomb needs stock and no bomb already
      // running.
      if (lastKey == 53 && bombs > 0 && bombTimer <= 0) {
        if (!infiniteBombs) {
          bombs--;
          markDirty(1);
        }
        // With infiniteBombs the bomb still runs; only the stock stays the same.
        bombTimer = bombDurations[body];
      }
      // Up moves 6 px in form 0 and 5 in form 1, clamped at y 0.
      if (keyHeld[0]) {
        if (player.y > 0) {
          if (fireMode == 0) {
            player.y -= 6;
          } else {
            player.y -= 5;
          }
          if (player.y < 0) {
            player.y = 0;
          }
        }
        player.frame = 2;
      } else if (keyHeld[1]) {
        if (player.y + player.height < mapHeight << 4) {
          if (fireMode == 0) {
            player.y += 6;
          } else {
            player.y += 5;
          }
          // Clamped so the player's bottom stays at the map's bottom edge.
          if (player.y > (mapHeight << 4) - player.height) {
            player.y = (mapHeight << 4) - player.height;
          }
        }
        player.frame = 0;
      }
      // Maps the player's y range 0..(map height - player height) onto the scroll range
      // 0..(map height - 144) with integer division. With mapHeight 18 (288 px) and a 16 px
      // player at y 136, cameraY is 144 * 136 / 272 = 72.
      cameraY = ((mapHeight << 4) - 144) * player.y / ((mapHeight << 4) - player.height);
      // Left stops once x is 6 or less, right once the right edge reaches 171.
      if (keyHeld[2]) {
        if (fireMode == 0 && player.x > 6) {
          player.x -= 6;
        } else if (fireMode == 1 && player.x > 5) {
          player.x -= 5;
        }
      } else if (keyHeld[3]) {
        if (fireMode == 0 && player.x + player.width < 171) {
          player.x += 6;
        } else if (fireMode == 1 && player.x + player.width < 171) {
          player.x += 5;
        }
      }
      // Key 9 (57) switches form and key 3 (51) flips facing in form 1. With select (-5) in form 1
      // only facing toggles, so leaving form 1 needs key 9 while facing forward.
      if (toggleCooldown == 0 && heldKey != 0) {
        if (fireMode == 1 && (heldKey == 51 || heldKey == -5)) {
          if (backFire == 0) {
            backFire = 1;
            player.transform = 1;
          } else {
            backFire = 0;
            player.transform = 0;
          }
          toggleCooldown = 15;
        } else if (heldKey == 57 || heldKey == -5) {
          if (fireMode == 0) {
            fireMode = 1;
            backFire = 0;
            // The alternate form is frame (body << 1) + 1; health carries over through
            // player.frameCount.
            player.init((body << 1) + 1, player.getCenterX(), player.getCenterY(), player.dx,
                player.dy, player.frameCount);
            spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
            toggleCooldown = 15;
          } else if (backFire == 0) {
            fireMode = 0;
            player.init(body << 1, player.getCenterX(), player.getCenterY(), player.dx, player.dy,
                player.frameCount);
            spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
            toggleCooldown = 15;
          }
        }
      }
      // No firing once the boss is cleared (phase 8 in state 12).
      if (currentState != 12 || bossPhase != 8) {
        // Player types group by body: 0 and 1 fire lasers, 2 and 3 leave the switch and fire the
        // spread shot below, 4 and 5 fire homing missiles.
        switch (player.type) {
          case 0:
          case 1:
            if ((frameCounter & 3) == 0) {
              // Loops the volley slots from powerLevel down to 0, three pattern values per slot,
              // so level 2 fires slots 2, 1 and 0.
              for (int idx = powerLevel * 3; idx >= 0; idx -= 3) {
                int slot = idx / 3;
                if (fireMode != 0 && backFire != 0) {
                  if (backShotsMid[slot] != null) {
                    // Each volley re-inits the older stages with type + 1, the next laser frame,
                    // before spawning a new head.
                    backShotsOld[slot] = backShotsMid[slot];
                    backShotsOld[slot].init(backShotsMid[slot].type + 1, backShotsMid[slot].getCenterX(),
                        backShotsMid[slot].getCenterY(), backShotsMid[slot].dx,
                        backShotsMid[slot].dy, backShotsMid[slot].frameCount);
                  }
                  if (backShotsNew[slot] != null) {
                    backShotsMid[slot] = backShotsNew[slot];
                    backShotsMid[slot].init(backShotsNew[slot].type + 1, backShotsNew[slot].getCenterX(),
                        backShotsNew[slot].getCenterY(), backShotsNew[slot].dx,
                        backShotsNew[slot].dy, backShotsNew[slot].frameCount);
                  }
                  // Backward lasers always use type 0 and dx -12; forward ones use the pattern's
                  // type and dx 12.
                  backShotsNew[slot] = spawnPlayerShot(0, playerX + laserPatterns[powerLevel][idx + 1],
                      playerY + laserPatterns[powerLevel][idx + 2], -12, 0);
                  if (backShotsNew[slot] != null) {
                    backShotsNew[slot].transform = 1;
                  }
                } else {
                  if (frontShotsMid[slot] != null) {
                    frontShotsOld[slot] = frontShotsMid[slot];
                    frontShotsOld[slot].init(frontShotsMid[slot].type + 1, frontShotsMid[slot].getCenterX(),
                        frontShotsMid[slot].getCenterY(), frontShotsMid[slot].dx,
                        frontShotsMid[slot].dy, frontShotsMid[slot].frameCount);
                  }
                  if (frontShotsNew[slot] != null) {
                    frontShotsMid[slot] = frontShotsNew[slot];
                    frontShotsMid[slot].init(frontShotsNew[slot].type + 1, frontShotsNew[slot].getCenterX(),
                        frontShotsNew[slot].getCenterY(), frontShotsNew[slot].dx,
                        frontShotsNew[slot].dy, frontShotsNew[slot].frameCount);
                  }
                  frontShotsNew[slot] = spawnPlayerShot(laserPatterns[powerLevel][idx],
                      playerX + laserPatterns[powerLevel][idx + 1],
                      playerY + laserPatterns[powerLevel][idx + 2], 12, 0);
                  if (frontShotsNew[slot] != null) {
                    frontShotsNew[slot].transform = 0;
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
            // Level 0 needs both the mask 7 test and & 7, so it fires every eighth frame; levels 1
            // and 2 fire every fourth and every second frame.
            if ((frameCounter & fireMasks[powerLevel]) == 0 && (powerLevel == 0 && (frameCounter & 7) == 0 || powerLevel > 0)) {
              if (fireMode != 0 && backFire != 0) {
                if (backShotsMid[0] != null) {
                  backShotsOld[0] = backShotsMid[0];
                  backShotsOld[0].init(15 + bulletBase, backShotsOld[0].getCenterX(), backShotsOld[0].getCenterY(),
                      backShotsOld[0].dx, backShotsOld[0].dy, backShotsOld[0].frameCount);
                }
                if (backShotsNew[0] != null) {
                  backShotsMid[0] = backShotsNew[0];
                  backShotsMid[0].init(14 + bulletBase, backShotsMid[0].getCenterX(), backShotsMid[0].getCenterY(),
                      backShotsMid[0].dx, backShotsMid[0].dy, backShotsMid[0].frameCount);
                }
                // spawnMissile adds bulletBase again, so the sprite type is
                // bulletBase + 13 + playerBase.
                backShotsNew[0] = spawnMissile(13 + playerBase, playerX, playerY - 5, -8, 0);
                if (backShotsNew[0] != null) {
                  // The new missile starts with the nearest enemy, or the player marker if there
                  // is none.
                  Sprite target = findNearestTarget(player);
                  // groupCounts[8] - 1 is the index of the missile just spawned, so
                  // the target and its direction share that pool index. Back missiles
                  // use direction 9, front missiles 3.
                  missileTargets[groupCounts[8] - 1] = target;
                  missileDirections[groupCounts[8] - 1] = 9;
                }
                return;
              }
              // The forward missile uses the same three-stage trail with types 13, 14 and 15.
              if (frontShotsMid[0] != null) {
                frontShotsOld[0] = frontShotsMid[0];
                frontShotsOld[0].init(15 + bulletBase, frontShotsMid[0].getCenterX(), frontShotsMid[0].getCenterY(),
                    frontShotsMid[0].dx, frontShotsMid[0].dy, frontShotsMid[0].frameCount);
              }
              if (frontShotsNew[0] != null) {
                frontShotsMid[0] = frontShotsNew[0];
                frontShotsMid[0].init(14 + bulletBase, frontShotsMid[0].getCenterX(), frontShotsMid[0].getCenterY(),
                    frontShotsMid[0].dx, frontShotsMid[0].dy, frontShotsMid[0].frameCount);
              }
              frontShotsNew[0] = spawnMissile(13 + playerBase, playerX, playerY - 5, 8, 0);
              if (frontShotsNew[0] != null) {
                Sprite target = findNearestTarget(player);
                missileTargets[groupCounts[8] - 1] = target;
                missileDirections[groupCounts[8] - 1] = 3;
                return;
              }
            }
            return;
          default:
            return;
        }
        // spread shots, fired every fourth tick
        if ((frameCounter & 3) == 0) {
          // Same slot loop as the lasers, with three pattern values per slot: type, dx, dy.
          for (int idx = powerLevel * 3; idx >= 0; idx -= 3) {
            int slot = idx / 3;
            if (fireMode != 0 && backFire != 0) {
              if (backShotsMid[slot] != null) {
                backShotsOld[slot] = backShotsMid[slot];
                // Fast shots (speed 8 or more) age through frame types 8 and 9, slower diagonal
                // ones through 11 and 12.
                backShotsOld[slot].init(backShotsMid[slot].dx <= -8 ? 9 + bulletBase : 12 + bulletBase,
                    backShotsMid[slot].getCenterX(), backShotsMid[slot].getCenterY(),
                    backShotsMid[slot].dx, backShotsMid[slot].dy, backShotsMid[slot].frameCount);
              }
              if (backShotsNew[slot] != null) {
                backShotsMid[slot] = backShotsNew[slot];
                backShotsMid[slot].init(backShotsNew[slot].dx <= -8 ? 8 + bulletBase : 11 + bulletBase,
                    backShotsNew[slot].getCenterX(), backShotsNew[slot].getCenterY(),
                    backShotsNew[slot].dx, backShotsNew[slot].dy, backShotsNew[slot].frameCount);
              }
              // A backward shot negates the pattern's dx.
              backShotsNew[slot] = spawnPlayerShot(shotPatterns[powerLevel][idx], playerX, playerY,
                  -shotPatterns[powerLevel][idx + 1], shotPatterns[powerLevel][idx + 2]);
              if (backShotsNew[slot] != null) {
                // At level 2 the downward diagonal gets a vertical flip as well (transform 3 is
                // both flips).
                if (powerLevel == 2 && backShotsNew[slot].dy > 0) {
                  backShotsNew[slot].transform = 3;
                } else {
                  backShotsNew[slot].transform = 1;
                }
              }
            } else {
              if (frontShotsMid[slot] != null) {
                frontShotsOld[slot] = frontShotsMid[slot];
                frontShotsOld[slot].init(frontShotsMid[slot].dx >= 8 ? 9 + bulletBase : 12 + bulletBase,
                    frontShotsMid[slot].getCenterX(), frontShotsMid[slot].getCenterY(),
                    frontShotsMid[slot].dx, frontShotsMid[slot].dy, frontShotsMid[slot].frameCount);
              }
              if (frontShotsNew[slot] != null) {
                frontShotsMid[slot] = frontShotsNew[slot];
                frontShotsMid[slot].init(frontShotsNew[slot].dx >= 8 ? 8 + bulletBase : 11 + bulletBase,
                    frontShotsNew[slot].getCenterX(), frontShotsNew[slot].getCenterY(),
                    frontShotsNew[slot].dx, frontShotsNew[slot].dy, frontShotsNew[slot].frameCount);
              }
              frontShotsNew[slot] = spawnPlayerShot(shotPatterns[powerLevel][idx], playerX, playerY,
                  shotPatterns[powerLevel][idx + 1], shotPatterns[powerLevel][idx + 2]);
              if (frontShotsNew[slot] != null) {
                if (powerLevel == 2 && frontShotsNew[slot].dy > 0) {
                  frontShotsNew[slot].transform = 2;
                } else {
                  frontShotsNew[slot].transform = 0;
                }
              }
            }
          }
          return;
        }
      }
    }
  }

  /**
   * Empties groups 1 to 9 by count only; group 0 keeps the player.
   */
  private void clearSprites() {
    for (int idx = 1; idx < 10; idx++) {
      groupCounts[idx] = 0;
    }
  }

  /**
   * At most 23 enemy bullets. The box is the middle three quarters of the frame: a 16×8 frame gets
   * offsets 2 and 1 and size 12 by 6.
   */
  private final Sprite spawnEnemyBullet(int type, int x, int y, int dx, int dy) {
    if (groupCounts[2] < 23) {
      Sprite bullet;
      (bullet = spriteGroups[2][groupCounts[2]]).init(bulletBase + type, x, y, dx, dy, 1);
      short width = frameWidths[bulletBase + type];
      short height = frameHeights[bulletBase + type];
      bullet.setBox(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
      groupCounts[2]++;
      return bullet;
    }
    return null;
  }

  private final Sprite spawnMissile(int type, int x, int y, int dx, int dy) {
    // At most 8 missiles.
    if (groupCounts[8] < 8) {
      Sprite missile;
      (missile = spriteGroups[8][groupCounts[8]]).init(bulletBase + type, x, y, dx, dy, 1);
      short width = frameWidths[bulletBase + type];
      short height = frameHeights[bulletBase + type];
      missile.setBox(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
      groupCounts[8]++;
      return missile;
    }
    return null;
  }

  /**
   * At most 21 player shots live at once; a full group returns null and the volley simply has
   * fewer shots.
   */
  private final Sprite spawnPlayerShot(int type, int x, int y, int dx, int dy) {
    if (groupCounts[3] < 21) {
      Sprite bullet;
      (bullet = spriteGroups[3][groupCounts[3]]).type = bulletBase + type;
      bullet.init(bulletBase + type, x, y, dx, dy, shotDamage[body]);
      groupCounts[3]++;
      return bullet;
    }
    return null;
  }

  private final Sprite spawnEnemy(int type, int health, int x, int y, int direction, int speed) {
    // At most 21 enemies; scripted carrier pairs check for room before calling this.
    if (groupCounts[1] < 21) {
      Sprite enemy = spriteGroups[1][groupCounts[1]];
      try {
        // directionVelocities holds x, y pairs scaled by 16, and the product with speed is shifted
        // back down. A component of 16 at speed 3 gives 3; -5 at speed 3 gives -15 >> 4 =
        // -1, since the shift rounds down.
        enemy.init(type + enemyBase, x, y, directionVelocities[direction * 2] * speed >> 4,
            directionVelocities[direction * 2 + 1] * speed >> 4, health);
      } catch (Exception ignored) {
        System.out.println(new StringBuffer("here ").append(type).append(" ").append(health).append(" ").append(x)
            .append(" ").append(y).append(" ").append(direction).toString());
      }
      groupCounts[1]++;
      return enemy;
    }
    System.out.println("out of enemys");
    return null;
  }

  /**
   * Updates the effects: type 3 gates, the homing type 1 effect, the bomb effects of bodies 0 and
   * 1, and plain effects, which count frameCount down as a lifetime.
   */
  private void updateScenery() {
    for (int idx = groupCounts[4] - 1; idx >= 0; idx--) {
      Sprite effect;
      // Only effects on the map with frameCount above 0 animate; the branches at the end remove or
      // scroll the others by type.
      if (!(effect = spriteGroups[4][idx]).isOffScreen(mapHeight << 4) && effect.frameCount > 0) {
        if (effect.type == sceneryBase + 3) {
          effect.x -= scrollSpeed;
          // Pose becomes 1 below x 132 and 2 below 129. Under 127 the effect is sent to x
          // -100.
          if (effect.x < 127) {
            effect.x = -100;
          } else if (effect.x < 129) {
            effect.frame = 2;
          } else if (effect.x < 132) {
            effect.frame = 1;
          }
        } else if (effect.type == sceneryBase + 1) {
          // Health serves as lifetime for this homing effect.
          effect.frameCount--;
          effect.setCenter(player.getCenterX(), player.getCenterY());
          effect.move();
        } else if (body == 1 && bombTimer > 0
            && (effect.type == sceneryBase + 6 || effect.type == sceneryBase + 7)) {
          // During the first half of a body 1 bomb, every other frame spawns a particle at a
          // random view point, wrapped into 176 by 144, and aims it at the core.
          if (bombTimer > 17 && (bombTimer & 1) == 0) {
            int randomX = nextRandomByte();
            int randomY = nextRandomByte();
            Sprite particle;
            if ((particle = spawnEffect(8, randomX > 176 ? randomX - 176 : randomX,
                randomY > 144 ? randomY - 144 + cameraY : randomY + cameraY, 0, 0)) != null
                && bombCore != null) {
              // Speed is randomX >> 3, 0 to 31.
              particle.setSpeedTowards(bombCore, randomX >> 3);
            }
          }
          if (bombTimer > 10 && effect.type == sceneryBase + 6) {
            effect.move();
            // The core appears at timer 31, and the type 6 effect is cleared at 10.
            if (bombTimer == 31) {
              bombCore = spawnEffect(7, effect.getCenterX(), effect.getCenterY() - 10, 0, 0);
            }
          } else if (bombTimer == 10 && effect.type == sceneryBase + 6) {
            effect.frameCount = 0;
          }
          if (bombTimer > 14 && effect.type == sceneryBase + 7) {
            if ((bombTimer & 3) < 2) {
              effect.y++;
            } else {
              effect.y--;
            }
          } else if (bombTimer < 15 && effect.type == sceneryBase + 7) {
            if ((bombTimer & 1) == 0) {
              effect.frameCount--;
              effect.move();
            }
            if (bombTimer == 11) {
              // burst of twelve shots from the bomb core
              for (int shot = 0; shot < 12; shot++) {
                Sprite bullet;
                if ((bullet = spawnPlayerShot(burstPattern[(shot << 2) + 2], bombCore.getCenterX(),
                    bombCore.getCenterY(), burstPattern[shot << 2],
                    burstPattern[(shot << 2) + 1])) != null) {
                  bullet.transform = burstPattern[(shot << 2) + 3];
                }
              }
            }
          }
        } else if (body == 0 && bombTimer > 0 && effect.type > 8 + sceneryBase
            && effect.type < 13 + sceneryBase) {
          int nextType;
          // Body 0's bomb effects cycle through types 9 to 12, one step per frame.
          if ((nextType = effect.type + 1) == 13 + sceneryBase) {
            nextType = 9 + sceneryBase;
          }
          effect.init(nextType, effect.getCenterX(), effect.getCenterY(), effect.dx, effect.dy, 10);
          effect.nextFrame();
        } else {
          // Only types below 9 age; types 9 and up live until they scroll off.
          if (effect.type < sceneryBase + 9) {
            effect.frameCount--;
          }
          effect.nextFrame();
          effect.move();
        }
      } else if (effect.type != sceneryBase + 3 && effect.type < sceneryBase + 9) {
        // Expired effects below type 9, other than gates, are removed.
        removeSprite(4, idx);
      } else if (effect.type > sceneryBase + 8 && effect.x + effect.width > 0) {
        effect.nextFrame();
      } else if (effect.x + effect.width < 0) {
        // Expired effects are removed once they are fully past the left edge; others keep
        // scrolling.
        removeSprite(4, idx);
      } else {
        effect.x -= scrollSpeed;
      }
    }
  }

  /**
   * Gates scroll with the map and show frames 1 and 2 before they are removed below x 127.
   */
  private void updateGates() {
    for (int idx = groupCounts[9] - 1; idx >= 0; idx--) {
      Sprite gate = spriteGroups[9][idx];
      gate.x -= scrollSpeed;
      if (gate.x < 127) {
        removeSprite(9, idx);
      } else if (gate.x < 129) {
        gate.frame = 2;
      } else if (gate.x < 132) {
        gate.frame = 1;
      }
    }
  }

  private void updateTreasures() {
    for (int idx = groupCounts[5] - 1; idx >= 0; idx--) {
      Sprite item;
      // kind is the item's offset from itemBase.
      int kind = (item = spriteGroups[5][idx]).type - itemBase;
      if (item.isOffScreen(mapHeight << 4)) {
        removeSprite(5, idx);
      } else {
        // random drift
        int roll;
        // Random drift: four bands of 40 each move one axis by 2 or 1 px, and rolls of 160 and
        // above leave the item still.
        if ((roll = nextRandomByte()) < 40) {
          item.x += roll < 20 ? 2 : 1;
        } else if (roll < 80) {
          item.x -= roll < 60 ? 2 : 1;
        } else if (roll < 120) {
          item.y += roll < 100 ? 2 : 1;
        } else if (roll < 160) {
          item.y -= roll < 140 ? 2 : 1;
        }
        // Kinds 0 to 2 cycle every 64 frames, as do kinds 3 to 5, so the item collected depends on
        // timing. Kinds 6 and up stay fixed.
        if (kind < 3) {
          if ((frameCounter & 0x3f) == 0) {
            if (++kind == 3) {
              kind = 0;
            }
            item.init(kind + itemBase, item.getCenterX(), item.getCenterY(), 0, 0, 0);
          }
          if ((frameCounter & 7) == 0) {
            item.move();
          }
        } else if (kind < 6) {
          if ((frameCounter & 0x3f) == 0) {
            if (++kind == 6) {
              kind = 3;
            }
            item.init(kind + itemBase, item.getCenterX(), item.getCenterY(), 0, 0, 0);
          }
          item.move();
        } else {
          item.move();
        }
        if (item.collidesWith(player)) {
          removeSprite(5, idx);
          // Every pickup scores 200, and each addScore call adds the difficulty bonus again.
          addScore(200);
          switch (kind) {
            case 0:
              // Kinds 0 to 2 raise the weapon level only for the matching body, up to 2.
              if (body == 0 && powerLevel < 2) {
                powerLevel++;
                markDirty(5);
              }
              break;
            case 1:
              if (body == 1 && powerLevel < 2) {
                powerLevel++;
                markDirty(5);
              }
              break;
            case 2:
              if (body == 2 && powerLevel < 2) {
                powerLevel++;
                markDirty(5);
              }
              break;
            case 3:
              // Kinds 3 to 5 add 1000 and a second 1000 for the matching body.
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
              // Extra life; lives can exceed the 9 the HUD shows.
              lives++;
              markDirty(2);
              break;
            case 7:
              // Heals 4, capped at the body's maximum.
              player.frameCount += 4;
              if (player.frameCount > maxHealth[body]) {
                player.frameCount = maxHealth[body];
              }
              break;
            case 8:
              bombs++;
              markDirty(1);
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private void updateShooter(Sprite enemy) {
    // tick is counter 2, which updateEnemies passes to nextSlot after every enemy update.
    int tick = enemy.getSlot(2);
    // An enemy whose center is in a solid cell is only passed to steerSprite. The rest of the
    // update, including the scrollSpeed shift, is not reached.
    if (isSolid(enemy.getCenterX(), enemy.getCenterY())) {
      steerSprite(enemy);
      return;
    }
    // Faces the player: transform 0 when the player is to the left, 1 when to the right.
    if (enemy.getCenterX() > player.getCenterX()) {
      enemy.transform = 0;
    } else {
      enemy.transform = 1;
    }
    if ((enemy.state & 1) != 0) {
      firing = true;
    } else {
      firing = false;
    }
    if ((enemy.state & 2) != 0) {
      windingUp = true;
    } else {
      windingUp = false;
    }
    if ((enemy.state & 4) != 0) {
      recovering = true;
    } else {
      recovering = false;
    }
    if ((enemy.state & 8) != 0) {
      armed = true;
    } else {
      armed = false;
    }
    // The mode bits drive a cycle: idle, then windingUp steps through windUpFrames, then firing, then
    // armed, then shooting, then recovering steps through recoverFrames, then idle again. The booleans
    // were copied from mode above, so a bit changed below takes effect only on the next call.
    if (!firing) {
      // tick & 47 ignores bit 4, so masked values run 0 to 15 and 32 to 47. Wind-up starts when
      // the masked value is 0 and plays on values 1 to 8.
      if (!windingUp && !recovering && (tick & 47) == 0) {
        steerSprite(enemy);
        // Setting the windingUp bit here does not start windUpFrames in this call. That happens on
        // the next tick, when the masked counter is non-zero.
        enemy.state = (byte) (enemy.state | 2);
      } else if (windingUp && (tick & 47) > 0
          && (tick & 47) <= windUpFrames.length) {
        // The range check keeps the index inside windUpFrames. Masked value 1 reads entry 0, and
        // reaching the last entry ends the windingUp phase.
        enemy.frame = windUpFrames[(tick & 47) - 1];
        // The last wind-up frame clears bit 2 and sets bit 1 (firing).
        if ((tick & 47) == windUpFrames.length) {
          enemy.state = (byte) (enemy.state & 253);
          enemy.state = (byte) (enemy.state | 1);
        }
      }
      // Recovery plays on tick & 31 values 1 to 6, then clears bit 4.
      if (recovering && (tick & 31) > 0
          && (tick & 31) <= recoverFrames.length) {
        enemy.frame = recoverFrames[(tick & 31) - 1];
        if ((tick & 31) == recoverFrames.length) {
          enemy.state = (byte) (enemy.state & 251);
        }
      }
    } else if ((tick & 7) == 0 && !armed) {
      // First firing step: frame 4, set armed.
      enemy.frame = 4;
      enemy.state = (byte) (enemy.state | 8);
    } else if ((tick & 7) == 3 && armed) {
      // The shot only happens on an armed tick whose low three counter bits equal 3. A null spawn
      // still changes the mode, so the enemy moves on to recovering without a shot.
      Sprite shot = spawnEnemyBullet(3, enemy.getCenterX(),
          enemy.getCenterY(), 0, 0);
      // The bullet aims at the player at speed 4.
      if (shot != null) {
        shot.setSpeedTowards(player, 4);
      }
      enemy.frame = 3;
      enemy.state = (byte) (enemy.state & 247);
      enemy.state = (byte) (enemy.state & 254);
      enemy.state = (byte) (enemy.state | 4);
    }
    // Every path through here scrolls the shooter with the map.
    enemy.x = enemy.x - scrollSpeed;
  }

  /**
   * Keeps within 44 px of the player horizontally, closes vertical gaps over 36 px at 2 px per
   * frame, turns at walls and drops a mine aimed at the player every 32 ticks.
   */
  private void updateHoming(Sprite enemy) {
    int tick = enemy.getSlot(2);
    if (enemy.getCenterX() > player.getCenterX() + 44) {
      enemy.dx = -3;
    } else if (enemy.getCenterX() >= player.getCenterX() - 44
        && enemy.x >= 2) {
      // Inside the band it stops with chance 60 in 256 per frame, otherwise it keeps its speed.
      if (nextRandomByte() < 60) {
        enemy.dx = 0;
      }
    } else {
      enemy.dx = 3;
    }
    if (Math.abs(enemy.getCenterY() - player.getCenterY()) > 36) {
      if (enemy.y > player.y) {
        enemy.dy = -2;
      } else {
        enemy.dy = 2;
      }
    } else {
      enemy.dy = 0;
    }
    if (isBlockedAhead(enemy)) {
      turnAtWall(enemy);
    }
    // Frame 1 is level, 0 descending, 2 climbing; a full stop shows frame 3.
    if (enemy.dy == 0) {
      enemy.frame = 1;
    } else if (enemy.dy > 0) {
      enemy.frame = 0;
    } else {
      enemy.frame = 2;
    }
    if (enemy.dx < 0) {
      enemy.transform = 0;
    } else if (enemy.dx > 0) {
      enemy.transform = 1;
    } else if (enemy.dy == 0) {
      enemy.frame = 3;
      enemy.transform = 0;
    }
    if ((tick & 31) == 0) {
      Sprite mine = spawnEnemyBullet(4, enemy.getCenterX(),
          enemy.getCenterY(), 0, 0);
      if (mine != null) {
        mine.setSpeedTowards(player, 4);
      }
    }
    enemy.x = enemy.x - scrollSpeed;
    enemy.move();
  }

  /**
   * Moves body 2's homing missiles: hit checks against enemies, steering one step per 4 frames
   * toward a target, and in a boss fight retargeting to the nearest boss part.
   */
  private void updateMissiles() {
    int angle;
    // Every fourth frame the trail stages are re-inited with their current type and position.
    if ((frameCounter & 3) == 0) {
      if (frontShotsOld[0] != null) {
        frontShotsOld[0].init(
            frontShotsOld[0].type,
            frontShotsOld[0].getCenterX(),
            frontShotsOld[0].getCenterY(),
            frontShotsOld[0].dx,
            frontShotsOld[0].dy,
            frontShotsOld[0].frameCount);
      }
      if (backShotsOld[0] != null) {
        backShotsOld[0].init(
            backShotsOld[0].type,
            backShotsOld[0].getCenterX(),
            backShotsOld[0].getCenterY(),
            backShotsOld[0].dx,
            backShotsOld[0].dy,
            backShotsOld[0].frameCount);
      }
      if (frontShotsMid[0] != null) {
        frontShotsMid[0].init(
            frontShotsMid[0].type,
            frontShotsMid[0].getCenterX(),
            frontShotsMid[0].getCenterY(),
            frontShotsMid[0].dx,
            frontShotsMid[0].dy,
            frontShotsMid[0].frameCount);
      }
      if (backShotsMid[0] != null) {
        backShotsMid[0].init(
            backShotsMid[0].type,
            backShotsMid[0].getCenterX(),
            backShotsMid[0].getCenterY(),
            backShotsMid[0].dx,
            backShotsMid[0].dy,
            backShotsMid[0].frameCount);
      }
    }
    // This loop counts down because entries are removed inside it. missileDirections and missileTargets
    // are indexed by the same i as spriteGroups[8] and must stay aligned with it.
    for (int i = groupCounts[8] - 1; i >= 0; i--) {
      Sprite missile = spriteGroups[8][i];
      // Missiles still set to direction 3 get transform 0 and setVelocityForDirection(3, 10) every
      // frame.
      if (missileDirections[i] == 3) {
        missile.transform = 0;
        missile.setVelocityForDirection(missileDirections[i], 10);
      }
      if (missile.isOffScreen(mapHeight << 4)) {
        removeSprite(8, i);
      } else {
        // First, every enemy the missile overlaps takes its damage.
        if (groupCounts[1] > 0) {
          for (int enemy = 0; enemy < groupCounts[1]; enemy++) {
            Sprite target = spriteGroups[1][enemy];
            // The first hit zeroes the missile's frameCount. Any later overlap in this same loop
            // then subtracts nothing.
            if (missile.collidesWith(target) && target.frameCount > 0) {
              // For these two frames, damage goes to the partner linked to the target when one
              // exists. If several linked entries point at the same target, each of them applies.
              if (target.type == enemyBase + 3
                  || target.type == enemyBase + 4) {
                for (int link = 0; link < linkedCount; link++) {
                  if (linkedSprites[link] == target) {
                    if (partners[link] != null) {
                      partners[link].frameCount = partners[link].frameCount
                          - missile.frameCount;
                    } else {
                      target.frameCount = target.frameCount
                          - missile.frameCount;
                    }
                  }
                }
              } else {
                target.frameCount = target.frameCount
                    - missile.frameCount;
              }
              // A hit spends the missile; the check below removes it.
              missile.frameCount = 0;
            }
          }
        }
        // The clone is made before removeSprite, while index i still holds the missile.
        if (missile.frameCount <= 0) {
          // Spent missiles leave an effect of type 2 and are removed.
          spawnEffect(2, missile);
          removeSprite(8, i);
        } else {
          missile.move();
          if ((frameCounter & 3) == 0
              && groupCounts[1] > 0) {
            // findNearestTarget returns the player when no enemy qualifies, and the old target is
            // then kept.
            Sprite nearest = findNearestTarget(missile);
            if (nearest != player) {
              missileTargets[i] = nearest;
            }
          }
          if ((frameCounter & 3) == 0) {
            // player in missileTargets[i] marks "no target". The hit check below is skipped for it.
            Sprite target = missileTargets[i];
            // The player stands for "no target" here.
            if (missileTargets[i] != player) {
              // Turn one step of the 12-direction wheel toward the target
              angle = missile.directionTo(missileTargets[i]);
              // When the missile already faces its target, dx and dy are left unchanged.
              if (missileDirections[i] != angle) {
                // Turns the short way round the 12-step wheel. A difference of 6 or less steps
                // directly; a larger one goes the other way and wraps. From 11 toward target 1,
                // the difference 10 steps up to 12, wrapped to 0.
                if (Math.abs(angle - missileDirections[i]) <= 6) {
                  if (angle < missileDirections[i]) {
                    missileDirections[i]--;
                  } else {
                    missileDirections[i]++;
                  }
                } else if (angle < missileDirections[i]) {
                  missileDirections[i]++;
                  if (missileDirections[i] > 11) {
                    missileDirections[i] = missileDirections[i] - 12;
                  }
                } else {
                  missileDirections[i]--;
                  if (missileDirections[i] < 0) {
                    missileDirections[i] = missileDirections[i] + 12;
                  }
                }
                // Each of the 12 directions owns four entries (frame, transform, dx, dy),
                // so the table needs 48 values. Direction 5 reads entries 20 to 23.
                int base = missileDirections[i] << 2;
                // The new direction sets frame, transform and velocity from angleTable.
                missile.frame = angleTable[base];
                missile.transform = angleTable[base + 1];
                missile.dx = angleTable[base + 2];
                missile.dy = angleTable[base + 3];
              }
            } else {
              // With no target the missile keeps its current direction, and its velocity is
              // reloaded from the table.
              int base = missileDirections[i] << 2;
              missile.frame = angleTable[base];
              missile.transform = angleTable[base + 1];
              missile.dx = angleTable[base + 2];
              missile.dy = angleTable[base + 3];
            }
            // A homing hit on a boss part goes through damageBossPart; on anything else it
            // subtracts directly.
            if (target != player) {
              if (missile.collidesWith(target)
                  && target.frameCount > 0) {
                int slot;
                if ((slot = indexOfBossPart(target)) >= 0) {
                  damageBossPart(slot, missile.frameCount);
                } else {
                  target.frameCount = target.frameCount
                      - missile.frameCount;
                }
                missile.frameCount = 0;
              }
            }
          }
          // This is checked again because the homing hit above can spend the missile. This path
          // clones with 0, while the collision loop clones with 2.
          if (missile.frameCount <= 0) {
            // A missile spent by the homing hit leaves an effect of type 0.
            spawnEffect(0, missile);
            removeSprite(8, i);
          } else if (currentState == 12) {
            // In a boss fight the target is replaced every frame by the nearest live boss part, by
            // squared distance.
            Sprite nearest = null;
            int minDist = 65535;
            int hitSlot = 0;
            for (int part = groupCounts[BOSS_GROUP] - 1;
                part >= 0;
                part--) {
              Sprite candidate = spriteGroups[BOSS_GROUP][part];
              if (!candidate.isOffScreen(mapHeight << 4)
                  && candidate.frameCount > 0) {
                int distance;
                if ((distance = missile.getDistanceSquaredTo(candidate)) < minDist) {
                  minDist = distance;
                  nearest = candidate;
                  hitSlot = part;
                }
              }
            }
            if (nearest == null) {
              nearest = player;
            }
            // With no live part, the missile keeps the player marker and flies straight.
            missileTargets[i] = nearest;
            if (nearest != player) {
              if (missile.collidesWith(nearest)
                  && nearest.frameCount >= 0) {
                // hitSlot is the candidate's index in group 7. This path removes the missile
                // without cloning it.
                damageBossPart(hitSlot, missile.frameCount);
                // A direct hit here removes the missile after the damage and an impact effect.
                spawnEffect(2, missile.getCenterX(),
                    missile.getCenterY(),
                    nearest.dx, nearest.dy);
                removeSprite(8, i);
              }
            }
          }
        }
      }
    }
  }

  private void updateWanderer(Sprite wanderer) {
    // Counter 0 selects the behaviour and counter 2 is the tick.
    int kind = wanderer.getSlot(0);
    int tick = wanderer.getSlot(2);
    // Only kind 0 has behaviour here. Other values only shift and move the sprite.
    switch (kind) {
      case 0:
        // In each 32-tick cycle: frame 1 at tick 0, a bullet aimed at the player at 4, frame 0 at
        // 8.
        if ((tick & 31) == 0) {
          wanderer.frame = 1;
        } else if ((tick & 31) == 4) {
          Sprite bullet = spawnEnemyBullet(3,
              wanderer.getCenterX(),
              wanderer.getCenterY(), 0, 0);
          if (bullet != null) {
            bullet.setSpeedTowards(player, 4);
          }
        } else if ((tick & 31) == 8) {
          wanderer.frame = 0;
        }
        // At a wall the wanderer keeps its speed but picks a random new direction.
        if (isBlockedAhead(wanderer)) {
          int speed;
          if (wanderer.dx != 0) {
            speed = Math.abs(wanderer.dx);
          } else {
            speed = Math.abs(wanderer.dy);
          }
          wanderer.dx = 0;
          wanderer.dy = 0;
          int roll;
          // The four bands pick left, right, up or down. Transforms 5 and 6 are used only for the
          // vertical moves.
          if ((roll = nextRandomByte()) < 64) {
            wanderer.dx = -speed;
            wanderer.transform = 0;
          } else if (roll < 128) {
            wanderer.dx = speed;
            wanderer.transform = 1;
          } else if (roll < 192) {
            wanderer.dy = -speed;
            wanderer.transform = 5;
          } else {
            wanderer.dy = speed;
            wanderer.transform = 6;
          }
        }
        break;
    }
    // Scrolls with the map, then applies its own velocity.
    wanderer.x = wanderer.x - scrollSpeed;
    wanderer.move();
  }

  /**
   * Carrier of kind 3: walks along the ground toward the player and places its rider by the
   * rider's direction to the player, spawning flames every 32 ticks. Counter 0 picks kind 0, 1 or
   * 2.
   */
  private void updateLinkedLeft(Sprite sprite) {
    int kind = sprite.getSlot(0);
    int tick = sprite.getSlot(2);
    if (kind == 0 || kind == 1) {
      // Walking kinds alternate frames 0 and 1 every tick.
      if ((tick & 1) == 0) {
        sprite.frame = 0;
      } else {
        sprite.frame = 1;
      }
      // A move of step[0] is taken only when the cell ahead at center height is free and the cell
      // one height below it is solid, so the sprite does not walk off a ledge.
      if (sprite.x > player.x + 2
          && !isSolid(sprite.x, sprite.getCenterY())
          && isSolid(sprite.x, sprite.getCenterY() + sprite.height)) {
        // Walks left when its left edge is more than 2 px right of the player's.
        sprite.x = sprite.x - step[0];
      } else if (sprite.getCenterX() < player.getCenterX()
          && !isSolid(sprite.x + sprite.width, sprite
              .getCenterY())
          && isSolid(sprite.x + sprite.width, sprite
              .getCenterY()
              + sprite.height)) {
        // Walks right while its centre is left of the player's centre, with the same ledge test on
        // the right side.
        sprite.x = sprite.x + step[0];
      }
    }
    // Every kind scrolls with the map.
    sprite.x = sprite.x - scrollSpeed;
    switch (kind) {
      case 0:
        // Finds this carrier's pair; a carrier that appears in several entries updates each of its
        // riders.
        for (int link = 0; link < linkedCount; link++) {
          if (linkedSprites[link] != sprite) {
            continue;
          }
          int angle;
          if (partners[link] != null) {
            Sprite partner = partners[link];
            // directionTo gives 0 to 11 around the rider; the buckets below pick the rider's
            // frame, the carrier's facing and the rider's offset.
            angle = partners[link].directionTo(player);
            // Angles are grouped as 0, 1–2, 3–6, 7–9 and 10–11. An angle outside 0–11 leaves the
            // partner where it was and spawns no flame.
            switch (angle) {
              case 0:
                partner.frame = 2;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[2], sprite
                    .getCenterY()
                    + leftLinkOffsetY);
                break;
              case 1:
              case 2:
                partner.frame = 3;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[0], sprite
                    .getCenterY()
                    + leftLinkOffsetY);
                break;
              case 3:
              case 4:
              case 5:
              case 6:
                partner.frame = 4;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[1], sprite
                    .getCenterY()
                    + leftLinkOffsetY);
                break;
              case 7:
              case 8:
              case 9:
                partner.frame = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[4], sprite
                    .getCenterY()
                    + leftLinkOffsetY);
                break;
              case 10:
              case 11:
                partner.frame = 1;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[3], sprite
                    .getCenterY()
                    + leftLinkOffsetY);
                break;
            }
            // Every 32 ticks the rider fires a flame in its aim bucket: up, up-right, right, left
            // or up-left.
            if ((tick & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX() + 3,
                      partner.getCenterY(), 0, -5)) != null) {
                    flame.transform = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), 3, -3)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                case 6:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), 5, 0)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), -5, 0)) != null) {
                    flame.transform = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), -3, -3)) != null) {
                    flame.transform = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      // Kind 1 aims the same way as kind 0 but uses its own frames and offsets.
      case 1:
        for (int link = 0; link < linkedCount; link++) {
          if (linkedSprites[link] != sprite) {
            continue;
          }
          int angle;
          if (partners[link] != null) {
            Sprite partner = partners[link];
            angle = partners[link].directionTo(player);
            switch (angle) {
              case 0:
                partner.frame = 2;
                // Unlike kind 0, kind 1 also sets the partner's transform and uses the linkOffsetsX2 offsets
                // with leftLinkOffsetY2.
                partner.transform = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[0], sprite.getCenterY()
                    + leftLinkOffsetY2);
                break;
              case 1:
              case 2:
                partner.frame = 1;
                partner.transform = 1;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[1], sprite.getCenterY()
                    + leftLinkOffsetY2);
                break;
              case 3:
              case 4:
              case 5:
              case 6:
                partner.frame = 0;
                partner.transform = 1;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[2], sprite.getCenterY()
                    + leftLinkOffsetY2);
                break;
              case 7:
              case 8:
              case 9:
                partner.frame = 0;
                partner.transform = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[3], sprite.getCenterY()
                    + leftLinkOffsetY2);
                break;
              case 10:
              case 11:
                partner.frame = 1;
                partner.transform = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[4], sprite.getCenterY()
                    + leftLinkOffsetY2);
                break;
            }
            if ((tick & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX() + 3,
                      partner.getCenterY(), 0, -5)) != null) {
                    flame.transform = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), 3, -3)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                case 6:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), 5, 0)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), -5, 0)) != null) {
                    flame.transform = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), -3, -3)) != null) {
                    flame.transform = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      // Kind 2 stands in frame 2 with its rider on top until it passes x 127.
      case 2:
        sprite.frame = 2;
        for (int link = 0; link < linkedCount; link++) {
          if (linkedSprites[link] != sprite) {
            continue;
          }
          if (partners[link] != null) {
            Sprite partner;
            (partner = partners[link]).setCenter(sprite
                .getCenterX(), sprite.getCenterY() - 5);
            // The rider's frame shows counter 4, the kind this carrier will switch to.
            if (sprite.getSlot(4) == 0) {
              partner.frame = 2;
            } else {
              partner.frame = 3;
            }
          }
        }
        // Once the sprite is left of x 127, counter 4 becomes its kind. The same counter picks
        // the partner frame above.
        if (sprite.x < 127) {
          sprite.exchangeSlot(0, sprite.getSlot(4));
        }
        break;
    }
  }

  /**
   * Carrier of kind 4: flies after the player like updateFlyer and places its rider with the
   * right-hand y offsets. Kind 2 waits until x 127, then takes its kind from counter 4.
   */
  private void updateLinkedRight(Sprite sprite) {
    int kind = sprite.getSlot(0);
    int tick = sprite.getSlot(2);
    if (kind == 0 || kind == 1) {
      if ((tick & 1) == 0) {
        sprite.frame = 0;
      } else {
        sprite.frame = 1;
      }
      sprite.x = sprite.x - scrollSpeed;
      // move runs before the new velocity is chosen, so a change made below takes effect next
      // frame.
      sprite.move();
      // Keeps within 44 px of the player horizontally.
      if (sprite.getCenterX() > player.getCenterX() + 44) {
        sprite.dx = -3;
      } else if (sprite.getCenterX() >= player.getCenterX() - 44
          && sprite.x >= 2) {
        if (nextRandomByte() < 60) {
          sprite.dx = 0;
        }
      } else {
        sprite.dx = 3;
      }
      // Drifts down on random frames while its top is above the player's bottom, but not past the
      // map bottom; it climbs when more than two player heights below.
      if (sprite.y < player.y + player.height) {
        if (sprite.y + sprite.height < mapHeight << 4) {
          if (nextRandomByte() < 50) {
            sprite.dy = 2;
          }
        } else {
          sprite.dy = 0;
        }
      } else if (sprite.y > player.y + (player.height << 1)) {
        if (nextRandomByte() < 50) {
          sprite.dy = -2;
        } else {
          sprite.dy = 0;
        }
      }
      // Wall turns come after both axes are chosen.
      if (isBlockedAhead(sprite)) {
        turnAtWall(sprite);
      }
    }
    // Same aim buckets as updateLinkedLeft, apart from the 3 to 5 and 6 to 9 split.
    switch (kind) {
      case 0:
        for (int link = 0; link < linkedCount; link++) {
          if (linkedSprites[link] != sprite) {
            continue;
          }
          int angle;
          if (partners[link] != null) {
            Sprite partner = partners[link];
            angle = partners[link].directionTo(player);
            // Here the buckets split at 3–5 and 6–9, unlike the 3–6 and 7–9 split in
            // updateLinkedLeft.
            switch (angle) {
              case 0:
                partner.frame = 2;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[2], sprite
                    .getCenterY()
                    + rightLinkOffsetY);
                break;
              case 1:
              case 2:
                partner.frame = 3;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[0], sprite
                    .getCenterY()
                    + rightLinkOffsetY);
                break;
              case 3:
              case 4:
              case 5:
                partner.frame = 4;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[1], sprite
                    .getCenterY()
                    + rightLinkOffsetY);
                break;
              case 6:
              case 7:
              case 8:
              case 9:
                partner.frame = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[4], sprite
                    .getCenterY()
                    + rightLinkOffsetY);
                break;
              case 10:
              case 11:
                partner.frame = 1;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX[3], sprite
                    .getCenterY()
                    + rightLinkOffsetY);
                break;
            }
            if ((tick & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX() + 3,
                      partner.getCenterY(), 0, -5)) != null) {
                    flame.transform = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), 3, -3)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), 5, 0)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 6:
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), -5, 0)) != null) {
                    flame.transform = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), -3, -3)) != null) {
                    flame.transform = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      case 1:
        for (int link = 0; link < linkedCount; link++) {
          if (linkedSprites[link] != sprite) {
            continue;
          }
          int angle;
          if (partners[link] != null) {
            Sprite partner = partners[link];
            angle = partners[link].directionTo(player);
            switch (angle) {
              case 0:
                partner.frame = 2;
                partner.transform = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[0], sprite
                    .getCenterY()
                    + rightLinkOffsetY2);
                break;
              case 1:
              case 2:
                partner.frame = 1;
                partner.transform = 1;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[1], sprite
                    .getCenterY()
                    + rightLinkOffsetY2);
                break;
              case 3:
              case 4:
              case 5:
                partner.frame = 0;
                partner.transform = 1;
                sprite.transform = 1;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[2], sprite
                    .getCenterY()
                    + rightLinkOffsetY2);
                break;
              case 6:
              case 7:
              case 8:
              case 9:
                partner.frame = 0;
                partner.transform = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[3], sprite
                    .getCenterY()
                    + rightLinkOffsetY2);
                break;
              case 10:
              case 11:
                partner.frame = 1;
                partner.transform = 0;
                sprite.transform = 0;
                partner.setCenter(sprite.getCenterX()
                    + linkOffsetsX2[4], sprite
                    .getCenterY()
                    + rightLinkOffsetY2);
                break;
            }
            if ((tick & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX() + 3,
                      partner.getCenterY(), 0, -5)) != null) {
                    flame.transform = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), 3, -3)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), 5, 0)) != null) {
                    flame.transform = 1;
                  }
                  break;
                case 6:
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnEnemyBullet(5,
                      partner.getCenterX(),
                      partner.getCenterY(), -5, 0)) != null) {
                    flame.transform = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnEnemyBullet(6,
                      partner.getCenterX(),
                      partner.getCenterY(), -3, -3)) != null) {
                    flame.transform = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      case 2:
        // Kind 2 flickers between frames 2 and 3 while it waits.
        if ((tick & 1) == 0) {
          sprite.frame = 2;
        } else {
          sprite.frame = 3;
        }
        // Only kind 2 shifts by scrollSpeed here. Kinds 0 and 1 already shifted above.
        sprite.x = sprite.x - scrollSpeed;
        // The rider sits 5 px above the carrier's centre.
        for (int link = 0; link < linkedCount; link++) {
          if (linkedSprites[link] != sprite) {
            continue;
          }
          if (partners[link] != null) {
            Sprite partner;
            (partner = partners[link]).setCenter(sprite
                .getCenterX(), sprite.getCenterY() - 5);
            if (sprite.getSlot(4) == 0) {
              partner.frame = 2;
            } else {
              partner.frame = 3;
            }
          }
        }
        // Below x 127 the carrier takes its kind from counter 4 and starts chasing.
        if (sprite.x < 127) {
          sprite.exchangeSlot(0, sprite.getSlot(4));
        }
        break;
    }
  }

  /**
   * Flying enemy: chases the player within a 44-px band and 36 px vertically, turns at walls, and
   * launches a kind 8 burst every 64 ticks.
   */
  private void updateFlyer(Sprite sprite) {
    int tick = sprite.getSlot(2);
    if (isBlockedAhead(sprite)) {
      turnAtWall(sprite);
    }
    // keep a horizontal distance of about 44 pixels from the player
    if (sprite.getCenterX() > player.getCenterX() + 44) {
      sprite.dx = -3;
    } else if (sprite.getCenterX() >= player.getCenterX() - 44 && sprite.x >= 2) {
      if (nextRandomByte() < 60) {
        sprite.dx = 0;
      }
    } else {
      sprite.dx = 3;
    }
    if (Math.abs(sprite.getCenterY() - player.getCenterY()) > 36) {
      if (sprite.y > player.y) {
        sprite.dy = -2;
      } else {
        sprite.dy = 2;
      }
    } else {
      sprite.dy = 0;
    }
    // Checked again after the new velocity, which may point into a wall.
    if (isBlockedAhead(sprite)) {
      turnAtWall(sprite);
    }
    // Frame 1 while hovering, frame 0 while moving sideways.
    if (sprite.dx == 0) {
      sprite.frame = 1;
    } else {
      sprite.frame = 0;
    }
    if (sprite.dx < 0) {
      sprite.transform = 0;
    } else if (sprite.dx > 0) {
      sprite.transform = 1;
    }
    Sprite shot;
    // (tick & 0x3f) == 0 fires on ticks 0, 64, 128 and so on. The shot type comes from
    // enemyHealth by this sprite's kind.
    if ((tick & 0x3f) == 0 && (shot = spawnEnemy(8, enemyHealth[sprite.type - enemyBase], sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
      // The spawned enemy is kind 8, which updateBurst runs, and it flies at the player at speed
      // 4.
      shot.transform = 0;
      shot.setSpeedTowards(player, 4);
      shot.exchangeSlot(2, 0);
    }
    // Scrolls with the map, then moves.
    sprite.x -= scrollSpeed;
    sprite.move();
  }

  /**
   * Drifts until tick 15, then stops and flashes by tick parity: frame 1 on even ticks, 2 on
   * odd ticks.
   */
  private void updateBurst(Sprite sprite) {
    int tick;
    // At tick 15 the burst stops.
    if ((tick = sprite.getSlot(2)) == 15) {
      sprite.dx = 0;
      sprite.dy = 0;
    }
    // From tick 16 it flashes between frames 1 and 2.
    if (tick > 15 && (tick & 1) == 0) {
      sprite.frame = 1;
    } else if (tick > 15 && (tick & 1) == 1) {
      sprite.frame = 2;
    }
    // bursts into four shots when the player comes close or after a while
    if ((sprite.getDistanceSquaredTo(player) < 400 || tick > 45) && sprite.frame != 0) {
      // The frame test above means it bursts only once flashing has begun. The draw
      // picks a plus-shaped burst at speed 4 or a diagonal one at 3.
      if (nextRandomByte() < 128) {
        // Bullets start at the sprite's top-left, not its centre.
        spawnEnemyBullet(3, sprite.x, sprite.y, 4, 0);
        spawnEnemyBullet(3, sprite.x, sprite.y, -4, 0);
        spawnEnemyBullet(3, sprite.x, sprite.y, 0, 4);
        spawnEnemyBullet(3, sprite.x, sprite.y, 0, -4);
      } else {
        spawnEnemyBullet(3, sprite.x, sprite.y, 3, -3);
        spawnEnemyBullet(3, sprite.x, sprite.y, 3, 3);
        spawnEnemyBullet(3, sprite.x, sprite.y, -3, 3);
        spawnEnemyBullet(3, sprite.x, sprite.y, -3, -3);
      }
      // frameCount 0 makes updateEnemies remove and score it on the next pass, as if killed.
      sprite.frameCount = 0;
      sprite.dx = 0;
      sprite.dy = 0;
    }
    // Scrolls with the map, then moves.
    sprite.x -= scrollSpeed;
    sprite.move();
  }

  private void updateRandomMover(Sprite sprite) {
    // At a wall it keeps its speed and picks one of four directions at random.
    if (isBlockedAhead(sprite)) {
      int speed;
      if (sprite.dx != 0) {
        speed = Math.abs(sprite.dx);
      } else {
        speed = Math.abs(sprite.dy);
      }
      sprite.dx = 0;
      sprite.dy = 0;
      int roll;
      if ((roll = nextRandomByte()) < 64) {
        sprite.dx = -speed;
      } else if (roll < 128) {
        sprite.dx = speed;
      } else if (roll < 192) {
        sprite.dy = -speed;
      } else {
        sprite.dy = speed;
      }
    }
    sprite.x -= scrollSpeed;
    sprite.move();
    // sequenceIndex is one field shared by all movers, so each mover updated in a frame
    // advances the same cycle through frameSequence.
    if (sequenceIndex < frameSequence.length - 1) {
      sequenceIndex++;
    } else {
      sequenceIndex = 0;
    }
    // Frame comes from the shared cycle.
    sprite.frame = frameSequence[sequenceIndex];
    // Transform 1 shows only at cycle positions 2 and 5.
    if (sequenceIndex != 2 && sequenceIndex != 5) {
      sprite.transform = 0;
      return;
    }
    sprite.transform = 1;
  }

  /**
   * Counter 0 is the kind. Kind 1 scrolls in until x drops below 127, then switches to kind
   * 0, which aims and fires.
   */
  private void updateTurret(Sprite sprite) {
    // Counter 0 is the kind and counter 2 the tick.
    int kind = sprite.getSlot(0);
    int tick = sprite.getSlot(2);
    switch (kind) {
      case 0:
        sprite.x -= scrollSpeed;
        // Aims every 4 ticks and fires every 16. directionTo gives 0 to 11, an index into both
        // tables.
        if ((tick & 3) == 0) {
          int angle = sprite.directionTo(player);
          // directionFrames holds two entries per angle (frame, transform). bulletPatterns
          // holds four: bullet type, transform, dx, dy.
          sprite.frame = directionFrames[angle << 1];
          sprite.transform = directionFrames[(angle << 1) + 1];
          Sprite shot;
          // Shot type and velocity come from bulletPatterns, with the transform set after the
          // spawn.
          if ((tick & 0xf) == 0
              && (shot = spawnEnemyBullet(bulletPatterns[angle << 2], sprite.getCenterX(), sprite.getCenterY(), bulletPatterns[(angle << 2) + 2], bulletPatterns[(angle << 2) + 3])) != null) {
            shot.transform = bulletPatterns[(angle << 2) + 1];
            return;
          }
        }
        break;
      case 1:
        sprite.x -= scrollSpeed;
        // Frame 1 from x 128 down, frame 2 once it has arrived.
        if (sprite.x < 127) {
          sprite.frame = 2;
          // Switching to kind 0 starts aiming on the next frame.
          sprite.exchangeSlot(0, 0);
          return;
        }
        if (sprite.x < 129) {
          sprite.frame = 1;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Slides left at 2 until tick 32, turns, launches a spawn every 4 ticks at 36, 40 and 44, then
   * leaves to the right at 3 from tick 48.
   */
  private void updateLauncher(Sprite sprite) {
    int kind = sprite.getSlot(0);
    int tick;
    // Before tick 32 it moves left; at 32 it stops and flips.
    if ((tick = sprite.getSlot(2)) < 33) {
      if (tick == 32) {
        sprite.transform = 1;
        sprite.dx = 0;
      } else {
        sprite.dx = -2;
      }
    } else if (tick > 32 && tick < 48 && (tick & 3) == 0) {
      // Spawn direction: 2 (left) for rolls under 80, 4 (up-left) under 160, 7 (down-left)
      // otherwise, at speed 3.
      int roll = nextRandomByte();
      int direction;
      if (roll < 80) {
        direction = 2;
      } else if (roll < 160) {
        direction = 4;
      } else {
        direction = 7;
      }
      // Counter 0 selects whether the spawn is type 2 or type 8 from enemyHealth.
      switch (kind) {
        case 0:
          {
            Sprite spawned;
            // Kind 0 launches kind 2 wanderers with base health.
            if ((spawned = spawnEnemy(2, enemyHealth[2], sprite.x, sprite.getCenterY(), direction, 3)) != null) {
              spawned.exchangeSlot(0, 0);
              spawned.exchangeSlot(2, 0);
              spawned.exchangeSlot(1, 0);
              // The spawn's counter 3 gets tick - 16, which is 20, 24 or 28.
              spawned.exchangeSlot(3, tick - 16);
              spawned.transform = 0;
            }
            break;
          }
        case 1:
          {
            Sprite spawned;
            // Kind 1 launches kind 8 bursts with base health.
            if ((spawned = spawnEnemy(8, enemyHealth[8], sprite.x, sprite.getCenterY(), direction, 3)) != null) {
              spawned.exchangeSlot(0, 0);
              spawned.exchangeSlot(2, 0);
              spawned.exchangeSlot(1, 0);
              spawned.exchangeSlot(3, tick - 16);
              spawned.transform = 0;
            }
            break;
          }
        default:
          break;
      }
    } else if (tick == 48) {
      // Tick 48 sends it right.
      sprite.dx = 3;
    }
    // Animates, scrolls and moves every tick.
    sprite.nextFrame();
    sprite.x -= scrollSpeed;
    sprite.move();
  }

  /**
   * Runs each enemy from the top slot down: contact damage, death handling, the entry flag,
   * offscreen removal, then the per-kind update, and finally its tick counter.
   */
  private void updateEnemies() {
    for (int i = groupCounts[1] - 1; i >= 0; i--) {
      Sprite enemy = spriteGroups[1][i];
      // contact with the player
      if (bombTimer <= 0 && player.frameCount > 0 && invincibleTimer <= 0 && enemy.frameCount > 0 && invincibleTimer <= 0 && enemy.collidesWith(player)) {
        // These kind and frame pairs are harmless poses. Contact then nudges or scrolls the enemy
        // instead of hurting; the same list lets player shots pass through in updateProjectiles.
        if (enemy.type == enemyBase && (enemy.frame == 0 || enemy.frame == 1)) {
          steerSprite(enemy);
          continue;
        }
        // The kind 3 and 4 poses only count while the enemy is at x 127 or more, before it has
        // arrived.
        if (enemy.type == enemyBase + 3 && enemy.frame == 2 && enemy.x >= 127) {
          enemy.x -= scrollSpeed;
          continue;
        }
        if (enemy.type == enemyBase + 4 && (enemy.frame == 2 || enemy.frame == 3) && enemy.x >= 127) {
          enemy.x -= scrollSpeed;
          continue;
        }
        // Riders in these poses ignore contact entirely and are not moved.
        if (enemy.type == enemyBase + 5 && enemy.frame == 3 && enemy.x >= 127 || enemy.type == enemyBase + 6 && enemy.frame == 2 && enemy.x >= 127) {
          continue;
        }
        // A kind 11 turret still sliding in ignores contact and keeps scrolling.
        if (enemy.type == enemyBase + 11 && enemy.frame < 2 && enemy.x >= 127) {
          enemy.x -= scrollSpeed;
          continue;
        }
        // Contact costs the player 1 health and the enemy 1.
        player.frameCount--;
        spawnEffect(2, player.getCenterX(), player.getCenterY(), 0, 0);
        // A live carrier passes its 1 damage to every rider linked to it.
        if (enemy.frameCount > 0 && (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4)) {
          for (int j = 0; j < linkedCount; j++) {
            if (linkedSprites[j] == enemy) {
              partners[j].frameCount--;
            }
          }
        } else {
          enemy.frameCount--;
        }
        healthChanged = true;
      }
      try {
        // On death: release missiles aimed at it, unlink rider or carrier, score, explode, maybe
        // drop an item, then remove it.
        if (enemy.frameCount <= 0) {
          // Missiles aimed at this enemy go back to the player marker.
          if (targeted[i]) {
            for (int j = 0; j < groupCounts[8]; j++) {
              if (missileTargets[j] == enemy) {
                missileTargets[j] = player;
              }
            }
          }
          targeted[i] = false;
          // A rider's death also zeroes its carrier, which then dies on its own pass.
          if (enemy.type == enemyBase + 6 || enemy.type == enemyBase + 5) {
            for (int j = 0; j < linkedCount; j++) {
              if (partners[j] == enemy) {
                partners[j] = null;
                linkedSprites[j].frameCount = 0;
                break;
              }
            }
          } else if (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4) {
            // A carrier's death removes its pair by moving the last pair into its place; the rider
            // stays alive and unlinked.
            for (int j = 0; j < linkedCount; j++) {
              if (linkedSprites[j] == enemy) {
                linkedCount--;
                linkedSprites[j] = linkedSprites[linkedCount];
                partners[j] = partners[linkedCount];
                break;
              }
            }
          }
          // enemyScores is indexed by kind.
          addScore(enemyScores[enemy.type - enemyBase]);
          spawnEffect(0, enemy.getCenterX(), enemy.getCenterY(), 0, 0);
          int treasure;
          // A counter-4 value above 1 selects treasureTypes[treasure - 2]. The drop threshold
          // is (3 - difficulty) * 90: 270 at difficulty 0, 180 at 1, 90 at 2.
          if ((treasure = enemy.getSlot(4)) > 1 && nextRandomByte() < (3 - difficulty) * 90) {
            // spawnTreasure subtracts 1, giving item kinds 0, 3, 6, 7 or 8.
            spawnTreasure(treasureTypes[treasure - 2], enemy.getCenterX(), enemy.getCenterY(), 0, 0);
          }
          // Removed here, before the update below could run.
          removeSprite(1, i);
          continue;
        }
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("saaaa");
      }
      try {
        int flags;
        // bit 0x8000 marks an enemy that has not yet entered the screen
        if (((flags = enemy.getSlot(1)) & 0x8000) != 0) {
          // An entering enemy only moves until it is fully on the screen.
          enemy.move();
          // Once fully inside the 176 by map-height area the flag clears; one that never enters is
          // dropped once its tick reaches 64.
          if (enemy.x < 176 && enemy.x >= -enemy.width && enemy.y < mapHeight << 4 && enemy.y >= -enemy.height) {
            enemy.exchangeSlot(1, flags & ~0x8000);
          } else if (enemy.getSlot(2) >= 64) {
            removeSprite(1, i);
            continue;
          }
        } else {
          // A carrier leaving the map takes its rider with it, zeroing the rider's frameCount and
          // removing the pair.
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
          // Kinds 5 and 6, the riders, have no case here: their carriers place them each frame.
          switch (enemy.type - enemyBase) {
            case 0:
              updateShooter(enemy);
              break;
            case 1:
              updateHoming(enemy);
              break;
            case 2:
              updateWanderer(enemy);
              break;
            case 3:
              updateLinkedLeft(enemy);
              break;
            case 4:
              updateLinkedRight(enemy);
              break;
            case 7:
              updateFlyer(enemy);
              break;
            case 8:
              updateBurst(enemy);
              break;
            case 9:
              updateRandomMover(enemy);
              break;
            case 10:
              updateLauncher(enemy);
              break;
            case 11:
              updateTurret(enemy);
              break;
            default:
              break;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Sdf");
      }
      // The tick advances for every enemy that is still live.
      enemy.nextSlot(2);
    }
  }

  /**
   * Returns the closest enemy to sprite that shots can hit, by squared distance under 65535 (about
   * 255 px), or the player as a "none" marker.
   */
  private Sprite findNearestTarget(Sprite sprite) {
    int nearestDistance = 65535;
    int nearestIndex = 22;
    Sprite target = null;
    for (int i = 0; i < groupCounts[1]; i++) {
      Sprite enemy;
      int distance;
      if (((enemy = spriteGroups[1][i]).type != enemyBase || enemy.frame != 0 && enemy.frame != 1) && (enemy.type != enemyBase + 3 || enemy.frame != 2)
          && (enemy.type != enemyBase + 4 || enemy.frame != 2 && enemy.frame != 3) && (enemy.type != enemyBase + 5 || enemy.frame != 3)
          && (enemy.type != enemyBase + 6 || enemy.frame != 2) && !enemy.isOffScreen(mapHeight << 4) && (distance = sprite.getDistanceSquaredTo(enemy)) < nearestDistance) {
        nearestDistance = distance;
        target = enemy;
        nearestIndex = i;
      }
    }
    if (target == null) {
      target = player;
    } else {
      // Marks the chosen slot so its death can release missiles.
      targeted[nearestIndex] = true;
    }
    return target;
  }

  /**
   * Empties group 7, then refills it from bossPartTypes and bossPartHealth for this level's bossTypes.
   */
  private void loadBoss(int phase) {
    // Resets the phase before the parts are rebuilt.
    bossPhase = phase;
    groupCounts[BOSS_GROUP] = 0;
    for (int j = 0; j < bossPartTypes[bossTypes[levelIndex]].length; j++) {
      addBossPart(bossPartTypes[bossTypes[levelIndex]][j], bossPartHealth[bossTypes[levelIndex]][j]);
    }

    // The second boss stands on walkable tiles and starts the fight right away.
    if (bossTypes[levelIndex] == 1) {
      spriteGroups[BOSS_GROUP][1].transform = 2;
      dropBoss();
      currentState = 12;
    } else if (bossTypes[levelIndex] == 2) {
      // The third boss starts with parts 1 and 2 flipped vertically and part 4 on frame 1.
      spriteGroups[BOSS_GROUP][1].transform = 2;
      spriteGroups[BOSS_GROUP][2].transform = 2;
      spriteGroups[BOSS_GROUP][4].frame = 1;
    }
    // In bossTypes 1 the boss is not placed. Otherwise it starts at x 240, past the 176-pixel
    // width.
    if(bossTypes[levelIndex] != 1)
    boss.setCenter(240, cameraY + 72);
    // Part positions follow the body from the first update.
    bossTimer = 0;
  }

  private void addBossPart(int type, int health) {
    // Positive health gains 5 per difficulty level: 80 becomes 85 on normal and 90 on hard. Values
    // of 0 or less stay unchanged.
    spriteGroups[BOSS_GROUP][groupCounts[BOSS_GROUP]].init(baseSpriteCount + type, 0, 0, 0, 0, health <= 0 ?  health :health + difficulty * 5);
    spriteGroups[BOSS_GROUP][groupCounts[BOSS_GROUP]].transform = 0;
    groupCounts[BOSS_GROUP]++;
  }

  /**
   * First boss damage: parts at -1 are invulnerable or already destroyed. Destroyed parts become
   * -1 too, so the check below can count them.
   */
  private void damageFirstBoss(int part, int damage) {
    Sprite parts[] = spriteGroups[BOSS_GROUP];
    Sprite sprite = parts[part];
    if (sprite.frameCount == -1) {
      return;
    }
    if (sprite.frameCount < 0) {
      return;
    }
    // Damage is subtracted; a part left above 0 survives.
    sprite.frameCount -= damage;
    if (sprite.frameCount > 0) {
      return;
    }
    // A destroyed part explodes once and is marked -1.
    spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
    sprite.frameCount = -1;
    // Parts 1 to 3 switch to their wreck frame, type + 4.
    if (part > 0 && part < 4) {
      sprite.init(sprite.type + 4, sprite.getCenterX(), sprite.getCenterY(), 0, 0, -1);
      sprite.frame = 0;
    }
    // bossPhase becomes 5 only when every group-7 entry reads -1. The first live entry ends
    // the check.
    for (int j = 0; j < groupCounts[BOSS_GROUP]; j++) {
      if (parts[j].frameCount == -1) {
        if (j != groupCounts[BOSS_GROUP] - 1) {
          continue;
        }
        bossPhase = 5;
        break;
      }
      break;
    }

  }

  private void damageSecondBoss(int part, int damage) {
    Sprite[] parts = spriteGroups[BOSS_GROUP];
    Sprite sprite = null;
    // Part 4 is shielded while part 3 lives: hits on 4 go to 3 instead.
    if (part == 4) {
      if (parts[3].frameCount > 0) {
        part = 3;
      }
    }
    sprite = parts[part];
    if (sprite.frameCount == -1) {
      return;
    }
    if (sprite.frameCount < 0) {
      return;
    }
    sprite.frameCount -= damage;
    if (sprite.frameCount > 0) {
      return;
    }
    spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
    // A destroyed part is held at 0, which the phase check below counts as gone.
    if (sprite.frameCount < 0) {
      sprite.frameCount = 0;
    }
    // Destroying part 3 also zeroes part 4 and explodes it.
    if (part == 3) {
      parts[4].frameCount = 0;
      spawnEffect(0, parts[4].getCenterX(), parts[4].getCenterY(), 0, 0);
    }
    // Only entries from index 3 on count here. If all of them read 0, bossPhase becomes 5.
    for (int j = 3; j < groupCounts[BOSS_GROUP]; j++) {
      if (parts[j].frameCount == 0) {
        if (j != groupCounts[BOSS_GROUP] - 1) {
          continue;
        }
        bossPhase = 5;
        break;
      }
      break;
    }

  }

  private void damageThirdBoss(int part, int damage) {
    Sprite[] parts = spriteGroups[BOSS_GROUP];
    Sprite sprite = null;
    // The core, part 0, is shielded by parts 4 to 6: its hits go to 5 first, then 6, then 4.
    if (part == 0) {
      if (parts[4].frameCount > 0 || parts[5].frameCount > 0 || parts[6].frameCount > 0) {
        if (parts[5].frameCount > 0) {
          part = 5;
        } else if (parts[6].frameCount > 0) {
          part = 6;
        } else {
          part = 4;
        }
      }
    }
    sprite = parts[part];
    if (sprite.frameCount == -1) {
      return;
    }
    if (sprite.frameCount < 0) {
      return;
    }
    sprite.frameCount -= damage;
    if (sprite.frameCount > 0) {
      return;
    }
    spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
    // A destroyed part is held at 0.
    if (sprite.frameCount < 0) {
      sprite.frameCount = 0;
    }
    // Destroying part 1 also zeroes part 7 and explodes it.
    if (part == 1) {
      parts[7].frameCount = 0;
      spawnEffect(0, parts[7].getCenterX(), parts[7].getCenterY(), 0, 0);
    } else if (part == 0) {
      // Destroying the core ends the fight.
      parts[0].frameCount = -1;
      bossPhase = 5;
    }

    // While bossPhase is MODE_FIGHT, losing part 1 or 2 stops the attack, and losing both
    // sets MODE_PARTS_LOST.
    if (bossPhase == MODE_FIGHT) {
      // Losing the part that is attacking stops the formation mid-way.
      if (sprite == parts[1] || sprite == parts[2]) {
        attackActive = false;
      }
      if (parts[1].frameCount == 0 && parts[2].frameCount == 0) {
        bossPhase = MODE_PARTS_LOST;
      }
    }        
  }

  /**
   * The damage rules follow bossTypes. Values other than 0, 1 and 2 ignore the hit.
   */
  private void damageBossPart(int part, int damage) {
    if (bossTypes[levelIndex] == 0) {
      damageFirstBoss(part, damage);
      return;
    }
    if (bossTypes[levelIndex] == 1) {
      damageSecondBoss(part, damage);
      return;
    }
    if (bossTypes[levelIndex] == 2) {
      damageThirdBoss(part, damage);
      return;
    } else {
      return;
    }
  }

  /**
   * First boss: in the fight it wanders at random and then sweeps around the screen; in phase 5 it
   * falls and explodes until it leaves the map.
   */
  private void updateFirstBoss() {
    if (bossPhase == MODE_FIGHT) {
      boss.move();
      // When the boss's frameCount is -1 it wanders at random. Draws of 120 or more keep its
      // current velocity.
      if (boss.frameCount == -1) {
        // Rolls under 28 set a new direction; 28 to 119 stop the boss.
        int roll = nextRandomByte();
        if (roll < 6) {
          boss.dx = -2;
        } else if (roll < 12) {
          boss.dx = 2;
        } else if (roll < 20) {
          boss.dx = 0;
          boss.dy = 3;
        } else if (roll < 28) {
          boss.dx = 0;
          boss.dy = -3;
        } else if (roll < 120) {
          boss.dx = 0;
          boss.dy = 0;
        }
        // It chases downward when above the player on low rolls, and climbs at 2 when at the floor
        // or well below the player.
        if (boss.y < player.y && roll < 16) {
          boss.dy = 3;
        } else {
          if ((boss.y + boss.height >= mapHeight << 4) || (boss.getCenterY() - boss.height) > player.getCenterY()) {
            boss.dy = -2;
          }
        }

      }
      // After 200 ticks, bossFacing 0 drives the boss fully off the left edge, then switches to
      // bossFacing 1 and sets transform 1 on the first five parts. In bossFacing 1 the boss turns right
      // again near x 10.
      if (bossTimer >= 200) {
        // Facing 0 drives it left until its right edge is past -5.
        if (bossFacing == 0) {
          if (boss.x + boss.width < -5) {
            bossFacing = 1;
            for (int j = 0; j < 5; j++) {
              spriteGroups[BOSS_GROUP][j].transform = 1;
            }
          } else {
            boss.dx = -3;
          }
        } else if (boss.x < 10) {
          boss.dx = 3;
        }
      }
      // Parts follow the body before the clamps below move it.
      updateFirstBossParts();
      // The center x is held at or below 176, or at or below 88 in bossFacing 1.
      if (boss.getCenterX() > 176) {
        boss.x = 176 - (boss.width >> 1);
      } else if (bossFacing == 1 && boss.getCenterX() > (88)) {
        boss.x = (88) - (boss.width >> 1);
      }
      // The top is held at 0, and the centre is held inside the map.
      if (boss.y < 0) {
        boss.y = 0;
      } else if (boss.getCenterY() > mapHeight << 4) {
        boss.y = (mapHeight << 4) - (boss.height >> 1);
      }
    } else if (bossPhase == 5) {
      // Controls are locked once the boss is beaten.
      controlsEnabled = false;
      // A pending reset rebuilds the player from body << 1 at its current position and
      // speed.
      if (fireMode == 1) {
        backFire = 0;
        fireMode = 0;
        player.init(body << 1, player.getCenterX(), player.getCenterY(), player.dx, player.dy, player.frameCount);
        player.transform = 0;
        spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
      }
      // All enemy bullets vanish every frame while it falls.
      groupCounts[2] = 0;
      // In state 5 the boss falls 6 pixels per frame with explosions. Once it leaves the
      // map, bossPhase becomes 8.
      boss.dy = 6;
      boss.dx = 0;
      boss.move();
      updateFirstBossParts();
      // Off the map: phase 8 sends the player out.
      if (boss.isOffScreen(mapHeight << 4)) {
        bossPhase = 8;
        stateTimer = 0;
      } else {
        // Explosions scatter up to 11 px around the centre, drifting down at 6.
        spawnEffect(
            0,
            boss.getCenterX()
            + random.nextInt() % 12,
            boss.getCenterY()
            + random.nextInt() % 12, 0, 6);
      }
    }
    // bossTimer advances in every state.
    bossTimer++;
  }

  /**
   * Places parts 1 onward relative to the boss, reading two secondBossPartOffsets entries per part. When secondBossFacing
   * is not 0, it reads the second set starting at index 16.
   */
  private void updateSecondBossParts() {
    // Parts follow the body from the chosen offset set every frame.
    Sprite[] parts = spriteGroups[BOSS_GROUP];
    if (secondBossFacing == 0) {
      for (int i = 0; i < groupCounts[BOSS_GROUP] - 1; i++) {
        parts[i + 1].x = boss.x + secondBossPartOffsets[i << 1];
        parts[i + 1].y = boss.y + secondBossPartOffsets[(i << 1) + 1];
      }
    } else {
      for (int j = 0; j < groupCounts[BOSS_GROUP] - 1; j++) {
        parts[j + 1].x = boss.x + secondBossPartOffsets[(j << 1) + 16];
        parts[j + 1].y = boss.y + secondBossPartOffsets[(j << 1) + 17];
      }
    }
    // The slide and fire patterns run only during the fight.
    if (bossPhase == MODE_FIGHT) {
      // A 64-frame cycle. Positions are reset from secondBossPartOffsets above, so these shifts are
      // offsets, not running totals. Parts 3 and 4 slide out 1 to 6 pixels over frames 9-15
      // and back over 16-21, and again over frames 41-53. altDrawOrder is true from frame 15 until
      // frame 47.
      switch (frameCounter & 0x3f) {
        default:
          break;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
          parts[3].x += secondBossFacing == 0 ? (frameCounter & 0x3f) - 8 : 8 - (frameCounter & 0x3f);
          parts[4].x += secondBossFacing == 0 ? (frameCounter & 0x3f) - 8 : 8 - (frameCounter & 0x3f);
          break;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
          parts[3].x += secondBossFacing == 0 ? (frameCounter & 0x3f) - 8 : 8 - (frameCounter & 0x3f);
          parts[4].x += secondBossFacing == 0 ? (frameCounter & 0x3f) - 8 : 8 - (frameCounter & 0x3f);
          break;

        case 15: // '\017'
          altDrawOrder = true;
          parts[3].x += secondBossFacing == 0 ? 6 : -6;
          parts[4].x += secondBossFacing == 0 ? 6 : -6;
          break;

        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
          parts[3].x += secondBossFacing == 0 ? 22 - (frameCounter & 0x3f) : (frameCounter & 0x3f) - 22;
          parts[4].x += secondBossFacing == 0 ? 22 - (frameCounter & 0x3f) : (frameCounter & 0x3f) - 22;
          break;

        // Part 3 shows frame 1 from frame 24 to 36, covering the shots at frames 26-35.
        case 24: // '\030'
          parts[3].frame = 1;
          break;

        case 37: // '%'
          parts[3].frame = 0;
          break;

        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
          parts[3].x += secondBossFacing == 0 ? (frameCounter & 0x3f) - 40 : 40 - (frameCounter & 0x3f);
          parts[4].x += secondBossFacing == 0 ? (frameCounter & 0x3f) - 40 : 40 - (frameCounter & 0x3f);
          break;

        case 47: // '/'
          altDrawOrder = false;
          parts[3].x += secondBossFacing == 0 ? 6 : -6;
          parts[4].x += secondBossFacing == 0 ? 6 : -6;
          break;

        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
          parts[3].x += secondBossFacing == 0 ? 54 - (frameCounter & 0x3f) : (frameCounter & 0x3f) - 54;
          parts[4].x += secondBossFacing == 0 ? 54 - (frameCounter & 0x3f) : (frameCounter & 0x3f) - 54;
          break;
      }
      // The shot type alternates between 16 and 17 with the parity of boss.x. It leaves from
      // the edge of part 3 chosen by secondBossFacing.
      if ((frameCounter & 0x3f) > 25 && (frameCounter & 0x3f) < 36 && nextRandomByte() < 50) {
        // Bullets aim at the player at speed 4.
        Sprite shot = spawnEnemyBullet((boss.x & 1) != 0 ? 17 : 16, parts[3].x + (secondBossFacing == 0 ? 0 : parts[3].width), parts[3].getCenterY(), 0, 0);
        if (shot != null) {
          shot.setSpeedTowards(player, 4);
        }
      }
      // the gun parts aim at the player and fire now and then
      if ((frameCounter & 3) == 0) {
        // Gun parts 5 to 8 turn toward the player every fourth frame, and each live one fires with
        // chance 35 in 256.
        for (int part = 5; part < 9; part++) {
          if (parts[part].frameCount > 0) {
            // Each of the 12 aims sets a frame and transform and fires in the nearest of eight
            // directions.
            switch (parts[part].directionTo(player)) {
              case 0: // '\0'
                parts[part].frame = 0;
                parts[part].transform = 5;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), 0, -4);
                }
                break;

              case 1: // '\001'
              case 2: // '\002'
                parts[part].frame = 1;
                parts[part].transform = 1;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), 3, -3);
                }
                break;

              case 3: // '\003'
                parts[part].frame = 0;
                parts[part].transform = 1;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), 4, 0);
                }
                break;

              case 4: // '\004'
              case 5: // '\005'
                parts[part].frame = 1;
                parts[part].transform = 3;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), 3, 3);
                }
                break;

              case 6: // '\006'
                parts[part].frame = 0;
                parts[part].transform = 6;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), 0, 4);
                }
                break;

              case 7: // '\007'
              case 8: // '\b'
                parts[part].frame = 1;
                parts[part].transform = 2;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), -3, 3);
                }
                break;

              case 9: // '\t'
                parts[part].frame = 0;
                parts[part].transform = 0;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), -4, 0);
                }
                break;

              case 10: // '\n'
              case 11: // '\013'
                parts[part].frame = 1;
                parts[part].transform = 0;
                if (nextRandomByte() < 35) {
                  spawnEnemyBullet(3, parts[part].getCenterX(), parts[part].getCenterY(), -3, -3);
                }
                break;

              default:
                break;
            }
          }
        }
        return;
      }
    }
  }


  /**
   * Moves boss toward the player on both axes. bossVelocity acts as a signed speed kept within
   * -3..3. bossDirection records the last move: 0 up, 1 down, 2 left, 3 right.
   */
  private void updateSecondBoss() {
    Sprite[] parts = this.spriteGroups[BOSS_GROUP];
    int i;
    if (this.bossPhase == MODE_FIGHT) {	        	
      // The result is discarded; the call only advances the random sequence.
      this.nextRandomByte();
      // Vertical chasing happens only while the two centres are within their combined
      // widths. A 12-pixel dead band on each axis keeps boss from jittering around the
      // target.
      if (Math.abs(this.boss.getCenterX() - this.player.getCenterX()) < this.boss.width + this.player.width) {
        // It moves down when the player's centre is over 12 px below its bottom.
        if (this.player.getCenterY() > this.boss.y + this.boss.height + 12) {
          if (this.canMoveTo(3, this.boss.x, this.boss.y)) {
            // Switching from horizontal to vertical movement restarts the speed ramp from 0.
            if (this.bossDirection == 2 || this.bossDirection == 3) this.bossVelocity = 0;
            if (this.bossVelocity < 3) this.bossVelocity++;
            this.boss.y += this.bossVelocity;
            this.bossDirection = 1;
            this.bossMoved = true;

            // mapHeight << 4 is mapHeight times 16, e.g. 11 gives 176. The top of boss
            // is clamped to stay two of its heights above that floor.
            if (this.boss.y + (this.boss.height << 1) > this.mapHeight << 4) {
              this.boss.y = (this.mapHeight << 4) - (this.boss.height << 1);
            }
          }
        } else if (this.player.getCenterY() < this.boss.y + this.boss.height - 12
            && this.canMoveTo(2, this.boss.x, this.boss.y)) {
          if (this.bossDirection == 2 || this.bossDirection == 3) this.bossVelocity = 0;
          if (this.bossVelocity > -3) this.bossVelocity--;
          this.boss.y += this.bossVelocity;
          this.bossDirection = 0;
          this.bossMoved = true;
        }
      }
      // It moves left toward the player when the player's centre is more than 12 px left of its
      // own.
      if (this.boss.getCenterX() > this.player.getCenterX() + 12) {
        if (this.canMoveTo(0, this.boss.x, this.boss.y)) {
          if (this.bossVelocity > -3) this.bossVelocity--;
          this.boss.x += this.bossVelocity;
          this.bossDirection = 2;
          this.bossMoved = true;
        } else if (this.boss.x > this.player.getCenterX() + (this.player.width << 1)) {
          // When blocked sideways and far enough off, boss steps vertically around the
          // obstacle if hasClearPath allows that side.
          if (this.canMoveTo(3, this.boss.x, this.boss.y) && this.hasClearPath(3, 0)) {
            if (this.bossVelocity < 3) this.bossVelocity++;
            this.boss.y += this.bossVelocity;
            this.bossDirection = 1;
            this.bossMoved = true;
          } else if (this.canMoveTo(2, this.boss.x, this.boss.y) && this.hasClearPath(2, 0)) {
            if (this.bossVelocity > -3) this.bossVelocity--;
            this.boss.y += this.bossVelocity;
            this.bossDirection = 0;
            this.bossMoved = true;
          }
        }
      } else if (this.boss.getCenterX() < this.player.getCenterX() - 12) {
        // It moves right when the player's centre is more than 12 px to the right.
        if (this.canMoveTo(1, this.boss.x, this.boss.y)) {
          if (this.bossVelocity < 3) this.bossVelocity++;
          this.boss.x += this.bossVelocity;
          this.bossDirection = 3;
          this.bossMoved = true;
        } else if (this.boss.x + this.boss.width + (this.player.width << 1) < this.player.x) {
          if (this.canMoveTo(3, this.boss.x, this.boss.y) && this.hasClearPath(3, 1)) {
            if (this.bossVelocity < 3) this.bossVelocity++;
            this.boss.y += this.bossVelocity;
            this.bossDirection = 1;
            this.bossMoved = true;
          } else if (this.canMoveTo(2, this.boss.x, this.boss.y) && this.hasClearPath(2, 1)) {
            if (this.bossVelocity > -3) this.bossVelocity--;
            this.boss.y += this.bossVelocity;
            this.bossDirection = 0;
            this.bossMoved = true;
          }
        }
      }
      // If nothing moved this frame, boss coasts along the last axis. When nextRandomByte
      // returns under 100, the speed decays one step toward zero.
      if (this.bossMoved || this.bossVelocity == 0) {
        ;
      } else {
        // Coasting continues along the axis of the last move.
        switch (this.bossDirection) {
          case 0:
          case 1:
            this.boss.y += this.bossVelocity;
            break;
          case 2:
          case 3:
            this.boss.x += this.bossVelocity;
        }

        if (this.nextRandomByte() < 100) {
          if (this.bossVelocity > 0) {
            this.bossVelocity--;
          } else {
            this.bossVelocity++;
          }
        }
      }

      // Cleared every frame so the next frame decides afresh.
      this.bossMoved = false;
      // The body scrolls with the map like everything else.
      this.boss.x -= this.scrollSpeed;
      if (this.autoScroll) {
        // Minus binds tighter than the shift, so (176 - width) >> 1 is the centred x. With
        // width 32 that is 72, so scrollX shifts by one whenever boss leaves 71..73.
        // scrollX is kept between 0 and (mapWidth << 4) - 352.
        if (((176 - this.boss.width >> 1) - 1) > this.boss.x && this.scrollX > 0) {
          --this.scrollX;
          ++this.boss.x;
        } else if (((176 - this.boss.width >> 1) + 1 < this.boss.x) && this.scrollX < (this.mapWidth << 4) - 352) {
          ++this.scrollX;
          --this.boss.x;
        }
      }
    } else if (this.bossPhase == 5) {
      // In state 5, boss falls at 6 per frame and group 2 is emptied every frame. Once boss
      // leaves the map the state becomes 8.
      this.controlsEnabled = false;
      // A fireMode of 1 rebuilds the player once, passing body << 1 to setup;
      // body 2 passes 4.
      if (this.fireMode == 1) {
        this.backFire = 0;
        this.fireMode = 0;
        this.player.init(this.body << 1, this.player.getCenterX(),
              this.player.getCenterY(), this.player.dx, this.player.dy,
              this.player.frameCount);
        this.player.transform = 0;
        this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(),
             this.player.dx, this.player.dy);
      }

      // All enemy bullets vanish while it falls.
      this.groupCounts[2] = 0;
      this.boss.dy = 6;
      this.boss.dx = 0;
      this.boss.move();
      if (this.boss.isOffScreen(this.mapHeight << 4)) {
        this.bossPhase = 8;
        this.stateTimer = 0;
      } else {
        this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
      }
    }

    // Facing flips only once the centres differ by more than 4 pixels, so small overlaps do
    // not flicker the transforms. parts[1] gets its own transform (2 or 3) after the whole group
    // is set.
    if (this.secondBossFacing == 1 && this.player.getCenterX() + 4 < this.boss.getCenterX()) {
      this.secondBossFacing = 0;

      for (i = 0; i < this.groupCounts[BOSS_GROUP]; i++) {
        parts[i].transform = 0;
      }

      parts[1].transform = 2;
    } else if (this.secondBossFacing == 0 && this.player.getCenterX() - 4 > this.boss.getCenterX()) {
      this.secondBossFacing = 1;

      for (i = 0; i < this.groupCounts[BOSS_GROUP]; i++) {
        parts[i].transform = 1;
      }

      parts[1].transform = 3;
    }

    // Parts are placed after the body's final position and facing for this frame.
    this.updateSecondBossParts();
    this.bossTimer++;
  }

  /**
   * firstBossPartOffsets holds x,y pairs for slots 1..4. bossFacing 0 uses entries 0..7; any other bossFacing
   * uses entries 8..15.
   */
  private void updateFirstBossParts() {
    Sprite[] parts = this.spriteGroups[BOSS_GROUP];
    int i;
    if (this.bossFacing == 0) {
      for (i = 0; i < 4; i++) {
        parts[i + 1].x = this.boss.x + this.firstBossPartOffsets[i << 1];
        parts[i + 1].y = this.boss.y + this.firstBossPartOffsets[(i << 1) + 1];
      }
    } else {
      for (i = 0; i < 4; i++) {
        parts[i + 1].x = this.boss.x + this.firstBossPartOffsets[(i << 1) + 8];
        parts[i + 1].y = this.boss.y + this.firstBossPartOffsets[(i << 1) + 9];
      }
    }

    if (this.bossPhase == MODE_FIGHT) {
      Sprite spawned;
      // A 32-frame cycle: part 1 animates over frames 0 to 7 and may launch a shooter at 1; part 2
      // animates over 9 to 16 and launches a burst at 10.
      switch (this.frameCounter & 31) {
        case 0:
        if (parts[1].frameCount > 0) parts[1].frame = 1;
        break;
        case 1:
          if (parts[1].frameCount > 0) parts[1].frame = 2;

          // The shooter launch happens with chance 100 in 256, only while part 1 lives, and from
          // its left edge.
          if (this.nextRandomByte() < 100 && parts[1].frameCount > 0
              && (spawned = this.spawnEnemy(0, this.enemyHealth[0], 0, 0, 0, 3)) != null) {
            spawned.setCenter(parts[1].x, parts[1].getCenterY());
          }
          break;
        case 6:
          if (parts[1].frameCount > 0) parts[1].frame = 1;
          break;
        case 7:
          if (parts[1].frameCount > 0) parts[1].frame = 0;
          break;
        case 9:
          if (parts[2].frameCount > 0) parts[2].frame = 1;
          break;
        case 10:
          if (parts[2].frameCount > 0) {
            parts[2].frame = 2;
            // The burst starts at part 2's centre and flies at the player at speed 4.
            if ((spawned = this.spawnEnemy(8, this.enemyHealth[8], parts[2].getCenterX(),
                  parts[2].getCenterY(), 0, 0)) != null) {
              spawned.transform = 0;
              spawned.setSpeedTowards(this.player, 4);
              spawned.exchangeSlot(2, 0);
            }
          }
          break;
        case 15:
          if (parts[2].frameCount > 0) parts[2].frame = 1;
          break;
        case 16:
          if (parts[2].frameCount > 0) parts[2].frame = 0;
          break;
        default:
        }
      // Part 4 animates on every other frame.
      if ((this.frameCounter & 1) == 0) {
        parts[4].nextFrame();
      }

      // Slot 3 is active in the first 8 frames of every 16 and emits on even frames. Its
      // straight shot goes left in bossFacing 0 and right otherwise.
      if ((this.frameCounter & 15) < 8 && parts[3].frameCount != -1) {
        parts[3].nextFrame();
        if ((this.frameCounter & 1) == 0 && parts[3].frameCount > 0) {
          // Each even frame part 3 fires a straight shot and a second shot aimed at the player at
          // speed 5.
          this.spawnEnemyBullet(3, parts[3].x, parts[3].getCenterY() + 3, this.bossFacing == 0 ? -5 : 5, 0);
          if ((spawned = this.spawnEnemyBullet(3, parts[3].x + 3, parts[3].y + 2, 0, 0)) != null) {
            spawned.setSpeedTowards(this.player, 5);
          }
        }
      }
    }
  }

  /**
   * While no formation runs, slots 1..count-1 sit at the restingPartOffsets x,y pairs. The method
   * then drives formation attacks and drops.
   */
  private void updateThirdBossParts() {
    Sprite shot;
    int i;
    Sprite[] parts = this.spriteGroups[BOSS_GROUP];
    int roll;
    // The resting layout is kept only while no formation runs; a formation sets part positions
    // itself.
    if (!this.attackActive) {
      for (i = 0; i < this.groupCounts[BOSS_GROUP] - 1; i++) {
        parts[i + 1].x = this.boss.x + this.restingPartOffsets[i << 1];
        parts[i + 1].y = this.boss.y + this.restingPartOffsets[(i << 1) + 1];
      }
    }

    if (this.bossPhase == MODE_FIGHT) {
      // 47 is binary 101111, so this passes when frameCounter mod 64 is 0 or 16, e.g. frames
      // 0, 16, 64 and 80.
      if ((this.frameCounter & 47) == 0 && !this.attackActive
          && (parts[1].frameCount > 0 || parts[2].frameCount > 0)) {
        // A formation starts only when at least one of parts 1 and 2 lives.
        this.attackActive = true;
        // attackIndex picks the pattern: 0/1 when the player is above, 4/5 below, 2/3
        // level. Even values use slot 1 and odd values slot 2. Slot 1 is chosen on a draw
        // under 128 if it still has count left.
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

        // Even patterns fire from the left arm (part 1), odd ones from the right (part 2).
        if (this.attackIndex == 0 || this.attackIndex == 2 || this.attackIndex == 4) {
          this.attackFromLeft = true;
        } else {
          this.attackFromLeft = false;
        }
      }

      // The formation advances one step every 4 frames. An entry is {slot, frame, dx, dy}.
      // A 6-value entry also gives a frame offset from baseSpriteCount and a transform.
      if (this.attackActive && (this.frameCounter & 3) == 0) {
        // Every entry of the current step is applied.
        int[][] pattern = this.attackScripts[this.attackIndex][this.attackStep];

        for (i = 0; i < pattern.length; i++) {
          // A six-value entry first re-inits the part with a new frame and transform, keeping its
          // health.
          if (pattern[i].length > 4) {
            parts[pattern[i][0]].init(baseSpriteCount + pattern[i][4], pattern[i][2], pattern[i][3], 0,
                0, parts[pattern[i][0]].frameCount);
            parts[pattern[i][0]].transform = pattern[i][5];
          }

          // Positions are offsets from the body, so the formation moves with it.
          parts[pattern[i][0]].frame = pattern[i][1];
          parts[pattern[i][0]].x = this.boss.x + pattern[i][2];
          parts[pattern[i][0]].y = this.boss.y + pattern[i][3];
        }

        // Four-step patterns arm the shot at step 1, two-step ones at step 0.
        if (this.attackIndex < 4 && this.attackStep == 1 || this.attackIndex > 3 && this.attackStep == 0) {
          this.shotArmed = true;
        }

        // After the last step the formation ends and resting offsets apply again.
        if (this.attackStep < this.attackScripts[this.attackIndex].length - 1) {
          this.attackStep++;
        } else {
          this.attackStep = 0;
          this.attackActive = false;
        }
      }
      // The armed shot plays over frame phases 1 to 3: raise the cursor, fire, lower it. The
      // fireVelocities pair is chosen by attackIndex >> 1, so patterns 2 and 3 both use entries
      // 2 and 3.
      if (this.shotArmed) {
        // Phase 1 raises the arm, 2 fires and disarms, 3 lowers the arm.
        switch (this.frameCounter & 3) {
        case 1:
          if (this.attackFromLeft) {
            parts[1].frame = 1;
          } else {
            parts[2].frame = 1;
          }
          break;
        case 2:
          if (this.attackFromLeft) {
            this.spawnEnemyBullet(16, parts[1].x, parts[1].getCenterY(),
                this.fireVelocities[(this.attackIndex >> 1) << 1],
                this.fireVelocities[((this.attackIndex >> 1) << 1) + 1]);
          } else {
            this.spawnEnemyBullet(16, parts[2].x, parts[2].getCenterY(),
                this.fireVelocities[(this.attackIndex >> 1) << 1],
                this.fireVelocities[((this.attackIndex >> 1) << 1) + 1]);
          }

          this.shotArmed = false;
          break;
        case 3:
          if (this.attackFromLeft)
            parts[1].frame = 0;
          else
            parts[2].frame = 0;
        }
      }

      // Every 16 frames, part 5 fires with a roll under 100 and part 6 with 100 to 199; other
      // rolls fire nothing.
      if ((this.frameCounter & 15) == 0) {
        roll = this.nextRandomByte();
        shot = null;
        if (roll < 100 && parts[5].frameCount > 0) {
          shot = this.spawnEnemyBullet(5, parts[5].x, parts[5].y + parts[5].height, -5, 1);
        } else if (roll < 200 && parts[6].frameCount > 0) {
          shot = this.spawnEnemyBullet(5, parts[6].x, parts[6].y + parts[6].height, -5, 1);
        }

        if (shot != null) {
          shot.transform = 0;
          // The return skips nothing further, since this is the last step of the fight branch.
          return;
        }
      }
    } else if (this.bossPhase == MODE_PARTS_LOST) {
      // With both arms gone the body fires a three-way spread or a straight shot during the first
      // 7 frames of each 16.
      if ((this.frameCounter & 15) < 7) {
        if (this.nextRandomByte() < 40) {
          this.spawnEnemyBullet(3, this.boss.x + 20, this.boss.y + 7, -4, -3);
          this.spawnEnemyBullet(3, this.boss.x + 18, this.boss.y + 12, -6, 0);
          this.spawnEnemyBullet(3, this.boss.x + 19, this.boss.y + 18, -4, 3);
        } else if (this.nextRandomByte() < 20) {
          shot = this.spawnEnemyBullet(5, this.boss.x + 7, this.boss.y + 24, -7, 0);
          if (shot != null) {
            shot.transform = 0;
          }
        }
      }

      // Plus a fast straight shot on even frames, with chance 50 in 256.
      if ((this.frameCounter & 1) == 0 && this.nextRandomByte() < 50) {
        this.spawnEnemyBullet(3, this.boss.x + 8, this.boss.y + 8, -8, 0);
      }
    }
  }

  /**
   * Third boss body: tracks the player vertically and lunges left and back every 128 frames while
   * no formation runs; phase 5 falls and explodes.
   */
  private void updateThirdBoss() {
    if (this.bossPhase == MODE_FIGHT || this.bossPhase == MODE_PARTS_LOST) {
      if (!this.attackActive) {
        // It tracks the player vertically with its speed ramping to ±3, using 4-px margins.
        if (this.boss.y + this.boss.height + 4 < this.player.y) {
          if (this.bossVelocity < 3) this.bossVelocity++;
          this.boss.y += this.bossVelocity;
          this.bossMoved = true;
        } else if (this.boss.y + this.boss.height - 4 > this.player.y + this.player.height) {
          if (this.bossVelocity > -3) this.bossVelocity--;
          this.boss.y += this.bossVelocity;
          this.bossMoved = true;
        }

        // With no new move it coasts at its current speed.
        if (!this.bossMoved && this.bossVelocity != 0) {
          this.boss.y += this.bossVelocity;
        }
        this.bossMoved = false;
        // Once every 128 frames (at phase 15) a lunge starts. lungeSpeed ramps by 3 from 0
        // to 18, moving boss left 3+6+...+18 = 63. It then falls back to 0, moving it
        // 15+12+...+3 = 45 more, 108 in all. lungeBack repeats the same ramp to the
        // right, so boss ends where it began.
        if ((this.frameCounter & 127) == 15) {
          this.lungeForward = true;
          this.lungeAccelerating = true;
        }

        // The forward ramp: +3 per frame until 16 or more, then -3 until 0.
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

          // Forward lunges move left.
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
          // The return lunge moves right by the same ramp.
          this.boss.x += this.lungeSpeed;
        }
      }
    } else if (this.bossPhase == 5) {
      // Same defeat sequence as the other bosses.
      this.controlsEnabled = false;
      if (this.fireMode == 1) {
        this.backFire = 0;
        this.fireMode = 0;
        this.player.init(this.body << 1, this.player.getCenterX(),
             this.player.getCenterY(), this.player.dx, this.player.dy,
             this.player.frameCount);
        this.player.transform = 0;
        this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(),
             this.player.dx, this.player.dy);
      }

      this.groupCounts[2] = 0;
      this.boss.dy = 6;
      this.boss.dx = 0;
      this.boss.move();
      if (this.boss.isOffScreen(this.mapHeight << 4)) {
        this.bossPhase = 8;
        this.stateTimer = 0;
      } else {
        this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
      }
    }

    // Parts update in every phase.
    this.updateThirdBossParts();
    this.bossTimer++;
  }

  /**
   * Dispatches by bossPhase and by the level's bossTypes (0, 1 or 2). levelTicks counts the
   * calls.
   */
  private void updateBoss() {
    // levelTicks also counts in state 12, alongside runScript's count.
    this.levelTicks++;
    if (this.bossPhase == 0) {
      // In state 0, boss slides in at 4 per frame until its right edge reaches 174. State 1
      // then starts with dy 2.
      this.boss.dx = -4;
      this.boss.dy = 0;
      this.boss.move();
      // Each boss type places its own parts while sliding in.
      if (this.bossTypes[this.levelIndex] == 0) {
        this.updateFirstBossParts();
        // The fight starts once the body's right edge is at 174 or less.
        if (this.boss.x + this.boss.width <= 174) {
          this.bossPhase = MODE_FIGHT;
          this.boss.dy = 2;
          this.boss.dx = 0;
          return;
        }
      } else if (this.bossTypes[this.levelIndex] == 1) {
        this.updateSecondBossParts();
        if (this.boss.x + this.boss.width <= 174) {
          this.bossPhase = MODE_FIGHT;
          this.boss.dy = 2;
          this.boss.dx = 0;
          return;
        }
      } else if (this.bossTypes[this.levelIndex] == 2) {
        this.updateThirdBossParts();
        if (this.boss.x + this.boss.width <= 174) {
          this.bossPhase = MODE_FIGHT;
          this.boss.dy = 2;
          this.boss.dx = 0;
          return;
        }
      }
    } else {
      // Phase 8 is shared by every boss and by the end of a bossless level.
      if (this.bossPhase == 8) {
        this.controlsEnabled = false;
        // Once the player has left the map, state 13 closes the level.
        if (this.player.isOffScreen(this.mapHeight << 4)) {
          this.currentState = 13;
          return;
        }

        // The player flies out to the right at 4 px per frame.
        this.player.dy = 0;
        this.player.dx = 4;
        this.player.move();
        return;
      }
      // Other phases run the current boss's update.
      if (this.bossTypes[this.levelIndex] == 0) {
        this.updateFirstBoss();
      } else if (this.bossTypes[this.levelIndex] == 1) {
        this.updateSecondBoss();
      } else if (this.bossTypes[this.levelIndex] == 2) {
        this.updateThirdBoss();
      }
    }
  }

  private void updateProjectiles() {
    int i;
    int j;
    int next;
    // Player bullets move until they hit terrain, an enemy, or leave the map.
    bullets:
    for (i = this.groupCounts[3] - 1; i >= 0; --i) {
      Sprite bullet;
      bullet = this.spriteGroups[3][i];

      // Step animation and update bullet position.
      bullet.nextFrame();
      bullet.move();

      // Remove bullet if it flies outside playable area.
      if (bullet.isOffScreen(this.mapHeight << 4)) {
        // clearShotSlot runs before removal so no trail stage still points at the freed sprite.
        this.clearShotSlot(bullet);
        this.removeSprite(3, i);
      } else if (this.isSolid(bullet.getCenterX(), bullet.getCenterY())) {

        // Terrain stops friendly bullets and spawns impact effect.
        this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), 0, 0);
        this.clearShotSlot(bullet);
        this.removeSprite(3, i);
      } else {
        // Looks for the first hittable enemy in slot order from the top.
        boolean hit = false;
        Sprite enemy = null;
        for (j = this.groupCounts[1] - 1; j >= 0; --j) {

          // Some enemy frames ignore bullets in certain animation states.
          enemy = this.spriteGroups[1][j];
          // A bullet passes through these combinations: enemyBase with frame 0 or 1,
          // enemyBase+3 with 2, enemyBase+4 with 2 or 3, enemyBase+5 with 3, enemyBase+6
          // with 2, and enemyBase+11 with a frame below 2.
          if (enemy.type != enemyBase
              || (enemy.frame != 0 && enemy.frame != 1)) {
            if (enemy.type != enemyBase + 3
                || enemy.frame != 2) {
              if (enemy.type == enemyBase + 4
                  && (enemy.frame == 2
                      || enemy.frame == 3)) {
                continue;
              }
              if (enemy.type == enemyBase + 5
                  && enemy.frame == 3) {
                continue;
              }
              if (enemy.type == enemyBase + 6
                  && enemy.frame == 2) {
                continue;
              }
              if (enemy.type != enemyBase + 11
                  || enemy.frame >= 2) {

                // First solid enemy hit gets the bullet's damage.
                if (bullet.collidesWith(enemy)) {
                  hit = true;
                  break;
                }
              }
            }
          }
        }
        // A hit spends the shot after its damage.
        if (hit) {
          // A linked enemy passes the damage on to its partner sprite when it has one.
          if (enemy.type == enemyBase + 3
              || enemy.type == enemyBase + 4) {
            // An enemy with one of these frames that is not found in partners takes no
            // damage.
            for (j = 0; j < this.linkedCount; ++j) {
              if (this.linkedSprites[j] == enemy) {
                if (this.partners[j] != null) {
                  this.partners[j].frameCount -= bullet.frameCount;
                } else {
                  enemy.frameCount -= bullet.frameCount;
                }
              }
            }
          } else {
            // Other enemies take the shot's damage directly.
            enemy.frameCount -= bullet.frameCount;
          }

          // The impact effect drifts with the enemy.
          this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), enemy.dx, enemy.dy);
          this.clearShotSlot(bullet);
          this.removeSprite(3, i);
        } else {

          // Then check group 6 targets and, in state 12, the boss parts.
          for (j = this.groupCounts[6] - 1; j >= 0; --j) {
            Sprite target;

            target = this.spriteGroups[6][j];
            // Group 6 targets take damage directly, with no shield rules.
            if (bullet.collidesWith(target)) {
              target.frameCount -= bullet.frameCount;
              this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), target.dx, target.dy);
              this.clearShotSlot(bullet);
              this.removeSprite(3, i);
              continue bullets;
            }
          }

          // In state 12, boss slots are hit only while their count is above 0, and
          // damage goes through damageBossPart.
          if (this.currentState == 12) {
            for (j = this.groupCounts[BOSS_GROUP] - 1; j >= 0; --j) {
              Sprite bossPart;

              bossPart = this.spriteGroups[BOSS_GROUP][j];
              // Boss parts at -1 or 0 do not stop shots.
              if (bullet.collidesWith(bossPart) && bossPart.frameCount > 0) {
                this.damageBossPart(j, bullet.frameCount);
                this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), bossPart.dx, bossPart.dy);
                this.clearShotSlot(bullet);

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

    // Enemy bullets: scroll, move, stop at terrain and hit the player.
    for (i = 0, next = 0, j = this.groupCounts[2] - 1; j >= 0; --j) {
      Sprite enemyBullet;

      // Enemy bullets keep drifting left and damage the player when they arrive.
      enemyBullet = this.spriteGroups[2][j];
      enemyBullet.nextFrame();
      // Enemy bullets scroll with the map before their own move.
      enemyBullet.x -= this.scrollSpeed;
      enemyBullet.move();
      if (enemyBullet.isOffScreen(this.mapHeight << 4)) {
        this.removeSprite(2, j);
      } else if (this.isSolid(enemyBullet.getCenterX(), enemyBullet.getCenterY())) {

        // Enemy bullets stop on terrain but do not damage anyone.
        this.spawnEffect(2, enemyBullet.getCenterX(), enemyBullet.getCenterY(), 0, 0);
        this.removeSprite(2, j);
      } else if (this.bombTimer <= 0 && this.invincibleTimer <= 0
           && enemyBullet.collidesWith(this.player) && this.player.frameCount > 0) {
        // Damage needs bombTimer and invincibleTimer both at 0 or below and the player's
        // count above 0. A hit sets paused.
        this.player.frameCount -= enemyBullet.frameCount;
        // The hit shows an impact effect at the player's centre.
        this.spawnEffect(2, this.player.getCenterX(), this.player.getCenterY(), 0, 0);
        this.healthChanged = true;

        // Each bullet hits at most once.
        this.removeSprite(2, j);
      }
    }
  }

  /**
   * Reads a five-char record that starts at the opcode char, whose high byte is the type. Next
   * come a char whose low byte holds the flags, then x, then y. The last char holds mode in
   * its high byte, param in bits 0-3 and tier in bits 4-7.
   */
  private void spawnScriptedActor() {
    int type = this.scriptData[this.scriptPos] >>> 8;
    ++this.scriptPos;
    int flags = this.scriptData[this.scriptPos] & 255;
    ++this.scriptPos;
    char posX = this.scriptData[this.scriptPos];
    ++this.scriptPos;
    char posY = this.scriptData[this.scriptPos];
    ++this.scriptPos;
    int mode = this.scriptData[this.scriptPos] >>> 8;
    int param = this.scriptData[this.scriptPos] & 15;
    int tier = this.scriptData[this.scriptPos] >>> 4 & 15;
    ++this.scriptPos;
    // Health starts from the kind's base value.
    int strength = this.enemyHealth[type];
    // Kinds 5 and up gain 1 health per difficulty level.
    if (type >= 5) strength += this.difficulty;

    // A carrier pair needs two slots, so it is skipped when 21 enemies are live.
    if ((type == 3 || type == 4) && this.groupCounts[1] + 2 > 22) {
      return;
    }

    Sprite enemy;
    // Speed is tier + difficulty - 1: tier 3 gives 3 on normal and 2 on easy. param picks the
    // direction.
    if ((enemy = this.spawnEnemy(type, strength, 0, 0, param, tier + this.difficulty - 1)) != null) {
      // The script's position overrides the spawn position.
      enemy.x = posX;
      enemy.y = posY;
      if (type == 3 || type == 4) {
        if (type == 3) {
          // Kind 3 walkers are snapped onto the tile row below them.
          alignToGrid(enemy);
        }

        // The carrier is stored before it is known whether a rider can spawn.
        this.linkedSprites[this.linkedCount] = enemy;
        Sprite linked = null;
        // The low flag nibble picks the partner: 0 gives type 6, 1 gives type 5, and 2
        // lets mode choose (0 for 6, 1 for 5).
        if ((flags & 15) == 0 || (flags & 15) == 2 && mode == 0) {
          linked = this.spawnEnemy(6, strength, enemy.getCenterX() + this.linkOffsetsX[2],
              enemy.getCenterY() + this.leftLinkOffsetY, param, tier + this.difficulty - 1);
        } else if ((flags & 15) == 1 || (flags & 15) == 2 && mode == 1) {
          linked = this.spawnEnemy(5, strength, enemy.getCenterX() + this.linkOffsetsX[2],
              enemy.getCenterY() + this.leftLinkOffsetY, param, tier + this.difficulty - 1);
        }

        // Without a partner, linkedCount stays put, so this partners entry is overwritten by
        // the next pair.
        if (linked != null) {
          // The rider shares the carrier's flags, starts entering (bit 0x8000 in counter 1) and
          // counts ticks from 0.
          this.partners[this.linkedCount] = linked;
          ++this.linkedCount;
          linked.transform = flags >>> 4 & 7;
          linked.exchangeSlot(0, flags & 15);
          linked.exchangeSlot(2, 0);
          linked.exchangeSlot(1, 32768);
          linked.exchangeSlot(3, 0);
        } else {
          // Without a rider the carrier's slot is given back by lowering the count, so its pair
          // slot is free for the next spawn.
          --this.groupCounts[1];
        }
      }

      // For example, flags 53 (0x35) give transform 3 from bits 4-6 and value 5 in counter 0.
      enemy.transform = flags >>> 4 & 7;
      // Counter 0 gets the low nibble, counter 2 the tick, counter 1 the entering flag, and
      // counter 4 the mode, which decides treasure drops and kind switches.
      enemy.exchangeSlot(0, flags & 15);
      enemy.exchangeSlot(2, 0);
      enemy.exchangeSlot(1, 32768);
      enemy.exchangeSlot(3, 0);
      enemy.exchangeSlot(4, mode);
    }
  }

  /**
   * Reads a four-char record: the opcode, a char whose low byte is the gate type, then x
   * and y. Types other than 0 and 1 consume the record and spawn nothing.
   */
  private void spawnGateFromScript() {
    // The record is always consumed, even when no gate can spawn.
    Sprite gate;
    ++this.scriptPos;
    int gateType = this.scriptData[this.scriptPos] & 255;
    ++this.scriptPos;
    char posX = this.scriptData[this.scriptPos];
    ++this.scriptPos;
    char posY = this.scriptData[this.scriptPos];
    ++this.scriptPos;
    gate = null;
    if (gateType == 0) {
      // Type 0 spawns gate frame 3 and type 1 frame 5, both placed by the script's position.
      if ((gate = this.spawnGate(3, posX, posY, 0, 0)) != null) {
        gate.x = posX;
        gate.y = posY;
      }
    } else if (gateType == 1
        && (gate = this.spawnGate(5, posX, posY, 0, 0)) != null) {
      gate.x = posX;
      gate.y = posY;
    }
  }

  /**
   * scriptData is a stream of records, each led by a trigger value. scriptTime grows by scrollSpeed on
   * every call, and each record whose trigger is at or below it runs now, in order.
   */
  private void runScript() {
    // Any read past the end of scriptData throws and ends this call.
    try {
      ++this.levelTicks;
      // The script clock moves only as fast as the map scrolls.
      this.scriptTime += this.scrollSpeed;

      // Several records due at the same clock value all run in this call.
      while (this.scriptData[this.scriptPos] <= this.scriptTime) {
        ++this.scriptPos;
        // The opcode is the low byte of the char after the trigger; spawn records read their first
        // fields from that same char.
        char opcode = this.scriptData[this.scriptPos];
        switch (opcode & 255) {
        case 1:
          // Opcode 1 multiplies its high byte by 4 to index scrollSpeeds, so 3 reads
          // entries 12 and 13. The bytes are signed, so scrollSpeed can become negative.
          int offset = (this.scriptData[this.scriptPos] >>> 8) << 2;
          ++this.scriptPos;
          // Both the horizontal scroll speed and the one-frame camera step come from the chosen
          // pair.
          this.scrollSpeed = this.scrollSpeeds[offset];
          this.cameraStep = this.scrollSpeeds[offset + 1];
          break;
        case 2:
          this.spawnScriptedActor();
          break;
        case 4:
          this.spawnGateFromScript();
        }
      }
    } catch (Exception ex) {
      // Reading past the end of scriptData throws and lands here, which ends this call's
      // processing.
      ex.printStackTrace();
    }
  }

  /**
   * Word-wrapping renderer. With measure set, it also records each line's start index in
   * lineStarts and each colour marker as an (index, colour) pair in colorChanges, whose last
   * element holds the pair count. Without it, those tables limit drawing to the visible lines.
   * Both modes draw only lines firstLine to firstLine + linesOnScreen - 1.
   */
  private final void drawWrappedChars(char[] chars, int length, int firstLine, int x, int y, int maxWidth, int maxHeight, boolean measure) {
    int startIndex;
    int segStart;
    if (measure) {
      // cachedTextLength keeps the measured length so drawWrappedText can tell when the text has changed.
      this.cachedTextLength = length;
      startIndex = 0;
      segStart = 0;
    } else {
      // Drawing resumes at the recorded start of firstLine, so a measuring pass must already have
      // run on this text.
      segStart = startIndex = this.lineStarts[firstLine];
    }

    int currentWidth = 0;
    // Lines that fit fully in maxHeight are drawn; a partial last line is not.
    int linesOnScreen = maxHeight / this.lineHeight;
    int lineNumber = measure ? 0 : firstLine;
    if (!measure) {
      // Drawing stops at the start of the first line below the view, clamped to the measured
      // line count. With 20 lines measured, firstLine 5 and 8 lines on screen, it stops at
      // lineStarts[13].
      length = Math.min(this.lineStarts[Math.min(this.lineCount, firstLine + Math.min(this.lineCount, linesOnScreen))], length);

      // restore the colour that was active at the first visible character
      for(int k = 0; k < this.colorChanges[this.colorChanges.length - 1] && startIndex > this.colorChanges[k << 1]; ++k) {
        this.screenGraphics.setColor(this.colorChanges[(k << 1) + 1]);
      }
    } else {
      // Measuring resets the line table and the colour change count.
      this.lineStarts[0] = 0;
      this.colorChanges[this.colorChanges.length - 1] = 0;
    }

    int breakLine = 1;
    int needWordCheck = 1;

    // One pass walks the characters, wrapping at words, newlines and width.
    while(startIndex < length) {
      int lineY = y + this.lineHeight * (lineNumber - firstLine);
      char currentChar = chars[startIndex];
      // At each word start the whole word is measured from the current width; the scan stops at a
      // space, a newline or once the width passes maxWidth.
      if (needWordCheck != 0) {
        int wordWidth = currentWidth;
        int scanIndex = startIndex;

        while(scanIndex < length && wordWidth <= maxWidth) {
          if (chars[scanIndex] != ' ' && chars[scanIndex] != '\n') {
            wordWidth += this.font.charWidth(chars[scanIndex]);
            ++scanIndex;
            continue;
          }

          // breakLine drops to 0 once a word on this line has been measured to its end. A first
          // word that is too long is split by the width check below instead.
          needWordCheck = 0;
          if (wordWidth > 0) {
            breakLine = 0;
          }
          break;
        }

        // the next word does not fit on this line: wrap before it
        if (wordWidth > maxWidth && breakLine == 0) {
          if (lineNumber >= firstLine && lineNumber < firstLine + linesOnScreen && startIndex > segStart) {
            this.screenGraphics.drawChars(chars, segStart, startIndex - segStart, x, lineY, 0);
          }

          ++lineNumber;
          if (measure) {
            this.lineStarts[lineNumber] = startIndex;
          }

          currentWidth = 0;
          segStart = startIndex;
          breakLine = 1;
          needWordCheck = 1;
          continue;
        }
      }

      // A newline draws the pending segment and starts a new line after it.
      if (currentChar == '\n') {
        if (lineNumber >= firstLine && lineNumber < firstLine + linesOnScreen && startIndex > segStart) {
          this.screenGraphics.drawChars(chars, segStart, startIndex - segStart, x, lineY, 0);
        }

        ++lineNumber;
        ++startIndex;
        if (measure) {
          this.lineStarts[lineNumber] = startIndex;
        }

        currentWidth = 0;
        segStart = startIndex;
        breakLine = 1;
        needWordCheck = 1;
        continue;
      }

      if (currentChar == '$') {
        // '$' followed by a letter selects a colour from the palette
        ++startIndex;
        this.screenGraphics.setColor(this.colorPalette[chars[startIndex] - 97]);
        segStart = startIndex + 1;
        if (measure) {
          this.colorChanges[this.colorChanges[this.colorChanges.length - 1] << 1] = startIndex;
          this.colorChanges[(this.colorChanges[this.colorChanges.length - 1] << 1) + 1] = this.colorPalette[chars[startIndex] - 97];
          this.colorChanges[this.colorChanges.length - 1]++;
        }
      } else {
        if (currentChar == ' ') {
          if (breakLine != 0) {
            ++segStart;
            currentWidth -= this.font.charWidth(currentChar);
          }

          needWordCheck = 1;
        }

        currentWidth += this.font.charWidth(currentChar);
      }

      if (currentWidth > maxWidth) {
        if (lineNumber >= firstLine && lineNumber < firstLine + linesOnScreen) {
          this.screenGraphics.drawChars(chars, segStart, startIndex - segStart, x, lineY, 0);
        }

        ++lineNumber;
        if (measure) {
          this.lineStarts[lineNumber] = startIndex;
        }

        currentWidth = 0;
        segStart = startIndex;
        breakLine = 1;
        continue;
      }

      ++startIndex;
    }

    if (startIndex > segStart) {
      if (lineNumber >= firstLine && lineNumber < firstLine + linesOnScreen) {
        this.screenGraphics.drawChars(chars, segStart, startIndex - segStart, x, y + this.lineHeight * (lineNumber - firstLine), 0);
      }

      ++lineNumber;
      if (measure) {
        this.lineStarts[lineNumber] = startIndex;
      }
    }

    if (measure) {
      this.lineCount = lineNumber;
    }

  }

  private final void drawWrappedText(String text, int firstLine, int x, int y, int maxWidth, int maxHeight) {
    char[] textChars = text.toCharArray();
    int textLength = textChars.length;
    // line breaks are measured again only when the text has changed
    boolean hasChanged = this.cachedTextLength != textLength || textLength > 10 && this.cachedText.compareTo(text.substring(0, 10)) != 0;
    if (hasChanged && textLength > 10) {
      this.cachedText = text.substring(0, 10);
    }

    this.drawWrappedChars(textChars, textLength, firstLine, x, y, maxWidth, maxHeight, hasChanged);
  }

  private void loadResources() throws Exception {
    this.images = new Image[38];
    InputStream stream = this.getClass().getResourceAsStream("/u"); // resources path

    byte[] data = null;

    int i;
    short length;
    for(i = 0; i < 38; ++i) {
      length = readShort(stream);
      if (data == null || data.length < length) {
        data = new byte[length];
      }

      new DataInputStream(stream).readFully(data, 0, length);
      this.images[i] = Image.createImage(data, 0, length);
    }

    this.sounds = new Sound[4];

    for(i = 0; i < 4; ++i) {
      length = readShort(stream);
      data = new byte[length];
      new DataInputStream(stream).readFully(data, 0, length);
      this.sounds[i] = new Sound(data, 1);
    }

    stream.close();
  }

  private static short readShort(InputStream stream) throws IOException {
    return (short)(stream.read() & 255 | stream.read() << 8 & '\uff00');
  }

  private static int readInt(InputStream stream) throws IOException {
    return stream.read() & 255 | stream.read() << 8 & '\uff00' | stream.read() << 16 & 16711680 | stream.read() << 24 & -16777216;
  }

  /**
   * Level n reads colours, background, sizes, tile ids, tile codes and scriptData from resourceData[n].
   * The glyph set always comes from resourceData[4]. mission also indexes sounds, which has 4
   * entries.
   */
  private void loadLevel(int mission) {
    this.groupCounts[1] = 0;
    this.groupCounts[2] = 0;

    for(int i = 0; i < 3; ++i) {
      this.backShotsNew[i] = null;
      this.frontShotsNew[i] = null;
      this.backShotsMid[i] = null;
      this.frontShotsMid[i] = null;
      this.backShotsOld[i] = null;
      this.frontShotsOld[i] = null;
    }

    this.levelIndex = mission;
    InputStream stream = new ByteArrayInputStream(this.resourceData[0 + mission]);

    try {
      int paletteCount = stream.read() & 255;
      int[] paletteOffsets = new int[paletteCount];

      for(int i = 0; i < paletteCount; ++i) {
        paletteOffsets[i] = stream.read() << 4 & 255;
      }

      // Entries stay -1 for tile ids the map never uses. Every tile id must be below paletteCount.
      int[] usedPaletteOffsets = new int[paletteCount];

      for(int i = 0; i < usedPaletteOffsets.length; ++i) {
        usedPaletteOffsets[i] = -1;
      }

      this.backgroundColor = readInt(stream);
      this.loopLength = readShort(stream);
      this.mapWidth = readShort(stream);
      this.mapHeight = readShort(stream);
      this.loopStart = this.mapWidth - this.loopLength;
      // every row gets 11 extra columns copied from its start so the map wraps seamlessly
      this.rowStride = this.mapWidth + 11;
      this.solidTiles = new boolean[this.rowStride * this.mapHeight];
      this.tileMap = new byte[this.rowStride * this.mapHeight];
      this.tileTransforms = new short[this.rowStride * this.mapHeight];
      if (this.levelIndex == 2) {
        this.walkableTiles = new boolean[this.rowStride * this.mapHeight];
      }

      for(int i = 0; i < this.mapHeight; ++i) {
        for(int j = 0; j < this.mapWidth; ++j) {
          this.tileMap[i * this.rowStride + j] = (byte)stream.read();
          if (this.tileMap[i * this.rowStride + j] != 7 && this.tileMap[i * this.rowStride + j] != 8 && this.tileMap[i * this.rowStride + j] != 9 && this.tileMap[i * this.rowStride + j] != 18 && this.tileMap[i * this.rowStride + j] != 19 && this.tileMap[i * this.rowStride + j] != 28 && this.tileMap[i * this.rowStride + j] != 29 && this.tileMap[i * this.rowStride + j] != 26 && this.tileMap[i * this.rowStride + j] != 27 && this.tileMap[i * this.rowStride + j] != 86 && this.tileMap[i * this.rowStride + j] != 87 && this.tileMap[i * this.rowStride + j] != 88) {
            this.solidTiles[i * this.rowStride + j] = false;
          } else {
            this.solidTiles[i * this.rowStride + j] = true;
          }

          if (this.levelIndex == 2) {
            if (this.tileMap[i * this.rowStride + j] != 75 && this.tileMap[i * this.rowStride + j] != 17) {
              this.walkableTiles[i * this.rowStride + j] = false;
            } else {
              this.walkableTiles[i * this.rowStride + j] = true;
            }
          }

          usedPaletteOffsets[this.tileMap[i * this.rowStride + j]] = paletteOffsets[this.tileMap[i * this.rowStride + j]];
        }

        for(int k = 0; k < 11; ++k) {
          this.tileMap[i * this.rowStride + k + this.mapWidth] = this.tileMap[i * this.rowStride + k];
          this.solidTiles[i * this.rowStride + k + this.mapWidth] = this.solidTiles[i * this.rowStride + k];
          if (this.levelIndex == 2) {
            this.walkableTiles[i * this.rowStride + k + this.mapWidth] = this.walkableTiles[i * this.rowStride + k];
          }
        }
      }

      for(int i = 0; i < this.mapHeight; ++i) {
        for(int j = 0; j < this.mapWidth; ++j) {
          // Each cell's code is translated through manipulations into the value later passed as
          // the drawPixels manipulation.
          this.tileTransforms[i * this.rowStride + j] = (short)manipulations[(byte)stream.read()];
        }

        for(int k = 0; k < 11; ++k) {
          this.tileTransforms[i * this.rowStride + k + this.mapWidth] = this.tileTransforms[i * this.rowStride + k];
        }
      }

      // From here on mapWidth is the row stride including the 11 copied columns, not the width
      // read from the level. Every later index and scroll bound relies on this.
      this.mapWidth += 11;
      short charCount = readShort(stream);
      this.scriptData = new char[charCount];

      for(int j = 0; j < charCount; ++j) {
        this.scriptData[j] = (char)(readShort(stream) & '\uffff');
      }

      stream.close();
      stream = new ByteArrayInputStream(this.resourceData[4]);
      this.loadTileSet(stream, usedPaletteOffsets);
      stream.close();
      this.scriptPos = 0;
      this.scriptTime = 0;
      this.scrollX = 0;
      // The view starts a quarter of the way down the map: mapHeight 12 gives cameraY 48 and
      // the player centre at y 120.
      this.cameraY = this.mapHeight << 2;
      this.levelTicks = 0;
      this.controlsEnabled = true;
      this.player.setCenter(8, this.cameraY + 72);
      this.player.frameCount = this.maxHealth[this.body];
      this.clearSprites();
      this.markDirty(-1);
      this.levelTicks = 0;
      this.invincibleTimer = 35;
      if (this.soundEnabled && this.sounds[mission].getState() == 1) {
        Thread.sleep(500L);
        this.sounds[mission].play(1);
      }

      if (this.bossTypes[mission] == 1) {
        this.currentState = 12;
        this.loadBoss(0);
        if (this.autoScroll) {
          this.autoScroll = false;
        }
      }

      if (this.levelIndex == 2) {
        this.finalMissionFlag = -1;
      }

      this.fullRedraw = true;
      this.ringColumns = 12;
      this.ringRows = this.mapHeight;
      // ringX is the ring slot of the last drawn column, x 176 here. nextColumnX is the map x
      // at which the next column is needed.
      this.ringX = this.ringColumns - 1 << 4;
      this.nextColumnX = 176 + this.tileSize;
      this.backBuffer = null;
      this.offscreenGraphics = null;
      this.backBuffer = Image.createImage(this.ringColumns << 4, this.ringRows << 4);
      this.offscreenGraphics = this.backBuffer.getGraphics();
      this.directBuf = DirectUtils.getDirectGraphics(this.offscreenGraphics);
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  private void setMusicPlaying(boolean play) {
    if (this.levelIndex >= 0 && this.levelIndex < this.sounds.length) {
      if (play) {
        if (this.sounds[this.levelIndex].getState() == 1) {
          this.sounds[this.levelIndex].play(1);
        }
      } else if (this.sounds[this.levelIndex].getState() == 0) {
        this.sounds[this.levelIndex].stop();
      }

    }
  }

  private void updateScroll() {
    this.scrollX += this.scrollSpeed;
    this.cameraY += this.cameraStep;
    if (this.hasBoss[this.levelIndex]) {
      // (mapWidth << 4) - 176 is the source map width in pixels, because the last 11 columns
      // repeat the first ones, so wrapping here is seamless. A source width of 100 columns
      // gives mapWidth 111 and a wrap at 1600.
      if (this.scrollX >= (this.mapWidth << 4) - 176) {
        this.scrollX -= (this.mapWidth << 4) - 176;
      }

      if (this.currentState == 12) {
        // (mapWidth << 4) - 352 is where the view's right edge meets the end of the source map,
        // so scrolling stops with the last source screen fully shown.
        if ((this.levelIndex == 0 || this.levelIndex == 3) && this.scrollX >= (this.mapWidth << 4) - 176 * 2) {
          this.scrollSpeed = 0;
        }

        if (this.bossTypes[this.levelIndex] == 1) {
          if (this.scrollX >= (this.mapWidth << 4) - 176 * 2) {
            this.scrollSpeed = 0;
            this.autoScroll = true;
          } else if (this.autoScroll && this.scrollX <= this.tileSize) {
            this.autoScroll = false;
          }
        } else if (this.scrollX >= (this.mapWidth << 4) - 176) {
          this.scrollX = this.loopStart << 4;
        }
      } else if (this.scrollX >= this.loopStart << 4) {
        this.currentState = 12;
        this.loadBoss(0);
      }
    } else if (this.scrollX >= (this.mapWidth << 4) - 176 * 2) {
      this.scrollX = (this.mapWidth << 4) - 176 * 2;
      this.scrollSpeed = 0;
      this.currentState = 12;
      this.bossPhase = 8;
      if (this.fireMode == 1) {
        this.backFire = 0;
        this.fireMode = 0;
        this.player.init(this.body << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
        this.player.transform = 0;
        this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
      }

      this.stateTimer = 0;
    }

  }

  private void drawTiles() {
    int tileIndex;
    int k;
    int stripX;
    if (this.fullRedraw) {
      this.fullRedraw = false;
      this.offscreenGraphics.setColor(this.backgroundColor);
      tileIndex = 0;

      for(k = 0; k < this.ringRows; ++k) {
        for(stripX = 0; stripX < this.ringColumns; ++stripX) {
          byte tileId;
          if ((tileId = this.tileMap[tileIndex]) == 0) {
            this.offscreenGraphics.fillRect(stripX << 4, k << 4, this.tileSize, this.tileSize);
          } else {
            // tileTransforms supplies the drawPixels manipulation argument for each tile. 4444
            // is the 16-bit ARGB format of the layer buffers, read with a scan length of 16.
            this.directBuf.drawPixels(this.tilePixels[tileId], false, 0, 16, stripX << 4, k << 4, this.tileSize, this.tileSize, this.tileTransforms[tileIndex], 4444);
          }

          ++tileIndex;
        }

        // Each row advances by the full stride mapWidth, though only the first ringColumns
        // columns fit in the buffer.
        tileIndex = (k + 1) * this.mapWidth;
      }
    }

    // the buffer is used as a ring: only the newly exposed column is drawn
    if (this.bossTypes[this.levelIndex] == 1 && this.autoScroll) {
      // Reverse scrolling mirrors the forward case. The column just left of the view goes into
      // the current slot, and the slot then steps back, wrapping to (ringColumns - 1) << 4.
      if (this.scrollX <= this.nextColumnX - (this.ringColumns << 4)) {
        this.nextColumnX -= this.tileSize;
        this.offscreenGraphics.setColor(this.backgroundColor);

        tileIndex = this.scrollX - this.tileSize >> 4;
        k = this.ringX;

        for(stripX = 0; stripX < this.ringRows; ++stripX) {
          byte tileId;
          if ((tileId = this.tileMap[tileIndex]) == 0) {
            this.offscreenGraphics.fillRect(k, stripX << 4, this.tileSize, this.tileSize);
          } else {
            this.directBuf.drawPixels(this.tilePixels[tileId], false, 0, 16, k, stripX << 4, this.tileSize, this.tileSize, this.tileTransforms[tileIndex], 4444);
          }

          tileIndex += this.mapWidth;
        }

        this.ringX -= this.tileSize;
        if (this.ringX < 0) {
          this.ringX = this.ringColumns - 1 << 4;
        }
      }
    } else if (this.scrollX + 176 >= this.nextColumnX) {
      this.nextColumnX += this.tileSize;
      this.offscreenGraphics.setColor(this.backgroundColor);
      tileIndex = this.scrollX + 176 >> 4;
      this.ringX += this.tileSize;
      if (this.ringX >= this.ringColumns << 4) {
        this.ringX = 0;
      }

      k = this.ringX;

      for(stripX = 0; stripX < this.ringRows; ++stripX) {
        byte tileId;
        if ((tileId = this.tileMap[tileIndex]) == 0) {
          this.offscreenGraphics.fillRect(k, stripX << 4, this.tileSize, this.tileSize);
        } else {
          this.directBuf.drawPixels(this.tilePixels[tileId], false, 0, 16, k, stripX << 4, this.tileSize, this.tileSize, this.tileTransforms[tileIndex], 4444);
        }

        tileIndex += this.mapWidth;
      }
    }

    this.screenGraphics.setClip(0, 33, 176, 144);
    // The ring slot ringX holds map pixels that start one tile width before nextColumnX, so
    // this offset lines that slot up with the screen. The second draw, one buffer width further
    // left, covers the part that wrapped. With a 16-pixel tile at level start, 192 - 0 - 176 -
    // 16 gives 0.
    this.screenGraphics.drawImage(this.backBuffer, this.nextColumnX - this.scrollX - this.ringX - this.tileSize, 33 - this.cameraY, 0);
    this.screenGraphics.drawImage(this.backBuffer, this.nextColumnX - this.scrollX - this.ringX - this.tileSize - (this.ringColumns << 4), 33 - this.cameraY, 0);
  }

  /**
   * Paints synchronously; loadingPaint is true only during this forced repaint.
   */
  private final void showLoadProgress(int percent) {
    this.loadProgress = percent;
    this.loadingPaint = true;
    this.repaint();
    this.serviceRepaints();
    this.loadingPaint = false;
  }

  private final void drawLoadingScreen() {
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, 176, 208);
    this.screenGraphics.setColor(16777215);
    this.screenGraphics.drawRoundRect(36, 67, 104, 6, 5, 5);
    int barWidth = this.loadProgress * 100 / 100;
    this.screenGraphics.setColor(16711680);
    this.screenGraphics.fillRect(38, 69, barWidth, 4);
    this.screenGraphics.setColor(16777215);
    this.drawText("loading...", 88, 77, 4);
  }

  /**
   * Paints the screen chosen by shownState. The fade is applied last so it covers every screen.
   */
  private void renderScreen() {
    int[] clip;
    String[] missions;
    int barHeight;
    String missionTitle;
    int panelX;
    int panelY;
    switch (this.shownState) {
      case 0:
        this.screenGraphics.setClip(0, 0, 176, 208);
        if (this.logoImages[0] != null) {
          if (this.logoIndex == 2) {
            this.screenGraphics.setColor(0);
          } else {
            this.screenGraphics.setColor(16777215);
          }

          this.screenGraphics.fillRect(0, 0, 176, 208);
          this.screenGraphics.drawImage(this.logoImages[0], 176 - this.logoImages[0].getWidth() >> 1, 208 - this.logoImages[0].getHeight() >> 1, 0);
        }
        break;
      case 1:
        this.screenGraphics.setClip(0, 0, 176, 208);
        this.drawTitle(this.stateTimer);
        break;
      case 2:
        this.drawTitle(this.stateTimer);
        this.drawMenuCursor();
        break;
      case 3:
      case 7:
      case 12:
        clip = this.saveClip();
        this.screenGraphics.setClip(0, 33, 176, 144);
        // Attack flashes replace the map. With body 1, the area is black above 10 and
        // white on even counts above 18. With body 0, it is black on three of every four
        // counts.
        if (this.bombTimer > 10 && this.body == 1) {
          if (this.bombTimer > 18 && (this.bombTimer & 1) == 0) {
            this.screenGraphics.setColor(16777215);
          } else {
            this.screenGraphics.setColor(0);
          }

          this.bombFlash = true;
          this.screenGraphics.fillRect(0, 33, 176, 144);
        } else if (this.bombTimer > 0 && (this.bombTimer & 3) < 3 && this.body == 0) {
          this.screenGraphics.setColor(0);
          this.bombFlash = true;
          this.screenGraphics.fillRect(0, 33, 176, 144);
        } else {
          this.bombFlash = false;
          this.drawTiles();
        }

        this.drawGroup(1);
        if (this.shownState == 12) {
          this.drawBossParts();
        }

        this.drawGroup(9);
        this.drawGroup(2);
        this.drawGroup(6);
        this.drawGroup(3);
        this.drawGroup(8);
        // While invincibleTimer is positive the player blinks: hidden above 29, then shown only on
        // even counts.
        if (this.invincibleTimer > 0) {
          if (this.invincibleTimer <= 29 && (this.invincibleTimer & 1) == 0) {
            this.drawPlayer();
          }
        } else {
          this.drawPlayer();
        }

        this.drawGroup(5);
        this.drawGroup(4);
        this.restoreClip(clip);
        this.drawHud();
        if (this.shownState == 7) {
          panelX = 176 - this.images[12].getWidth() >> 1;
          panelY = (144 - this.images[12].getHeight() + 18 >> 1) + 33;
          this.drawImageRegion(this.images[12], 0, 18, this.images[12].getWidth(), this.images[12].getHeight() - 36, panelX, panelY + 18);
          this.drawImageRegion(this.images[12], 0, 90, this.images[12].getWidth(), 18, panelX, panelY);
          if ((this.frameCounter & 3) < 2) {
            this.screenGraphics.setColor(255);
          } else {
            this.screenGraphics.setColor(16777215);
          }

          if ((this.frameCounter & 3) < 2) {
            this.screenGraphics.drawLine(this.cursorOffsets[this.menuIndex << 2] + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] + panelY, this.cursorOffsets[this.menuIndex << 2] + 8 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] + panelY);
            this.screenGraphics.drawLine(this.cursorOffsets[this.menuIndex << 2] + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] + panelY, this.cursorOffsets[this.menuIndex << 2] + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] + 4 + panelY);
            this.screenGraphics.drawLine(this.cursorOffsets[(this.menuIndex << 2) + 2] + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] + panelY, this.cursorOffsets[(this.menuIndex << 2) + 2] - 8 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] + panelY);
            this.screenGraphics.drawLine(this.cursorOffsets[(this.menuIndex << 2) + 2] + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] + panelY, this.cursorOffsets[(this.menuIndex << 2) + 2] + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] - 4 + panelY);
          } else {
            this.screenGraphics.drawLine(this.cursorOffsets[this.menuIndex << 2] - 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] - 1 + panelY, this.cursorOffsets[this.menuIndex << 2] + 8 - 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] - 1 + panelY);
            this.screenGraphics.drawLine(this.cursorOffsets[this.menuIndex << 2] - 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] - 1 + panelY, this.cursorOffsets[this.menuIndex << 2] - 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 1] - 1 + 4 + panelY);
            this.screenGraphics.drawLine(this.cursorOffsets[(this.menuIndex << 2) + 2] + 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] + 1 + panelY, this.cursorOffsets[(this.menuIndex << 2) + 2] - 8 + 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] + 1 + panelY);
            this.screenGraphics.drawLine(this.cursorOffsets[(this.menuIndex << 2) + 2] + 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] + 1 + panelY, this.cursorOffsets[(this.menuIndex << 2) + 2] + 1 + panelX, this.cursorOffsets[(this.menuIndex << 2) + 3] - 4 + 1 + panelY);
          }
        }

        if (this.shownState == 3 && this.levelTicks <= 12) {
          this.screenGraphics.setClip(0, 0, 176, 208);
          this.screenGraphics.setColor(0);
          // The black bars open as levelTicks rises: 0 covers the whole 208-pixel height, and
          // 6 leaves bars of 52 pixels.
          barHeight = (12 - this.levelTicks) * 104 / 12;
          this.screenGraphics.fillRect(0, 0, 176, barHeight);
          this.screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
          this.screenGraphics.setColor(16777215);
          missions = new String[]{"1", "2", "3"};
          if (this.levelIndex == 3) {
            missionTitle = "Final Mission";
          } else {
            missionTitle = new StringBuffer("Mission ").append(missions[this.levelIndex]).toString();
          }

          this.drawText(missionTitle, 88, 64, 4);
          this.markDirty(-1);
        }
        break;
      case 6:
        if (this.confirmed) {
          this.screenGraphics.drawImage(this.images[16], 25 + (this.images[28].getWidth() + 2) * this.body, 50, 0);
          this.confirmed = false;
        }

        this.drawBodySelect();
        break;
      case 8:
        this.drawTextPanel("About", "CopyRight \nBluepeak Interactive ");
        break;
      case 9:
        this.drawTextPanel("Help", "With the development on the earth, resources are running out. People have united and stared to looking for new energy sources in the universe. In the year UC 01, rare nuclear resources was found on Mars. People began to build base on Mars. Emigration to Mars has also begun from then. On 15th, Feb, UC 45, immigrants on Mars announced their independence from the earth community. On 17th, Feb, UC 47, earth alliance declared war to Mars, which was called the First Universe War. Immigrants on Mars has built a fortress on one of the secondary planet of Mars. Earth alliance deployed their elites troop to infiltrate the fortress, preparing to launch a sudden strike.\n\nControls\uff1a\nleft soft key\uff1aGame Menu\uff1b\nkey up/2\uff1aUP\uff1b\nkey down/8\uff1aDOWN\uff1b\nkey left/4\uff1aLEFT\uff1b\nkey right/6\uff1aRIGHT\uff1b\nkey 5\uff1a\nBOMB\uff1b\nkey 9\uff1aChange Body\uff1b\nkey 3\uff1aChange Direction\uff08Robot\uff09\u3002");
        break;
      case 13:
        if (this.stateTimer <= 16) {
          // At stateTimer 16 the two 104-pixel bars meet and cover the screen.
          barHeight = 104 * this.stateTimer / 16;
          this.screenGraphics.setColor(0);
          this.screenGraphics.fillRect(0, 0, 176, barHeight);
          this.screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
        }
        break;
      case 14:
        this.drawCongratulations();
        break;
      case 16:
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        this.screenGraphics.setColor(16711680);
        this.drawText("Mission Failed", 88, 208 - this.fontHeight >> 1, 4);
        this.screenGraphics.drawImage(this.images[1], 1, 197, 0);
        break;
      case 19:
        this.drawOptionsMenu(false);
        break;
      case 20:
        this.drawOptionsMenu(true);
        break;
      default:
        break;
    }

    if (this.fadeState != FADE_IDLE) {
      this.updateFade();
    }

  }

  private void drawTextPanel(String title, String text) {
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, 176, 208);
    this.screenGraphics.setColor(16777215);
    this.screenGraphics.drawString(title, 176 - this.font.stringWidth(title) >> 1, 0, 0);
    this.screenGraphics.drawRect(0, 33, 175, 143);
    // scrollLine is the first visible line, scrolling the text inside the frame with a 4-pixel
    // margin.
    this.drawWrappedText(text, this.scrollLine, 4, 37, 168, 136);
    this.screenGraphics.drawImage(this.images[1], 1, 197, 0);
    this.screenGraphics.drawImage(this.images[2], 163, 197, 0);
  }
  
  public final void keyPressed(int keyCode) {
    this.heldKey = keyCode;
    switch (this.heldKey) {
      case -1:
      case 50:
        this.keyHeld[0] = true;
        break;

      case -2:
      case 56:
        this.keyHeld[1] = true;
        break;

      case -3:
      case 52:
        this.keyHeld[2] = true;
        break;

      case -4:
      case 54:
        this.keyHeld[3] = true;
        break;

    }
    this.lastKey = keyCode;
  }
  
  public final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -1:
      case 50:
        this.keyHeld[0] = false;
        break;

      case -2:
      case 56:
        this.keyHeld[1] = false;
        break;

      case -3:
      case 52:
        this.keyHeld[2] = false;
        break;

      case -4:
      case 54:
        this.keyHeld[3] = false;
        break;

    }
    this.keyWasReleased = true;
  }

  private void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
    final int[] clip = saveClip();
    this.screenGraphics.setClip(destX, destY, srcW, srcH);
    this.screenGraphics.drawImage(image, destX - srcX, destY - srcY, 0);
    restoreClip(clip);
  }

  /**
   * Assumes number >= 0. Digit d is taken from x = 8*d of the 8x10 strip in images[0], so digit 3
   * starts at x 24.
   */
  private void drawNumber(int number, int x, int y) {
    final String digits = Integer.toString(number);
    for (int i = 0; i < digits.length(); ++i) {
      final int digit = digits.charAt(i) - '0';
      this.drawImageRegion(this.images[0], 8 * digit, 0, 8, 10, x + 8 * i, y);
    }

  }

  private void setScore(int newScore) {
    if (newScore > 99999999) newScore = 99999999;
    final int oldScore = this.score;
    // every 100000 points grants an extra life
    if (newScore > this.score && oldScore / 100000 < newScore / 100000) {
      this.lives++;
      this.markDirty(2);
    }
    this.score = newScore;
    this.markDirty(0);
  }

  private void addScore(int amount) {
    // Each difficulty level adds 100: amount = 50 with difficulty 2 adds 250.
    this.setScore(this.score + amount + 100 * this.difficulty);
  }

  /**
   * A negative index marks every HUD field. Otherwise index must be a valid index into hudDirty.
   */
  private void markDirty(int index) {
    if (index < 0) for (index = 0; index < this.hudDirty.length; ++index) {
      this.hudDirty[index] = true;
    } else this.hudDirty[index] = true;
  }

  /**
   * Any dirty flag triggers the full frame redraw below, and the flag redrawAll then forces every field to
   * redraw too. Without a flag, only the timer bar (if healthChanged) and the energy bar (when
   * toggleCooldown >= 0) are refreshed. All six flags are cleared at the end, so hudDirty needs at
   * least 6 entries.
   */
  private void drawHud() {
    boolean redrawAll = false;

    for (int i = 0; i < 6; ++i) {
      if (this.hudDirty[i]) {
        this.screenGraphics.setClip(0, 0, 176, 208);
        this.screenGraphics.setColor(13500418);
        this.screenGraphics.fillRect(0, 0, 176, 33);
        this.screenGraphics.fillRect(0, 177, 176, 31);
        this.dg.drawImage(this.images[22], 176 - this.images[22].getWidth() + 35, 0, 0, 180);
        this.drawImageRegion(this.images[22], 35, 24, this.images[22].getWidth() - 35, this.images[22].getHeight() - 24, 0, 185);
        this.screenGraphics.setColor(0);
        this.screenGraphics.drawLine(0, 32, 176, 32);
        this.screenGraphics.drawLine(0, 177, 176, 177);
        this.screenGraphics.setColor(11184810);
        this.screenGraphics.fillRect(22, 0, 4, 16);
        this.screenGraphics.fillRect(26, 11, 58, 7);
        this.screenGraphics.fillRect(26, 7, 30, 3);
        this.screenGraphics.fillRect(51, 2, 3, 5);
        this.screenGraphics.drawRect(4, 5, 13, 13);
        this.screenGraphics.drawRect(120, 5, 53, 13);
        this.screenGraphics.drawRect(31, 194, 39, 7);
        this.screenGraphics.drawLine(0, 31, 176, 31);
        this.screenGraphics.drawLine(0, 178, 176, 178);
        this.screenGraphics.fillRect(11, 189, 3, 29);
        this.screenGraphics.fillRect(74, 189, 3, 29);
        this.screenGraphics.fillRect(159, 179, 4, 29);
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(23, 0, 2, 15);
        this.screenGraphics.drawLine(25, 14, 27, 14);
        this.screenGraphics.drawLine(25, 8, 54, 8);
        this.screenGraphics.drawLine(52, 2, 52, 7);
        this.screenGraphics.fillRect(5, 6, 12, 12);
        this.screenGraphics.fillRect(121, 6, 52, 12);
        this.screenGraphics.fillRect(17, 192, 10, 10);
        this.screenGraphics.fillRect(145, 189, 10, 10);
        this.screenGraphics.fillRect(27, 197, 5, 2);
        this.screenGraphics.fillRect(80, 192, 14, 10);
        this.screenGraphics.fillRect(94, 196, 6, 2);
        this.screenGraphics.fillRect(100, 193, 10, 7);
        this.screenGraphics.drawLine(12, 188, 12, 208);
        this.screenGraphics.drawLine(75, 189, 75, 208);
        this.screenGraphics.fillRect(160, 178, 2, 30);
        redrawAll = true;
        break;
      }
    }

    if (redrawAll || this.healthChanged) {
      this.drawEnergyBar(27, 12, 55, 5);
      this.healthChanged = false;
    }

    if (redrawAll || this.toggleCooldown >= 0) {
      this.drawTimerBar(32, 195, 38, 6);
    }

    if (redrawAll || this.hudDirty[0]) {
      this.drawNumber(this.score, 122, 8);
    }

    if (redrawAll || this.hudDirty[2]) {
      this.screenGraphics.setColor(16777215);
      this.drawNumber((this.lives > 9) ? 9 : this.lives, 7, 7);
    }

    if (redrawAll || this.hudDirty[1]) {
      this.drawNumber(this.bombs, 146, 189);
    }

    if (redrawAll || this.hudDirty[5]) {
      this.screenGraphics.setColor(16776960);
      this.screenGraphics.drawLine(101, 198, 107, 198);
      // powerLevel 0 shows one line, 1 shows two, and 2 or more shows three.
      if (0 < this.powerLevel) this.screenGraphics.drawLine(101, 196, 105, 196);
      if (1 < this.powerLevel) this.screenGraphics.drawLine(101, 194, 103, 194);
    }

    if (redrawAll || this.hudDirty[4]) {
      this.screenGraphics.drawImage(this.images[1], 1, 208 - this.images[1].getHeight(), 0);
      if (7 == this.shownState) this.screenGraphics.drawImage(this.images[2], 163, 208 - this.images[1].getHeight(), 0);
    }

    for (int i = 0; i < 6; ++i) {
      this.hudDirty[i] = false;
    }

  }

  private final void drawBodySelect() {
    try {
      this.screenGraphics.setClip(0, 0, 176, 208);
      this.screenGraphics.setColor(0);
      this.screenGraphics.fillRect(0, 0, 176, 208);

      // Ping-pongs through the three colours for this character: counter values 0-1 use the first, 2-3
      // and 6-7 the second, 4-5 the third.
      if ((this.frameCounter & 0x7) < 2) this.screenGraphics.setColor(this.previewColors[this.body * 3]);
      else if ((this.frameCounter & 0x7) < 4) this.screenGraphics.setColor(this.previewColors[this.body * 3 + 1]);
      else if ((this.frameCounter & 0x7) < 6) this.screenGraphics.setColor(this.previewColors[this.body * 3 + 2]);
      else this.screenGraphics.setColor(this.previewColors[this.body * 3 + 1]);

      for (int n = 0; n < 20; ++n) {
        this.screenGraphics.drawLine(0, n * 12, 176, n * 12);
        this.screenGraphics.drawLine(n * 12, 0, n * 12, 208);
      }

      int y = 0;
      for (int n = 0; n < 23; ++n) {
        try {
          this.screenGraphics.drawImage(this.images[15], 0, y, 0);
          this.drawTransformed(this.images[15], 176 - this.images[15].getWidth(), y + 20, 1);
          y += this.images[15].getHeight();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      for (int n = 0; n < 3; ++n) {
        this.screenGraphics.drawImage((this.body == n) ? this.images[26] : this.images[27], 25 + this.images[26].getWidth() * n, 73, 0);
      }

      this.screenGraphics.drawImage(this.images[34 + this.body], 25 + this.images[26].getWidth() * this.body + (this.images[26].getWidth() - this.images[34 + this.body].getWidth() >> 1), 73 + (this.images[26].getHeight() - this.images[34 + this.body].getHeight() >> 1), 0);
      for (int n = 0; n < 3; ++n) {
        this.screenGraphics.drawImage(this.images[25], 25 + this.images[25].getWidth() * n, 31, 0);
      }

      for (int n = 0; n < 3; ++n) {
        this.screenGraphics.drawImage((this.body == n) ? this.images[28 + (n << 1)] : this.images[29 + (n << 1)], 26 + (this.images[28].getWidth() + 2) * n, 36, 0);
      }

      this.screenGraphics.drawImage(this.images[24], 25, 68, 0);
      this.screenGraphics.drawImage(this.images[23], 9, 45, 0);
      this.drawTransformed(this.images[23], 151, 45, 1);
      this.screenGraphics.drawImage(this.images[17], 9, 84, 0);
      this.drawTransformed(this.images[17], 9, 84 + this.images[17].getHeight(), 2);
      this.drawTransformed(this.images[17], 159, 84, 1);
      this.drawTransformed(this.images[17], 159, 84 + this.images[17].getHeight(), 3);
      this.screenGraphics.drawImage(this.images[18], 17, 92, 0);
      this.drawTransformed(this.images[18], 17, 92 + this.images[18].getHeight(), 2);
      this.screenGraphics.drawImage(this.images[20], 32, 93, 0);
      this.drawTransformed(this.images[20], 32, 154, 2);
      this.screenGraphics.drawImage(this.images[21], 25, 102, 0);
      this.drawTransformed(this.images[21], 25, 102 + this.images[21].getHeight(), 2);
      this.drawTransformed(this.images[21], 25 + this.images[21].getWidth(), 102, 1);
      this.drawTransformed(this.images[21], 25 + this.images[21].getWidth(), 102 + this.images[21].getHeight(), 3);
      this.screenGraphics.drawImage(this.images[19], 121, 92, 0);
      this.screenGraphics.setColor(3323155);

      // Precedence gives (maxHealth - 8) * 2 lines, stacked 2 px apart upward from y 139. For maxHealth
      // 15, that is 14 lines.
      final int healthBar = this.maxHealth[this.body] - 8 << 1;
      for (int i = 0; i < healthBar; ++i) {
        this.screenGraphics.drawLine(134, 139 - (i << 1), 137, 139 - (i << 1));
      }

      this.screenGraphics.setColor(15358464);

      // This is (shotDamage + 2) * 2 lines; for shotDamage 3, that is 10.
      final int damageBar = this.shotDamage[this.body] + 2 << 1;
      for (int i = 0; i < damageBar; ++i) {
        this.screenGraphics.drawLine(143, 139 - (i << 1), 146, 139 - (i << 1));
      }

      this.screenGraphics.setColor(2524107);

      final int thirdBar = this.shotDamage[this.body] + 5;
      for (int i = 0; i < thirdBar; ++i) {
        this.screenGraphics.drawLine(151, 139 - (i << 1), 154, 139 - (i << 1));
      }

      // The frame alternates every 32 ticks: it uses character*2 for counter values below 15 and
      // character*2 + 1 otherwise.
      this.player.init((this.frameCounter & 0x1F) < 15 ? this.body << 1 : (this.body << 1) + 1, 88, 104, 0, 0, 1);
      this.player.setCenter(45, this.cameraY + 94);
      this.player.draw(this.screenGraphics, this.cameraY);
      final Sprite effect = this.spriteGroups[4][0];
      effect.init(this.sceneryBase + 1, 45, this.cameraY, 0, 0, 0);
      effect.setCenter(45, this.cameraY + 94);
      if ((this.frameCounter & 0x1F) >= 12 && (this.frameCounter & 0x1F) < 18) {
        effect.frame = (this.frameCounter & 0x1F) - 12;
        effect.draw(this.screenGraphics, this.cameraY);
      } else if ((this.frameCounter & 0x1F) >= 29 || (this.frameCounter & 0x1F) < 3) {
        if ((this.frameCounter & 0x1F) >= 29) {
          effect.frame = (this.frameCounter & 0x1F) - 29;
        } else {
          effect.frame = (this.frameCounter & 0x1F) + 3;
        }

        effect.draw(this.screenGraphics, this.cameraY);
      }

      final Sprite[] shots = this.spriteGroups[2];

      for (int slot = 0; slot < 6; ++slot) {
        shots[slot].init(this.bulletBase + this.previewFrames[this.body * 6 + slot], 0, 0, 0, 0, 1);
        // previewPositions holds 6 x,y pairs (12 ints) per character, and previewFrames holds 6 per
        // character. On odd ticks x shifts right by 8.
        shots[slot].setCenter(this.previewPositions[(slot << 1) + this.body * 12] + ((this.frameCounter & 0x1) << 3), this.previewPositions[(slot << 1) + 1 + this.body * 12]);
        if (1 == this.body) {
          if (slot == 5) shots[slot].state = 2;
          else if (slot == 3) shots[slot].state = 0;
        } else if (2 == this.body) {
          if (slot == 0) shots[slot].frame = 1;
          else if (slot == 3) {
            shots[slot].frame = 1;
            shots[slot].state = 2;
          } else if (slot == 4) {
            shots[slot].frame = 1;
            shots[slot].state = 2;
          } else if (slot == 5) shots[slot].state = 5;
          else shots[slot].state = 0;
        } else if (0 == this.body) {
          shots[slot].state = 0;
        }
        shots[slot].draw(this.screenGraphics, this.cameraY);
      }

      this.screenGraphics.drawImage(this.images[22], 0, 208 - this.images[22].getHeight(), 0);
      this.drawTransformed(this.images[22], 176 - this.images[22].getWidth(), 0, 3);
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Collects lastKey values until four are stored. The next call then compares the buffer with
   * each code in cheatCodes and returns the matching index, or -1. The buffer is emptied after every
   * full attempt, and also when key 42 (the star key) is pressed. lastKey is not cleared here.
   */
  private int checkCheatCode() {
    if (this.cheatProgress >= 4) {
      for (int code = 0; code < this.cheatCodes.length; ++code) {
        int k;
        for (k = 0; k < this.cheatCodes[code].length && this.cheatCodes[code][k] == this.cheatBuffer[k]; ++k) {}
        if (k >= this.cheatCodes[code].length) {
          this.cheatProgress = 0;
          return code;
        }
      }

      this.cheatProgress = 0;
      return -1;
    }

    if (0 != this.lastKey) {
      if (42 == this.lastKey) {
        this.cheatProgress = 0;
        return -1;
      }

      this.cheatBuffer[this.cheatProgress] = (short) this.lastKey;
      ++this.cheatProgress;
    }

    return -1;
  }

  private void resetCameraStep() {
    this.cameraStep = 0;
  }

  private void drawTimerBar(int x, int y, int width, int height) {
    // Fills (15 - toggleCooldown) / 15 of the inner width in 8.8 fixed point, where 3840 is 15 <<
    // 8. With width = 38, toggleCooldown 0 gives 36 px and toggleCooldown 5 gives 24 px. toggleCooldown
    // must stay within 0..15 to keep the fill inside the frame.
    final int fill = (15 - this.toggleCooldown << 8) * (width - 2 << 8) / 3840 >> 8;
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(x, y, width, height);
    this.screenGraphics.setColor(11141375);
    this.screenGraphics.fillRect(x + 1, y + 1, fill, height - 2);
    this.screenGraphics.setColor(16777215);
    this.screenGraphics.drawLine(x + 2, y + 2, x + fill, y + 2);
    this.screenGraphics.setColor(16755455);
    this.screenGraphics.drawLine(x + 2, y + 3, x + fill, y + 3);
  }

  private void drawEnergyBar(int x, int y, int width, int height) {
    // Fills energy / maxHealth[body] of the inner width in 4-bit fixed point. With width = 55 and a full
    // charge of 15, this gives 53 px. The top half of the inner height is yellow and the rest is
    // red; with height = 5, that is 1 row and 2 rows.
    final int fill = (this.player.frameCount << 4) * (width - 2 << 4) / (this.maxHealth[this.body] << 4) >> 4;
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(x, y, width, height);
    this.screenGraphics.setColor(16776960);
    this.screenGraphics.fillRect(x + 1, y + 1, fill, height - 2 >> 1);
    this.screenGraphics.setColor(16711680);
    this.screenGraphics.fillRect(x + 1, y + 1 + (height - 2 >> 1), fill, height - 2 - (height - 2 >> 1));
  }

  /**
   * Tiles are 16 px and rowStride is the row stride. Only the row is range-checked: worldY must lie
   * in 1..mapHeight*16-1. Callers keep x inside the map.
   */
  private boolean isSolid(int worldX, int worldY) {
    return worldY > 0 && worldY < this.mapHeight << 4 && this.solidTiles[(this.scrollX + worldX >> 4) + (worldY >> 4) * this.rowStride];
  }
  
  private static void alignToGrid(final Sprite sprite) {
    final int tileBottom = sprite.y + sprite.height >> 4 << 4;
    sprite.y = tileBottom + 16 - sprite.height;
  }
  
  private void steerSprite(final Sprite sprite) {
    if (sprite.getCenterX() < 88) sprite.x += this.nextRandomByte() >> 2;
    else sprite.x -= this.nextRandomByte() >> 2;
    if (sprite.getCenterY() < this.cameraY + 72) sprite.y += this.nextRandomByte() >> 2;
    else sprite.y -= this.nextRandomByte() >> 2;
    // Retries the random nudge while the sprite overlaps player or the offset test against the
    // visible band reports true.
    if (sprite.collidesWith(this.player) || sprite.isOffScreenWithOffset(this.cameraY, 144)) this.steerSprite(sprite);
  }
  
  private boolean isBlockedAhead(final Sprite sprite) {
    return (sprite.dx > 0 && this.isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
        || (sprite.dx < 0 && this.isSolid(sprite.x - 3, sprite.getCenterY()))
        || (sprite.dy > 0 && this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3))
        || (sprite.dy < 0 && this.isSolid(sprite.getCenterX(), sprite.y - 3));
  }
  
  private void turnAtWall(final Sprite sprite) {
    if (sprite.dx > 0) {
      sprite.dx = 0;
      if (!this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3)
          && (sprite.y + sprite.height + 19 > this.mapHeight || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 19) || !this.isSolid(sprite.x + sprite.width + 3, sprite.y + sprite.height + 19))
          && (sprite.y + sprite.height + 35 > this.mapHeight || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 35) || !this.isSolid(sprite.x + sprite.width + 3, sprite.y + sprite.height + 35))
          && (sprite.y < 3 || this.isSolid(sprite.getCenterX(), sprite.y - 3)))
        sprite.dy = 3;
      else sprite.dy = -3;
    } else if (sprite.dx < 0) {
      sprite.dx = 0;
      if (!this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3)
          && (sprite.y + sprite.height + 19 > this.mapHeight || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 19) || !this.isSolid(sprite.x - 3, sprite.y + sprite.height + 19))
          && (sprite.y + sprite.height + 35 > this.mapHeight || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 35) || !this.isSolid(sprite.x - 3, sprite.y + sprite.height + 35))
          && (sprite.y < 3 || this.isSolid(sprite.getCenterX(), sprite.y - 3)))
        sprite.dy = 3;
      else sprite.dy = -3;
    } else if (sprite.dy > 0) {
      sprite.dy = 0;
      if ((sprite.x < 3 || !this.isSolid(sprite.x - 3, sprite.getCenterY()))
          && (sprite.x < 19 || !this.isSolid(sprite.x - 19, sprite.getCenterY()) || !this.isSolid(sprite.x - 19, sprite.y + sprite.height + 3))
          && (sprite.x < 35 || !this.isSolid(sprite.x - 35, sprite.getCenterY()) || !this.isSolid(sprite.x - 35, sprite.y + sprite.height + 3))
          && this.isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
        sprite.dx = -3;
      else sprite.dx = 3;
    } else if (sprite.dy < 0) {
      sprite.dy = 0;
      if ((sprite.x < 3 || !this.isSolid(sprite.x - 3, sprite.getCenterY()))
          && (sprite.x < 19 || !this.isSolid(sprite.x - 19, sprite.getCenterY()) || !this.isSolid(sprite.x - 19, sprite.y - 3))
          && (sprite.x < 35 || !this.isSolid(sprite.x - 35, sprite.getCenterY()) || !this.isSolid(sprite.x - 35, sprite.y - 3))
          && this.isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
        sprite.dx = -3;
      else sprite.dx = 3;
    }
    if (this.isBlockedAhead(sprite)) this.turnAtWall(sprite);
  }

  private void clearShotSlot(Sprite sprite) {
    for (int slot = 0; slot < 3; ++slot) {
      if (sprite == this.backShotsOld[slot]) {
        this.backShotsOld[slot] = null;
        break;
      }
      if (sprite == this.frontShotsOld[slot]) {
        this.frontShotsOld[slot] = null;
        break;
      }
      if (sprite == this.backShotsMid[slot]) {
        this.backShotsMid[slot] = null;
        break;
      }
      if (sprite == this.frontShotsMid[slot]) {
        this.frontShotsMid[slot] = null;
        break;
      }
      if (sprite == this.backShotsNew[slot]) {
        this.backShotsNew[slot] = null;
        break;
      }
      if (sprite == this.frontShotsNew[slot]) {
        this.frontShotsNew[slot] = null;
        break;
      }
    }
  }

  private void dropBoss() {
    this.boss.y = 10;
    this.boss.x = this.scrollX + 176 + 4;

    while (!this.isBossSupported()) this.boss.y += 16;
  }


  private boolean isBossSupported() {
    return this.walkableTiles[(this.scrollX + this.boss.x + 11 >> 4) + (this.boss.y + 8 >> 4) * this.rowStride]
        && this.walkableTiles[(this.scrollX + this.boss.x + 11 >> 4) + (this.boss.y + 36 >> 4) * this.rowStride];
  }

  private boolean canMoveTo(int dir, int x, int y) {
    if (y <= 5 || y + (this.boss.height * 2) + 4 >= this.mapHeight << 4) return false;
    switch (dir) {
      case 0: { // left
        return this.walkableTiles[(this.scrollX + x >> 4) + (y + 10 >> 4) * this.rowStride]
            && this.walkableTiles[(this.scrollX + x >> 4) + (y + 32 >> 4) * this.rowStride];
      }
      case 1: { // right
        return this.walkableTiles[(this.scrollX + x + this.boss.width >> 4) + (y + 10 >> 4) * this.rowStride]
            && this.walkableTiles[(this.scrollX + x + this.boss.width >> 4) + (y + 32 >> 4) * this.rowStride];
      }
      case 2: { // up
        return this.walkableTiles[(this.scrollX + x + 11 >> 4) + (y >> 4) * this.rowStride]
            && this.walkableTiles[(this.scrollX + x + 42 >> 4) + (y >> 4) * this.rowStride];
      }
      case 3: { // down
        return this.walkableTiles[(this.scrollX + x + 11 >> 4) + (y + (this.boss.height * 2) >> 4) * this.rowStride]
            && this.walkableTiles[(this.scrollX + x + 42 >> 4) + (y + (this.boss.height * 2) >> 4) * this.rowStride];
      }
      default: {
        return false;
      }
    }
  }

  /**
   * Scans in 4 px steps over mapHeight-1 positions. A side of 1 tests the right side and anything
   * else tests the left. Axes other than 2 and 3 give false.
   */
  private boolean hasClearPath(int dir, int side) {
    switch (dir) {
      case 2: { // scan upwards
        if (side == 1) {
          for (int i = 0; i < this.mapHeight - 1; ++i) {
            if (this.canMoveTo(1, this.boss.x, this.boss.y - (i << 2))) return true;
          }
        } else {
          for (int i = 0; i < this.mapHeight - 1; ++i) {
            if (this.canMoveTo(0, this.boss.x, this.boss.y - (i << 2))) return true;
          }
        }
        break;
      }
      case 3: { // scan downwards
        if (side == 1) {
          for (int i = 0; i < this.mapHeight - 1; ++i) {
            if (this.canMoveTo(1, this.boss.x, this.boss.y + (i << 2))) return true;
          }
        } else {
          for (int i = 0; i < this.mapHeight - 1; ++i) {
            if (this.canMoveTo(0, this.boss.x, this.boss.y + (i << 2))) return true;
          }
        }
        break;
      }
    }
    return false;
  }

  private int indexOfBossPart(final Sprite sprite) {
    final Sprite[] parts = this.spriteGroups[BOSS_GROUP];
    // Only the first groupCounts[BOSS_GROUP] entries are live.
    for (int i = 0; i < this.groupCounts[BOSS_GROUP]; ++i) {
      if (sprite == parts[i]) return i;
    }
    return -1;
  }

  public final void paint(final Graphics g) {
    this.screenGraphics = g;
    this.dg = DirectUtils.getDirectGraphics(this.screenGraphics);
    g.setFont(this.font);
    if (this.loadingPaint) this.drawLoadingScreen();
    else this.renderScreen();
    this.dg = null;
    this.screenGraphics = null;
  }
  
  private static short packNibbles(final int rgb) {
    return (short) ((rgb & 0xF00000) >> 12 | (rgb & 0xF000) >> 8 | (rgb & 0xF0) >> 4 | (rgb & 0xF000) >> 16);
  }

  private final void loadResourceData() {
    try {
      this.resourceData = new byte[this.resourceNames.length][];
      final byte[] readBuffer = new byte[32768];
      for (int i = 0; i < this.resourceNames.length; ++i) {
        final InputStream stream = this.getClass().getResourceAsStream(this.resourceNames[i]);
        int length;
        int value;
        for (length = 0; (value = stream.read()) != -1; readBuffer[length++] = (byte) value) {
        }
        stream.close();
        System.arraycopy(readBuffer, 0, this.resourceData[i] = new byte[length], 0, length);
      }
    }
    catch (Exception ex) { return; }
  }

  public final void hideNotify() {
    for (int i = 0; i <= 3; ++i) {
      this.keyHeld[i] = false;
    }

    if (this.shownState == 3 || this.shownState == 12) {
      this.menuIndex = 0;
      this.pushState(7);
    }
  }

  private void drawText(final String text, int x, int y, final int anchor) {
    final int stringWidth = this.font.stringWidth(text);
    if ((anchor & 0x1) != 0x0) x -= stringWidth;
    else if ((anchor & 0x4) != 0x0) x -= stringWidth >> 1;
    if ((anchor & 0x2) != 0x0) y -= this.fontHeight - 1;
    else if ((anchor & 0x8) != 0x0) y -= (this.fontHeight >> 1) - 1;
    this.screenGraphics.drawString(text, x, y, 0);
  }
}
