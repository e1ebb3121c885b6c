/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

import java.util.List;

/** A chart's instrument: its identity, its trade prints and book, and bars built from the prints. */
public interface Instrument {
  String getSymbol();
  String getExchangeSymbol();
  String getUnderlying();
  String getDataSource();
  float getTickSize();
  float getPointValue();
  /** The price rounded to the tick size. */
  float round(float price);

  void addListener(TickOperation op);
  void addListener(DOMListener op);
  void removeListener(TickOperation op);
  void removeListener(DOMListener op);

  /** The prints from start to end (ms). */
  List<Tick> getTicks(long start, long end);
  void forEachTick(long start, long end, boolean rth, TickOperation op);
  /** Bars of that size from start to end (ms). */
  List<Bar> getBars(long start, long end, BarSize size, boolean rth);
  /** The last count bars of that size up to end (ms). */
  List<Bar> getBars(long end, int count, BarSize size, boolean rth);
}
