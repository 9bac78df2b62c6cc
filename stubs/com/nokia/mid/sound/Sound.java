// Stand-in for Nokia's sound API: only what GameCanvas uses, written from its callers.
package com.nokia.mid.sound;

/**
 * A sound built from tone data. It makes no noise here; its state follows the calls: the game
 * plays a sound whose state is SOUND_STOPPED and stops one whose state is SOUND_PLAYING.
 */
public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private final byte[] data;
  private final int type;
  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void play(int loop) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }
}
