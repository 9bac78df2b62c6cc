// Stand-in for Nokia's UI API: only what GameCanvas uses, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
  private DirectUtils() {
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
