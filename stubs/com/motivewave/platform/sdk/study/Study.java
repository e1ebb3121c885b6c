/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.study;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.order_mgmt.Order;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;

/** A study or strategy on one chart; the host calls these members as the chart and its user act. */
public abstract class Study {
  private final Settings settings = new Settings();

  public void initialize(Defaults defaults) { }

  public SettingsDescriptor createSD() { return new SettingsDescriptor(settings); }

  public Settings getSettings() { return settings; }

  /** Run with the chart's data when the study is added and whenever it must be recalculated. */
  public void calculateValues(DataContext ctx) { }

  /** The settings changed: the study is calculated again. */
  public void onSettingsUpdated(DataContext ctx) { calculateValues(ctx); }

  public void onActivate(OrderContext ctx) { }
  public void onDeactivate(OrderContext ctx) { }
  public void onOrderFilled(OrderContext ctx, Order order) { }
  public void onOrderCancelled(OrderContext ctx, Order order) { }
  public void onOrderRejected(OrderContext ctx, Order order) { }

  /** The text the chart shows for the study. */
  public String getLabel() { return getClass().getSimpleName(); }

  /** The study was removed from its chart. */
  public void destroy() { }
}
