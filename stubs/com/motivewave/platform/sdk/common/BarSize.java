/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

/** A bar's length in minutes; a day is one trading day. */
public final class BarSize {
  private final int minutes;

  private BarSize(int minutes) { this.minutes = minutes; }

  public static BarSize minute(int n) { return new BarSize(n); }
  public static BarSize hour(int n) { return new BarSize(n * 60); }
  public static BarSize day(int n) { return new BarSize(n * 1440); }

  public int getIntervalMinutes() { return minutes; }
}
