/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

/** The host's defaults for a study's settings; the bridge uses none. */
public interface Defaults { }
