import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for a 176 by 208 display. It loads resources, scrolls tile maps through a
 * ring-buffered back buffer and paints each screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   private int selection = 0;
   private final int[] frameIndices = new int[]{15, 14, 13};
   private final int[] altFrames = new int[]{3, 4, 5};
   private boolean paused = false;
   private int pendingReset = 0;
   private int altMode = 0;
   /**
    * blockSize is the back buffer width in tiles. layoutX is its height in tiles, set to the map
    * height for each level.
    */
   private int blockSize = 12;
   private int layoutX = 9;

   /// off-screen buffer
   private Image backBuffer;

   private int fadeState;
   private int currentState;
   private int lastTick;
   private Graphics screenGraphics;

   /// off-screen buffer graphics
   private Graphics offscreenGraphics;

   /// font
   private final Font font = Font.getFont(32, 0, 8);

   /// font height
   private final int fontHeight = this.font.getHeight();

   private boolean active;
   private int deathCounter;
   private int levelIndex;
   private byte[] buffer;
   private int mapStep;
   private boolean dimScreen;
   private Random random;
   private int frameCount;
   public static short[] frameData;
   public static short[] levelData;
   private short[][] layerBuffers;
   public static short[][] spriteFrames;
   public static short[] paletteData;
   private int backgroundColor;
   private boolean soundOn;
   public static int[] colorTable;
   public static int frameBase;
   public static int animBase;
   public static int baseSpriteCount;
   public static int animFrame3;
   private int attemptCount;
   private Image[] frames;
   private boolean needsRedraw;
   private final int[] cursorOffsets;
   private boolean confirmed;
   private int[] spriteCounts;
   private Sprite player;
   private boolean flashing2;
   private int attackCooldown;
   private int fieldTop;
   private Sprite[] enemies;
   private Sprite[] bullets;
   private Sprite[] bottomSprites;
   private Sprite[] chasers;
   private Sprite[] dashers;
   private Sprite[] bombSprites;
   private int gameState;
   private int attackDelay;
   private char[] chars;
   private int cursorCol;
   private int cursorRow;
   private int fadeLevel;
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
   private int lastHit;
   private int bonusIndex;

   /// off-screen direct graphics
   private DirectGraphics directBuf;

   private byte[][] levelData2;

   /**
    * Word-wrapping renderer. With measureOnly set, it also records each line's start index in
    * lineStarts and each colour marker as an (index, colour) pair in colorChanges, whose last
    * element holds the pair count. Without it, those tables limit drawing to the visible lines.
    * Both modes draw only lines startLine to startLine + linesOnScreen - 1.
    */
   private final void drawWrappedText(char[] text, int length, int startLine, int x, int y, int maxWidth, int height, boolean measureOnly) {
      int startIndex;
      int segStart;
      if (measureOnly) {
         // gameStage keeps the measured length so drawText can tell when the text has changed.
         this.gameStage = length;
         startIndex = 0;
         segStart = 0;
      } else {
         segStart = startIndex = this.lineStarts[startLine];
      }

      int currentWidth = 0;
      int linesOnScreen = height / this.lineHeight;
      int lineNumber = measureOnly ? 0 : startLine;
      if (!measureOnly) {
         // Drawing stops at the start of the first line below the view, clamped to the measured
         // line count. With 20 lines measured, startLine 5 and 8 lines on screen, it stops at
         // lineStarts[13].
         length = Math.min(this.lineStarts[Math.min(this.lastLineCount, startLine + Math.min(this.lastLineCount, linesOnScreen))], length);

         // restore the colour that was active at the first visible character
         for(int k = 0; k < this.colorChanges[this.colorChanges.length - 1] && startIndex > this.colorChanges[k << 1]; ++k) {
            this.screenGraphics.setColor(this.colorChanges[(k << 1) + 1]);
         }
      } else {
         // The measure pass rebuilds both tables from scratch.
         this.lineStarts[0] = 0;
         this.colorChanges[this.colorChanges.length - 1] = 0;
      }

      // breakLine stays 1 while the current line holds no word yet. needWordCheck requests a
      // look-ahead at the next word.
      int breakLine = 1;
      int needWordCheck = 1;

      while(startIndex < length) {
         int lineY = y + this.lineHeight * (lineNumber - startLine);
         char currentChar = text[startIndex];
         if (needWordCheck != 0) {
            int wordWidth = currentWidth;
            int scanIndex = startIndex;

            // Sum the width of the word ahead, stopping at a space, a newline, the end, or once
            // the line overflows.
            while(scanIndex < length && wordWidth <= maxWidth) {
               if (text[scanIndex] != ' ' && text[scanIndex] != '\n') {
                  wordWidth += this.font.charWidth(text[scanIndex]);
                  ++scanIndex;
                  continue;
               }

               needWordCheck = 0;
               if (wordWidth > 0) {
                  breakLine = 0;
               }
               break;
            }

            // the next word does not fit on this line: wrap before it
            if (wordWidth > maxWidth && breakLine == 0) {
               if (lineNumber >= startLine && lineNumber < startLine + linesOnScreen && startIndex > segStart) {
                  this.screenGraphics.drawChars(text, segStart, startIndex - segStart, x, lineY, 0);
               }

               ++lineNumber;
               if (measureOnly) {
                  this.lineStarts[lineNumber] = startIndex;
               }

               currentWidth = 0;
               segStart = startIndex;
               breakLine = 1;
               needWordCheck = 1;
               continue;
            }
         }

         if (currentChar == '\n') {
            if (lineNumber >= startLine && lineNumber < startLine + linesOnScreen && startIndex > segStart) {
               this.screenGraphics.drawChars(text, segStart, startIndex - segStart, x, lineY, 0);
            }

            ++lineNumber;
            ++startIndex;
            if (measureOnly) {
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
            // 'a' selects palette entry 0, 'b' entry 1, and so on. Neither the marker nor its
            // letter is drawn.
            this.screenGraphics.setColor(this.colorPalette[text[startIndex] - 97]);
            segStart = startIndex + 1;
            if (measureOnly) {
               this.colorChanges[this.colorChanges[this.colorChanges.length - 1] << 1] = startIndex;
               this.colorChanges[(this.colorChanges[this.colorChanges.length - 1] << 1) + 1] = this.colorPalette[text[startIndex] - 97];
               this.colorChanges[this.colorChanges.length - 1]++;
            }
         } else {
            // Spaces at the start of a line are skipped: segStart moves past them and the width
            // added below is cancelled.
            if (currentChar == ' ') {
               if (breakLine != 0) {
                  ++segStart;
                  currentWidth -= this.font.charWidth(currentChar);
               }

               needWordCheck = 1;
            }

            currentWidth += this.font.charWidth(currentChar);
         }

         // A single word wider than the line is broken here by character. startIndex is not
         // advanced, so the overflowing character begins the next line.
         if (currentWidth > maxWidth) {
            if (lineNumber >= startLine && lineNumber < startLine + linesOnScreen) {
               this.screenGraphics.drawChars(text, segStart, startIndex - segStart, x, lineY, 0);
            }

            ++lineNumber;
            if (measureOnly) {
               this.lineStarts[lineNumber] = startIndex;
            }

            currentWidth = 0;
            segStart = startIndex;
            breakLine = 1;
            continue;
         }

         ++startIndex;
      }

      // Flush the last partial line, so the final count equals the number of lines.
      if (startIndex > segStart) {
         if (lineNumber >= startLine && lineNumber < startLine + linesOnScreen) {
            this.screenGraphics.drawChars(text, segStart, startIndex - segStart, x, y + this.lineHeight * (lineNumber - startLine), 0);
         }

         ++lineNumber;
         if (measureOnly) {
            this.lineStarts[lineNumber] = startIndex;
         }
      }

      if (measureOnly) {
         this.lastLineCount = lineNumber;
      }

   }

   private final void drawText(String text, int startLine, int x, int y, int maxWidth, int height) {
      char[] textChars = text.toCharArray();
      int textLength = textChars.length;
      // line breaks are measured again only when the text has changed
      boolean hasChanged = this.gameStage != textLength || textLength > 10 && this.lastText.compareTo(text.substring(0, 10)) != 0;
      // The cache key is the length plus the first 10 characters. Two texts sharing both count as
      // unchanged and reuse the old line table.
      if (hasChanged && textLength > 10) {
         this.lastText = text.substring(0, 10);
      }

      this.drawWrappedText(textChars, textLength, startLine, x, y, maxWidth, height, hasChanged);
   }

   /**
    * Reads 38 images, then 4 sounds, from "/u". Each entry is a little-endian 16-bit length
    * followed by that many bytes. The image buffer is reused when large enough; each sound gets
    * its own array.
    */
   private void loadResources() throws Exception {
      this.images = new Image[38];
      InputStream is = this.getClass().getResourceAsStream("/u"); // resources path

      byte[] imageData = null;

      int i;
      short length;
      for(i = 0; i < 38; ++i) {
         length = readShort(is);
         if (imageData == null || imageData.length < length) {
            imageData = new byte[length];
         }

         is.read(imageData, 0, length);
         this.images[i] = Image.createImage(imageData, 0, length);
      }

      this.sounds = new Sound[4];

      for(i = 0; i < 4; ++i) {
         length = readShort(is);
         imageData = new byte[length];
         is.read(imageData, 0, length);
         this.sounds[i] = new Sound(imageData, 1);
      }

      is.close();
   }

   /**
    * Little-endian 16-bit read: bytes 0x34 0x12 give 0x1234. Values of 0x8000 and above come back
    * negative.
    */
   private static short readShort(InputStream is) throws IOException {
      return (short)(is.read() & 255 | is.read() << 8 & '\uff00');
   }

   /**
    * Little-endian 32-bit read, low byte first.
    */
   private static int readInt(InputStream is) throws IOException {
      return is.read() & 255 | is.read() << 8 & '\uff00' | is.read() << 16 & 16711680 | is.read() << 24 & -16777216;
   }

   /**
    * Level n reads colours, background, sizes, tile ids, tile codes and chars from levelData2[n].
    * The glyph set always comes from levelData2[4]. level also indexes sounds, which has 4
    * entries.
    */
   private void loadLevel(int level) {
      this.spriteCounts[1] = 0;
      this.spriteCounts[2] = 0;

      for(int i = 0; i < 3; ++i) {
         this.enemies[i] = null;
         this.chasers[i] = null;
         this.bullets[i] = null;
         this.dashers[i] = null;
         this.bottomSprites[i] = null;
         this.bombSprites[i] = null;
      }

      this.levelIndex = level;
      InputStream map = new ByteArrayInputStream(this.levelData2[0 + level]);

      try {
         int numPairs = map.read() & 255;
         int[] colorMap = new int[numPairs];

         for(int i = 0; i < numPairs; ++i) {
            // Only the low nibble of each byte survives, moved up to the high nibble: 0x0B becomes
            // 0xB0.
            colorMap[i] = map.read() << 4 & 255;
         }

         // Entries stay -1 for tile ids the map never uses. Every tile id must be below numPairs.
         int[] usedTileColors = new int[numPairs];

         for(int i = 0; i < usedTileColors.length; ++i) {
            usedTileColors[i] = -1;
         }

         this.backgroundColor = readInt(map);
         this.minScroll = readShort(map);
         this.cameraX = readShort(map);
         this.mapHeight = readShort(map);
         this.scrollLimit = this.cameraX - this.minScroll;
         // every row gets 11 extra columns copied from its start so the map wraps seamlessly
         this.mapWidth = this.cameraX + 11;
         this.solidTiles = new boolean[this.mapWidth * this.mapHeight];
         this.saveData = new byte[this.mapWidth * this.mapHeight];
         this.tileColors = new short[this.mapWidth * this.mapHeight];
         if (this.levelIndex == 2) {
            this.groundMap = new boolean[this.mapWidth * this.mapHeight];
         }

         for(int i = 0; i < this.mapHeight; ++i) {
            for(int j = 0; j < this.cameraX; ++j) {
               this.saveData[i * this.mapWidth + j] = (byte)map.read();
               if (this.saveData[i * this.mapWidth + j] != 7 && this.saveData[i * this.mapWidth + j] != 8 && this.saveData[i * this.mapWidth + j] != 9 && this.saveData[i * this.mapWidth + j] != 18 && this.saveData[i * this.mapWidth + j] != 19 && this.saveData[i * this.mapWidth + j] != 28 && this.saveData[i * this.mapWidth + j] != 29 && this.saveData[i * this.mapWidth + j] != 26 && this.saveData[i * this.mapWidth + j] != 27 && this.saveData[i * this.mapWidth + j] != 86 && this.saveData[i * this.mapWidth + j] != 87 && this.saveData[i * this.mapWidth + j] != 88) {
                  this.solidTiles[i * this.mapWidth + j] = false;
               } else {
                  this.solidTiles[i * this.mapWidth + j] = true;
               }

               // Only level 2 keeps a ground map, built from tile ids 75 and 17.
               if (this.levelIndex == 2) {
                  if (this.saveData[i * this.mapWidth + j] != 75 && this.saveData[i * this.mapWidth + j] != 17) {
                     this.groundMap[i * this.mapWidth + j] = false;
                  } else {
                     this.groundMap[i * this.mapWidth + j] = true;
                  }
               }

               usedTileColors[this.saveData[i * this.mapWidth + j]] = colorMap[this.saveData[i * this.mapWidth + j]];
            }

            for(int k = 0; k < 11; ++k) {
               this.saveData[i * this.mapWidth + k + this.cameraX] = this.saveData[i * this.mapWidth + k];
               this.solidTiles[i * this.mapWidth + k + this.cameraX] = this.solidTiles[i * this.mapWidth + k];
               if (this.levelIndex == 2) {
                  this.groundMap[i * this.mapWidth + k + this.cameraX] = this.groundMap[i * this.mapWidth + k];
               }
            }
         }

         for(int i = 0; i < this.mapHeight; ++i) {
            for(int j = 0; j < this.cameraX; ++j) {
               // Each cell's code is translated through scoreTable2 into the value later passed as
               // the drawPixels manipulation.
               this.tileColors[i * this.mapWidth + j] = (short)scoreTable2[(byte)map.read()];
            }

            for(int k = 0; k < 11; ++k) {
               this.tileColors[i * this.mapWidth + k + this.cameraX] = this.tileColors[i * this.mapWidth + k];
            }
         }

         // From here on cameraX is the row stride including the 11 copied columns, not the width
         // read from the level. Every later index and scroll bound relies on this.
         this.cameraX += 11;
         short charCount = readShort(map);
         this.chars = new char[charCount];

         for(int j = 0; j < charCount; ++j) {
            this.chars[j] = (char)(readShort(map) & '\uffff');
         }

         map.close();
         map = new ByteArrayInputStream(this.levelData2[4]);
         this.loadGlyphSet(map, usedTileColors);
         map.close();
         this.cursorCol = 0;
         this.fadeLevel = 0;
         this.scrollX = 0;
         // The view starts a quarter of the way down the map: mapHeight 12 gives scrollY 48 and
         // the player centre at y 120.
         this.scrollY = this.mapHeight << 2;
         this.cursorRow = 0;
         this.needsRedraw = true;
         this.player.setCenter(8, this.scrollY + 72);
         this.player.frameCount = this.frameIndices[this.selection];
         this.clearPools();
         this.markDirty(-1);
         this.cursorRow = 0;
         this.fieldTop = 35;
         // Music starts only if this level's sound is stopped (state 1).
         if (this.soundOn && this.sounds[level].getState() == 1) {
            Thread.sleep(500L);
            this.sounds[level].play(1);
         }

         if (this.scrollMode[level] == 1) {
            this.currentState = 12;
            this.loadStage(0);
            if (this.autoScroll) {
               this.autoScroll = false;
            }
         }

         if (this.levelIndex == 2) {
            this.bonusIndex = -1;
         }

         this.fullRedraw = true;
         // The back buffer is 12 columns wide, one more than the 11 that fill the 176-pixel
         // screen, so a partly scrolled column still fits. Its height covers every map row.
         this.blockSize = 12;
         this.layoutX = this.mapHeight;
         // stageNum is the ring slot of the last drawn column, x 176 here. stageTimer is the map x
         // at which the next column is needed.
         this.stageNum = this.blockSize - 1 << 4;
         this.stageTimer = 176 + this.defeatCount;
         // Dropping the old buffer first lets it be reclaimed before the new one is allocated.
         this.backBuffer = null;
         this.offscreenGraphics = null;
         this.backBuffer = Image.createImage(this.blockSize << 4, this.layoutX << 4);
         this.offscreenGraphics = this.backBuffer.getGraphics();
         this.directBuf = DirectUtils.getDirectGraphics(this.offscreenGraphics);
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   private void updateMusic(boolean on) {
      // An out-of-range levelIndex leaves music untouched. On plays only a stopped sound; off
      // stops only a playing one (state 0).
      if (this.levelIndex >= 0 && this.levelIndex < this.sounds.length) {
         if (on) {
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
      this.scrollY += this.mapHeight2;
      if (this.flipped[this.levelIndex]) {
         // (cameraX << 4) - 176 is the source map width in pixels, because the last 11 columns
         // repeat the first ones, so wrapping here is seamless. A source width of 100 columns
         // gives cameraX 111 and a wrap at 1600.
         if (this.scrollX >= (this.cameraX << 4) - 176) {
            this.scrollX -= (this.cameraX << 4) - 176;
         }

         if (this.currentState == 12) {
            // (cameraX << 4) - 352 is where the view's right edge meets the end of the source map,
            // so scrolling stops with the last source screen fully shown.
            if ((this.levelIndex == 0 || this.levelIndex == 3) && this.scrollX >= (this.cameraX << 4) - 176 * 2) {
               this.scrollSpeed = 0;
            }

            if (this.scrollMode[this.levelIndex] == 1) {
               if (this.scrollX >= (this.cameraX << 4) - 176 * 2) {
                  this.scrollSpeed = 0;
                  this.autoScroll = true;
               } else if (this.autoScroll && this.scrollX <= this.defeatCount) {
                  this.autoScroll = false;
               }
            } else if (this.scrollX >= (this.cameraX << 4) - 176) {
               this.scrollX = this.scrollLimit << 4;
            }
         } else if (this.scrollX >= this.scrollLimit << 4) {
            this.currentState = 12;
            this.loadStage(0);
         }
      } else if (this.scrollX >= (this.cameraX << 4) - 176 * 2) {
         this.scrollX = (this.cameraX << 4) - 176 * 2;
         this.scrollSpeed = 0;
         this.currentState = 12;
         this.gameState = 8;
         if (this.pendingReset == 1) {
            this.altMode = 0;
            this.pendingReset = 0;
            this.player.setup(this.selection << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
            this.player.paletteIndex = 0;
            this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
         }

         this.deathCounter = 0;
      }

   }

   private void drawScrollingMap() {
      int tileIndex;
      int k;
      int stripX;
      // A full redraw fills the buffer from map column 0, and tile id 0 is painted as plain
      // background colour.
      if (this.fullRedraw) {
         this.fullRedraw = false;
         this.offscreenGraphics.setColor(this.backgroundColor);
         tileIndex = 0;

         for(k = 0; k < this.layoutX; ++k) {
            for(stripX = 0; stripX < this.blockSize; ++stripX) {
               byte tileId;
               if ((tileId = this.saveData[tileIndex]) == 0) {
                  this.offscreenGraphics.fillRect(stripX << 4, k << 4, this.defeatCount, this.defeatCount);
               } else {
                  // tileColors supplies the drawPixels manipulation argument for each tile. 4444
                  // is the 16-bit ARGB format of the layer buffers, read with a scan length of 16.
                  this.directBuf.drawPixels(this.layerBuffers[tileId], false, 0, 16, stripX << 4, k << 4, this.defeatCount, this.defeatCount, this.tileColors[tileIndex], 4444);
               }

               ++tileIndex;
            }

            // Each row advances by the full stride cameraX, though only the first blockSize
            // columns fit in the buffer.
            tileIndex = (k + 1) * this.cameraX;
         }
      }

      // the buffer is used as a ring: only the newly exposed column is drawn
      if (this.scrollMode[this.levelIndex] == 1 && this.autoScroll) {
         // Reverse scrolling mirrors the forward case. The column just left of the view goes into
         // the current slot, and the slot then steps back, wrapping to (blockSize - 1) << 4.
         if (this.scrollX <= this.stageTimer - (this.blockSize << 4)) {
            this.stageTimer -= this.defeatCount;
            this.offscreenGraphics.setColor(this.backgroundColor);

            tileIndex = this.scrollX - this.defeatCount >> 4;
            k = this.stageNum;

            for(stripX = 0; stripX < this.layoutX; ++stripX) {
               byte tileId;
               if ((tileId = this.saveData[tileIndex]) == 0) {
                  this.offscreenGraphics.fillRect(k, stripX << 4, this.defeatCount, this.defeatCount);
               } else {
                  this.directBuf.drawPixels(this.layerBuffers[tileId], false, 0, 16, k, stripX << 4, this.defeatCount, this.defeatCount, this.tileColors[tileIndex], 4444);
               }

               tileIndex += this.cameraX;
            }

            this.stageNum -= this.defeatCount;
            if (this.stageNum < 0) {
               this.stageNum = this.blockSize - 1 << 4;
            }
         }
      } else if (this.scrollX + 176 >= this.stageTimer) {
         this.stageTimer += this.defeatCount;
         this.offscreenGraphics.setColor(this.backgroundColor);
         tileIndex = this.scrollX + 176 >> 4;
         this.stageNum += this.defeatCount;
         if (this.stageNum >= this.blockSize << 4) {
            this.stageNum = 0;
         }

         k = this.stageNum;

         for(stripX = 0; stripX < this.layoutX; ++stripX) {
            byte tileId;
            if ((tileId = this.saveData[tileIndex]) == 0) {
               this.offscreenGraphics.fillRect(k, stripX << 4, this.defeatCount, this.defeatCount);
            } else {
               this.directBuf.drawPixels(this.layerBuffers[tileId], false, 0, 16, k, stripX << 4, this.defeatCount, this.defeatCount, this.tileColors[tileIndex], 4444);
            }

            tileIndex += this.cameraX;
         }
      }

      // The play area is the 144-pixel band starting at y 33, between the top and bottom bars.
      this.screenGraphics.setClip(0, 33, 176, 144);
      // The ring slot stageNum holds map pixels that start one tile width before stageTimer, so
      // this offset lines that slot up with the screen. The second draw, one buffer width further
      // left, covers the part that wrapped. With a 16-pixel tile at level start, 192 - 0 - 176 -
      // 16 gives 0.
      this.screenGraphics.drawImage(this.backBuffer, this.stageTimer - this.scrollX - this.stageNum - this.defeatCount, 33 - this.scrollY, 0);
      this.screenGraphics.drawImage(this.backBuffer, this.stageTimer - this.scrollX - this.stageNum - this.defeatCount - (this.blockSize << 4), 33 - this.scrollY, 0);
   }

   /**
    * Paints synchronously; inGame is true only during this forced repaint.
    */
   private final void showLoadingProgress(int progress) {
      this.loadProgress = progress;
      this.inGame = true;
      this.repaint();
      this.serviceRepaints();
      this.inGame = false;
   }

   private final void drawLoadingScreen() {
      this.screenGraphics.setColor(0);
      this.screenGraphics.fillRect(0, 0, 176, 208);
      this.screenGraphics.setColor(16777215);
      this.screenGraphics.drawRoundRect(36, 67, 104, 6, 5, 5);
      // Progress is in pixels, 0 to 100, filling the bar inside the 104-pixel frame.
      int width = this.loadProgress * 100 / 100;
      this.screenGraphics.setColor(16711680);
      this.screenGraphics.fillRect(38, 69, width, 4);
      this.screenGraphics.setColor(16777215);
      this.drawCenteredText("loading...", 88, 77, 4);
   }

   /**
    * Paints the screen chosen by lastTick. The fade is applied last so it covers every screen.
    */
   private void renderScreen() {
      int[] stages;
      String[] missions;
      int barHeight;
      String missionTitle;
      int drawX;
      int drawY;
      switch (this.lastTick) {
         case 0:
            this.screenGraphics.setClip(0, 0, 176, 208);
            if (this.frames[0] != null) {
               if (this.attemptCount == 2) {
                  this.screenGraphics.setColor(0);
               } else {
                  this.screenGraphics.setColor(16777215);
               }

               this.screenGraphics.fillRect(0, 0, 176, 208);
               this.screenGraphics.drawImage(this.frames[0], 176 - this.frames[0].getWidth() >> 1, 208 - this.frames[0].getHeight() >> 1, 0);
            }
            break;
         case 1:
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.drawIntroBanner(this.deathCounter);
            break;
         case 2:
            this.drawIntroBanner(this.deathCounter);
            this.drawCursor();
            break;
         case 3:
         case 7:
         case 12:
            stages = this.saveClip();
            this.screenGraphics.setClip(0, 33, 176, 144);
            // Attack flashes replace the map. With selection 1, the area is black above 10 and
            // white on even counts above 18. With selection 0, it is black on three of every four
            // counts.
            if (this.attackCooldown > 10 && this.selection == 1) {
               if (this.attackCooldown > 18 && (this.attackCooldown & 1) == 0) {
                  this.screenGraphics.setColor(16777215);
               } else {
                  this.screenGraphics.setColor(0);
               }

               this.flashing2 = true;
               this.screenGraphics.fillRect(0, 33, 176, 144);
            } else if (this.attackCooldown > 0 && (this.attackCooldown & 3) < 3 && this.selection == 0) {
               this.screenGraphics.setColor(0);
               this.flashing2 = true;
               this.screenGraphics.fillRect(0, 33, 176, 144);
            } else {
               this.flashing2 = false;
               this.drawScrollingMap();
            }

            // Draw order sets the layering. Layer sprites appear only in state 12.
            this.drawSpriteGroup(1);
            if (this.lastTick == 12) {
               this.drawLayerSprites();
            }

            this.drawSpriteGroup(9);
            this.drawSpriteGroup(2);
            this.drawSpriteGroup(6);
            this.drawSpriteGroup(3);
            this.drawSpriteGroup(8);
            // While fieldTop is positive the player blinks: hidden above 29, then shown only on
            // even counts.
            if (this.fieldTop > 0) {
               if (this.fieldTop <= 29 && (this.fieldTop & 1) == 0) {
                  this.drawPlayer();
               }
            } else {
               this.drawPlayer();
            }

            this.drawSpriteGroup(5);
            this.drawSpriteGroup(4);
            this.restoreClip(stages);
            this.drawHud();
            if (this.lastTick == 7) {
               drawX = 176 - this.images[12].getWidth() >> 1;
               drawY = (144 - this.images[12].getHeight() + 18 >> 1) + 33;
               // The dialog image is drawn in two strips: its body without the top and bottom 18
               // rows, then rows 90 to 107 as the top strip.
               this.drawClipped(this.images[12], 0, 18, this.images[12].getWidth(), this.images[12].getHeight() - 36, drawX, drawY + 18);
               this.drawClipped(this.images[12], 0, 90, this.images[12].getWidth(), 18, drawX, drawY);
               // Every two frames the corner brackets swap between blue and white and shift out by
               // one pixel. cursorOffsets holds four values per entry: the top-left x, y and
               // bottom-right x, y.
               if ((this.frameCount & 3) < 2) {
                  this.screenGraphics.setColor(255);
               } else {
                  this.screenGraphics.setColor(16777215);
               }

               if ((this.frameCount & 3) < 2) {
                  this.screenGraphics.drawLine(this.cursorOffsets[this.cursorIndex << 2] + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] + drawY, this.cursorOffsets[this.cursorIndex << 2] + 8 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] + drawY);
                  this.screenGraphics.drawLine(this.cursorOffsets[this.cursorIndex << 2] + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] + drawY, this.cursorOffsets[this.cursorIndex << 2] + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] + 4 + drawY);
                  this.screenGraphics.drawLine(this.cursorOffsets[(this.cursorIndex << 2) + 2] + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] + drawY, this.cursorOffsets[(this.cursorIndex << 2) + 2] - 8 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] + drawY);
                  this.screenGraphics.drawLine(this.cursorOffsets[(this.cursorIndex << 2) + 2] + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] + drawY, this.cursorOffsets[(this.cursorIndex << 2) + 2] + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] - 4 + drawY);
               } else {
                  this.screenGraphics.drawLine(this.cursorOffsets[this.cursorIndex << 2] - 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] - 1 + drawY, this.cursorOffsets[this.cursorIndex << 2] + 8 - 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] - 1 + drawY);
                  this.screenGraphics.drawLine(this.cursorOffsets[this.cursorIndex << 2] - 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] - 1 + drawY, this.cursorOffsets[this.cursorIndex << 2] - 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 1] - 1 + 4 + drawY);
                  this.screenGraphics.drawLine(this.cursorOffsets[(this.cursorIndex << 2) + 2] + 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] + 1 + drawY, this.cursorOffsets[(this.cursorIndex << 2) + 2] - 8 + 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] + 1 + drawY);
                  this.screenGraphics.drawLine(this.cursorOffsets[(this.cursorIndex << 2) + 2] + 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] + 1 + drawY, this.cursorOffsets[(this.cursorIndex << 2) + 2] + 1 + drawX, this.cursorOffsets[(this.cursorIndex << 2) + 3] - 4 + 1 + drawY);
               }
            }

            if (this.lastTick == 3 && this.cursorRow <= 12) {
               this.screenGraphics.setClip(0, 0, 176, 208);
               this.screenGraphics.setColor(0);
               // The black bars open as cursorRow rises: 0 covers the whole 208-pixel height, and
               // 6 leaves bars of 52 pixels.
               barHeight = (12 - this.cursorRow) * 104 / 12;
               this.screenGraphics.fillRect(0, 0, 176, barHeight);
               this.screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
               this.screenGraphics.setColor(16777215);
               missions = new String[]{"1", "2", "3"};
               // Level 3 has its own title, so missions only needs entries for levels 0 to 2.
               if (this.levelIndex == 3) {
                  missionTitle = "Final Mission";
               } else {
                  missionTitle = new StringBuffer("Mission ").append(missions[this.levelIndex]).toString();
               }

               this.drawCenteredText(missionTitle, 88, 64, 4);
               this.markDirty(-1);
            }
            break;
         case 6:
            if (this.confirmed) {
               this.screenGraphics.drawImage(this.images[16], 25 + (this.images[28].getWidth() + 2) * this.selection, 50, 0);
               this.confirmed = false;
            }

            this.drawGame();
            break;
         case 8:
            this.drawMessagePage("About", "CopyRight \nBluepeak Interactive ");
            break;
         case 9:
            this.drawMessagePage("Help", "With the development on the earth, resources are running out. People have united and stared to looking for new energy sources in the universe. In the year UC 01, rare nuclear resources was found on Mars. People began to build base on Mars. Emigration to Mars has also begun from then. On 15th, Feb, UC 45, immigrants on Mars announced their independence from the earth community. On 17th, Feb, UC 47, earth alliance declared war to Mars, which was called the First Universe War. Immigrants on Mars has built a fortress on one of the secondary planet of Mars. Earth alliance deployed their elites troop to infiltrate the fortress, preparing to launch a sudden strike.\n\nControls\uff1a\nleft soft key\uff1aGame Menu\uff1b\nkey up/2\uff1aUP\uff1b\nkey down/8\uff1aDOWN\uff1b\nkey left/4\uff1aLEFT\uff1b\nkey right/6\uff1aRIGHT\uff1b\nkey 5\uff1a\nBOMB\uff1b\nkey 9\uff1aChange Body\uff1b\nkey 3\uff1aChange Direction\uff08Robot\uff09\u3002");
            break;
         case 13:
            if (this.deathCounter <= 16) {
               // At deathCounter 16 the two 104-pixel bars meet and cover the screen.
               barHeight = 104 * this.deathCounter / 16;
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
            this.drawCenteredText("Mission Failed", 88, 208 - this.fontHeight >> 1, 4);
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

      if (this.fadeState != 0) {
         this.updateFade();
      }

   }

   private void drawMessagePage(String title, String body) {
      this.screenGraphics.setColor(0);
      this.screenGraphics.fillRect(0, 0, 176, 208);
      this.screenGraphics.setColor(16777215);
      this.screenGraphics.drawString(title, 176 - this.font.stringWidth(title) >> 1, 0, 0);
      this.screenGraphics.drawRect(0, 33, 175, 143);
      // mapRow is the first visible line, scrolling the text inside the frame with a 4-pixel
      // margin.
      this.drawText(body, this.mapRow, 4, 37, 168, 136);
      this.screenGraphics.drawImage(this.images[1], 1, 197, 0);
      this.screenGraphics.drawImage(this.images[2], 163, 197, 0);
   }
}
