// Stand-in for Nokia's UI API: only what GameCanvas uses, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A MIDP canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
