/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A study's setting values by key, as the settings dialog leaves them. */
public final class Settings {
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public String getString(String key) { return values.get(key); }
  public Integer getInteger(String key) { String v = values.get(key); return v == null ? null : Integer.valueOf(v.trim()); }
  public Double getDouble(String key) { String v = values.get(key); return v == null ? null : Double.valueOf(v.trim()); }

  /** A value entered in the settings dialog. */
  public void put(String key, String value) { values.put(key, value); }
}
