import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    private int character = 0;
    private final int[] maxHealth = {15, 14, 13};
    private final int[] bulletPower = {3, 4, 5};
    private boolean hitWall = false;
    private int toggleCooldown = 0;
    private int fireMode = 0;
    private int backFire = 0;
    private final int[] initialCounts = {1};
    private boolean[] dirKeys = new boolean[4];
    private int state;
    private int lastState;
    private int heldKey;
    private int pressedKey;
    private int tick;
    public static short[] spriteWidths;
    public static short[] spriteHeights;
    public static short[][] spriteFrames;
    public static short[] frameOffsets;
    public static int[] frameTable;
    public static int playerBase;
    public static int enemyBase;
    public static int miscBase;
    public static int sceneryBase;
    public static int bulletBase;
    public static int itemBase;
    private boolean controllable;
    private Sprite[][] pools;
    private int[] poolCounts;
    private Sprite player;
    private int bombs;
    private int bombTimer;
    private int invincibleTimer;
    private int deathTimer;
    private Sprite[] backShotsNew;
    private Sprite[] backShotsMid;
    private Sprite[] backShotsOld;
    private Sprite[] frontShotsNew;
    private Sprite[] frontShotsMid;
    private Sprite[] frontShotsOld;
    private final int[] bombDurations;
    private final int[] bombEffects;
    private final int[] fireMasks;
    private final byte[][] spreadPatterns;
    private final byte[][] laserPatterns;
    private final int[] directions;
    private Sprite bombCore;
    private final int[] burstPattern;
    private int powerLevel;
    private int phase;
    private Sprite[] linkedSprites;
    private Sprite[] linkedOwners;
    private int linkCount;
    private int mapRows;
    private int scrollY;
    private int scrollSpeed;
    private int menuIndex;
    private Sprite[] attachedSprites;
    private int[] attachedOffsets;
    private int lives;
    private boolean infiniteLives;
    private boolean infiniteBombs;

    private Sprite spawnGate(int type, int x, int y, int dx, int dy) {
        // At most 2 gates; returns null when full.
        if (poolCounts[9] < 2) {
            Sprite gate;
            (gate = pools[9][poolCounts[9]]).init(sceneryBase + type, x, y, dx, dy, 0);
            gate.setTarget(x, y);
            gate.reset();
            poolCounts[9]++;
            return gate;
        }
        System.out.println("out of gate");
        return null;
    }

    private Sprite spawnEffect(int type, Sprite source) {
        return spawnEffect(type, source.getCenterX(), source.getCenterY(), source.dx, source.dy);
    }

    private void spawnTreasure(int type, int x, int y, int dx, int dy) {
        if (poolCounts[5] < 7) {
            // Type here is 1-based, while updateTreasures reads kind = type - itemBase from 0.
            pools[5][poolCounts[5]].init(type + itemBase - 1, x, y, dx, dy, 0);
            poolCounts[5]++;
            return;
        }
        System.out.println("out of treasure");
    }

    private void updatePlayer() {
        // Game over: counts down, then moves to state 18 if in state 12 or to 17 otherwise, and
        // re-arms the timer for 18 ticks.
        if (player.health <= -10000) {
            deathTimer--;
            if (deathTimer <= 0) {
                deathTimer = 18;
                if (state == 12) {
                    state = 18;
                } else {
                    state = 17;
                }
                lastState = state;
            }
            return;
        }
        // Counts down but never stays below zero.
        if (toggleCooldown >= 0) {
            toggleCooldown--;
            if (toggleCooldown < 0) {
                toggleCooldown = 0;
            }
        }
        // touching a wall hurts and pushes the player away from it
        if (controllable && invincibleTimer <= 0) {
            // Probes top centre, right middle, bottom centre and left middle in that order. Only
            // the first blocked point is handled per tick, and each 5 px push is skipped if it
            // would leave the map or the 176 px screen.
            if (isBlocked(player.x + (player.width >> 1), player.y)) {
                spawnEffect(2, player.x + (player.width >> 1), player.y, 0, 0);
                player.health--;
                // mapRows << 4 is the map height in pixels, at 16 per row.
                if (player.y + player.height + 5 < mapRows << 4) {
                    player.y += 5;
                }
                hitWall = true;
            } else if (isBlocked(player.x + player.width, player.y + (player.height >> 1))) {
                spawnEffect(2, player.x + player.width, player.y + (player.height >> 1), 0, 0);
                player.health--;
                if (player.x >= 5) {
                    player.x -= 5;
                }
                hitWall = true;
            } else if (isBlocked(player.x + (player.width >> 1), player.y + player.height)) {
                spawnEffect(2, player.x + (player.width >> 1), player.y + player.height, 0, 0);
                player.health--;
                if (player.y >= 5) {
                    player.y -= 5;
                }
                hitWall = true;
            } else if (isBlocked(player.x, player.y + (player.height >> 1))) {
                spawnEffect(2, player.x, player.y + (player.height >> 1), 0, 0);
                player.health--;
                if (player.x + player.width + 5 <= 176) {
                    player.x += 5;
                }
                hitWall = true;
            }
        }
        // Boss contact costs at most one health per tick and is ignored while a bomb runs. The
        // boss itself is hit only while its health is positive.
        if (state == 12 && bombTimer <= 0) {
            for (int idx = poolCounts[7] - 1; idx >= 0; idx--) {
                if (pools[7][idx].health != 0 && pools[7][idx].collidesWith(player)) {
                    player.health--;
                    if (pools[7][idx].health > 0) {
                        hitBoss(idx, 1);
                    }
                    break;
                }
            }
        }
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        if (player.health <= 0) {
            player.health = 1;
            spawnEffect(0, player.getCenterX(), player.getCenterY(), 0, 0);
            if (lives <= 0) {
                // -10000 marks game over. The check at the top of this method then runs the death
                // countdown instead of normal play.
                player.health = -10000;
                controllable = false;
                player.x = -40;
                // Shift binds looser than addition, so this is (scrollY + 144) / 2. With scrollY
                // 100 the player is parked at y 122.
                player.y = scrollY + 144 >> 1;
                deathTimer = 24;
                onGameOver();
                return;
            }
            // With infinite lives the player still respawns, but no life is spent.
            if (!infiniteLives) {
                lives--;
                refreshHud(2);
            }
            // Respawn resets bombs to 3, power to 0 and fire mode to 0, and grants 35 invincible
            // ticks. The player then heads for x 8 at the middle of the 144 px view.
            bombs = 3;
            powerLevel = 0;
            invincibleTimer = 35;
            fireMode = 0;
            player.init((character << 1) + playerBase, player.getCenterX(), player.getCenterY(), player.dx, player.dy,
                    maxHealth[character]);
            player.variant = 0;
            backFire = 0;
            player.setTarget(8, scrollY + 72);
        }
        // Key -6 opens the menu (state 7) and skips movement and firing for this tick.
        if (controllable && pressedKey == -6) {
            changeState(7);
            refreshHud(4);
            menuIndex = 0;
            return;
        }
        // Centre is read before movement, so shots spawn where the player was at the start of the
        // tick.
        int playerX = player.getCenterX();
        int playerY = player.getCenterY();
        // bombTimer is set further down, so a new bomb first acts on the next tick with its full
        // duration. That is the tick caught by character 1's check against bombDurations[1].
        if (bombTimer > 0) {
            if (character == 0) {
                switch (bombTimer) {
                    // Character 0 spawns its effects off the right edge, moving up-left, at timer
                    // values 39 and 30.
                    case 30:
                        {
                            spawnEffect(9, 196, 144 + scrollY - 35, -10, -10);
                            spawnEffect(13, 256, 144 + scrollY + 35, -10, -10);
                            spawnEffect(9, 141, 144 + scrollY + 20, -10, -10);
                            spawnEffect(13, 191, 144 + scrollY + 80, -10, -10);
                            break;
                        }
                    case 39:
                        {
                            spawnEffect(9, 176, 144 + scrollY, -6, -6);
                            spawnEffect(13, 236, 144 + scrollY + 60, -6, -6);
                            break;
                        }
                    default:
                        break;
                }
            } else if (character == 1) {
                if (bombTimer == bombDurations[1]) {
                    spawnEffect(bombEffects[1], 88, 72 + scrollY, 0, 0);
                }
            } else {
                int randomX;
                // Spawns a spark only when the random value falls within the 176 px screen width.
                if ((randomX = random()) < 176) {
                    spawnEffect(bombEffects[2], randomX, scrollY + 72, 0, 0);
                }
            }
            // a bomb clears all enemy bullets and damages every visible enemy
            poolCounts[2] = 0;
            for (int idx = poolCounts[1] - 1; idx >= 0; idx--) {
                Sprite enemy;
                if (!(enemy = pools[1][idx]).isOutside(mapRows << 4)) {
                    if (enemy.type == enemyBase + 3 || enemy.type == enemyBase + 4) {
                        // Linked parts pass bomb damage to their owner. The damage is applied once
                        // per matching link entry, so a part with no entry takes none.
                        for (int link = 0; link < linkCount; link++) {
                            if (linkedSprites[link] == enemy) {
                                if (linkedOwners[link] != null) {
                                    linkedOwners[link].health -= 2;
                                } else {
                                    enemy.health -= 2;
                                }
                            }
                        }
                        continue;
                    }
                    enemy.health -= 2;
                }
            }
            if (state == 12) {
                for (int idx = poolCounts[7] - 1; idx >= 0; idx--) {
                    if (pools[7][idx].health != 0) {
                        hitBoss(idx, 1);
                    }
                }
            }
            // Decrement comes last, so the checks above see the value from before this tick.
            bombTimer--;
        }
        // Pose 1 is the default; moving up sets 2 and moving down sets 0.
        player.pose = 1;
        if (controllable) {
            if (pressedKey == 53 && bombs > 0 && bombTimer <= 0) {
                if (!infiniteBombs) {
                    bombs--;
                    refreshHud(1);
                }
                bombTimer = bombDurations[character];
            }
            if (dirKeys[0]) {
                if (player.y > 0) {
                    // Step is 6 in fire mode 0 and 5 in mode 1.
                    if (fireMode == 0) {
                        player.y -= 6;
                    } else {
                        player.y -= 5;
                    }
                    if (player.y < 0) {
                        player.y = 0;
                    }
                }
                player.pose = 2;
            } else if (dirKeys[1]) {
                if (player.y + player.height < mapRows << 4) {
                    if (fireMode == 0) {
                        player.y += 6;
                    } else {
                        player.y += 5;
                    }
                    if (player.y > (mapRows << 4) - player.height) {
                        player.y = (mapRows << 4) - player.height;
                    }
                }
                player.pose = 0;
            }
            // Maps the player's y range 0..(map height - player height) onto the scroll range
            // 0..(map height - 144) with integer division. With mapRows 18 (288 px) and a 16 px
            // player at y 136, scrollY is 144 * 136 / 272 = 72.
            scrollY = ((mapRows << 4) - 144) * player.y / ((mapRows << 4) - player.height);
            // Left is checked first, so right is ignored while left is held. Each side moves only
            // if the full step stays clear of the edge.
            if (dirKeys[2]) {
                if (fireMode == 0 && player.x > 6) {
                    player.x -= 6;
                } else if (fireMode == 1 && player.x > 5) {
                    player.x -= 5;
                }
            } else if (dirKeys[3]) {
                if (fireMode == 0 && player.x + player.width < 171) {
                    player.x += 6;
                } else if (fireMode == 1 && player.x + player.width < 171) {
                    player.x += 5;
                }
            }
            // A held key repeats the toggle only after the 15-tick cooldown set below runs out.
            if (toggleCooldown == 0 && heldKey != 0) {
                // In fire mode 1, key -5 always flips back fire, so only key 57 leaves mode 1, and
                // only while back fire is off.
                if (fireMode == 1 && (heldKey == 51 || heldKey == -5)) {
                    if (backFire == 0) {
                        backFire = 1;
                        player.variant = 1;
                    } else {
                        backFire = 0;
                        player.variant = 0;
                    }
                    toggleCooldown = 15;
                } else if (heldKey == 57 || heldKey == -5) {
                    if (fireMode == 0) {
                        fireMode = 1;
                        backFire = 0;
                        player.init((character << 1) + 1, player.getCenterX(), player.getCenterY(), player.dx,
                                player.dy, player.health);
                        spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
                        toggleCooldown = 15;
                    } else if (backFire == 0) {
                        fireMode = 0;
                        player.init(character << 1, player.getCenterX(), player.getCenterY(), player.dx, player.dy,
                                player.health);
                        spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
                        toggleCooldown = 15;
                    }
                }
            }
            // No firing in state 12 during phase 8.
            if (state != 12 || phase != 8) {
                switch (player.type) {
                    case 0:
                    case 1:
                        if ((tick & 3) == 0) {
                            // Runs powerLevel + 1 times. Each step reads one (type, x offset, y
                            // offset) triple of the pattern row, and slot = idx / 3 picks the shot
                            // history entry.
                            for (int idx = powerLevel * 3; idx >= 0; idx -= 3) {
                                int slot = idx / 3;
                                if (fireMode != 0 && backFire != 0) {
                                    // Each slot keeps three generations. The mid shot becomes old
                                    // and the new shot becomes mid, each re-initialised one type
                                    // step on. The sprite previously held as old is no longer
                                    // tracked here but stays in its pool.
                                    if (backShotsMid[slot] != null) {
                                        backShotsOld[slot] = backShotsMid[slot];
                                        backShotsOld[slot].init(backShotsMid[slot].type + 1, backShotsMid[slot].getCenterX(),
                                                backShotsMid[slot].getCenterY(), backShotsMid[slot].dx,
                                                backShotsMid[slot].dy, backShotsMid[slot].health);
                                    }
                                    if (backShotsNew[slot] != null) {
                                        backShotsMid[slot] = backShotsNew[slot];
                                        backShotsMid[slot].init(backShotsNew[slot].type + 1, backShotsNew[slot].getCenterX(),
                                                backShotsNew[slot].getCenterY(), backShotsNew[slot].dx,
                                                backShotsNew[slot].dy, backShotsNew[slot].health);
                                    }
                                    // Back shots ignore the pattern's type and fly left at speed
                                    // 12.
                                    backShotsNew[slot] = spawnPlayerBullet(0, playerX + laserPatterns[powerLevel][idx + 1],
                                            playerY + laserPatterns[powerLevel][idx + 2], -12, 0);
                                    if (backShotsNew[slot] != null) {
                                        backShotsNew[slot].variant = 1;
                                    }
                                } else {
                                    if (frontShotsMid[slot] != null) {
                                        frontShotsOld[slot] = frontShotsMid[slot];
                                        frontShotsOld[slot].init(frontShotsMid[slot].type + 1, frontShotsMid[slot].getCenterX(),
                                                frontShotsMid[slot].getCenterY(), frontShotsMid[slot].dx,
                                                frontShotsMid[slot].dy, frontShotsMid[slot].health);
                                    }
                                    if (frontShotsNew[slot] != null) {
                                        frontShotsMid[slot] = frontShotsNew[slot];
                                        frontShotsMid[slot].init(frontShotsNew[slot].type + 1, frontShotsNew[slot].getCenterX(),
                                                frontShotsNew[slot].getCenterY(), frontShotsNew[slot].dx,
                                                frontShotsNew[slot].dy, frontShotsNew[slot].health);
                                    }
                                    frontShotsNew[slot] = spawnPlayerBullet(laserPatterns[powerLevel][idx],
                                            playerX + laserPatterns[powerLevel][idx + 1],
                                            playerY + laserPatterns[powerLevel][idx + 2], 12, 0);
                                    if (frontShotsNew[slot] != null) {
                                        frontShotsNew[slot].variant = 0;
                                    }
                                }
                            }
                            // Returning here ends the tick. Only types 2 and 3 break out of the
                            // switch with the spread check able to pass, so only they reach the
                            // spread code below.
                            return;
                        }
                        // Off-beat ticks also break, but the spread check below uses the same tick
                        // mask and fails, so nothing fires.
                        break;
                    case 2:
                    case 3:
                        break;
                    case 4:
                    case 5:
                        // Fires when the tick matches the power level's mask; at power 0 it also
                        // needs every eighth tick.
                        if ((tick & fireMasks[powerLevel]) == 0 && (powerLevel == 0 && (tick & 7) == 0 || powerLevel > 0)) {
                            if (fireMode != 0 && backFire != 0) {
                                if (backShotsMid[0] != null) {
                                    backShotsOld[0] = backShotsMid[0];
                                    backShotsOld[0].init(15 + bulletBase, backShotsOld[0].getCenterX(), backShotsOld[0].getCenterY(),
                                            backShotsOld[0].dx, backShotsOld[0].dy, backShotsOld[0].health);
                                }
                                if (backShotsNew[0] != null) {
                                    backShotsMid[0] = backShotsNew[0];
                                    backShotsMid[0].init(14 + bulletBase, backShotsMid[0].getCenterX(), backShotsMid[0].getCenterY(),
                                            backShotsMid[0].dx, backShotsMid[0].dy, backShotsMid[0].health);
                                }
                                // spawnLaser adds bulletBase again, so the sprite type is
                                // bulletBase + 13 + playerBase.
                                backShotsNew[0] = spawnLaser(13 + playerBase, playerX, playerY - 5, -8, 0);
                                if (backShotsNew[0] != null) {
                                    Sprite anchor = anchorFor(player);
                                    // poolCounts[8] - 1 is the index of the laser just spawned, so
                                    // the anchor and its offset share that pool index. Back lasers
                                    // use offset 9, front lasers 3.
                                    attachedSprites[poolCounts[8] - 1] = anchor;
                                    attachedOffsets[poolCounts[8] - 1] = 9;
                                }
                                return;
                            }
                            if (frontShotsMid[0] != null) {
                                frontShotsOld[0] = frontShotsMid[0];
                                frontShotsOld[0].init(15 + bulletBase, frontShotsMid[0].getCenterX(), frontShotsMid[0].getCenterY(),
                                        frontShotsMid[0].dx, frontShotsMid[0].dy, frontShotsMid[0].health);
                            }
                            if (frontShotsNew[0] != null) {
                                frontShotsMid[0] = frontShotsNew[0];
                                frontShotsMid[0].init(14 + bulletBase, frontShotsMid[0].getCenterX(), frontShotsMid[0].getCenterY(),
                                        frontShotsMid[0].dx, frontShotsMid[0].dy, frontShotsMid[0].health);
                            }
                            frontShotsNew[0] = spawnLaser(13 + playerBase, playerX, playerY - 5, 8, 0);
                            if (frontShotsNew[0] != null) {
                                Sprite anchor = anchorFor(player);
                                attachedSprites[poolCounts[8] - 1] = anchor;
                                attachedOffsets[poolCounts[8] - 1] = 3;
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
                // spread shots, fired every fourth tick
                if ((tick & 3) == 0) {
                    for (int idx = powerLevel * 3; idx >= 0; idx -= 3) {
                        int slot = idx / 3;
                        if (fireMode != 0 && backFire != 0) {
                            if (backShotsMid[slot] != null) {
                                backShotsOld[slot] = backShotsMid[slot];
                                // Ageing picks the type by speed: shots with |dx| of 8 or more
                                // become 8 as mid and 9 as old, slower shots 11 and 12.
                                backShotsOld[slot].init(backShotsMid[slot].dx <= -8 ? 9 + bulletBase : 12 + bulletBase,
                                        backShotsMid[slot].getCenterX(), backShotsMid[slot].getCenterY(),
                                        backShotsMid[slot].dx, backShotsMid[slot].dy, backShotsMid[slot].health);
                            }
                            if (backShotsNew[slot] != null) {
                                backShotsMid[slot] = backShotsNew[slot];
                                backShotsMid[slot].init(backShotsNew[slot].dx <= -8 ? 8 + bulletBase : 11 + bulletBase,
                                        backShotsNew[slot].getCenterX(), backShotsNew[slot].getCenterY(),
                                        backShotsNew[slot].dx, backShotsNew[slot].dy, backShotsNew[slot].health);
                            }
                            // Pattern rows hold (type, dx, dy) triples; back shots negate dx.
                            backShotsNew[slot] = spawnPlayerBullet(spreadPatterns[powerLevel][idx], playerX, playerY,
                                    -spreadPatterns[powerLevel][idx + 1], spreadPatterns[powerLevel][idx + 2]);
                            if (backShotsNew[slot] != null) {
                                // At power 2, downward back shots get variant 3 and downward front
                                // shots variant 2.
                                if (powerLevel == 2 && backShotsNew[slot].dy > 0) {
                                    backShotsNew[slot].variant = 3;
                                } else {
                                    backShotsNew[slot].variant = 1;
                                }
                            }
                        } else {
                            if (frontShotsMid[slot] != null) {
                                frontShotsOld[slot] = frontShotsMid[slot];
                                frontShotsOld[slot].init(frontShotsMid[slot].dx >= 8 ? 9 + bulletBase : 12 + bulletBase,
                                        frontShotsMid[slot].getCenterX(), frontShotsMid[slot].getCenterY(),
                                        frontShotsMid[slot].dx, frontShotsMid[slot].dy, frontShotsMid[slot].health);
                            }
                            if (frontShotsNew[slot] != null) {
                                frontShotsMid[slot] = frontShotsNew[slot];
                                frontShotsMid[slot].init(frontShotsNew[slot].dx >= 8 ? 8 + bulletBase : 11 + bulletBase,
                                        frontShotsNew[slot].getCenterX(), frontShotsNew[slot].getCenterY(),
                                        frontShotsNew[slot].dx, frontShotsNew[slot].dy, frontShotsNew[slot].health);
                            }
                            frontShotsNew[slot] = spawnPlayerBullet(spreadPatterns[powerLevel][idx], playerX, playerY,
                                    spreadPatterns[powerLevel][idx + 1], spreadPatterns[powerLevel][idx + 2]);
                            if (frontShotsNew[slot] != null) {
                                if (powerLevel == 2 && frontShotsNew[slot].dy > 0) {
                                    frontShotsNew[slot].variant = 2;
                                } else {
                                    frontShotsNew[slot].variant = 0;
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    private void clearPools() {
        // Pool 0 is left untouched.
        for (int idx = 1; idx < 10; idx++) {
            poolCounts[idx] = 0;
        }
    }

    private final Sprite spawnEnemyBullet(int type, int x, int y, int dx, int dy) {
        // At most 23 enemy bullets; returns null without logging when full.
        if (poolCounts[2] < 23) {
            Sprite bullet;
            (bullet = pools[2][poolCounts[2]]).init(bulletBase + type, x, y, dx, dy, 1);
            short width = spriteWidths[bulletBase + type];
            short height = spriteHeights[bulletBase + type];
            // The hitbox is inset by an eighth on each side and covers three quarters of the
            // sprite: a 16x8 bullet gets offset 2,1 and size 12,6.
            bullet.setHitbox(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            poolCounts[2]++;
            return bullet;
        }
        return null;
    }

    private final Sprite spawnLaser(int type, int x, int y, int dx, int dy) {
        // At most 8 lasers.
        if (poolCounts[8] < 8) {
            Sprite laser;
            (laser = pools[8][poolCounts[8]]).init(bulletBase + type, x, y, dx, dy, 1);
            short width = spriteWidths[bulletBase + type];
            short height = spriteHeights[bulletBase + type];
            laser.setHitbox(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            poolCounts[8]++;
            return laser;
        }
        return null;
    }

    private final Sprite spawnPlayerBullet(int type, int x, int y, int dx, int dy) {
        // At most 21 player shots; damage per shot is 3, 4 or 5 by character.
        if (poolCounts[3] < 21) {
            Sprite bullet;
            (bullet = pools[3][poolCounts[3]]).type = bulletBase + type;
            bullet.init(bulletBase + type, x, y, dx, dy, bulletPower[character]);
            poolCounts[3]++;
            return bullet;
        }
        return null;
    }

    private final Sprite spawnEnemy(int type, int health, int x, int y, int direction, int speed) {
        // At most 21 enemies; logs and returns null when full.
        if (poolCounts[1] < 21) {
            Sprite enemy = pools[1][poolCounts[1]];
            try {
                // directions holds x, y pairs scaled by 16, and the product with speed is shifted
                // back down. A component of 16 at speed 3 gives 3; -5 at speed 3 gives -15 >> 4 =
                // -1, since the shift rounds down.
                enemy.init(type + enemyBase, x, y, directions[direction * 2] * speed >> 4,
                        directions[direction * 2 + 1] * speed >> 4, health);
            } catch (Exception e1) {
                System.out.println(new StringBuffer("here ").append(type).append(" ").append(health).append(" ").append(x)
                        .append(" ").append(y).append(" ").append(direction).toString());
            }
            poolCounts[1]++;
            return enemy;
        }
        System.out.println("out of enemys");
        return null;
    }

    private void updateScenery() {
        for (int idx = poolCounts[4] - 1; idx >= 0; idx--) {
            Sprite prop;
            if (!(prop = pools[4][idx]).isOutside(mapRows << 4) && prop.health > 0) {
                if (prop.type == sceneryBase + 3) {
                    prop.x -= scrollSpeed;
                    // Pose becomes 1 below x 132 and 2 below 129. Under 127 the prop is sent to x
                    // -100.
                    if (prop.x < 127) {
                        prop.x = -100;
                    } else if (prop.x < 129) {
                        prop.pose = 2;
                    } else if (prop.x < 132) {
                        prop.pose = 1;
                    }
                } else if (prop.type == sceneryBase + 1) {
                    // Health serves as lifetime for this homing prop.
                    prop.health--;
                    prop.setTarget(player.getCenterX(), player.getCenterY());
                    prop.move();
                } else if (character == 1 && bombTimer > 0
                        && (prop.type == sceneryBase + 6 || prop.type == sceneryBase + 7)) {
                    // Sparks every other tick while bombTimer exceeds 17. Random coordinates past
                    // 176 or 144 are wrapped back by a single subtraction.
                    if (bombTimer > 17 && (bombTimer & 1) == 0) {
                        int randomX = random();
                        int randomY = random();
                        Sprite spark;
                        if ((spark = spawnEffect(8, randomX > 176 ? randomX - 176 : randomX,
                                randomY > 144 ? randomY - 144 + scrollY : randomY + scrollY, 0, 0)) != null
                                && bombCore != null) {
                            spark.follow(bombCore, randomX >> 3);
                        }
                    }
                    if (bombTimer > 10 && prop.type == sceneryBase + 6) {
                        prop.move();
                        // The core appears at timer 31, and the type 6 prop is cleared at 10.
                        if (bombTimer == 31) {
                            bombCore = spawnEffect(7, prop.getCenterX(), prop.getCenterY() - 10, 0, 0);
                        }
                    } else if (bombTimer == 10 && prop.type == sceneryBase + 6) {
                        prop.health = 0;
                    }
                    if (bombTimer > 14 && prop.type == sceneryBase + 7) {
                        // Bobs y up and down in two-tick halves while bombTimer exceeds 14.
                        if ((bombTimer & 3) < 2) {
                            prop.y++;
                        } else {
                            prop.y--;
                        }
                    } else if (bombTimer < 15 && prop.type == sceneryBase + 7) {
                        if ((bombTimer & 1) == 0) {
                            prop.health--;
                            prop.move();
                        }
                        if (bombTimer == 11) {
                            // burst of twelve shots from the bomb core
                            for (int shot = 0; shot < 12; shot++) {
                                Sprite bullet;
                                if ((bullet = spawnPlayerBullet(burstPattern[(shot << 2) + 2], bombCore.getCenterX(),
                                        bombCore.getCenterY(), burstPattern[shot << 2],
                                        burstPattern[(shot << 2) + 1])) != null) {
                                    bullet.variant = burstPattern[(shot << 2) + 3];
                                }
                            }
                        }
                    }
                } else if (character == 0 && bombTimer > 0 && prop.type > 8 + sceneryBase
                        && prop.type < 13 + sceneryBase) {
                    int nextType;
                    // Types 9 to 12 advance each tick, 12 wrapping to 9, with health reset to 10.
                    if ((nextType = prop.type + 1) == 13 + sceneryBase) {
                        nextType = 9 + sceneryBase;
                    }
                    prop.init(nextType, prop.getCenterX(), prop.getCenterY(), prop.dx, prop.dy, 10);
                    prop.animate();
                } else {
                    // Health serves as lifetime for types below 9; higher types never lose it
                    // here.
                    if (prop.type < sceneryBase + 9) {
                        prop.health--;
                    }
                    prop.animate();
                    prop.move();
                }
            } else if (prop.type != sceneryBase + 3 && prop.type < sceneryBase + 9) {
                removeSprite(4, idx);
            } else if (prop.type > sceneryBase + 8 && prop.x + prop.width > 0) {
                prop.animate();
            } else if (prop.x + prop.width < 0) {
                removeSprite(4, idx);
            } else {
                prop.x -= scrollSpeed;
            }
        }
    }

    private void updateGates() {
        for (int idx = poolCounts[9] - 1; idx >= 0; idx--) {
            Sprite gate = pools[9][idx];
            gate.x -= scrollSpeed;
            // Removed once x falls under 127; pose becomes 1 below 132 and 2 below 129.
            if (gate.x < 127) {
                removeSprite(9, idx);
            } else if (gate.x < 129) {
                gate.pose = 2;
            } else if (gate.x < 132) {
                gate.pose = 1;
            }
        }
    }

    private void updateTreasures() {
        for (int idx = poolCounts[5] - 1; idx >= 0; idx--) {
            Sprite item;
            int kind = (item = pools[5][idx]).type - itemBase;
            if (item.isOutside(mapRows << 4)) {
                removeSprite(5, idx);
            } else {
                // random drift
                int drift;
                // Values 0-19 move x by +2, 20-39 by +1, 40-59 by -2, 60-79 by -1, then the same
                // pattern for y down and up. 160 and above leave the item still.
                if ((drift = random()) < 40) {
                    item.x += drift < 20 ? 2 : 1;
                } else if (drift < 80) {
                    item.x -= drift < 60 ? 2 : 1;
                } else if (drift < 120) {
                    item.y += drift < 100 ? 2 : 1;
                } else if (drift < 160) {
                    item.y -= drift < 140 ? 2 : 1;
                }
                // Kinds 0-2 and 3-5 each cycle within their group every 64 ticks. Kinds 0-2 move
                // only every eighth tick; the rest move every tick.
                if (kind < 3) {
                    if ((tick & 0x3f) == 0) {
                        if (++kind == 3) {
                            kind = 0;
                        }
                        item.init(kind + itemBase, item.getCenterX(), item.getCenterY(), 0, 0, 0);
                    }
                    if ((tick & 7) == 0) {
                        item.move();
                    }
                } else if (kind < 6) {
                    if ((tick & 0x3f) == 0) {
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
                    addScore(200);
                    // kind is the value after any cycling this tick.
                    switch (kind) {
                        case 0:
                            // Power items raise power only for their matching character, capped at
                            // 2.
                            if (character == 0 && powerLevel < 2) {
                                powerLevel++;
                                refreshHud(5);
                            }
                            break;
                        case 1:
                            if (character == 1 && powerLevel < 2) {
                                powerLevel++;
                                refreshHud(5);
                            }
                            break;
                        case 2:
                            if (character == 2 && powerLevel < 2) {
                                powerLevel++;
                                refreshHud(5);
                            }
                            break;
                        case 3:
                            // Score items give 1000, plus another 1000 for the matching character,
                            // on top of the 200 above.
                            if (character == 0) {
                                addScore(1000);
                            }
                            addScore(1000);
                            break;
                        case 4:
                            if (character == 1) {
                                addScore(1000);
                            }
                            addScore(1000);
                            break;
                        case 5:
                            if (character == 2) {
                                addScore(1000);
                            }
                            addScore(1000);
                            break;
                        case 6:
                            // Lives have no cap.
                            lives++;
                            refreshHud(2);
                            break;
                        case 7:
                            // Heals 4, capped at the character's maximum.
                            player.health += 4;
                            if (player.health > maxHealth[character]) {
                                player.health = maxHealth[character];
                            }
                            break;
                        case 8:
                            bombs++;
                            refreshHud(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
