/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

/** What a study calculates with: its chart's data. */
public interface DataContext {
  Instrument getInstrument();
}
