/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

public final class Enums {
  private Enums() { }

  public enum OrderAction { BUY, SELL }
  public enum TIF { DAY, GTC }
  public enum OrderType { MARKET, LIMIT, STOP }
}
