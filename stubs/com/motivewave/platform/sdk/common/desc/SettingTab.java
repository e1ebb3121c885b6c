/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.Settings;

public class SettingTab {
  private final Settings settings;

  SettingTab(Settings settings) { this.settings = settings; }

  public SettingGroup addGroup(String name) { return new SettingGroup(settings); }
}
