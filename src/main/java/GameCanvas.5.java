import com.nokia.mid.ui.FullCanvas;

/**
 * Per-frame update routines for the enemy kinds and for group 8 effects. Each routine reads its
 * sprite's counters and mode bits and then sets position, frame, palette and spawned shots.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  private int counter = 0;
  private final int[] sequenceValues = {15, 14, 13};
  private boolean toggled = false;
  private final int[] flags = {1};
  private int startValue = 12;
  private int currentState;
  private int frameCount;
  public static short[] shortData;
  public static short[] shortBuffer;
  public static short[][] shortTables;
  public static short[] shortValues;
  public static int[] intValues;
  public static int primaryBase;
  public static int animBase;
  public static int secondaryBase;
  public static int tertiaryBase;
  public static int quaternaryBase;
  public static int finalBase;
  private Sprite[][] spriteGroups;
  private int[] spriteCounts;
  private Sprite player;
  private Sprite[] bullets;
  private Sprite[] bottomSprites;
  private Sprite[] dashers;
  private Sprite[] bombSprites;
  private final byte[] stepTableA;
  private final byte[] stepTableB;
  private boolean inAir;
  private boolean collided;
  private boolean chasing;
  private boolean armed;
  private final int[] directionTable;
  private Sprite[] linkedSprites;
  private Sprite[] balls;
  private int brickCount;
  private int[] brickX;
  private int[] brickY;
  private int ballCount;
  private int friction;
  private int drag;
  private int minSpeed;
  private int mapHeight;
  private int mapOffsetX;
  public static int[] intTable;
  private Sprite[] effectSprites;
  private int[] effectValues;

  private void updateAnimState(Sprite enemy) {
    int anim = enemy.getCounter(2);
    // An enemy whose center is in a solid cell is only passed to moveEnemy. The rest of the
    // update, including the mapOffsetX shift, is not reached.
    if (isSolid(enemy.getCenterX(), enemy.getCenterY())) {
      moveEnemy(enemy);
      return;
    }
    if (enemy.getCenterX() > player.getCenterX()) {
      enemy.paletteIndex = 0;
    } else {
      enemy.paletteIndex = 1;
    }
    if ((enemy.mode & 1) != 0) {
      inAir = true;
    } else {
      inAir = false;
    }
    if ((enemy.mode & 2) != 0) {
      collided = true;
    } else {
      collided = false;
    }
    if ((enemy.mode & 4) != 0) {
      chasing = true;
    } else {
      chasing = false;
    }
    if ((enemy.mode & 8) != 0) {
      armed = true;
    } else {
      armed = false;
    }
    // The mode bits drive a cycle: idle, then collided steps through stepTableA, then inAir, then
    // armed, then firing, then chasing steps through stepTableB, then idle again. The booleans
    // were copied from mode above, so a bit changed below takes effect only on the next call.
    if (!inAir) {
      if (!collided && !chasing && (anim & 47) == 0) {
        moveEnemy(enemy);
        // Setting the collided bit here does not start stepTableA in this call. That happens on
        // the next tick, when the masked counter is non-zero.
        enemy.mode = enemy.mode | 2;
      } else if (collided && (anim & 47) > 0
          && (anim & 47) <= stepTableA.length) {
        // The range check keeps the index inside stepTableA. Masked value 1 reads entry 0, and
        // reaching the last entry ends the collided phase.
        enemy.frameCursor = stepTableA[(anim & 47) - 1];
        if ((anim & 47) == stepTableA.length) {
          // These masks are byte-wide. 253 clears the 2 bit, but it and 254, 251 and 247 also
          // clear every bit above 128.
          enemy.mode = enemy.mode & 253;
          enemy.mode = enemy.mode | 1;
        }
      }
      if (chasing && (anim & 31) > 0
          && (anim & 31) <= stepTableB.length) {
        enemy.frameCursor = stepTableB[(anim & 31) - 1];
        if ((anim & 31) == stepTableB.length) {
          enemy.mode = enemy.mode & 251;
        }
      }
    } else if ((anim & 7) == 0 && !armed) {
      enemy.frameCursor = 4;
      enemy.mode = enemy.mode | 8;
    } else if ((anim & 7) == 3 && armed) {
      // The shot only happens on an armed tick whose low three counter bits equal 3. A null spawn
      // still changes the mode, so the enemy moves on to chasing without a shot.
      Sprite shot = spawnParticle(3, enemy.getCenterX(),
          enemy.getCenterY(), 0, 0);
      if (shot != null) {
        shot.moveToward(player, 4);
      }
      enemy.frameCursor = 3;
      enemy.mode = enemy.mode & 247;
      enemy.mode = enemy.mode & 254;
      enemy.mode = enemy.mode | 4;
    }
    enemy.x = enemy.x - mapOffsetX;
  }

  private void updateMovement(Sprite enemy) {
    int anim = enemy.getCounter(2);
    // Outside a band of 44 pixels either side of the player's center the enemy closes in at speed
    // 3. Inside the band it may stop when nextRandomByte() is below 60. With x under 2 it is
    // pushed right instead.
    if (enemy.getCenterX() > player.getCenterX() + 44) {
      enemy.dx = -3;
    } else if (enemy.getCenterX() >= player.getCenterX() - 44
        && enemy.x >= 2) {
      if (nextRandomByte() < 60) {
        enemy.dx = 0;
      }
    } else {
      enemy.dx = 3;
    }
    // Vertical chasing starts only beyond 36 pixels. The direction is chosen from the top edges,
    // not the centers.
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
    if (enemy.dy == 0) {
      enemy.frameCursor = 1;
    } else if (enemy.dy > 0) {
      enemy.frameCursor = 0;
    } else {
      enemy.frameCursor = 2;
    }
    if (enemy.dx < 0) {
      enemy.paletteIndex = 0;
    } else if (enemy.dx > 0) {
      enemy.paletteIndex = 1;
    } else if (enemy.dy == 0) {
      // This is reached only when both dx and dy are 0.
      enemy.frameCursor = 3;
      enemy.paletteIndex = 0;
    }
    // A mine is fired toward the player once every 32 counter ticks.
    if ((anim & 31) == 0) {
      Sprite mine = spawnParticle(4, enemy.getCenterX(),
          enemy.getCenterY(), 0, 0);
      if (mine != null) {
        mine.moveToward(player, 4);
      }
    }
    enemy.x = enemy.x - mapOffsetX;
    enemy.move();
  }

  private void updateSprites() {
    int angle;
    // Every fourth frame, the first sprite of each of these four groups is set up again from its
    // own current values.
    if ((frameCount & 3) == 0) {
      if (bombSprites[0] != null) {
        bombSprites[0].setup(
            bombSprites[0].frameIndex,
            bombSprites[0].getCenterX(),
            bombSprites[0].getCenterY(),
            bombSprites[0].dx,
            bombSprites[0].dy,
            bombSprites[0].frameCount);
      }
      if (bottomSprites[0] != null) {
        bottomSprites[0].setup(
            bottomSprites[0].frameIndex,
            bottomSprites[0].getCenterX(),
            bottomSprites[0].getCenterY(),
            bottomSprites[0].dx,
            bottomSprites[0].dy,
            bottomSprites[0].frameCount);
      }
      if (dashers[0] != null) {
        dashers[0].setup(
            dashers[0].frameIndex,
            dashers[0].getCenterX(),
            dashers[0].getCenterY(),
            dashers[0].dx,
            dashers[0].dy,
            dashers[0].frameCount);
      }
      if (bullets[0] != null) {
        bullets[0].setup(
            bullets[0].frameIndex,
            bullets[0].getCenterX(),
            bullets[0].getCenterY(),
            bullets[0].dx,
            bullets[0].dy,
            bullets[0].frameCount);
      }
    }
    // This loop counts down because entries are removed inside it. effectValues and effectSprites
    // are indexed by the same i as spriteGroups[8] and must stay aligned with it.
    for (int i = spriteCounts[8] - 1; i >= 0; i--) {
      Sprite effect = spriteGroups[8][i];
      if (effectValues[i] == 3) {
        effect.paletteIndex = 0;
        // For direction 3 the velocity is set again every frame. On every fourth frame the table
        // load below may override it.
        effect.setVelocityFromAngle(effectValues[i], 10);
      }
      // The bound is mapHeight times 16. For example, mapHeight 10 gives 160.
      if (effect.isOutside(mapHeight << 4)) {
        removeSprite(8, i);
      } else {
        if (spriteCounts[1] > 0) {
          for (int enemy = 0; enemy < spriteCounts[1]; enemy++) {
            Sprite target = spriteGroups[1][enemy];
            // The first hit zeroes the effect's frameCount. Any later overlap in this same loop
            // then subtracts nothing.
            if (effect.overlaps(target) && target.frameCount > 0) {
              // For these two frames, damage goes to the ball linked to the target when one
              // exists. If several linked entries point at the same target, each of them applies.
              if (target.frameIndex == animBase + 3
                  || target.frameIndex == animBase + 4) {
                for (int col = 0; col < brickCount; col++) {
                  if (linkedSprites[col] == target) {
                    if (balls[col] != null) {
                      balls[col].frameCount = balls[col].frameCount
                          - effect.frameCount;
                    } else {
                      target.frameCount = target.frameCount
                          - effect.frameCount;
                    }
                  }
                }
              } else {
                target.frameCount = target.frameCount
                    - effect.frameCount;
              }
              effect.frameCount = 0;
            }
          }
        }
        // The clone is made before removeSprite, while index i still holds the effect.
        if (effect.frameCount <= 0) {
          cloneSprite(2, effect);
          removeSprite(8, i);
        } else {
          effect.move();
          if ((frameCount & 3) == 0
              && spriteCounts[1] > 0) {
            // A return of player means no enemy was found, so the previous target is kept.
            Sprite nearest = findNearestEnemy(effect);
            if (nearest != player) {
              effectSprites[i] = nearest;
            }
          }
          if ((frameCount & 3) == 0) {
            // player in effectSprites[i] marks "no target". The hit check below is skipped for it.
            Sprite pursuer = effectSprites[i];
            if (effectSprites[i] != player) {
              // Turn one step of the 12-direction wheel toward the target
              angle = effect.getAngleTo(effectSprites[i]);
              // When the effect already faces its target, dx and dy are left unchanged.
              if (effectValues[i] != angle) {
                if (Math.abs(angle - effectValues[i]) <= 6) {
                  if (angle < effectValues[i]) {
                    effectValues[i]--;
                  } else {
                    effectValues[i]++;
                  }
                } else if (angle < effectValues[i]) {
                  effectValues[i]++;
                  if (effectValues[i] > 11) {
                    effectValues[i] = effectValues[i] - 12;
                  }
                } else {
                  effectValues[i]--;
                  if (effectValues[i] < 0) {
                    effectValues[i] = effectValues[i] + 12;
                  }
                }
                // Each of the 12 directions owns four entries (frameCursor, paletteIndex, dx, dy),
                // so the table needs 48 values. Direction 5 reads entries 20 to 23.
                int table = effectValues[i] << 2;
                effect.frameCursor = directionTable[table];
                effect.paletteIndex = directionTable[table + 1];
                effect.dx = directionTable[table + 2];
                effect.dy = directionTable[table + 3];
              }
            } else {
              // With no target the effect keeps its current direction, and its velocity is
              // reloaded from the table.
              int table = effectValues[i] << 2;
              effect.frameCursor = directionTable[table];
              effect.paletteIndex = directionTable[table + 1];
              effect.dx = directionTable[table + 2];
              effect.dy = directionTable[table + 3];
            }
            if (pursuer != player) {
              if (effect.overlaps(pursuer)
                  && pursuer.frameCount > 0) {
                int slot;
                if ((slot = findInEnemies(pursuer)) >= 0) {
                  damageSlot(slot, effect.frameCount);
                } else {
                  pursuer.frameCount = pursuer.frameCount
                      - effect.frameCount;
                }
                effect.frameCount = 0;
              }
            }
          }
          // This is checked again because the homing hit above can spend the effect. This path
          // clones with 0, while the collision loop clones with 2.
          if (effect.frameCount <= 0) {
            cloneSprite(0, effect);
            removeSprite(8, i);
          } else if (currentState == 12) {
            Sprite pursuer = null;
            // Only candidates with a squared distance under 65535 count, which is a range just
            // under 256 pixels. With none in range the target falls back to player.
            int minDist = 65535;
            int hitSlot = 0;
            for (int enemy = spriteCounts[7] - 1;
                enemy >= 0;
                enemy--) {
              Sprite candidate = spriteGroups[7][enemy];
              if (!candidate.isOutside(mapHeight << 4)
                  && candidate.frameCount > 0) {
                int distance;
                // The strict comparison keeps the first of equal distances. Because the loop
                // counts down, that is the highest index.
                if ((distance = effect.distanceSquared(candidate)) < minDist) {
                  minDist = distance;
                  pursuer = candidate;
                  hitSlot = enemy;
                }
              }
            }
            if (pursuer == null) {
              pursuer = player;
            }
            effectSprites[i] = pursuer;
            if (pursuer != player) {
              if (effect.overlaps(pursuer)
                  && pursuer.frameCount >= 0) {
                // hitSlot is the candidate's index in group 7. This path removes the effect
                // without cloning it.
                damageSlot(hitSlot, effect.frameCount);
                spawnEffect(2, effect.getCenterX(),
                    effect.getCenterY(),
                    pursuer.dx, pursuer.dy);
                removeSprite(8, i);
              }
            }
          }
        }
      }
    }
  }

  private void updateWander(Sprite wanderer) {
    int motion = wanderer.getCounter(0);
    int bob = wanderer.getCounter(2);
    // Only motion 0 has behaviour here. Other values only shift and move the sprite.
    switch (motion) {
      case 0:
        // Within a 32-tick cycle: frame 1 at tick 0, a burst toward the player at tick 4, frame 0
        // at tick 8.
        if ((bob & 31) == 0) {
          wanderer.frameCursor = 1;
        } else if ((bob & 31) == 4) {
          Sprite burst = spawnParticle(3,
              wanderer.getCenterX(),
              wanderer.getCenterY(), 0, 0);
          if (burst != null) {
            burst.moveToward(player, 4);
          }
        } else if ((bob & 31) == 8) {
          wanderer.frameCursor = 0;
        }
        // The new speed comes from whichever axis was moving. If dx and dy were both 0, the speed
        // is 0 and the wanderer stays still after turning.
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
          // The four bands pick left, right, up or down. Palettes 5 and 6 are used only for the
          // vertical moves.
          if ((roll = nextRandomByte()) < 64) {
            wanderer.dx = -speed;
            wanderer.paletteIndex = 0;
          } else if (roll < 128) {
            wanderer.dx = speed;
            wanderer.paletteIndex = 1;
          } else if (roll < 192) {
            wanderer.dy = -speed;
            wanderer.paletteIndex = 5;
          } else {
            wanderer.dy = speed;
            wanderer.paletteIndex = 6;
          }
        }
        break;
    }
    wanderer.x = wanderer.x - mapOffsetX;
    wanderer.move();
  }

  private void updateLinkedSprites(Sprite shooter) {
    int state = shooter.getCounter(0);
    int anim = shooter.getCounter(2);
    if (state == 0 || state == 1) {
      if ((anim & 1) == 0) {
        shooter.frameCursor = 0;
      } else {
        shooter.frameCursor = 1;
      }
      // A step of flags[0] is taken only when the cell ahead at center height is free and the cell
      // one height below it is solid, so the shooter does not walk off a ledge.
      if (shooter.x > player.x + 2
          && !isSolid(shooter.x, shooter.getCenterY())
          && isSolid(shooter.x, shooter.getCenterY() + shooter.height)) {
        shooter.x = shooter.x - flags[0];
      } else if (shooter.getCenterX() < player.getCenterX()
          && !isSolid(shooter.x + shooter.width, shooter
              .getCenterY())
          && isSolid(shooter.x + shooter.width, shooter
              .getCenterY()
              + shooter.height)) {
        shooter.x = shooter.x + flags[0];
      }
    }
    shooter.x = shooter.x - mapOffsetX;
    switch (state) {
      case 0:
        for (int col = 0; col < brickCount; col++) {
          if (linkedSprites[col] != shooter) {
            continue;
          }
          int angle;
          if (balls[col] != null) {
            Sprite bullet = balls[col];
            angle = balls[col].getAngleTo(player);
            // Angles are grouped as 0, 1–2, 3–6, 7–9 and 10–11. An angle outside 0–11 leaves the
            // ball where it was and spawns no flame.
            switch (angle) {
              case 0:
                bullet.frameCursor = 2;
                shooter.paletteIndex = 0;
                bullet.setCenter(shooter.getCenterX()
                    + brickX[2], shooter
                    .getCenterY()
                    + ballCount);
                break;
              case 1:
              case 2:
                bullet.frameCursor = 3;
                shooter.paletteIndex = 1;
                bullet.setCenter(shooter.getCenterX()
                    + brickX[0], shooter
                    .getCenterY()
                    + ballCount);
                break;
              case 3:
              case 4:
              case 5:
              case 6:
                bullet.frameCursor = 4;
                shooter.paletteIndex = 1;
                bullet.setCenter(shooter.getCenterX()
                    + brickX[1], shooter
                    .getCenterY()
                    + ballCount);
                break;
              case 7:
              case 8:
              case 9:
                bullet.frameCursor = 0;
                shooter.paletteIndex = 0;
                bullet.setCenter(shooter.getCenterX()
                    + brickX[4], shooter
                    .getCenterY()
                    + ballCount);
                break;
              case 10:
              case 11:
                bullet.frameCursor = 1;
                shooter.paletteIndex = 0;
                bullet.setCenter(shooter.getCenterX()
                    + brickX[3], shooter
                    .getCenterY()
                    + ballCount);
                break;
            }
            // A flame is emitted once every 32 counter ticks, pushed in the direction of the
            // bucket.
            if ((anim & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX() + 3,
                      bullet.getCenterY(), 0, -5)) != null) {
                    flame.paletteIndex = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 3, -3)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                case 6:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 5, 0)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -5, 0)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -3, -3)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      case 1:
        for (int col = 0; col < brickCount; col++) {
          if (linkedSprites[col] != shooter) {
            continue;
          }
          int angle;
          if (balls[col] != null) {
            Sprite bullet = balls[col];
            angle = balls[col].getAngleTo(player);
            switch (angle) {
              case 0:
                bullet.frameCursor = 2;
                // Unlike state 0, state 1 also sets the ball's palette and uses the brickY offsets
                // with drag.
                bullet.paletteIndex = 0;
                shooter.paletteIndex = 0;
                bullet.setCenter(shooter.getCenterX()
                    + brickY[0], shooter.getCenterY()
                    + drag);
                break;
              case 1:
              case 2:
                bullet.frameCursor = 1;
                bullet.paletteIndex = 1;
                shooter.paletteIndex = 1;
                bullet.setCenter(shooter.getCenterX()
                    + brickY[1], shooter.getCenterY()
                    + drag);
                break;
              case 3:
              case 4:
              case 5:
              case 6:
                bullet.frameCursor = 0;
                bullet.paletteIndex = 1;
                shooter.paletteIndex = 1;
                bullet.setCenter(shooter.getCenterX()
                    + brickY[2], shooter.getCenterY()
                    + drag);
                break;
              case 7:
              case 8:
              case 9:
                bullet.frameCursor = 0;
                bullet.paletteIndex = 0;
                shooter.paletteIndex = 0;
                bullet.setCenter(shooter.getCenterX()
                    + brickY[3], shooter.getCenterY()
                    + drag);
                break;
              case 10:
              case 11:
                bullet.frameCursor = 1;
                bullet.paletteIndex = 0;
                shooter.paletteIndex = 0;
                bullet.setCenter(shooter.getCenterX()
                    + brickY[4], shooter.getCenterY()
                    + drag);
                break;
            }
            if ((anim & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX() + 3,
                      bullet.getCenterY(), 0, -5)) != null) {
                    flame.paletteIndex = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 3, -3)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                case 6:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 5, 0)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -5, 0)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -3, -3)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      case 2:
        shooter.frameCursor = 2;
        for (int col = 0; col < brickCount; col++) {
          if (linkedSprites[col] != shooter) {
            continue;
          }
          if (balls[col] != null) {
            Sprite bullet;
            (bullet = balls[col]).setCenter(shooter
                .getCenterX(), shooter.getCenterY() - 5);
            if (shooter.getCounter(4) == 0) {
              bullet.frameCursor = 2;
            } else {
              bullet.frameCursor = 3;
            }
          }
        }
        // Once the shooter is left of x 127, counter 4 becomes its state. The same counter picks
        // the ball frame above.
        if (shooter.x < 127) {
          shooter.setCounter(0, shooter.getCounter(4));
        }
        break;
    }
  }

  private void updateRollingSprite(Sprite wanderer) {
    int motion = wanderer.getCounter(0);
    int bob = wanderer.getCounter(2);
    if (motion == 0 || motion == 1) {
      if ((bob & 1) == 0) {
        wanderer.frameCursor = 0;
      } else {
        wanderer.frameCursor = 1;
      }
      // The sprite moves before dx and dy are recomputed, so the new velocity applies from the
      // next call.
      wanderer.x = wanderer.x - mapOffsetX;
      wanderer.move();
      if (wanderer.getCenterX() > player.getCenterX() + 44) {
        wanderer.dx = -3;
      } else if (wanderer.getCenterX() >= player.getCenterX() - 44
          && wanderer.x >= 2) {
        if (nextRandomByte() < 60) {
          wanderer.dx = 0;
        }
      } else {
        wanderer.dx = 3;
      }
      // Above the player's bottom edge it may start falling, and it stops on reaching mapHeight
      // times 16. Below twice the player's height it may rise, and otherwise it stops. Between the
      // two bands dy keeps its value.
      if (wanderer.y < player.y + player.height) {
        if (wanderer.y + wanderer.height < mapHeight << 4) {
          if (nextRandomByte() < 50) {
            wanderer.dy = 2;
          }
        } else {
          wanderer.dy = 0;
        }
      } else if (wanderer.y > player.y + (player.height << 1)) {
        if (nextRandomByte() < 50) {
          wanderer.dy = -2;
        } else {
          wanderer.dy = 0;
        }
      }
      if (isBlockedAhead(wanderer)) {
        turnAtWall(wanderer);
      }
    }
    switch (motion) {
      case 0:
        for (int col = 0; col < brickCount; col++) {
          if (linkedSprites[col] != wanderer) {
            continue;
          }
          int angle;
          if (balls[col] != null) {
            Sprite bullet = balls[col];
            angle = balls[col].getAngleTo(player);
            // Here the buckets split at 3–5 and 6–9, unlike the 3–6 and 7–9 split in
            // updateLinkedSprites.
            switch (angle) {
              case 0:
                bullet.frameCursor = 2;
                wanderer.paletteIndex = 0;
                bullet.setCenter(wanderer.getCenterX()
                    + brickX[2], wanderer
                    .getCenterY()
                    + friction);
                break;
              case 1:
              case 2:
                bullet.frameCursor = 3;
                wanderer.paletteIndex = 1;
                bullet.setCenter(wanderer.getCenterX()
                    + brickX[0], wanderer
                    .getCenterY()
                    + friction);
                break;
              case 3:
              case 4:
              case 5:
                bullet.frameCursor = 4;
                wanderer.paletteIndex = 1;
                bullet.setCenter(wanderer.getCenterX()
                    + brickX[1], wanderer
                    .getCenterY()
                    + friction);
                break;
              case 6:
              case 7:
              case 8:
              case 9:
                bullet.frameCursor = 0;
                wanderer.paletteIndex = 0;
                bullet.setCenter(wanderer.getCenterX()
                    + brickX[4], wanderer
                    .getCenterY()
                    + friction);
                break;
              case 10:
              case 11:
                bullet.frameCursor = 1;
                wanderer.paletteIndex = 0;
                bullet.setCenter(wanderer.getCenterX()
                    + brickX[3], wanderer
                    .getCenterY()
                    + friction);
                break;
            }
            if ((bob & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX() + 3,
                      bullet.getCenterY(), 0, -5)) != null) {
                    flame.paletteIndex = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 3, -3)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 5, 0)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 6:
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -5, 0)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -3, -3)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      case 1:
        for (int col = 0; col < brickCount; col++) {
          if (linkedSprites[col] != wanderer) {
            continue;
          }
          int angle;
          if (balls[col] != null) {
            Sprite bullet = balls[col];
            angle = balls[col].getAngleTo(player);
            switch (angle) {
              case 0:
                bullet.frameCursor = 2;
                bullet.paletteIndex = 0;
                wanderer.paletteIndex = 0;
                bullet.setCenter(wanderer.getCenterX()
                    + brickY[0], wanderer
                    .getCenterY()
                    + minSpeed);
                break;
              case 1:
              case 2:
                bullet.frameCursor = 1;
                bullet.paletteIndex = 1;
                wanderer.paletteIndex = 1;
                bullet.setCenter(wanderer.getCenterX()
                    + brickY[1], wanderer
                    .getCenterY()
                    + minSpeed);
                break;
              case 3:
              case 4:
              case 5:
                bullet.frameCursor = 0;
                bullet.paletteIndex = 1;
                wanderer.paletteIndex = 1;
                bullet.setCenter(wanderer.getCenterX()
                    + brickY[2], wanderer
                    .getCenterY()
                    + minSpeed);
                break;
              case 6:
              case 7:
              case 8:
              case 9:
                bullet.frameCursor = 0;
                bullet.paletteIndex = 0;
                wanderer.paletteIndex = 0;
                bullet.setCenter(wanderer.getCenterX()
                    + brickY[3], wanderer
                    .getCenterY()
                    + minSpeed);
                break;
              case 10:
              case 11:
                bullet.frameCursor = 1;
                bullet.paletteIndex = 0;
                wanderer.paletteIndex = 0;
                bullet.setCenter(wanderer.getCenterX()
                    + brickY[4], wanderer
                    .getCenterY()
                    + minSpeed);
                break;
            }
            if ((bob & 31) == 0) {
              Sprite flame;
              switch (angle) {
                case 0:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX() + 3,
                      bullet.getCenterY(), 0, -5)) != null) {
                    flame.paletteIndex = 5;
                  }
                  break;
                case 1:
                case 2:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 3, -3)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 3:
                case 4:
                case 5:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), 5, 0)) != null) {
                    flame.paletteIndex = 1;
                  }
                  break;
                case 6:
                case 7:
                case 8:
                case 9:
                  if ((flame = spawnParticle(5,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -5, 0)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
                case 10:
                case 11:
                  if ((flame = spawnParticle(6,
                      bullet.getCenterX(),
                      bullet.getCenterY(), -3, -3)) != null) {
                    flame.paletteIndex = 0;
                  }
                  break;
              }
            }
          }
        }
        return;
      case 2:
        if ((bob & 1) == 0) {
          wanderer.frameCursor = 2;
        } else {
          wanderer.frameCursor = 3;
        }
        // Only state 2 shifts by mapOffsetX here. States 0 and 1 already shifted above.
        wanderer.x = wanderer.x - mapOffsetX;
        for (int col = 0; col < brickCount; col++) {
          if (linkedSprites[col] != wanderer) {
            continue;
          }
          if (balls[col] != null) {
            Sprite bullet;
            (bullet = balls[col]).setCenter(wanderer
                .getCenterX(), wanderer.getCenterY() - 5);
            if (wanderer.getCounter(4) == 0) {
              bullet.frameCursor = 2;
            } else {
              bullet.frameCursor = 3;
            }
          }
        }
        if (wanderer.x < 127) {
          wanderer.setCounter(0, wanderer.getCounter(4));
        }
        break;
    }
  }
}
