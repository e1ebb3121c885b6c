/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

public class DoubleDescriptor extends SettingDescriptor {
  public DoubleDescriptor(String key, String label, double def, double min, double max, double step) { super(key, label, def); }
}
