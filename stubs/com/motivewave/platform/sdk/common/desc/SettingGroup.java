/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.Settings;

public class SettingGroup {
  private final Settings settings;

  SettingGroup(Settings settings) { this.settings = settings; }

  public void addRow(SettingDescriptor... rows) {
    for (SettingDescriptor d : rows) settings.put(d.key, d.def);
  }
}
