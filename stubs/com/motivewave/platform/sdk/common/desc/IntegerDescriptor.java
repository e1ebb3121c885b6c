/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

public class IntegerDescriptor extends SettingDescriptor {
  public IntegerDescriptor(String key, String label, int def, int min, int max, int step) { super(key, label, def); }
}
