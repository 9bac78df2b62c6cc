// Stand-in for Nokia's UI API: only what GameCanvas uses, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws on a MIDP Graphics. */
public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_180 = 180;
  public static final int ROTATE_270 = 270;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Draws the whole image turned by a manipulation: a flag for each flip plus a rotation in
   * degrees. The MIDP transform for each follows the game's own pair of tables (its Nokia table
   * 0, 8192, 16384, 24576, 8282, 270, 90, 8462 beside its MIDP table 0, 2, 1, 3, 4, 5, 6, 7).
   */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
    int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
    if (flipH && flipV) {
      // Both flips are a half turn.
      flipH = false;
      flipV = false;
      rotation = (rotation + 180) % 360;
    } else if (flipV) {
      // A vertical flip is a horizontal one and a half turn.
      flipH = true;
      rotation = (rotation + 180) % 360;
    }
    int transform;
    switch (rotation) {
      case ROTATE_90:
        transform = flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        break;
      case ROTATE_180:
        transform = flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        break;
      case ROTATE_270:
        transform = flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
        break;
      default:
        transform = flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        break;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  /**
   * Draws 16-bit pixels in 4444 ARGB format (the only format the game uses). The pixels of row r
   * start at offset + r * scanlength. Without transparency every pixel is drawn opaque.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
      int y, int width, int height, int manipulation, int format) {
    int[] argb = new int[width * height];
    for (int r = 0; r < height; r++) {
      for (int c = 0; c < width; c++) {
        int p = pixels[offset + r * scanlength + c] & 0xFFFF;
        int a = (p >> 12) & 0xF;
        if (!transparency) {
          a = 0xF;
        }
        argb[r * width + c] = ((a * 17) << 24) | ((((p >> 8) & 0xF) * 17) << 16)
            | ((((p >> 4) & 0xF) * 17) << 8) | ((p & 0xF) * 17);
      }
    }
    g.drawRGB(argb, 0, width, x, y, width, height, true);
  }
}
