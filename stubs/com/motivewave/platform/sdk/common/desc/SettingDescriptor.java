/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common.desc;

/** One row of the settings dialog: a key, its label and its default value. */
public abstract class SettingDescriptor {
  final String key, def;

  SettingDescriptor(String key, String label, Object def) {
    this.key = key;
    this.def = String.valueOf(def);
  }
}
