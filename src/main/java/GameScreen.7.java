import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private int stage = 0;
   private boolean paused = false;
   private int level = 0;
   private int actionCode = 0;
   private final int[] spawnStep = new int[]{1};
   private boolean[] keyHeld = new boolean[4];
   private int cellState;
   private byte[] columnHeights = new byte[14];
   private int phase;
   private int cursor;
   private Graphics graphics;
   private final Font font = Font.getFont(32, 0, 8);
   private final int fontHeight = this.font.getHeight();
   private int boardX;
   private int boardY;
   private int stateTimer;
   private int levelIndex;
   private Random random;
   private int frameCounter;
   public static short[] frameOffsetX;
   public static short[] frameOffsetY;
   private int difficulty;
   public static Image[] images;
   public static int[] frameIndexes;
   public static int spriteBase;
   public static int boardWidth;
   public static int boardHeight;
   public static int ammoCount;
   public static Image[] overlayImages;
   public static short[] animData;
   private boolean hasBackground;
   private Sprite[][] spriteGroups;
   private int[] groupCounts;
   private Sprite player;
   private Sprite boss;
   private int fireTimer;
   private int introTimer;
   private byte[] levelData;
   private int comboLevel;
   private int startLevel;
   private int clearColor;
   private final int[] partOffsets;
   private int bossFacing;
   private int bossVelocity;
   private boolean bossMoved;
   private final int[] flashRows;
   private boolean attackActive;
   private int animFrame;
   private int animTimer;
   private int[][][][] attackScripts;
   private boolean fastMode;
   private boolean attackFromLeft;
   private final int[] fireOffsets;
   private boolean hasKey;
   private boolean doorOpen;
   private boolean bossAlive;
   private int bombCount;
   private char[] textBuffer;
   private int scriptPos;
   private int frameTicks;
   private Sprite[] linkedSprites;
   private Sprite[] coins;
   private int linkedCount;
   private int[] linkOffsetsX;
   private int bestScore2;
   private int scriptTime;
   private final byte[] bitMasks;
   public int cachedTextLength;
   private String cachedText;
   private int itemCount;
   private final int lineHeight;
   private int[] columnCache;
   private final int[] colorPalette;
   private int[] cellCache;
   private final int[] directions;
   private int mapHeight;
   private int scrollSpeed;
   private int counter;
   private int[] attachedKinds;

   private void updateWaveOne() {
      Sprite[] parts = this.spriteGroups[7];
      int i;
      if (this.bossFacing == 0) {
         for(i = 0; i < 4; ++i) {
            parts[i + 1].x = this.boss.x + this.partOffsets[i << 1];
            parts[i + 1].y = this.boss.y + this.partOffsets[(i << 1) + 1];
         }
      } else {
         for(i = 0; i < 4; ++i) {
            parts[i + 1].x = this.boss.x + this.partOffsets[(i << 1) + 8];
            parts[i + 1].y = this.boss.y + this.partOffsets[(i << 1) + 9];
         }
      }

      Object placeholder = null;
      if (this.comboLevel == 1) {
         switch(this.frameCounter & 31) {
         case 0:
            if (parts[1].frameCount > 0) {
               parts[1].frameIndex = 1;
            }
            break;
         case 1:
            if (parts[1].frameCount > 0) {
               parts[1].frameIndex = 2;
            }

            Sprite enemy;
            if (this.nextRandomByte() < 100 && parts[1].frameCount > 0 && (enemy = this.spawnEnemy(0, this.levelData[0], 0, 0, 0, 3)) != null) {
               enemy.setCenter(parts[1].x, parts[1].getCenterY());
            }
            break;
         case 6:
            if (parts[1].frameCount > 0) {
               parts[1].frameIndex = 1;
            }
            break;
         case 7:
            if (parts[1].frameCount > 0) {
               parts[1].frameIndex = 0;
            }
            break;
         case 9:
            if (parts[2].frameCount > 0) {
               parts[2].frameIndex = 1;
            }
            break;
         case 10:
            if (parts[2].frameCount > 0) {
               parts[2].frameIndex = 2;
               Sprite shot;
               if ((shot = this.spawnEnemy(8, this.levelData[8], parts[2].getCenterX(), parts[2].getCenterY(), 0, 0)) != null) {
                  shot.colorIndex = 0;
                  shot.setSpeedTowards(this.player, 4);
                  shot.exchangeSlot(2, 0);
               }
            }
            break;
         case 15:
            if (parts[2].frameCount > 0) {
               parts[2].frameIndex = 1;
            }
            break;
         case 16:
            if (parts[2].frameCount > 0) {
               parts[2].frameIndex = 0;
            }
         }

         if ((this.frameCounter & 1) == 0) {
            parts[4].advanceFrame();
         }

         if ((this.frameCounter & 15) < 8 && parts[3].frameCount != -1) {
            parts[3].advanceFrame();
            if ((this.frameCounter & 1) == 0 && parts[3].frameCount > 0) {
               this.spawnBullet(3, parts[3].x, parts[3].getCenterY() + 3, this.bossFacing == 0 ? -5 : 5, 0);
               Sprite aimed;
               if ((aimed = this.spawnBullet(3, parts[3].x + 3, parts[3].y + 2, 0, 0)) != null) {
                  aimed.setSpeedTowards(this.player, 5);
               }
            }
         }
      }

   }

   private void updateAttackPatterns() {
      Sprite[] parts = this.spriteGroups[7];
      int i;
      if (!this.attackActive) {
         for(i = 0; i < this.groupCounts[7] - 1; ++i) {
            parts[i + 1].x = this.boss.x + this.flashRows[i << 1];
            parts[i + 1].y = this.boss.y + this.flashRows[(i << 1) + 1];
         }
      }

      if (this.comboLevel == 1) {
         if ((this.frameCounter & 47) == 0 && !this.attackActive && (parts[1].frameCount > 0 || parts[2].frameCount > 0)) {
            this.attackActive = true;
            if (this.player.getCenterY() < this.boss.getCenterY()) {
               if (this.nextRandomByte() < 128 && parts[1].frameCount > 0) {
                  this.animFrame = 0;
               } else if (parts[2].frameCount > 0) {
                  this.animFrame = 1;
               }
            } else if (this.player.getCenterY() > this.boss.getCenterY() + this.boss.height) {
               if (this.nextRandomByte() < 128 && parts[1].frameCount > 0) {
                  this.animFrame = 4;
               } else if (parts[2].frameCount > 0) {
                  this.animFrame = 5;
               }
            } else if (this.nextRandomByte() < 128 && parts[1].frameCount > 0) {
               this.animFrame = 2;
            } else if (parts[2].frameCount > 0) {
               this.animFrame = 3;
            }

            if (this.animFrame == 0 || this.animFrame == 2 || this.animFrame == 4) {
               this.attackFromLeft = true;
            } else {
               this.attackFromLeft = false;
            }
         }

         if (this.attackActive && (this.frameCounter & 3) == 0) {
            // each step row: part index, frame, x offset, y offset[, image, color]
            int[][] steps = this.attackScripts[this.animFrame][this.animTimer];

            for(i = 0; i < steps.length; ++i) {
               if (steps[i].length > 4) {
                  parts[steps[i][0]].setUp(steps[i][4], steps[i][2], steps[i][3], 0, 0, parts[steps[i][0]].frameCount);
                  parts[steps[i][0]].colorIndex = steps[i][5];
               }

               parts[steps[i][0]].frameIndex = steps[i][1];
               parts[steps[i][0]].x = this.boss.x + steps[i][2];
               parts[steps[i][0]].y = this.boss.y + steps[i][3];
            }

            if (this.animFrame >= 4 || this.animTimer != 1) {
               if (this.animFrame > 3 && this.animTimer == 0) {
                  this.fastMode = true;
               }
            } else {
               this.fastMode = true;
            }

            if (this.animTimer < this.attackScripts[this.animFrame].length - 1) {
               ++this.animTimer;
            } else {
               this.animTimer = 0;
               this.attackActive = false;
            }
         }

         if (this.fastMode) {
            switch(this.frameCounter & 3) {
            case 1:
               if (this.attackFromLeft) {
                  parts[1].frameIndex = 1;
               } else {
                  parts[2].frameIndex = 1;
               }
               break;
            case 2:
               if (this.attackFromLeft) {
                  this.spawnBullet(16, parts[1].x, parts[1].getCenterY(), this.fireOffsets[this.animFrame >> 1 << 1], this.fireOffsets[(this.animFrame >> 1 << 1) + 1]);
               } else {
                  this.spawnBullet(16, parts[2].x, parts[2].getCenterY(), this.fireOffsets[this.animFrame >> 1 << 1], this.fireOffsets[(this.animFrame >> 1 << 1) + 1]);
               }

               this.fastMode = false;
               break;
            case 3:
               if (this.attackFromLeft) {
                  parts[1].frameIndex = 0;
               } else {
                  parts[2].frameIndex = 0;
               }
            }
         }

         if ((this.frameCounter & 15) == 0) {
            int roll = this.nextRandomByte();
            Sprite shot = null;
            if (roll < 100 && parts[5].frameCount > 0) {
               shot = this.spawnBullet(5, parts[5].x, parts[5].y + parts[5].height, -5, 1);
            } else if (roll < 200 && parts[6].frameCount > 0) {
               shot = this.spawnBullet(5, parts[6].x, parts[6].y + parts[6].height, -5, 1);
            }

            if (shot != null) {
               shot.colorIndex = 0;
               return;
            }
         }
      } else if (this.comboLevel == 2) {
         if ((this.frameCounter & 7) == 0) {
            if (this.nextRandomByte() < 100) {
               this.spawnBullet(3, this.boss.x + 20, this.boss.y + 7, -4, -3);
               this.spawnBullet(3, this.boss.x + 18, this.boss.y + 12, -6, 0);
               this.spawnBullet(3, this.boss.x + 19, this.boss.y + 18, -4, 3);
            } else {
               Sprite shot;
               if ((shot = this.spawnBullet(5, this.boss.x + 7, this.boss.y + 24, -7, 0)) != null) {
                  shot.colorIndex = 0;
               }
            }
         }

         if ((this.frameCounter & 1) == 0 && this.nextRandomByte() < 50) {
            this.spawnBullet(3, this.boss.x + 8, this.boss.y + 8, -8, 0);
         }

      }
   }

   private void updateBossMovement() {
      if (this.comboLevel != 1 && this.comboLevel != 2) {
         if (this.comboLevel == 5) {
            this.paused = false;
            if (this.level == 1) {
               this.actionCode = 0;
               this.level = 0;
               this.player.init(this.stage << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
               this.player.colorIndex = 0;
               this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
            }

            this.groupCounts[2] = 0;
            this.clearColor = -1;
            this.boss.dy = 6;
            this.boss.dx = 0;
            this.boss.move();
            if (this.boss.isOffScreen(this.mapHeight << 4)) {
               this.clearColor = 0;
               this.comboLevel = 8;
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
            this.hasKey = true;
            this.bossAlive = true;
         }

         if (this.hasKey) {
            if (this.bossAlive) {
               if (this.bombCount < 16) {
                  this.bombCount += 3;
               }

               if (this.bombCount >= 16) {
                  this.bossAlive = false;
               }
            } else {
               if (this.bombCount > 0) {
                  this.bombCount -= 3;
               }

               if (this.bombCount <= 0) {
                  this.bombCount = 0;
                  this.hasKey = false;
                  this.doorOpen = true;
                  this.bossAlive = true;
               }
            }

            this.boss.x -= this.bombCount;
         } else if (this.doorOpen) {
            if (this.bossAlive) {
               if (this.bombCount < 16) {
                  this.bombCount += 3;
               }

               if (this.bombCount >= 16) {
                  this.bossAlive = false;
               }
            } else {
               if (this.bombCount > 0) {
                  this.bombCount -= 3;
               }

               if (this.bombCount <= 0) {
                  this.bombCount = 0;
                  this.doorOpen = false;
               }
            }

            this.boss.x += this.bombCount;
         }
      }

      this.updateAttackPatterns();
      ++this.startLevel;
   }

   private void updateFrame() {
      ++this.frameTicks;
      if (this.comboLevel == 0) {
         this.boss.dx = -4;
         this.boss.dy = 0;
         this.boss.move();
         if (this.directions[this.levelIndex] == 0) {
            this.updateWaveOne();
            if (this.boss.x + this.boss.width <= 174) {
               this.comboLevel = 1;
            }
         } else if (this.directions[this.levelIndex] == 1) {
            this.updateAnimation();
            if (this.boss.x + this.boss.width <= 174) {
               this.comboLevel = 1;
            }
         } else if (this.directions[this.levelIndex] == 2) {
            this.updateAttackPatterns();
            if (this.boss.x + this.boss.width <= 174) {
               this.comboLevel = 1;
            }
         }

      } else {
         if (this.comboLevel == 8) {
            this.paused = false;
            if (this.player.isOffScreen(this.mapHeight << 4)) {
               this.phase = 13;
               return;
            }

            this.player.dy = 0;
            this.player.dx = 4;
            this.player.move();
         } else {
            if (this.directions[this.levelIndex] == 0) {
               this.updateMover();
               return;
            }

            if (this.directions[this.levelIndex] == 1) {
               this.updateChase();
               return;
            }

            if (this.directions[this.levelIndex] == 2) {
               this.updateBossMovement();
            }

         }
      }
   }

   private void resolveCollisions() {
      bullets:
      for(int bulletIndex = this.groupCounts[3] - 1; bulletIndex >= 0; --bulletIndex) {
         Sprite bullet;
         (bullet = this.spriteGroups[3][bulletIndex]).advanceFrame();
         bullet.move();
         if (bullet.isOffScreen(this.mapHeight << 4)) {
            this.removeSprite(bullet);
            this.removeSprite(3, bulletIndex);
         } else if (!this.isSolid(bullet.getCenterX(), bullet.getCenterY())) {
            for(int targetIndex = this.groupCounts[1] - 1; targetIndex >= 0; --targetIndex) {
               Sprite target;
               // targets in these image/frame states cannot be hit
               if ((target = this.spriteGroups[1][targetIndex]).imageIndex == spriteBase && (target.frameIndex == 0 || target.frameIndex == 1) || target.imageIndex == spriteBase + 3 && target.frameIndex == 2 || target.imageIndex == spriteBase + 4 && (target.frameIndex == 2 || target.frameIndex == 3) || target.imageIndex == spriteBase + 5 && target.frameIndex == 3 || target.imageIndex == spriteBase + 6 && target.frameIndex == 2 || target.imageIndex == spriteBase + 11 && target.frameIndex < 2 || !bullet.collidesWith(target)) {
                  continue;
               }

               if (target.imageIndex == spriteBase + 3 || target.imageIndex == spriteBase + 4) {
                  // linked targets pass the damage on to their partner when they have one
                  for(int link = 0; link < this.linkedCount; ++link) {
                     if (this.linkedSprites[link] == target) {
                        if (this.coins[link] != null) {
                           this.coins[link].frameCount -= bullet.frameCount;
                        } else {
                           target.frameCount -= bullet.frameCount;
                        }
                     }
                  }
               } else {
                  target.frameCount -= bullet.frameCount;
               }

               this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), target.dx, target.dy);
               this.removeSprite(bullet);
               this.removeSprite(3, bulletIndex);
               continue bullets;
            }

            for(int blockIndex = this.groupCounts[6] - 1; blockIndex >= 0; --blockIndex) {
               Sprite block = this.spriteGroups[6][blockIndex];
               if (bullet.collidesWith(block)) {
                  block.frameCount -= bullet.frameCount;
                  this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), block.dx, block.dy);
                  this.removeSprite(bullet);
                  this.removeSprite(3, bulletIndex);
                  continue bullets;
               }
            }

            if (this.phase == 12) {
               for(int partIndex = this.groupCounts[7] - 1; partIndex >= 0; --partIndex) {
                  Sprite part = this.spriteGroups[7][partIndex];
                  if (bullet.collidesWith(part) && part.frameCount > 0) {
                     this.damageSlot(partIndex, bullet.frameCount);
                     this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), part.dx, part.dy);
                     this.removeSprite(bullet);
                     if (part.frameCount != -1) {
                        this.removeSprite(3, bulletIndex);
                     }
                     break;
                  }
               }
            }
         } else {
            this.spawnEffect(2, bullet.getCenterX(), bullet.getCenterY(), 0, 0);
            this.removeSprite(bullet);
            this.removeSprite(3, bulletIndex);
         }
      }

      for(int shotIndex = this.groupCounts[2] - 1; shotIndex >= 0; --shotIndex) {
         Sprite shot;
         (shot = this.spriteGroups[2][shotIndex]).advanceFrame();
         shot.x -= this.scrollSpeed;
         shot.move();
         if (shot.isOffScreen(this.mapHeight << 4)) {
            this.removeSprite(2, shotIndex);
         } else if (this.isSolid(shot.getCenterX(), shot.getCenterY())) {
            this.spawnEffect(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
            this.removeSprite(2, shotIndex);
         } else if (this.fireTimer <= 0 && this.introTimer <= 0 && shot.collidesWith(this.player) && this.player.frameCount > 0) {
            this.player.frameCount -= shot.frameCount;
            this.spawnEffect(2, this.player.getCenterX(), this.player.getCenterY(), 0, 0);
            this.paused = true;
            this.removeSprite(2, shotIndex);
         }
      }

   }

   private void spawnScriptedActor() {
      // record: kind, flags, x, y, packed mode/param/tier
      int kind = this.textBuffer[this.scriptPos] >>> 8;
      ++this.scriptPos;
      int flags = this.textBuffer[this.scriptPos] & 255;
      ++this.scriptPos;
      char spawnX = this.textBuffer[this.scriptPos];
      ++this.scriptPos;
      char spawnY = this.textBuffer[this.scriptPos];
      ++this.scriptPos;
      int mode = this.textBuffer[this.scriptPos] >>> 8;
      int param = this.textBuffer[this.scriptPos] & 15;
      int tier = this.textBuffer[this.scriptPos] >>> 4 & 15;
      ++this.scriptPos;
      int strength = this.levelData[kind];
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
                     partner = this.spawnEnemy(5, strength, actor.getCenterX() + this.linkOffsetsX[2], actor.getCenterY() + this.bestScore2, param, tier + this.difficulty - 1);
                  }
               } else {
                  partner = this.spawnEnemy(6, strength, actor.getCenterX() + this.linkOffsetsX[2], actor.getCenterY() + this.bestScore2, param, tier + this.difficulty - 1);
               }

               if (partner != null) {
                  this.coins[this.linkedCount] = partner;
                  ++this.linkedCount;
                  partner.colorIndex = flags >>> 4 & 7;
                  partner.exchangeSlot(0, flags & 15);
                  partner.exchangeSlot(2, 0);
                  partner.exchangeSlot(1, 32768);
                  partner.exchangeSlot(3, 0);
                  partner.exchangeSlot(4, 0);
               } else {
                  --this.groupCounts[1];
               }
            }

            actor.colorIndex = flags >>> 4 & 7;
            actor.exchangeSlot(0, flags & 15);
            actor.exchangeSlot(2, 0);
            actor.exchangeSlot(1, 32768);
            actor.exchangeSlot(3, 0);
            actor.exchangeSlot(4, mode);
         }

      }
   }

   private void spawnMarkerFromScript() {
      ++this.scriptPos;
      int gateType = this.textBuffer[this.scriptPos] & 255;
      ++this.scriptPos;
      char gateX = this.textBuffer[this.scriptPos];
      ++this.scriptPos;
      char gateY = this.textBuffer[this.scriptPos];
      ++this.scriptPos;
      Object placeholder = null;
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
      ++this.frameTicks;
      this.scriptTime += this.scrollSpeed;
      // run every script entry whose time has been reached
      while(this.textBuffer[this.scriptPos] <= this.scriptTime) {
         ++this.scriptPos;
         switch(this.textBuffer[this.scriptPos] & 255) {
         case 1:
            int speedIndex = this.textBuffer[this.scriptPos] >>> 8 << 2;
            ++this.scriptPos;
            this.scrollSpeed = this.bitMasks[speedIndex];
            this.counter = this.bitMasks[speedIndex + 1];
            break;
         case 2:
            this.spawnScriptedActor();
            break;
         case 4:
            this.spawnMarkerFromScript();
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
         lineStart = pos = this.columnCache[firstLine];
      }

      int lineWidth = 0;
      int visibleLines = maxHeight / this.lineHeight;
      int line = measure ? 0 : firstLine;
      if (!measure) {
         length = Math.min(this.columnCache[Math.min(this.itemCount, firstLine + Math.min(this.itemCount, visibleLines))], length);

         // restore the colour in effect at the first visible character
         for(int i = 0; i < this.cellCache[this.cellCache.length - 1] && pos > this.cellCache[i << 1]; ++i) {
            this.graphics.setColor(this.cellCache[(i << 1) + 1]);
         }
      } else {
         this.columnCache[0] = 0;
         this.cellCache[this.cellCache.length - 1] = 0;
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
                  this.columnCache[line] = pos;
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
               this.columnCache[line] = pos;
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
               this.cellCache[this.cellCache[this.cellCache.length - 1] << 1] = pos;
               this.cellCache[(this.cellCache[this.cellCache.length - 1] << 1) + 1] = this.colorPalette[chars[pos] - 97];
               ++this.cellCache[this.cellCache.length - 1];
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
               this.columnCache[line] = pos;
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
            this.columnCache[line] = pos;
         }
      }

      if (measure) {
         this.itemCount = line;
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
}
