/* Stand-in for the MotiveWave SDK, which only the MotiveWave host program ships: what the KOSE Bridge calls. */
package com.motivewave.platform.sdk.order_mgmt;

import com.motivewave.platform.sdk.common.Enums;

public interface Order {
  String getOrderId();
  boolean isBuy();
  Enums.OrderType getType();
  float getQuantityAsFloat();
  float getFilledAsFloat();
  float getAvgFillPrice();
  float getLastFillPrice();
  long getLastFillTime();
  /** Null for an order without a limit price. */
  Float getLimitPrice();
  /** Null for an order without a stop price. */
  Float getStopPrice();

  boolean exists();
  boolean isActive();
  boolean isFilled();
  boolean isCancelled();

  /** Adjustments take effect when the order is submitted again. */
  void setAdjQuantity(float qty);
  void setAdjLimitPrice(float price);
  void setAdjStopPrice(float price);
}
