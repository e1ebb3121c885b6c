/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.order_mgmt;

import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;

import java.util.List;

/** A strategy's order control and account on its chart. */
public interface OrderContext {
  Instrument getInstrument();

  Order createMarketOrder(Instrument instr, Enums.OrderAction action, float qty);
  Order createLimitOrder(Instrument instr, Enums.OrderAction action, Enums.TIF tif, float qty, float price);
  Order createStopOrder(Instrument instr, Enums.OrderAction action, Enums.TIF tif, float qty, float price);

  void submitOrders(Order... orders);
  void submitOrders(List<Order> orders);
  void cancelOrders(Order... orders);
  void cancelOrders(List<Order> orders);
  List<Order> getActiveOrders();

  float getAccountPositionAsFloat();
  float getAccountAvgEntryPrice();
  double getAccountUnrealizedPnL();
  double getTotalRealizedPnL();
  double getCashBalance();
  String getBaseCurrency();

  /** Close the account's position in the instrument at market. */
  void closeAccountAtMarket();
  /** Close this strategy's position at market. */
  void closeAtMarket();
}
