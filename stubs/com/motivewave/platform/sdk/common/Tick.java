/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

/** One trade print. */
public interface Tick {
  long getTime();
  float getPrice();
  float getVolumeAsFloat();
  /** True when the print lifted the offer (a buy aggressor). */
  boolean isAskTick();
  float getBidPrice();
  float getBidSizeAsFloat();
  float getAskPrice();
  float getAskSizeAsFloat();
}
