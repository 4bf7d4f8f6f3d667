package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's sound device: it keeps its state (0 playing after play, 1
 * stopped after stop) and plays nothing.
 */
public class Sound {
  private int state = 1;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    state = 1;
  }

  public int getState() {
    return state;
  }

  /**
   * Ignores gain, unlike Nokia's Sound.
   */
  public void setGain(int gain) {
  }

  public void play(int loop) {
    state = 0;
  }

  public void stop() {
    state = 1;
  }
}
