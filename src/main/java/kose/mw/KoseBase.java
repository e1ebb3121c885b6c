package kose.mw;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.desc.DoubleDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.StringDescriptor;
import com.motivewave.platform.sdk.order_mgmt.Order;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

/**
 * The KOSE Bridge strategy: MotiveWave creates one for each chart carrying it. It holds the bridge's settings
 * and hands the chart, its order context and its order events to the process-wide {@link Hub}.
 */
@StudyHeader(namespace = "kose.mw", id = "KOSE_BRIDGE", name = "KOSE Bridge", strategy = true)
public class KoseBase extends Study {

  static final String PORT = "port", TOKEN = "token", MAX_ORDER = "maxOrderQty", MAX_POSITION = "maxPositionQty";

  @Override
  public void initialize(Defaults defaults) {
    SettingGroup g = createSD().addTab("General").addGroup("Terminal");
    g.addRow(new IntegerDescriptor(PORT, "Port", 8765, 1024, 65535, 1));
    // "change-me" is the placeholder the Hub refuses: the server starts once a real token is set.
    g.addRow(new StringDescriptor(TOKEN, "Token", "change-me"));
    g.addRow(new DoubleDescriptor(MAX_ORDER, "Max order qty", 5, 1, 10_000, 1));
    g.addRow(new DoubleDescriptor(MAX_POSITION, "Max position qty", 10, 1, 10_000, 1));
  }

  int port() { return getSettings().getInteger(PORT); }

  String token() { return getSettings().getString(TOKEN); }

  double maxOrderQty() { return getSettings().getDouble(MAX_ORDER); }

  double maxPositionQty() { return getSettings().getDouble(MAX_POSITION); }

  /** Register the chart's instrument (again: a no-op for the same instrument). */
  @Override
  public void calculateValues(DataContext ctx) { Hub.get().register(this, ctx.getInstrument()); }

  @Override
  public void onSettingsUpdated(DataContext ctx) {
    Hub.get().settingsChanged(this);
    super.onSettingsUpdated(ctx);
  }

  @Override
  public void onActivate(OrderContext ctx) { Hub.get().activate(this, ctx); }

  @Override
  public void onDeactivate(OrderContext ctx) { Hub.get().deactivate(this); }

  @Override
  public void onOrderFilled(OrderContext ctx, Order order) { Hub.get().orderEvent(this, order, false); }

  @Override
  public void onOrderCancelled(OrderContext ctx, Order order) { Hub.get().orderEvent(this, order, false); }

  @Override
  public void onOrderRejected(OrderContext ctx, Order order) { Hub.get().orderEvent(this, order, true); }

  @Override
  public void destroy() { Hub.get().unregister(this); }

  @Override
  public String getLabel() { return Hub.get().statusLine(); }
}
