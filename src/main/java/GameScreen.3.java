import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

   private int stage = 0;
   private final int[] laneMaxHealth = new int[] { 15, 14, 13 };
   private final int[] laneFrameBase = new int[] { 3, 4, 5 };
   private boolean paused = false;
   private int actionCooldown = 0;
   private int level = 0;
   private int actionCode = 0;
   private boolean[] keyHeld = new boolean[4];
   private int phase;
   private int cursor;
   private Graphics graphics;
   private int boardX;
   private int boardY;
   private int levelIndex;
   private int frameCounter;
   public static short[] spriteWidths;
   public static short[] spriteHeights;
   public static Image[] images;
   public static int[] animationSteps;
   public static int playerImageBase;
   public static int spriteBase;
   public static int boardWidth;
   public static int boardHeight;
   public static int ammoCount;
   public static int baseFrameCount;
   public static Image[] overlayImages;
   public static int[] initialFrame;
   private boolean hasBackground;
   private int bestScore;
   private Sprite[][] spriteGroups;
   private int[] groupCounts;
   private Sprite player;
   private boolean flashing;
   private final int[][] groupOrder;
   private boolean flipped;
   private int ammo2;
   private int fireTimer;
   private int introTimer;
   private int deathTimer;
   private Sprite[] edgeSprites;
   private Sprite[] leftFront;
   private Sprite[] leftBack;
   private Sprite[] cornerSprites;
   private Sprite[] downRow;
   private Sprite[] bombSprites;
   private final int[] fireRates;
   private final int[] fireMasks;
   private final byte[][] shotPatterns;
   private final byte[][] moveDeltas;
   private final int[] gravityTable;
   private int ammo;
   private int comboLevel;
   private int bombCount;
   private Sprite[] linkedSprites;
   private Sprite[] coins;
   private int linkedCount;
   public int state;
   private final boolean[] flags;
   private final int[] directions;
   private int mapHeight;
   private int cameraY;
   private int comboCount;
   public static int[] scoreTable;
   private Sprite[] attachedSprites;
   private int[] attachedKinds;
   private int bonusScore;
   private int continues;
   private boolean demoMode;
   private boolean musicRequested;
   private byte nextType;

   private final void saveHighScore() {
      if(this.musicRequested || this.demoMode || this.nextType != 0) {
         return;
      }

      if(this.bonusScore > this.bestScore) {
         try {
            RecordStore store = RecordStore.openRecordStore("hs_stg", false);
            // score stored little-endian in record 1
            byte[] bytes;
            (bytes = new byte[4])[0] = (byte)(this.bonusScore & 255);
            bytes[1] = (byte)(this.bonusScore >>> 8 & 255);
            bytes[2] = (byte)(this.bonusScore >>> 16 & 255);
            bytes[3] = (byte)(this.bonusScore >>> 24 & 255);
            store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
            this.bestScore = this.bonusScore;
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
            this.attachedSprites[index] = this.attachedSprites[this.groupCounts[8]];
            this.attachedKinds[index] = this.attachedKinds[this.groupCounts[8]];
         }
      }
   }

   private void drawGroup(int groupId) {
      if (this.flashing && groupId == 9) {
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

   private void drawBullets() {
      Sprite[] bullets = this.spriteGroups[7];
      int count = this.groupCounts[7];
      int mode = directions[levelIndex];

      if (mode == 1 && flipped) {
         int base = 9;
         for (int i = 0; i < count; ++i) {
            if (bullets[groupOrder[1][i + base]].frameCount != 0 && !bullets[groupOrder[1][i + base]].isOffScreenWithOffset(cameraY, 176)) {
               bullets[groupOrder[1][i + base]].drawAlternate(graphics, cameraY);
            }
         }
      } else {
         for (int i = 0; i < count; ++i) {
            if (bullets[groupOrder[mode][i]].frameCount != 0 && !bullets[groupOrder[mode][i]].isOffScreenWithOffset(cameraY, 176)) {
               bullets[groupOrder[mode][i]].drawAlternate(graphics, cameraY);
            }
         }
      }
   }

   private Sprite spawnEffect(int imageBase, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[4] < 19) {
         (created = this.spriteGroups[4][this.groupCounts[4]]).init(boardWidth + imageBase, x, y, vx, vy, 0);
         created.setCenter(x, y);
         created.updateFrameCount();
         ++this.groupCounts[4];
         return created;
      }
      System.out.println("out of effect");
      return null;
   }

   private Sprite spawnGate(int imageBase, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[9] < 3) {
         (created = this.spriteGroups[9][this.groupCounts[9]]).init(boardWidth + imageBase, x, y, vx, vy, 0);
         created.setCenter(x, y);
         created.updateFrameCount();
         ++this.groupCounts[9];
         return created;
      }
      System.out.println("out of gate");
      return null;
   }

   private Sprite spawnCopy(int imageBase, Sprite src) {
      return this.spawnEffect(imageBase, src.getCenterX(), src.getCenterY(), src.dx, src.dy);
   }

   private void spawnTreasure(int imageBase, int x, int y, int vx, int vy) {
      if (this.groupCounts[5] < 7) {
         Sprite effect = this.spriteGroups[5][this.groupCounts[5]];
         effect.init(imageBase + ammoCount - 1, x, y, vx, vy, 0);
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
            this.cursor = this.phase;
         }
         return;
      }

      if (this.actionCooldown >= 0) {
         --this.actionCooldown;
         if (this.actionCooldown < 0) {
            this.actionCooldown = 0;
         }
      }

      if (this.hasBackground && this.introTimer <= 0) {
         if (this.isSolid(this.player.x + (this.player.width >> 1), this.player.y)) {
            this.spawnEffect(2, this.player.x + (this.player.width >> 1), this.player.y, 0, 0);
            --this.player.frameCount;
            if (this.player.y + this.player.height + 5 < this.mapHeight << 4) {
               this.player.y += 5;
            }
            this.paused = true;
         } else if (this.isSolid(this.player.x + this.player.width, this.player.y + (this.player.height >> 1))) {
            this.spawnEffect(2, this.player.x + this.player.width, this.player.y + (this.player.height >> 1), 0, 0);
            --this.player.frameCount;
            if (this.player.x >= 5) {
               this.player.x -= 5;
            }
            this.paused = true;
         } else if (this.isSolid(this.player.x + (this.player.width >> 1), this.player.y + this.player.height)) {
            this.spawnEffect(2, this.player.x + (this.player.width >> 1), this.player.y + this.player.height, 0, 0);
            --this.player.frameCount;
            if (this.player.y >= 5) {
               this.player.y -= 5;
            }
            this.paused = true;
         } else if (this.isSolid(this.player.x, this.player.y + (this.player.height >> 1))) {
            this.spawnEffect(2, this.player.x, this.player.y + (this.player.height >> 1), 0, 0);
            --this.player.frameCount;
            if (this.player.x + this.player.width + 5 <= 176) {
               this.player.x += 5;
            }
            this.paused = true;
         }
      }

      if (this.phase == 12 && this.fireTimer <= 0) {
         for (int i = this.groupCounts[7] - 1; i >= 0; --i) {
            if (this.spriteGroups[7][i].frameCount != 0 && this.spriteGroups[7][i].collidesWith(this.player)) {
               --this.player.frameCount;
               if (this.spriteGroups[7][i].frameCount > 0) {
                  this.damageSlot(i, 1);
               }
               break;
            }
         }
      } else if (this.boardY == 42) {
         this.phase = 12;
         if (this.flags[this.levelIndex]) {
            this.initWave(0);
            return;
         }

         this.comboLevel = 8;
         if (this.level == 1) {
            this.actionCode = 0;
            this.level = 0;
            this.player.init(this.stage << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
            this.player.colorIndex = 0;
            this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
         }
         return;
      }

      if (this.introTimer > 0) {
         --this.introTimer;
      }

      if (this.player.frameCount <= 0) {
         this.player.frameCount = 1;
         this.spawnEffect(0, this.player.getCenterX(), this.player.getCenterY(), 0, 0);
         if (this.continues <= 0) {
            this.player.frameCount = -10000;
            this.hasBackground = false;
            this.player.x = -40;
            this.player.y = this.cameraY + 176 >> 1;
            this.deathTimer = 24;
            if (this.bonusScore < 99999999) {
               this.addScore(1);
            }
            this.saveHighScore();
            return;
         }

         if (!this.demoMode) {
            --this.continues;
            this.markDirty(2);
         }

         this.ammo2 = 3;
         this.ammo = 0;
         this.introTimer = 30;
         this.level = 0;
         this.player.init((this.stage << 1) + playerImageBase, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.laneMaxHealth[this.stage]);
         this.player.colorIndex = 0;
         this.actionCode = 0;
         this.player.setCenter(8, this.cameraY + 88);
      }

      if (this.hasBackground && this.boardY == -6) {
         this.pushState(7);
         this.markDirty(4);
         this.comboCount = 0;
         return;
      }

      int px = this.player.getCenterX();
      int py = this.player.getCenterY();
      if (this.fireTimer > 0) {
         if (this.stage == 0) {
            switch (this.fireTimer) {
               case 30:
                  this.spawnEffect(baseFrameCount - boardWidth, 196, 176 + this.cameraY - 35, -10, -10);
                  this.spawnEffect(baseFrameCount - boardWidth + 4, 256, 176 + this.cameraY + 35, -10, -10);
                  this.spawnEffect(baseFrameCount - boardWidth, 141, 176 + this.cameraY + 20, -10, -10);
                  this.spawnEffect(baseFrameCount - boardWidth + 4, 191, 176 + this.cameraY + 80, -10, -10);
                  break;
               case 39:
                  this.spawnEffect(baseFrameCount - boardWidth, 176, 176 + this.cameraY, -6, -6);
                  this.spawnEffect(baseFrameCount - boardWidth + 4, 236, 176 + this.cameraY + 60, -6, -6);
                  break;
               default:
                  break;
            }
         } else if (this.stage == 1) {
            if (this.fireTimer == this.fireRates[1]) {
               this.spawnEffect(baseFrameCount - boardWidth, 88, 88 + this.cameraY, 0, 0);
            }
         } else {
            int r;
            if ((r = this.nextRandomByte()) < 176) {
               this.spawnEffect(baseFrameCount - boardWidth, r, this.cameraY + 88, 0, 0);
            }
         }

         this.groupCounts[2] = 0;

         for (int i = this.groupCounts[1] - 1; i >= 0; --i) {
            Sprite balloon;
            if (!(balloon = this.spriteGroups[1][i]).isOffScreen(this.mapHeight << 4)) {
               if (balloon.imageIndex == spriteBase + 3 || balloon.imageIndex == spriteBase + 4) {
                  for (int j = 0; j < this.linkedCount; ++j) {
                     if (this.linkedSprites[j] == balloon) {
                        if (this.coins[j] != null) {
                           this.coins[j].frameCount -= 2;
                        } else {
                           balloon.frameCount -= 2;
                        }
                     }
                  }
                  continue;
               }
               balloon.frameCount -= 2;
            }
         }

         if (this.phase == 12) {
            for (int i = this.groupCounts[7] - 1; i >= 0; --i) {
               if (this.spriteGroups[7][i].frameCount != 0) {
                  this.damageSlot(i, 1);
               }
            }
         }

         --this.fireTimer;
      }

      this.player.frameIndex = 1;
      if (this.hasBackground) {
         if (this.boardY == 53 && this.ammo2 > 0 && this.fireTimer <= 0) {
            if (!this.musicRequested) {
               --this.ammo2;
               this.markDirty(1);
            }

            this.fireTimer = this.fireRates[this.stage];
         }

         if (this.keyHeld[0]) {
            if (this.player.y > 0) {
               if (this.level == 0) {
                  this.player.y -= 6;
               } else {
                  this.player.y -= 5;
               }

               if (this.player.y < 0) {
                  this.player.y = 0;
               }
            }

            this.player.frameIndex = 2;
         } else if (this.keyHeld[1]) {
            if (this.player.y + this.player.height < this.mapHeight << 4) {
               if (this.level == 0) {
                  this.player.y += 6;
               } else {
                  this.player.y += 5;
               }

               if (this.player.y > (this.mapHeight << 4) - this.player.height) {
                  this.player.y = (this.mapHeight << 4) - this.player.height;
               }
            }

            this.player.frameIndex = 0;
         }

         this.cameraY = ((this.mapHeight << 4) - 176) * this.player.y / ((this.mapHeight << 4) - this.player.height);
         if (this.keyHeld[2]) {
            if (this.level == 0 && this.player.x > 6) {
               this.player.x -= 6;
            } else if (this.level == 1 && this.player.x > 5) {
               this.player.x -= 5;
            }
         } else if (this.keyHeld[3]) {
            if (this.level == 0 && this.player.x + this.player.width < 171) {
               this.player.x += 6;
            } else if (this.level == 1 && this.player.x + this.player.width < 171) {
               this.player.x += 5;
            }
         }

         if (this.actionCooldown == 0 && this.boardX != 0) {
            if (this.level == 1 && (this.boardX == 51 || this.boardX == 20)) {
               if (this.actionCode == 0) {
                  this.actionCode = 1;
                  this.player.colorIndex = 1;
               } else {
                  this.actionCode = 0;
                  this.player.colorIndex = 0;
               }

               this.actionCooldown = 15;
            } else if (this.boardX == 57 || this.boardX == 20) {
               if (this.level == 0) {
                  this.level = 1;
                  this.actionCode = 0;
                  this.player.init((this.stage << 1) + 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                  this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
                  this.actionCooldown = 15;
               } else if (this.actionCode == 0) {
                  this.level = 0;
                  this.player.init(this.stage << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                  this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
                  this.actionCooldown = 15;
               }
            }
         }

         if (this.phase != 12 || this.comboLevel != 8) {
            switch (this.player.imageIndex) {
               case 0:
               case 1:
                  if ((this.frameCounter & 3) == 0) {
                     for (int i = this.ammo * 3; i >= 0; i -= 3) {
                        int slot = i / 3;
                        if (this.level != 0 && this.actionCode != 0) {
                           if (this.leftFront[slot] != null) {
                              this.leftBack[slot] = this.leftFront[slot];
                              this.leftBack[slot].init(this.leftFront[slot].imageIndex + 1, this.leftFront[slot].getCenterX(), this.leftFront[slot].getCenterY(), this.leftFront[slot].dx, this.leftFront[slot].dy, this.leftFront[slot].frameCount);
                           }

                           if (this.edgeSprites[slot] != null) {
                              this.leftFront[slot] = this.edgeSprites[slot];
                              this.leftFront[slot].init(this.edgeSprites[slot].imageIndex + 1, this.edgeSprites[slot].getCenterX(), this.edgeSprites[slot].getCenterY(), this.edgeSprites[slot].dx, this.edgeSprites[slot].dy, this.edgeSprites[slot].frameCount);
                           }

                           this.edgeSprites[slot] = this.spawnPlayerShot(0, px + this.moveDeltas[this.ammo][i + 1], py + this.moveDeltas[this.ammo][i + 2], -8, 0);
                           if (this.edgeSprites[slot] != null) {
                              this.edgeSprites[slot].colorIndex = 1;
                           }
                        } else {
                           if (this.downRow[slot] != null) {
                              this.bombSprites[slot] = this.downRow[slot];
                              this.bombSprites[slot].init(this.downRow[slot].imageIndex + 1, this.downRow[slot].getCenterX(), this.downRow[slot].getCenterY(), this.downRow[slot].dx, this.downRow[slot].dy, this.downRow[slot].frameCount);
                           }

                           if (this.cornerSprites[slot] != null) {
                              this.downRow[slot] = this.cornerSprites[slot];
                              this.downRow[slot].init(this.cornerSprites[slot].imageIndex + 1, this.cornerSprites[slot].getCenterX(), this.cornerSprites[slot].getCenterY(), this.cornerSprites[slot].dx, this.cornerSprites[slot].dy, this.cornerSprites[slot].frameCount);
                           }

                           this.cornerSprites[slot] = this.spawnPlayerShot(this.moveDeltas[this.ammo][i], px + this.moveDeltas[this.ammo][i + 1], py + this.moveDeltas[this.ammo][i + 2], 8, 0);
                           if (this.cornerSprites[slot] != null) {
                              this.cornerSprites[slot].colorIndex = 0;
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
                  if ((this.frameCounter & this.fireMasks[this.ammo]) == 0 && (this.ammo == 0 && (this.frameCounter & 7) == 0 || this.ammo > 0)) {
                     if (this.level != 0 && this.actionCode != 0) {
                        if (this.leftFront[0] != null) {
                           this.leftBack[0] = this.leftFront[0];
                           this.leftBack[0].init(15 + boardHeight, this.leftBack[0].getCenterX(), this.leftBack[0].getCenterY(), this.leftBack[0].dx, this.leftBack[0].dy, this.leftBack[0].frameCount);
                        }

                        if (this.edgeSprites[0] != null) {
                           this.leftFront[0] = this.edgeSprites[0];
                           this.leftFront[0].init(14 + boardHeight, this.leftFront[0].getCenterX(), this.leftFront[0].getCenterY(), this.leftFront[0].dx, this.leftFront[0].dy, this.leftFront[0].frameCount);
                        }

                        this.edgeSprites[0] = this.spawnSpark(13 + playerImageBase, px, py - 5, -8, 0);
                        if (this.edgeSprites[0] != null) {
                           Sprite target = this.findNearestTarget(this.player);
                           this.attachedSprites[this.groupCounts[8] - 1] = target;
                           this.attachedKinds[this.groupCounts[8] - 1] = 9;
                        }
                        return;
                     }

                     if (this.downRow[0] != null) {
                        this.bombSprites[0] = this.downRow[0];
                        this.bombSprites[0].init(15 + boardHeight, this.downRow[0].getCenterX(), this.downRow[0].getCenterY(), this.downRow[0].dx, this.downRow[0].dy, this.downRow[0].frameCount);
                     }

                     if (this.cornerSprites[0] != null) {
                        this.downRow[0] = this.cornerSprites[0];
                        this.downRow[0].init(14 + boardHeight, this.downRow[0].getCenterX(), this.downRow[0].getCenterY(), this.downRow[0].dx, this.downRow[0].dy, this.downRow[0].frameCount);
                     }

                     this.cornerSprites[0] = this.spawnSpark(13 + playerImageBase, px, py - 5, 8, 0);
                     if (this.cornerSprites[0] != null) {
                        Sprite target = this.findNearestTarget(this.player);
                        this.attachedSprites[this.groupCounts[8] - 1] = target;
                        this.attachedKinds[this.groupCounts[8] - 1] = 3;
                        return;
                     }
                  }
                  return;
               default:
                  return;
            }

            if ((this.frameCounter & 3) == 0) {
               for (int i = this.ammo * 3; i >= 0; i -= 3) {
                  int slot = i / 3;
                  if (this.level != 0 && this.actionCode != 0) {
                     if (this.leftFront[slot] != null) {
                        this.leftBack[slot] = this.leftFront[slot];
                        this.leftBack[slot].init(this.leftFront[slot].dx <= -8 ? 9 + boardHeight : 12 + boardHeight, this.leftFront[slot].getCenterX(), this.leftFront[slot].getCenterY(), this.leftFront[slot].dx, this.leftFront[slot].dy, this.leftFront[slot].frameCount);
                     }

                     if (this.edgeSprites[slot] != null) {
                        this.leftFront[slot] = this.edgeSprites[slot];
                        this.leftFront[slot].init(this.edgeSprites[slot].dx <= -8 ? 8 + boardHeight : 11 + boardHeight, this.edgeSprites[slot].getCenterX(), this.edgeSprites[slot].getCenterY(), this.edgeSprites[slot].dx, this.edgeSprites[slot].dy, this.edgeSprites[slot].frameCount);
                     }

                     this.edgeSprites[slot] = this.spawnPlayerShot(this.shotPatterns[this.ammo][i], px, py, -this.shotPatterns[this.ammo][i + 1], this.shotPatterns[this.ammo][i + 2]);
                     if (this.edgeSprites[slot] != null) {
                        if (this.ammo == 2 && this.edgeSprites[slot].dy > 0) {
                           this.edgeSprites[slot].colorIndex = 3;
                        } else {
                           this.edgeSprites[slot].colorIndex = 1;
                        }
                     }
                  } else {
                     if (this.downRow[slot] != null) {
                        this.bombSprites[slot] = this.downRow[slot];
                        this.bombSprites[slot].init(this.downRow[slot].dx >= 8 ? 9 + boardHeight : 12 + boardHeight, this.downRow[slot].getCenterX(), this.downRow[slot].getCenterY(), this.downRow[slot].dx, this.downRow[slot].dy, this.downRow[slot].frameCount);
                     }

                     if (this.cornerSprites[slot] != null) {
                        this.downRow[slot] = this.cornerSprites[slot];
                        this.downRow[slot].init(this.cornerSprites[slot].dx >= 8 ? 8 + boardHeight : 11 + boardHeight, this.cornerSprites[slot].getCenterX(), this.cornerSprites[slot].getCenterY(), this.cornerSprites[slot].dx, this.cornerSprites[slot].dy, this.cornerSprites[slot].frameCount);
                     }

                     this.cornerSprites[slot] = this.spawnPlayerShot(this.shotPatterns[this.ammo][i], px, py, this.shotPatterns[this.ammo][i + 1], this.shotPatterns[this.ammo][i + 2]);
                     if (this.cornerSprites[slot] != null) {
                        if (this.ammo == 2 && this.cornerSprites[slot].dy > 0) {
                           this.cornerSprites[slot].colorIndex = 2;
                        } else {
                           this.cornerSprites[slot].colorIndex = 0;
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

   private final Sprite spawnBullet(int imageBase, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[2] < 23) {
         (created = this.spriteGroups[2][this.groupCounts[2]]).init(boardHeight + imageBase, x, y, vx, vy, 1);
         short imageW = spriteWidths[boardHeight + imageBase];
         short imageH = spriteHeights[boardHeight + imageBase];
         created.setBox(imageW >> 3, imageH >> 3, imageW - (imageW >> 2), imageH - (imageH >> 2));
         ++this.groupCounts[2];
         return created;
      }
      return null;
   }

   private final Sprite spawnSpark(int imageBase, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[8] < 8) {
         (created = this.spriteGroups[8][this.groupCounts[8]]).init(boardHeight + imageBase, x, y, vx, vy, 1);
         short imageW = spriteWidths[boardHeight + imageBase];
         short imageH = spriteHeights[boardHeight + imageBase];
         created.setBox(imageW >> 3, imageH >> 3, imageW - (imageW >> 2), imageH - (imageH >> 2));
         ++this.groupCounts[8];
         return created;
      }
      return null;
   }

   private final Sprite spawnPlayerShot(int imageBase, int x, int y, int vx, int vy) {
      Sprite created;
      if (this.groupCounts[3] < 21) {
         (created = this.spriteGroups[3][this.groupCounts[3]]).imageIndex = boardHeight + imageBase;
         created.init(boardHeight + imageBase, x, y, vx, vy, this.laneFrameBase[this.stage]);
         ++this.groupCounts[3];
         return created;
      }
      return null;
   }

   private final Sprite spawnEnemy(int imageOffset, int frameCount, int x, int y, int dirIndex, int speedFactor) {
      Sprite created;
      if (this.groupCounts[1] < 21) {
         (created = this.spriteGroups[1][this.groupCounts[1]]).init(imageOffset + spriteBase, x, y, this.gravityTable[dirIndex * 2] * speedFactor >> 4, this.gravityTable[dirIndex * 2 + 1] * speedFactor >> 4, frameCount);
         ++this.groupCounts[1];
         return created;
      }
      System.out.println("out of enemys");
      return null;
   }

}
