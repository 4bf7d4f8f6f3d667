package com.nokia.mid.ui;

/** Stand-in for the Nokia phone's vibra control: the phone device is not rebuilt, nothing vibrates. */
public class DeviceControl {
  /**
   * Empty here; Nokia's stops vibration.
   */
  public static void stopVibra() {
  }
}
