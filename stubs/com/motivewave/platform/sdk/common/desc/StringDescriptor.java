/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

public class StringDescriptor extends SettingDescriptor {
  public StringDescriptor(String key, String label, String def) { super(key, label, def); }
}
