import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static final int SPRITE_MAIN = 7;

    private static final int MODE_FIGHT = 1;
    private static final int MODE_VICTORY = 2;

    private int selection = 0;
    private final int[] frameIndices = {15, 14, 13};
    private boolean paused = false;
    private int pendingReset = 0;
    private int altMode = 0;
    private int initialValue = 9;
    private Image backBuffer;
    private int currentMode;
    private int currentState;
    private int deathCounter;
    private int levelIndex;
    private Random random;
    private int frameCount;
    public static short[] frameData;
    public static short[] frameOffsets;
    private short[][] mapLayers;
    public static short[][] spriteFrames;
    public static short[] tileData;
    private int difficulty;
    public static int[] paletteTable;
    public static int frameBase;
    public static int animBase;
    public static int baseSpriteCount;
    public static int animBase2;
    public static int cellSize;
    public static int baseOffset;
    private boolean needsRedraw;
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite ball;
    private boolean dirty;
    private int hitCooldown;
    private int spawnCooldown;
    private final int[] scoreTable;
    private int animIndex;
    private final int[] crawlerAnims;
    private final int[] enemySpeeds;
    private byte[] spawnTable;
    private short[] scoreValues;
    private final int[] bonusTypes;
    private int gameState;
    private final int[][] groupDefs;
    private final int[][] menuY;
    private int frameTicks;
    private int bossPhase;
    private int facing;
    private final int[] delays;
    private boolean animating;
    private Sprite[] linkedSprites;
    private Sprite[] linkedPartners;
    private int linkedCount;
    private final int[] scrollMode;
    private int mapHeight;
    private int scrollY;
    private int scrollSpeed;
    public static int[] spriteOffsets;
    private Sprite[] missileTargets;
    private boolean[] targeted;

    /**
     * Hovers within 44 pixels horizontally and 36 vertically of the player, fires every 64 ticks
     * and holds its place against the scrolling map.
     */
    private void updateChaser(Sprite sprite) {
        int ticks = sprite.getCounter(2);
        if (isBlocked(sprite)) {
            resolveBlock(sprite);
        }
        // keep a horizontal distance of about 44 pixels from the player
        if (sprite.getCenterX() > player.getCenterX() + 44) {
            sprite.dx = -3;
        } else if (sprite.getCenterX() >= player.getCenterX() - 44 && sprite.x >= 2) {
            // Inside the band it may stop on a random draw; otherwise it keeps its previous dx. It
            // never stops while x is below 2.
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
        // Blocking is checked again after the new velocity, so a direction chosen this frame is
        // resolved before moving.
        if (isBlocked(sprite)) {
            resolveBlock(sprite);
        }
        if (sprite.dx == 0) {
            sprite.frameCursor = 1;
        } else {
            sprite.frameCursor = 0;
        }
        if (sprite.dx < 0) {
            sprite.paletteIndex = 0;
        } else if (sprite.dx > 0) {
            sprite.paletteIndex = 1;
        }
        Sprite shot;
        // (ticks & 0x3f) == 0 fires on ticks 0, 64, 128 and so on. The shot type comes from
        // spawnTable by this sprite's kind.
        if ((ticks & 0x3f) == 0 && (shot = spawnEnemy(8, spawnTable[sprite.frameIndex - animBase], sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
            shot.paletteIndex = 0;
            shot.moveToward(player, 4);
            shot.setCounter(2, 0);
        }
        // Subtracting scrollSpeed before move() keeps the sprite fixed relative to the scrolling
        // map. The other updaters do the same.
        sprite.x -= scrollSpeed;
        sprite.move();
    }

    /**
     * Drifts until tick 15, then stops and flashes by tick parity: cursor 1 on even ticks, 2 on
     * odd ticks.
     */
    private void updateMine(Sprite sprite) {
        int ticks;
        if ((ticks = sprite.getCounter(2)) == 15) {
            sprite.dx = 0;
            sprite.dy = 0;
        }
        if (ticks > 15 && (ticks & 1) == 0) {
            sprite.frameCursor = 1;
        } else if (ticks > 15 && (ticks & 1) == 1) {
            sprite.frameCursor = 2;
        }
        // bursts into four shots when the player comes close or after a while
        if ((sprite.distanceTo(player) < 400 || ticks > 45) && sprite.frameCursor != 0) {
            // The frameCursor test above means it bursts only once flashing has begun. The draw
            // picks a plus-shaped burst at speed 4 or a diagonal one at 3.
            if (nextRandomByte() < 128) {
                spawnParticle(3, sprite.x, sprite.y, 4, 0);
                spawnParticle(3, sprite.x, sprite.y, -4, 0);
                spawnParticle(3, sprite.x, sprite.y, 0, 4);
                spawnParticle(3, sprite.x, sprite.y, 0, -4);
            } else {
                spawnParticle(3, sprite.x, sprite.y, 3, -3);
                spawnParticle(3, sprite.x, sprite.y, 3, 3);
                spawnParticle(3, sprite.x, sprite.y, -3, 3);
                spawnParticle(3, sprite.x, sprite.y, -3, -3);
            }
            // A zero frameCount makes updateEnemies score and remove the mine on its next pass.
            sprite.frameCount = 0;
            sprite.dx = 0;
            sprite.dy = 0;
        }
        sprite.x -= scrollSpeed;
        sprite.move();
    }

    /**
     * On hitting a wall it keeps its speed and takes one of four directions. Draws below 64, 128
     * and 192, or above, pick left, right, up or down.
     */
    private void updateWanderer(Sprite sprite) {
        if (isBlocked(sprite)) {
            int speed;
            if (sprite.dx != 0) {
                speed = Math.abs(sprite.dx);
            } else {
                speed = Math.abs(sprite.dy);
            }
            sprite.dx = 0;
            sprite.dy = 0;
            int rand;
            if ((rand = nextRandomByte()) < 64) {
                sprite.dx = -speed;
            } else if (rand < 128) {
                sprite.dx = speed;
            } else if (rand < 192) {
                sprite.dy = -speed;
            } else {
                sprite.dy = speed;
            }
        }
        sprite.x -= scrollSpeed;
        sprite.move();
        // animIndex is one field shared by all wanderers, so each wanderer updated in a frame
        // advances the same cycle through scoreTable.
        if (animIndex < scoreTable.length - 1) {
            animIndex++;
        } else {
            animIndex = 0;
        }
        sprite.frameCursor = scoreTable[animIndex];
        // Palette 1 shows only at cycle positions 2 and 5.
        if (animIndex != 2 && animIndex != 5) {
            sprite.paletteIndex = 0;
            return;
        }
        sprite.paletteIndex = 1;
    }

    /**
     * Counter 0 is the state. State 1 scrolls in until x drops below 127, then switches to state
     * 0, which aims and fires.
     */
    private void updateTurret(Sprite sprite) {
        int state = sprite.getCounter(0);
        int ticks = sprite.getCounter(2);
        switch (state) {
            case 0:
                sprite.x -= scrollSpeed;
                if ((ticks & 3) == 0) {
                    int angle = sprite.getAngleTo(player);
                    // crawlerAnims holds two entries per angle (cursor, palette). enemySpeeds
                    // holds four: particle type, palette, dx, dy.
                    sprite.frameCursor = crawlerAnims[angle << 1];
                    sprite.paletteIndex = crawlerAnims[(angle << 1) + 1];
                    Sprite shot;
                    // The aim is updated every 4 ticks, and a shot goes out every 16.
                    if ((ticks & 0xf) == 0
                            && (shot = spawnParticle(enemySpeeds[angle << 2], sprite.getCenterX(), sprite.getCenterY(), enemySpeeds[(angle << 2) + 2], enemySpeeds[(angle << 2) + 3])) != null) {
                        shot.paletteIndex = enemySpeeds[(angle << 2) + 1];
                        return;
                    }
                }
                break;
            case 1:
                sprite.x -= scrollSpeed;
                if (sprite.x < 127) {
                    sprite.frameCursor = 2;
                    sprite.setCounter(0, 0);
                    return;
                }
                if (sprite.x < 129) {
                    sprite.frameCursor = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counter-2 timeline: ticks 0-31 move left at 2, tick 32 stops, ticks 36, 40 and 44 spawn, and
     * tick 48 leaves right at 3.
     */
    private void updateLauncher(Sprite sprite) {
        int kind = sprite.getCounter(0);
        int ticks;
        if ((ticks = sprite.getCounter(2)) < 33) {
            if (ticks == 32) {
                sprite.paletteIndex = 1;
                sprite.dx = 0;
            } else {
                sprite.dx = -2;
            }
        } else if (ticks > 32 && ticks < 48 && (ticks & 3) == 0) {
            int rand = nextRandomByte();
            int speed;
            if (rand < 80) {
                speed = 2;
            } else if (rand < 160) {
                speed = 4;
            } else {
                speed = 7;
            }
            // Counter 0 selects whether the spawn is type 2 or type 8 from spawnTable.
            switch (kind) {
                case 0:
                    {
                        Sprite spawned;
                        if ((spawned = spawnEnemy(2, spawnTable[2], sprite.x, sprite.getCenterY(), speed, 3)) != null) {
                            spawned.setCounter(0, 0);
                            spawned.setCounter(2, 0);
                            spawned.setCounter(1, 0);
                            // The spawn's counter 3 gets ticks - 16, which is 20, 24 or 28.
                            spawned.setCounter(3, ticks - 16);
                            spawned.paletteIndex = 0;
                        }
                        break;
                    }
                case 1:
                    {
                        Sprite spawned;
                        if ((spawned = spawnEnemy(8, spawnTable[8], sprite.x, sprite.getCenterY(), speed, 3)) != null) {
                            spawned.setCounter(0, 0);
                            spawned.setCounter(2, 0);
                            spawned.setCounter(1, 0);
                            spawned.setCounter(3, ticks - 16);
                            spawned.paletteIndex = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (ticks == 48) {
            sprite.dx = 3;
        }
        sprite.animate();
        sprite.x -= scrollSpeed;
        sprite.move();
    }

    private void updateEnemies() {
        // Walks from the end, so removeSprite(1, i) on the current entry leaves the entries not
        // yet visited at their indices.
        for (int i = spriteCounts[1] - 1; i >= 0; i--) {
            Sprite enemy = spriteGroups[1][i];
            // contact with the player
            if (hitCooldown <= 0 && player.frameCount > 0 && spawnCooldown <= 0 && enemy.frameCount > 0 && spawnCooldown <= 0 && enemy.collidesWith(player)) {
                // These frame states take no contact damage. findNearestTarget skips the same
                // states for offsets 0, 3, 4, 5 and 6, so keep both lists in step. Each continue
                // also skips this enemy's update and its counter-2 tick for the frame.
                if (enemy.frameIndex == animBase && (enemy.frameCursor == 0 || enemy.frameCursor == 1)) {
                    handleContact(enemy);
                    continue;
                }
                if (enemy.frameIndex == animBase + 3 && enemy.frameCursor == 2 && enemy.x >= 127) {
                    enemy.x -= scrollSpeed;
                    continue;
                }
                if (enemy.frameIndex == animBase + 4 && (enemy.frameCursor == 2 || enemy.frameCursor == 3) && enemy.x >= 127) {
                    enemy.x -= scrollSpeed;
                    continue;
                }
                if (enemy.frameIndex == animBase + 5 && enemy.frameCursor == 3 && enemy.x >= 127 || enemy.frameIndex == animBase + 6 && enemy.frameCursor == 2 && enemy.x >= 127) {
                    continue;
                }
                if (enemy.frameIndex == animBase + 11 && enemy.frameCursor < 2 && enemy.x >= 127) {
                    enemy.x -= scrollSpeed;
                    continue;
                }
                // frameCount serves as hit points for the player and for enemies. Each contact
                // costs one point.
                player.frameCount--;
                spawnEffect(2, player.getCenterX(), player.getCenterY(), 0, 0);
                // Offsets 3 and 4 pass the hit to every partner linked to them instead of losing a
                // point themselves.
                if (enemy.frameCount > 0 && (enemy.frameIndex == animBase + 3 || enemy.frameIndex == animBase + 4)) {
                    for (int j = 0; j < linkedCount; j++) {
                        if (linkedSprites[j] == enemy) {
                            linkedPartners[j].frameCount--;
                        }
                    }
                } else {
                    enemy.frameCount--;
                }
                paused = true;
            }
            try {
                if (enemy.frameCount <= 0) {
                    // Missiles aimed at this enemy are turned toward the player instead.
                    if (targeted[i]) {
                        for (int j = 0; j < spriteCounts[8]; j++) {
                            if (missileTargets[j] == enemy) {
                                missileTargets[j] = player;
                            }
                        }
                    }
                    targeted[i] = false;
                    // When a partner (offset 5 or 6) dies, its link slot is cleared and its
                    // owner's frameCount is zeroed, so the owner dies on its own pass.
                    if (enemy.frameIndex == animBase + 6 || enemy.frameIndex == animBase + 5) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (linkedPartners[j] == enemy) {
                                linkedPartners[j] = null;
                                linkedSprites[j].frameCount = 0;
                                break;
                            }
                        }
                    } else if (enemy.frameIndex == animBase + 3 || enemy.frameIndex == animBase + 4) {
                        // When an owner (offset 3 or 4) dies, the last pair is moved into its
                        // slot, so pair order is not kept.
                        for (int j = 0; j < linkedCount; j++) {
                            if (linkedSprites[j] == enemy) {
                                linkedCount--;
                                linkedSprites[j] = linkedSprites[linkedCount];
                                linkedPartners[j] = linkedPartners[linkedCount];
                                break;
                            }
                        }
                    }
                    addScore(scoreValues[enemy.frameIndex - animBase]);
                    spawnEffect(0, enemy.getCenterX(), enemy.getCenterY(), 0, 0);
                    int bonus;
                    // A counter-4 value above 1 selects bonusTypes[bonus - 2]. The drop threshold
                    // is (3 - difficulty) * 90: 270 at difficulty 0, 180 at 1, 90 at 2.
                    if ((bonus = enemy.getCounter(4)) > 1 && nextRandomByte() < (3 - difficulty) * 90) {
                        spawnBonus(bonusTypes[bonus - 2], enemy.getCenterX(), enemy.getCenterY(), 0, 0);
                    }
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
                if (((flags = enemy.getCounter(1)) & 0x8000) != 0) {
                    enemy.move();
                    // A sprite has entered once its box overlaps the area 176 pixels wide and
                    // mapHeight << 4 tall. Until then it moves without scroll compensation, and it
                    // is dropped if still outside after 64 ticks.
                    if (enemy.x < 176 && enemy.x >= -enemy.width && enemy.y < mapHeight << 4 && enemy.y >= -enemy.height) {
                        enemy.setCounter(1, flags & ~0x8000);
                    } else if (enemy.getCounter(2) >= 64) {
                        removeSprite(1, i);
                        continue;
                    }
                } else {
                    if (enemy.isOutside(mapHeight << 4)) {
                        // An owner leaving the map also zeroes its partner, and its pair is
                        // removed with the same swap as on death.
                        if (enemy.frameIndex == animBase + 3 || enemy.frameIndex == animBase + 4) {
                            for (int j = 0; j < linkedCount; j++) {
                                if (enemy == linkedSprites[j]) {
                                    if (linkedPartners[j] != null) {
                                        linkedPartners[j].frameCount = 0;
                                    }
                                    linkedCount--;
                                    linkedSprites[j] = linkedSprites[linkedCount];
                                    linkedPartners[j] = linkedPartners[linkedCount];
                                    break;
                                }
                            }
                        }
                        removeSprite(1, i);
                        continue;
                    }
                    // Kinds 5 and 6 have no update of their own.
                    switch (enemy.frameIndex - animBase) {
                        case 0:
                            updateKind0(enemy);
                            break;
                        case 1:
                            updateKind1(enemy);
                            break;
                        case 2:
                            updateKind2(enemy);
                            break;
                        case 3:
                            updateKind3(enemy);
                            break;
                        case 4:
                            updateKind4(enemy);
                            break;
                        case 7:
                            updateChaser(enemy);
                            break;
                        case 8:
                            updateMine(enemy);
                            break;
                        case 9:
                            updateWanderer(enemy);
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
            enemy.incrementCounter(2);
        }
    }

    /**
     * Picks the nearest hittable enemy still on the map and marks it in targeted. Falls back to
     * the player when none qualifies.
     */
    private Sprite findNearestTarget(Sprite sprite) {
        int nearest = 65535;
        int nearestIndex = 22;
        Sprite target = null;
        for (int i = 0; i < spriteCounts[1]; i++) {
            Sprite enemy;
            int distance;
            if (((enemy = spriteGroups[1][i]).frameIndex != animBase || enemy.frameCursor != 0 && enemy.frameCursor != 1) && (enemy.frameIndex != animBase + 3 || enemy.frameCursor != 2)
                    && (enemy.frameIndex != animBase + 4 || enemy.frameCursor != 2 && enemy.frameCursor != 3) && (enemy.frameIndex != animBase + 5 || enemy.frameCursor != 3)
                    && (enemy.frameIndex != animBase + 6 || enemy.frameCursor != 2) && !enemy.isOutside(mapHeight << 4) && (distance = sprite.distanceTo(enemy)) < nearest) {
                nearest = distance;
                target = enemy;
                nearestIndex = i;
            }
        }
        if (target == null) {
            target = player;
        } else {
            targeted[nearestIndex] = true;
        }
        return target;
    }

    /**
     * Empties group 7, then refills it from groupDefs and menuY for this level's scrollMode.
     */
    private void loadStage(int state) {
        gameState = state;
        spriteCounts[SPRITE_MAIN] = 0;
        for (int j = 0; j < groupDefs[scrollMode[levelIndex]].length; j++) {
            addMenuItem(groupDefs[scrollMode[levelIndex]][j], menuY[scrollMode[levelIndex]][j]);
        }

        if (scrollMode[levelIndex] == 1) {
            spriteGroups[SPRITE_MAIN][1].paletteIndex = 2;
            dropCursor();
            currentState = 12;
        } else if (scrollMode[levelIndex] == 2) {
            spriteGroups[SPRITE_MAIN][1].paletteIndex = 2;
            spriteGroups[SPRITE_MAIN][2].paletteIndex = 2;
            spriteGroups[SPRITE_MAIN][4].frameCursor = 1;
        }
        // In scrollMode 1 the ball is not placed. Otherwise it starts at x 240, past the 176-pixel
        // width.
        if(scrollMode[levelIndex] != 1)
        ball.setCenter(240, scrollY + 72);
        frameTicks = 0;
    }

    private void addMenuItem(int i, int j) {
        // The last argument becomes frameCount. Positive values grow by 5 per difficulty step, so
        // 20 becomes 30 at difficulty 2; zero and negative values pass unchanged.
        spriteGroups[SPRITE_MAIN][spriteCounts[SPRITE_MAIN]].setup(baseSpriteCount + i, 0, 0, 0, 0, j <= 0 ?  j :j + difficulty * 5);
        spriteGroups[SPRITE_MAIN][spriteCounts[SPRITE_MAIN]].paletteIndex = 0;
        spriteCounts[SPRITE_MAIN]++;
    }

    private void damageMain(int i, int damage) {
        Sprite asprite[] = spriteGroups[SPRITE_MAIN];
        Sprite sprite = asprite[i];
        // A negative frameCount takes no damage; -1 marks a destroyed part.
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
        sprite.frameCount = -1;
        // Parts 1 to 3 switch to the frame four further on once destroyed and keep -1.
        if (i > 0 && i < 4) {
            sprite.setup(sprite.frameIndex + 4, sprite.getCenterX(), sprite.getCenterY(), 0, 0, -1);
            sprite.frameCursor = 0;
        }
        // gameState becomes 5 only when every group-7 entry reads -1. The first live entry ends
        // the check.
        for (int j = 0; j < spriteCounts[SPRITE_MAIN]; j++) {
            if (asprite[j].frameCount == -1) {
                if (j != spriteCounts[SPRITE_MAIN] - 1) {
                    continue;
                }
                gameState = 5;
                break;
            }
            break;
        }

    }

    private void damageSecondary(int i, int damage) {
        Sprite[] asprite = spriteGroups[SPRITE_MAIN];
        Sprite sprite = null;
        // A hit on part 4 lands on part 3 while part 3 lives.
        if (i == 4) {
            if (asprite[3].frameCount > 0) {
                i = 3;
            }
        }
        sprite = asprite[i];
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
        // In this mode a destroyed part reads 0, not -1, and destroying part 3 also zeroes part 4.
        if (sprite.frameCount < 0) {
            sprite.frameCount = 0;
        }
        if (i == 3) {
            asprite[4].frameCount = 0;
            spawnEffect(0, asprite[4].getCenterX(), asprite[4].getCenterY(), 0, 0);
        }
        // Only entries from index 3 on count here. If all of them read 0, gameState becomes 5.
        for (int j = 3; j < spriteCounts[SPRITE_MAIN]; j++) {
            if (asprite[j].frameCount == 0) {
                if (j != spriteCounts[SPRITE_MAIN] - 1) {
                    continue;
                }
                gameState = 5;
                break;
            }
            break;
        }

    }

    private void damageBoss(int i, int damage) {
        Sprite[] asprite = spriteGroups[SPRITE_MAIN];
        Sprite sprite = null;
        // Hits on part 0 go to part 5, then 6, then 4, as long as any of those lives.
        if (i == 0) {
            if (asprite[4].frameCount > 0 || asprite[5].frameCount > 0 || asprite[6].frameCount > 0) {
                if (asprite[5].frameCount > 0) {
                    i = 5;
                } else if (asprite[6].frameCount > 0) {
                    i = 6;
                } else {
                    i = 4;
                }
            }
        }
        sprite = asprite[i];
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
        if (sprite.frameCount < 0) {
            sprite.frameCount = 0;
        }
        if (i == 1) {
            asprite[7].frameCount = 0;
            spawnEffect(0, asprite[7].getCenterX(), asprite[7].getCenterY(), 0, 0);
        } else if (i == 0) {
            asprite[0].frameCount = -1;
            gameState = 5;
        }
       
        // While gameState is MODE_FIGHT, losing part 1 or 2 stops the animation, and losing both
        // sets MODE_VICTORY.
        if (gameState == 1) {
            if (sprite == asprite[1] || sprite == asprite[2]) {
                animating = false;
            }
            if (asprite[1].frameCount == 0 && asprite[2].frameCount == 0) {
                gameState = MODE_VICTORY;
            }
        }        
    }

    /**
     * The damage rules follow scrollMode. Values other than 0, 1 and 2 ignore the hit.
     */
    private void damageSlot(int i, int damage) {
        if (scrollMode[levelIndex] == 0) {
            damageMain(i, damage);
            return;
        }
        if (scrollMode[levelIndex] == 1) {
            damageSecondary(i, damage);
            return;
        }
        if (scrollMode[levelIndex] == MODE_VICTORY) {
            damageBoss(i, damage);
            return;
        } else {
            return;
        }
    }

    private void updateState2() {
        if (gameState == MODE_FIGHT) {
            ball.move();
            // When the ball's frameCount is -1 it wanders at random. Draws of 120 or more keep its
            // current velocity.
            if (ball.frameCount == -1) {
                int rand = nextRandomByte();
                if (rand < 6) {
                    ball.dx = -2;
                } else if (rand < 12) {
                    ball.dx = 2;
                } else if (rand < 20) {
                    ball.dx = 0;
                    ball.dy = 3;
                } else if (rand < 28) {
                    ball.dx = 0;
                    ball.dy = -3;
                } else if (rand < 120) {
                    ball.dx = 0;
                    ball.dy = 0;
                }
                // Then it steers back: down if it is above the player on a low draw, up if it
                // reaches the map bottom or sinks well below the player.
                if (ball.y < player.y && rand < 16) {
                    ball.dy = 3;
                } else {
                    if ((ball.y + ball.height >= mapHeight << 4) || (ball.getCenterY() - ball.height) > player.getCenterY()) {
                        ball.dy = -2;
                    }
                }
                
            }
            // After 200 ticks, phase 0 drives the ball fully off the left edge, then switches to
            // phase 1 and sets palette 1 on the first five parts. In phase 1 the ball turns right
            // again near x 10.
            if (frameTicks >= 200) {
                if (bossPhase == 0) {
                    if (ball.x + ball.width < -5) {
                        bossPhase = 1;
                        for (int j = 0; j < 5; j++) {
                            spriteGroups[SPRITE_MAIN][j].paletteIndex = 1;
                        }
                    } else {
                        ball.dx = -3;
                    }
                } else if (ball.x < 10) {
                    ball.dx = 3;
                }
            }
            spawnAttacks();
            // The center x is held at or below 176, or at or below 88 in phase 1.
            if (ball.getCenterX() > 176) {
                ball.x = 176 - (ball.width >> 1);
            } else if (bossPhase == 1 && ball.getCenterX() > (88)) {
                ball.x = (88) - (ball.width >> 1);
            }
            if (ball.y < 0) {
                ball.y = 0;
            } else if (ball.getCenterY() > mapHeight << 4) {
                ball.y = (mapHeight << 4) - (ball.height >> 1);
            }
        } else if (gameState == 5) {
            needsRedraw = false;
            // A pending reset rebuilds the player from selection << 1 at its current position and
            // speed.
            if (pendingReset == 1) {
                altMode = 0;
                pendingReset = 0;
                player.setup(selection << 1, player.getCenterX(), player.getCenterY(), player.dx, player.dy, player.frameCount);
                player.paletteIndex = 0;
                spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
            }
            spriteCounts[2] = 0;
            // In state 5 the ball falls 6 pixels per frame with explosions. Once it leaves the
            // map, gameState becomes 8.
            ball.dy = 6;
            ball.dx = 0;
            ball.move();
            spawnAttacks();
            if (ball.isOutside(mapHeight << 4)) {
                gameState = 8;
                deathCounter = 0;
            } else {
                // In Java, nextInt() % 12 keeps the dividend's sign, so the jitter spans -11 to 11
                // pixels.
                spawnEffect(
                        0,
                        ball.getCenterX()
                        + random.nextInt() % 12,
                        ball.getCenterY()
                        + random.nextInt() % 12, 0, 6);
            }
        }
        // frameTicks advances in every state.
        frameTicks++;
    }

    /**
     * Places parts 1 onward relative to the ball, reading two delays entries per part. When facing
     * is not 0, it reads the second set starting at index 16.
     */
    private void updateLinkedSprites() {
        Sprite[] asprite = spriteGroups[SPRITE_MAIN];
        if (facing == 0) {
            for (int i = 0; i < spriteCounts[SPRITE_MAIN] - 1; i++) {
                asprite[i + 1].x = ball.x + delays[i << 1];
                asprite[i + 1].y = ball.y + delays[(i << 1) + 1];
            }
        } else {
            for (int j = 0; j < spriteCounts[SPRITE_MAIN] - 1; j++) {
                asprite[j + 1].x = ball.x + delays[(j << 1) + 16];
                asprite[j + 1].y = ball.y + delays[(j << 1) + 17];
            }
        }
        if (gameState == MODE_FIGHT) {
            // A 64-frame cycle. Positions are reset from delays above, so these shifts are
            // offsets, not running totals. Parts 3 and 4 slide out 1 to 6 pixels over frames 9-15
            // and back over 16-21, and again over frames 41-53. dirty is true from frame 15 until
            // frame 47.
            switch (frameCount & 0x3f) {
                default:
                    break;

                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                    asprite[3].x += facing == 0 ? (frameCount & 0x3f) - 8 : 8 - (frameCount & 0x3f);
                    asprite[4].x += facing == 0 ? (frameCount & 0x3f) - 8 : 8 - (frameCount & 0x3f);
                    break;

                case 12: // '\f'
                case 13: // '\r'
                case 14: // '\016'
                    asprite[3].x += facing == 0 ? (frameCount & 0x3f) - 8 : 8 - (frameCount & 0x3f);
                    asprite[4].x += facing == 0 ? (frameCount & 0x3f) - 8 : 8 - (frameCount & 0x3f);
                    break;

                case 15: // '\017'
                    dirty = true;
                    asprite[3].x += facing == 0 ? 6 : -6;
                    asprite[4].x += facing == 0 ? 6 : -6;
                    break;

                case 16: // '\020'
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                case 20: // '\024'
                case 21: // '\025'
                    asprite[3].x += facing == 0 ? 22 - (frameCount & 0x3f) : (frameCount & 0x3f) - 22;
                    asprite[4].x += facing == 0 ? 22 - (frameCount & 0x3f) : (frameCount & 0x3f) - 22;
                    break;

                // Part 3 shows cursor 1 from frame 24 to 36, covering the shots at frames 26-35.
                case 24: // '\030'
                    asprite[3].frameCursor = 1;
                    break;

                case 37: // '%'
                    asprite[3].frameCursor = 0;
                    break;

                case 41: // ')'
                case 42: // '*'
                case 43: // '+'
                case 44: // ','
                case 45: // '-'
                case 46: // '.'
                    asprite[3].x += facing == 0 ? (frameCount & 0x3f) - 40 : 40 - (frameCount & 0x3f);
                    asprite[4].x += facing == 0 ? (frameCount & 0x3f) - 40 : 40 - (frameCount & 0x3f);
                    break;

                case 47: // '/'
                    dirty = false;
                    asprite[3].x += facing == 0 ? 6 : -6;
                    asprite[4].x += facing == 0 ? 6 : -6;
                    break;

                case 48: // '0'
                case 49: // '1'
                case 50: // '2'
                case 51: // '3'
                case 52: // '4'
                case 53: // '5'
                    asprite[3].x += facing == 0 ? 54 - (frameCount & 0x3f) : (frameCount & 0x3f) - 54;
                    asprite[4].x += facing == 0 ? 54 - (frameCount & 0x3f) : (frameCount & 0x3f) - 54;
                    break;
            }
            // The shot type alternates between 16 and 17 with the parity of ball.x. It leaves from
            // the edge of part 3 chosen by facing.
            if ((frameCount & 0x3f) > 25 && (frameCount & 0x3f) < 36 && nextRandomByte() < 50) {
                Sprite sprite1 = spawnParticle((ball.x & 1) != 0 ? 17 : 16, asprite[3].x + (facing == 0 ? 0 : asprite[3].width), asprite[3].getCenterY(), 0, 0);
                if (sprite1 != null) {
                    sprite1.moveToward(player, 4);
                }
            }
            // the gun parts aim at the player and fire now and then
            if ((frameCount & 3) == 0) {
                for (int i1 = 5; i1 < 9; i1++) {
                    if (asprite[i1].frameCount > 0) {
                        // Angles run clockwise from straight up: 0 fires up, 3 right, 6 down and 9
                        // left, and the pairs in between fire diagonally. Only living parts 5-8
                        // aim.
                        switch (asprite[i1].getAngleTo(player)) {
                            case 0: // '\0'
                                asprite[i1].frameCursor = 0;
                                asprite[i1].paletteIndex = 5;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), 0, -4);
                                }
                                break;

                            case 1: // '\001'
                            case 2: // '\002'
                                asprite[i1].frameCursor = 1;
                                asprite[i1].paletteIndex = 1;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), 3, -3);
                                }
                                break;

                            case 3: // '\003'
                                asprite[i1].frameCursor = 0;
                                asprite[i1].paletteIndex = 1;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), 4, 0);
                                }
                                break;

                            case 4: // '\004'
                            case 5: // '\005'
                                asprite[i1].frameCursor = 1;
                                asprite[i1].paletteIndex = 3;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), 3, 3);
                                }
                                break;

                            case 6: // '\006'
                                asprite[i1].frameCursor = 0;
                                asprite[i1].paletteIndex = 6;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), 0, 4);
                                }
                                break;

                            case 7: // '\007'
                            case 8: // '\b'
                                asprite[i1].frameCursor = 1;
                                asprite[i1].paletteIndex = 2;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), -3, 3);
                                }
                                break;

                            case 9: // '\t'
                                asprite[i1].frameCursor = 0;
                                asprite[i1].paletteIndex = 0;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), -4, 0);
                                }
                                break;

                            case 10: // '\n'
                            case 11: // '\013'
                                asprite[i1].frameCursor = 1;
                                asprite[i1].paletteIndex = 0;
                                if (nextRandomByte() < 35) {
                                    spawnParticle(3, asprite[i1].getCenterX(), asprite[i1].getCenterY(), -3, -3);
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
}
