import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  private int reinc = 0;
  private final int[] plTxt = {15, 14, 13};
  private final int[] plWp = {3, 4, 5};
  private boolean timerDirty = false;
  private int removeCounter = 0;
  private boolean[] keyStates = new boolean[4];
  private int inState;
  private Graphics g;
  private final Font fontBig = Font.getFont(32, 0, 8);
  private final int fontBigHeight = fontBig.getHeight();
  private int lastKeyCode;
  private int pendingKey;
  private boolean keyWasReleased;
  private byte[] bmpImage;
  private int addedLives;
  private boolean waitFlag;
  private Random rnd;
  private int stateCounter;
  private static short[] basePalette;
  public static short[] palette;
  public static short[] altPalette;
  private short[][] lvlMaps;
  private int levelIndex;
  private int scoreBonus;
  public static int imgc;
  public static int spriteBase;
  public static int p_fi;
  public static int m_spn;
  public static int frameBase;
  private Sprite[][] animators;
  private int[] animatorCounts;
  private Sprite mainSpr;
  private Sprite p_spr;
  private int runningState;
  private Sprite[] starSprites;
  private Sprite[] rocketSprites;
  private Sprite[] b_sprites;
  private Sprite[] pwBig;
  private Sprite[] expSprites;
  private Sprite[] b2_sprites;
  private int curAnim;
  private int bonusCount;
  public int selectedItem;
  private Image[] images;
  private int destupd;
  private boolean[] solidMap;
  private boolean[] m_latePaused;
  private int stageNum;
  private int m_ofsX;
  private int mapY;
  private int mapHeight2;
  private boolean loadingScreen;
  private int menuCursor;
  public static int[] sharedTable;
  private boolean[] bonusWin;
  private int score;
  private int lockedState;
  private final int[] version;
  private final int[] frameOffsets;
  private final int[] spritePositions;
  private final short[][] wcodes;
  private byte cheatLength;
  private final short[] m_frames;
  private DirectGraphics dg;
  private byte[][] b_images;
  private final String[] resourceNames;
  
  public final void keyPressed(int keyCode) {
    this.lastKeyCode = keyCode;
    switch (this.lastKeyCode) {
      // Each direction slot is set by both a navigation key code and a keypad digit (50 '2', 56
      // '8', 52 '4', 54 '6').
      case -1:
      case 50:
        this.keyStates[0] = true;
        break;

      case -2:
      case 56:
        this.keyStates[1] = true;
        break;

      case -3:
      case 52:
        this.keyStates[2] = true;
        break;

      case -4:
      case 54:
        this.keyStates[3] = true;
        break;

    }
    // Stored for every key, including ones that match no direction.
    this.pendingKey = keyCode;
  }
  
  public final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -1:
      case 50:
        this.keyStates[0] = false;
        break;

      case -2:
      case 56:
        this.keyStates[1] = false;
        break;

      case -3:
      case 52:
        this.keyStates[2] = false;
        break;

      case -4:
      case 54:
        this.keyStates[3] = false;
        break;

    }
    // Set for any key, mapped or not.
    this.keyWasReleased = true;
  }

  /**
   * Clips to the destination rectangle and offsets the whole image so that (srcX, srcY) lands at
   * (destX, destY).
   */
  private void drawClipped(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
    final int[] clip = saveClip();
    this.g.setClip(destX, destY, srcW, srcH);
    this.g.drawImage(image, destX - srcX, destY - srcY, 0);
    restoreClip(clip);
  }

  /**
   * Assumes n >= 0. Digit d is taken from x = 8*d of the 8x10 strip in images[0], so digit 3
   * starts at x 24.
   */
  private void drawNumber(int n, int x, int y) {
    final String s = Integer.toString(n);
    for (int i = 0; i < s.length(); ++i) {
      final int digit = s.charAt(i) - '0';
      this.drawClipped(this.images[0], 8 * digit, 0, 8, 10, x + 8 * i, y);
    }

  }

  private void setScore(int n) {
    // The cap keeps the score to at most 8 digits for the HUD field.
    if (n > 99999999) n = 99999999;
    final int score = this.score;
    // every 100000 points grants an extra life
    if (n > this.score && score / 100000 < n / 100000) {
      this.lockedState++;
      this.markDirty(2);
    }
    this.score = n;
    this.markDirty(0);
  }

  private void addPoints(int n) {
    // Each scoreBonus level adds 100: n = 50 with scoreBonus 2 adds 250.
    this.setScore(this.score + n + 100 * this.scoreBonus);
  }

  /**
   * A negative n marks every HUD field. Otherwise n must be a valid index into bonusWin.
   */
  private void markDirty(int n) {
    if (n < 0) for (n = 0; n < this.bonusWin.length; ++n) {
      this.bonusWin[n] = true;
    } else this.bonusWin[n] = true;
  }

  /**
   * Any dirty flag triggers the full frame redraw below, and the flag b then forces every field to
   * redraw too. Without a flag, only the timer bar (if timerDirty) and the energy bar (when
   * removeCounter >= 0) are refreshed. All six flags are cleared at the end, so bonusWin needs at
   * least 6 entries.
   */
  private void drawHud() {
    boolean b = false;

    for (int n = 0; n < 6; ++n) {
      if (this.bonusWin[n]) {
        this.g.setClip(0, 0, 176, 208);
        this.g.setColor(13500418);
        this.g.fillRect(0, 0, 176, 33);
        this.g.fillRect(0, 177, 176, 31);
        this.dg.drawImage(this.images[22], 176 - this.images[22].getWidth() + 35, 0, 0, 180);
        this.drawClipped(this.images[22], 35, 24, this.images[22].getWidth() - 35, this.images[22].getHeight() - 24, 0, 185);
        this.g.setColor(0);
        this.g.drawLine(0, 32, 176, 32);
        this.g.drawLine(0, 177, 176, 177);
        this.g.setColor(11184810);
        this.g.fillRect(22, 0, 4, 16);
        this.g.fillRect(26, 11, 58, 7);
        this.g.fillRect(26, 7, 30, 3);
        this.g.fillRect(51, 2, 3, 5);
        this.g.drawRect(4, 5, 13, 13);
        this.g.drawRect(120, 5, 53, 13);
        this.g.drawRect(31, 194, 39, 7);
        this.g.drawLine(0, 31, 176, 31);
        this.g.drawLine(0, 178, 176, 178);
        this.g.fillRect(11, 189, 3, 29);
        this.g.fillRect(74, 189, 3, 29);
        this.g.fillRect(159, 179, 4, 29);
        this.g.setColor(0);
        this.g.fillRect(23, 0, 2, 15);
        this.g.drawLine(25, 14, 27, 14);
        this.g.drawLine(25, 8, 54, 8);
        this.g.drawLine(52, 2, 52, 7);
        this.g.fillRect(5, 6, 12, 12);
        this.g.fillRect(121, 6, 52, 12);
        this.g.fillRect(17, 192, 10, 10);
        this.g.fillRect(145, 189, 10, 10);
        this.g.fillRect(27, 197, 5, 2);
        this.g.fillRect(80, 192, 14, 10);
        this.g.fillRect(94, 196, 6, 2);
        this.g.fillRect(100, 193, 10, 7);
        this.g.drawLine(12, 188, 12, 208);
        this.g.drawLine(75, 189, 75, 208);
        this.g.fillRect(160, 178, 2, 30);
        b = true;
        break;
      }
    }

    if (b || this.timerDirty) {
      this.drawTimerBar(27, 12, 55, 5);
      this.timerDirty = false;
    }

    if (b || this.removeCounter >= 0) {
      this.drawEnergyBar(32, 195, 38, 6);
    }

    if (b || this.bonusWin[0]) {
      this.drawNumber(this.score, 122, 8);
    }

    if (b || this.bonusWin[2]) {
      this.g.setColor(16777215);
      // The lives count is drawn as a single digit, so values above 9 show as 9.
      this.drawNumber((this.lockedState > 9) ? 9 : this.lockedState, 7, 7);
    }

    if (b || this.bonusWin[1]) {
      this.drawNumber(this.runningState, 146, 189);
    }

    if (b || this.bonusWin[5]) {
      this.g.setColor(16776960);
      this.g.drawLine(101, 198, 107, 198);
      // curAnim 0 shows one line, 1 shows two, and 2 or more shows three.
      if (0 < this.curAnim) this.g.drawLine(101, 196, 105, 196);
      if (1 < this.curAnim) this.g.drawLine(101, 194, 103, 194);
    }

    if (b || this.bonusWin[4]) {
      this.g.drawImage(this.images[1], 1, 208 - this.images[1].getHeight(), 0);
      if (7 == this.inState) this.g.drawImage(this.images[2], 163, 208 - this.images[1].getHeight(), 0);
    }

    for (int n2 = 0; n2 < 6; ++n2) {
      this.bonusWin[n2] = false;
    }

  }

  private final void drawGame() {
    try {
      this.g.setClip(0, 0, 176, 208);
      this.g.setColor(0);
      this.g.fillRect(0, 0, 176, 208);

      // Ping-pongs through the three colours for this reinc: counter values 0-1 use the first, 2-3
      // and 6-7 the second, 4-5 the third.
      if ((this.stateCounter & 0x7) < 2) this.g.setColor(this.version[this.reinc * 3]);
      else if ((this.stateCounter & 0x7) < 4) this.g.setColor(this.version[this.reinc * 3 + 1]);
      else if ((this.stateCounter & 0x7) < 6) this.g.setColor(this.version[this.reinc * 3 + 2]);
      else this.g.setColor(this.version[this.reinc * 3 + 1]);

      for (int n = 0; n < 20; ++n) {
        this.g.drawLine(0, n * 12, 176, n * 12);
        this.g.drawLine(n * 12, 0, n * 12, 208);
      }

      int height = 0;
      for (int n = 0; n < 23; ++n) {
        try {
          this.g.drawImage(this.images[15], 0, height, 0);
          this.drawAnchoredImage(this.images[15], 176 - this.images[15].getWidth(), height + 20, 1);
          height += this.images[15].getHeight();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      for (int n = 0; n < 3; ++n) {
        this.g.drawImage((this.reinc == n) ? this.images[26] : this.images[27], 25 + this.images[26].getWidth() * n, 73, 0);
      }

      // Precedence makes each "a - b >> 1" a halved difference, which centres the icon inside the
      // highlighted slot.
      this.g.drawImage(this.images[34 + this.reinc], 25 + this.images[26].getWidth() * this.reinc + (this.images[26].getWidth() - this.images[34 + this.reinc].getWidth() >> 1), 73 + (this.images[26].getHeight() - this.images[34 + this.reinc].getHeight() >> 1), 0);
      for (int n = 0; n < 3; ++n) {
        this.g.drawImage(this.images[25], 25 + this.images[25].getWidth() * n, 31, 0);
      }

      for (int n2 = 0; n2 < 3; ++n2) {
        this.g.drawImage((this.reinc == n2) ? this.images[28 + (n2 << 1)] : this.images[29 + (n2 << 1)], 26 + (this.images[28].getWidth() + 2) * n2, 36, 0);
      }

      this.g.drawImage(this.images[24], 25, 68, 0);
      this.g.drawImage(this.images[23], 9, 45, 0);
      this.drawAnchoredImage(this.images[23], 151, 45, 1);
      this.g.drawImage(this.images[17], 9, 84, 0);
      this.drawAnchoredImage(this.images[17], 9, 84 + this.images[17].getHeight(), 2);
      this.drawAnchoredImage(this.images[17], 159, 84, 1);
      this.drawAnchoredImage(this.images[17], 159, 84 + this.images[17].getHeight(), 3);
      this.g.drawImage(this.images[18], 17, 92, 0);
      this.drawAnchoredImage(this.images[18], 17, 92 + this.images[18].getHeight(), 2);
      this.g.drawImage(this.images[20], 32, 93, 0);
      this.drawAnchoredImage(this.images[20], 32, 154, 2);
      this.g.drawImage(this.images[21], 25, 102, 0);
      this.drawAnchoredImage(this.images[21], 25, 102 + this.images[21].getHeight(), 2);
      this.drawAnchoredImage(this.images[21], 25 + this.images[21].getWidth(), 102, 1);
      this.drawAnchoredImage(this.images[21], 25 + this.images[21].getWidth(), 102 + this.images[21].getHeight(), 3);
      this.g.drawImage(this.images[19], 121, 92, 0);
      this.g.setColor(3323155);

      // Precedence gives (plTxt - 8) * 2 lines, stacked 2 px apart upward from y 139. For plTxt
      // 15, that is 14 lines.
      final int n3 = this.plTxt[this.reinc] - 8 << 1;
      for (int n4 = 0; n4 < n3; ++n4) {
        this.g.drawLine(134, 139 - (n4 << 1), 137, 139 - (n4 << 1));
      }

      this.g.setColor(15358464);

      // This is (plWp + 2) * 2 lines; for plWp 3, that is 10.
      final int n5 = this.plWp[this.reinc] + 2 << 1;
      for (int n6 = 0; n6 < n5; ++n6) {
        this.g.drawLine(143, 139 - (n6 << 1), 146, 139 - (n6 << 1));
      }

      this.g.setColor(2524107);

      final int n7 = this.plWp[this.reinc] + 5;
      for (int n8 = 0; n8 < n7; ++n8) {
        this.g.drawLine(151, 139 - (n8 << 1), 154, 139 - (n8 << 1));
      }

      // The frame alternates every 32 ticks: it uses reinc*2 for counter values below 15 and
      // reinc*2 + 1 otherwise.
      this.mainSpr.setup((this.stateCounter & 0x1F) < 15 ? this.reinc << 1 : (this.reinc << 1) + 1, 88, 104, 0, 0, 1);
      this.mainSpr.setPosition(45, this.mapY + 94);
      this.mainSpr.draw(this.dg, this.mapY);
      final Sprite sprite = this.animators[4][0];
      sprite.setup(this.p_fi + 1, 45, this.mapY, 0, 0, 0);
      sprite.setPosition(45, this.mapY + 94);
      // The overlay plays frames 0..5 twice per 32-tick cycle: counter values 12..17 map to frames
      // 0..5, and values 29, 30, 31, 0, 1, 2 also map to frames 0..5.
      if ((this.stateCounter & 0x1F) >= 12 && (this.stateCounter & 0x1F) < 18) {
        sprite.frame = (this.stateCounter & 0x1F) - 12;
        sprite.draw(this.dg, this.mapY);
      } else if ((this.stateCounter & 0x1F) >= 29 || (this.stateCounter & 0x1F) < 3) {
        if ((this.stateCounter & 0x1F) >= 29) {
          sprite.frame = (this.stateCounter & 0x1F) - 29;
        } else {
          sprite.frame = (this.stateCounter & 0x1F) + 3;
        }

        sprite.draw(this.dg, this.mapY);
      }

      final Sprite[] array2 = this.animators[2];

      for (int n12 = 0; n12 < 6; ++n12) {
        array2[n12].setup(this.m_spn + this.frameOffsets[this.reinc * 6 + n12], 0, 0, 0, 0, 1);
        // spritePositions holds 6 x,y pairs (12 ints) per reinc, and frameOffsets holds 6 per
        // reinc. On odd ticks x shifts right by 8.
        array2[n12].setPosition(this.spritePositions[(n12 << 1) + this.reinc * 12] + ((this.stateCounter & 0x1) << 3), this.spritePositions[(n12 << 1) + 1 + this.reinc * 12]);
        if (1 == this.reinc) {
          if (n12 == 5) array2[n12].mode = 2;
          else if (n12 == 3) array2[n12].mode = 0;
        } else if (2 == this.reinc) {
          if (n12 == 0) array2[n12].frame = 1;
          else if (n12 == 3) {
            array2[n12].frame = 1;
            array2[n12].mode = 2;
          } else if (n12 == 4) {
            array2[n12].frame = 1;
            array2[n12].mode = 2;
          } else if (n12 == 5) array2[n12].mode = 5;
          else array2[n12].mode = 0;
        } else if (0 == this.reinc) {
          array2[n12].mode = 0;
        }
        array2[n12].draw(this.dg, this.mapY);
      }

      this.g.drawImage(this.images[22], 0, 208 - this.images[22].getHeight(), 0);
      this.drawAnchoredImage(this.images[22], 176 - this.images[22].getWidth(), 0, 3);
      return;
    } catch (Exception ex2) {
      ex2.printStackTrace();
    }
  }

  /**
   * Collects pendingKey values until four are stored. The next call then compares the buffer with
   * each code in wcodes and returns the matching index, or -1. The buffer is emptied after every
   * full attempt, and also when key 42 (the star key) is pressed. pendingKey is not cleared here.
   */
  private int matchCheatCode() {
    if (this.cheatLength >= 4) {
      for (int n = 0; n < this.wcodes.length; ++n) {
        int n2;
        for (n2 = 0; n2 < this.wcodes[n].length && this.wcodes[n][n2] == this.m_frames[n2]; ++n2) {}
        if (n2 >= this.wcodes[n].length) {
          this.cheatLength = 0;
          return n;
        }
      }

      this.cheatLength = 0;
      return -1;
    }

    if (0 != this.pendingKey) {
      if (42 == this.pendingKey) {
        this.cheatLength = 0;
        return -1;
      }

      this.m_frames[this.cheatLength] = (short) this.pendingKey;
      ++this.cheatLength;
    }

    return -1;
  }

  private void resetMapHeight2() {
    this.mapHeight2 = 0;
  }

  private void drawEnergyBar(int x, int y, int w, int h) {
    // Fills (15 - removeCounter) / 15 of the inner width in 8.8 fixed point, where 3840 is 15 <<
    // 8. With w = 38, removeCounter 0 gives 36 px and removeCounter 5 gives 24 px. removeCounter
    // must stay within 0..15 to keep the fill inside the frame.
    final int n = (15 - this.removeCounter << 8) * (w - 2 << 8) / 3840 >> 8;
    this.g.setColor(0);
    this.g.fillRect(x, y, w, h);
    this.g.setColor(11141375);
    this.g.fillRect(x + 1, y + 1, n, h - 2);
    this.g.setColor(16777215);
    this.g.drawLine(x + 2, y + 2, x + n, y + 2);
    this.g.setColor(16755455);
    this.g.drawLine(x + 2, y + 3, x + n, y + 3);
  }

  private void drawTimerBar(int x, int y, int w, int h) {
    // Fills energy / plTxt[reinc] of the inner width in 4-bit fixed point. With w = 55 and a full
    // charge of 15, this gives 53 px. The top half of the inner height is yellow and the rest is
    // red; with h = 5, that is 1 row and 2 rows.
    final int n = (this.mainSpr.energy << 4) * (w - 2 << 4) / (this.plTxt[this.reinc] << 4) >> 4;
    this.g.setColor(0);
    this.g.fillRect(x, y, w, h);
    this.g.setColor(16776960);
    this.g.fillRect(x + 1, y + 1, n, h - 2 >> 1);
    this.g.setColor(16711680);
    this.g.fillRect(x + 1, y + 1 + (h - 2 >> 1), n, h - 2 - (h - 2 >> 1));
  }

  /**
   * Tiles are 16 px and destupd is the row stride. Only the row is range-checked: worldY must lie
   * in 1..stageNum*16-1. Callers keep x inside the map.
   */
  private boolean isSolid(int worldX, int worldY) {
    return worldY > 0 && worldY < this.stageNum << 4 && this.solidMap[(this.m_ofsX + worldX >> 4) + (worldY >> 4) * this.destupd];
  }
  
  /**
   * Moves the sprite so its bottom edge sits on the end of the tile holding its bottom. With
   * height 20 and y 17, the bottom at 37 becomes 48 and y becomes 28. A bottom already exactly on
   * a boundary moves down a whole tile.
   */
  private static void alignToGrid(final Sprite sprite) {
    final int n = sprite.y + sprite.height >> 4 << 4;
    sprite.y = n + 16 - sprite.height;
  }
  
  private void moveEnemy(final Sprite t) {
    if (t.getCenterX() < 88) t.x += this.rndByte() >> 2;
    else t.x -= this.rndByte() >> 2;
    if (t.getCenterY() < this.mapY + 72) t.y += this.rndByte() >> 2;
    else t.y -= this.rndByte() >> 2;
    // Retries the random nudge while the sprite overlaps mainSpr or the offset test against the
    // visible band reports true.
    if (t.playerSpr(this.mainSpr) || t.offset(this.mapY, 144)) this.moveEnemy(t);
  }
  
  private boolean isBlockedAhead(final Sprite sprite) {
    return (sprite.dx > 0 && this.isSolid(sprite.x + sprite.width + 3, sprite.getCenterY()))
        || (sprite.dx < 0 && this.isSolid(sprite.x - 3, sprite.getCenterY()))
        || (sprite.dy > 0 && this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3))
        || (sprite.dy < 0 && this.isSolid(sprite.getCenterX(), sprite.y - 3));
  }
  
  /**
   * A horizontal mover turns vertical and a vertical mover turns horizontal, at speed 3. The
   * probes 16 and 32 px further on pick the direction. The call repeats while the new direction is
   * still blocked.
   */
  private void turnAtWall(final Sprite sprite) {
    if (sprite.dx > 0) {
      sprite.dx = 0;
      if (!this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3)
          && (sprite.y + sprite.height + 19 > this.stageNum || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 19) || !this.isSolid(sprite.x + sprite.width + 3, sprite.y + sprite.height + 19))
          && (sprite.y + sprite.height + 35 > this.stageNum || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 35) || !this.isSolid(sprite.x + sprite.width + 3, sprite.y + sprite.height + 35))
          && (sprite.y < 3 || this.isSolid(sprite.getCenterX(), sprite.y - 3)))
        sprite.dy = 3;
      else sprite.dy = -3;
    } else if (sprite.dx < 0) {
      sprite.dx = 0;
      if (!this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 3)
          && (sprite.y + sprite.height + 19 > this.stageNum || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 19) || !this.isSolid(sprite.x - 3, sprite.y + sprite.height + 19))
          && (sprite.y + sprite.height + 19 > this.stageNum || !this.isSolid(sprite.getCenterX(), sprite.y + sprite.height + 35) || !this.isSolid(sprite.x - 3, sprite.y + sprite.height + 35))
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

  /**
   * Only the first matching slot across the six 3-slot arrays is cleared. The match is by
   * reference.
   */
  private void removeActor(Sprite sprite) {
    for (int n = 0; n < 3; ++n) {
      if (sprite == this.b_sprites[n]) {
        this.b_sprites[n] = null;
        break;
      }
      if (sprite == this.b2_sprites[n]) {
        this.b2_sprites[n] = null;
        break;
      }
      if (sprite == this.rocketSprites[n]) {
        this.rocketSprites[n] = null;
        break;
      }
      if (sprite == this.expSprites[n]) {
        this.expSprites[n] = null;
        break;
      }
      if (sprite == this.starSprites[n]) {
        this.starSprites[n] = null;
        break;
      }
      if (sprite == this.pwBig[n]) {
        this.pwBig[n] = null;
        break;
      }
    }
  }

  /**
   * Starts 4 px past the right screen edge and steps down one tile at a time. The column must have
   * a supported position below y 10.
   */
  private void dropCursor() {
    this.p_spr.y = 10;
    this.p_spr.x = this.m_ofsX + 176 + 4;

    while (!this.isCursorSupported()) this.p_spr.y += 16;
  }


  /**
   * Both cells, at y+8 and y+36 in the column of x+11, must be set.
   */
  private boolean isCursorSupported() {
    return this.m_latePaused[(this.m_ofsX + this.p_spr.x + 11 >> 4) + (this.p_spr.y + 8 >> 4) * this.destupd]
        && this.m_latePaused[(this.m_ofsX + this.p_spr.x + 11 >> 4) + (this.p_spr.y + 36 >> 4) * this.destupd];
  }

  private boolean checkCursorSide(int type, int x, int y) {
    // Rejects positions within 5 px of the top, or where the doubled sprite height would reach the
    // map bottom.
    if (y <= 5 || y + (this.p_spr.height * 2) + 4 >= this.stageNum << 4) return false;
    switch (type) {
      case 0: { // left
        return this.m_latePaused[(this.m_ofsX + x >> 4) + (y + 10 >> 4) * this.destupd]
            && this.m_latePaused[(this.m_ofsX + x >> 4) + (y + 32 >> 4) * this.destupd];
      }
      case 1: { // right
        return this.m_latePaused[(this.m_ofsX + x + this.p_spr.width >> 4) + (y + 10 >> 4) * this.destupd]
            && this.m_latePaused[(this.m_ofsX + x + this.p_spr.width >> 4) + (y + 32 >> 4) * this.destupd];
      }
      case 2: { // up
        return this.m_latePaused[(this.m_ofsX + x + 11 >> 4) + (y >> 4) * this.destupd]
            && this.m_latePaused[(this.m_ofsX + x + 42 >> 4) + (y >> 4) * this.destupd];
      }
      case 3: { // down
        return this.m_latePaused[(this.m_ofsX + x + 11 >> 4) + (y + (this.p_spr.height * 2) >> 4) * this.destupd]
            && this.m_latePaused[(this.m_ofsX + x + 42 >> 4) + (y + (this.p_spr.height * 2) >> 4) * this.destupd];
      }
      default: {
        return false;
      }
    }
  }

  /**
   * Scans in 4 px steps over stageNum-1 positions. A step of 1 tests the right side and anything
   * else tests the left. Axes other than 2 and 3 give false.
   */
  private boolean checkCursorPath(int axis, int step) {
    switch (axis) {
      case 2: { // scan upwards
        if (step == 1) {
          for (int i = 0; i < this.stageNum - 1; ++i) {
            if (this.checkCursorSide(1, this.p_spr.x, this.p_spr.y - (i << 2))) return true;
          }
        } else {
          for (int i = 0; i < this.stageNum - 1; ++i) {
            if (this.checkCursorSide(0, this.p_spr.x, this.p_spr.y - (i << 2))) return true;
          }
        }
        break;
      }
      case 3: { // scan downwards
        if (step == 1) {
          for (int i = 0; i < this.stageNum - 1; ++i) {
            if (this.checkCursorSide(1, this.p_spr.x, this.p_spr.y + (i << 2))) return true;
          }
        } else {
          for (int i = 0; i < this.stageNum - 1; ++i) {
            if (this.checkCursorSide(0, this.p_spr.x, this.p_spr.y + (i << 2))) return true;
          }
        }
        break;
      }
    }
    return false;
  }

  private int findInEnemies(final Sprite sprite) {
    final Sprite[] array2 = this.animators[7];
    // Only the first animatorCounts[7] entries are live.
    for (int i = 0; i < this.animatorCounts[7]; ++i) {
      if (sprite == array2[i]) return i;
    }
    return -1;
  }

  public final void paint(final Graphics g) {
    // g and dg are valid only during this call and are cleared afterwards. The DirectGraphics
    // wraps this call's Graphics.
    this.g = g;
    this.dg = DirectUtils.getDirectGraphics(this.g);
    g.setFont(this.fontBig);
    if (this.loadingScreen) this.drawLoadingScreen();
    else this.renderScreen();
    this.dg = null;
    this.g = null;
  }
  
  private static short packNibbles(final int n) {
    return (short) ((n & 0xF00000) >> 12 | (n & 0xF000) >> 8 | (n & 0xF0) >> 4 | (n & 0xF000) >> 16);
  }

  /**
   * Each resource must fit in the 32768-byte buffer. Any exception ends loading, and entries not
   * yet read stay null.
   */
  private final void loadResources2() {
    try {
      this.b_images = new byte[this.resourceNames.length][];
      final byte[] array = new byte[32768];
      for (int i = 0; i < this.resourceNames.length; ++i) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.resourceNames[i]);
        int n;
        int n2;
        for (n = 0; (n2 = resourceAsStream.read()) != -1; array[n++] = (byte) n2) {
        }
        resourceAsStream.close();
        System.arraycopy(array, 0, this.b_images[i] = new byte[n], 0, n);
      }
    }
    catch (Exception ex) { return; }
  }

  public final void hideNotify() {
    // Clears every held key so none stays pressed after the canvas returns.
    for (int i = 0; i <= 3; ++i) {
      this.keyStates[i] = false;
    }

    if (this.inState == 3 || this.inState == 12) {
      this.menuCursor = 0;
      this.setState(7);
    }
  }

  /**
   * Flag bit 1 right-aligns and bit 4 centres, with bit 1 winning. Bit 2 bottom-aligns and bit 8
   * centres vertically, with bit 2 winning.
   */
  private void drawText(final String s, int n, int n2, final int n3) {
    final int stringWidth = this.fontBig.stringWidth(s);
    if ((n3 & 0x1) != 0x0) n -= stringWidth;
    else if ((n3 & 0x4) != 0x0) n -= stringWidth >> 1;
    if ((n3 & 0x2) != 0x0) n2 -= this.fontBigHeight - 1;
    else if ((n3 & 0x8) != 0x0) n2 -= (this.fontBigHeight >> 1) - 1;
    this.g.drawString(s, n, n2, 0);
  }
}
