/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.common;

import java.util.List;

/** A depth-of-market snapshot. */
public interface DOM {
  List<DOMRow> getBidRows();
  List<DOMRow> getAskRows();
}
