/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.Settings;

/** A study's settings dialog; its rows give the study's settings their defaults. */
public class SettingsDescriptor {
  private final Settings settings;

  public SettingsDescriptor(Settings settings) { this.settings = settings; }

  public SettingTab addTab(String name) { return new SettingTab(settings); }
}
