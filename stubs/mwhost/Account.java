/* Stand-in for the MotiveWave host program: a simulated account behind one chart's strategy. */
package mwhost;

import com.motivewave.platform.sdk.common.Enums.OrderAction;
import com.motivewave.platform.sdk.common.Enums.OrderType;
import com.motivewave.platform.sdk.common.Enums.TIF;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.order_mgmt.Order;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simulated account: a market order fills at the last trade price, a resting limit or stop order when a later
 * print reaches its price; submitting a working order again applies its adjustments. Each fill, cancel and
 * rejection is told to the chart's strategy; position, P&amp;L and cash follow from the fills.
 */
public final class Account implements OrderContext {

  static final double START_CASH = 100_000;
  private static final AtomicLong IDS = new AtomicLong();

  private final Chart chart;
  private final List<Sim> working = new ArrayList<>();
  private float position, avgEntry;
  private double realized;

  Account(Chart chart) { this.chart = chart; }

  public Instrument getInstrument() { return chart; }

  /**
   * The instrument and time-in-force arguments are ignored in this stub, so each order trades the
   * chart's instrument and a DAY order never expires, unlike MotiveWave, where an order is for the
   * instrument passed and a DAY order ends with the session.
   */
  public Order createMarketOrder(Instrument instr, OrderAction action, float qty) {
    return new Sim(action, OrderType.MARKET, qty, null, null);
  }

  public Order createLimitOrder(Instrument instr, OrderAction action, TIF tif, float qty, float price) {
    return new Sim(action, OrderType.LIMIT, qty, price, null);
  }

  public Order createStopOrder(Instrument instr, OrderAction action, TIF tif, float qty, float price) {
    return new Sim(action, OrderType.STOP, qty, null, price);
  }

  public void submitOrders(Order... orders) { submitOrders(List.of(orders)); }

  public synchronized void submitOrders(List<Order> orders) {
    for (Order o : orders) {
      Sim s = (Sim) o;
      if (s.state == State.NEW) {
        s.state = State.WORKING;
        working.add(s);
      } else if (s.state == State.WORKING) {
        s.qty = s.adjQty;
        s.limit = s.limit != null ? s.adjLimit : null;
        s.stop = s.stop != null ? s.adjStop : null;
      } else continue;
      float last = chart.lastPrice();
      if (s.qty <= 0 || s.type == OrderType.MARKET && last <= 0) end(s, State.REJECTED);
      else if (s.type == OrderType.MARKET) fill(s, last);
    }
  }

  public void cancelOrders(Order... orders) { cancelOrders(List.of(orders)); }

  public synchronized void cancelOrders(List<Order> orders) {
    for (Order o : orders) if (((Sim) o).state == State.WORKING) end((Sim) o, State.CANCELLED);
  }

  public synchronized List<Order> getActiveOrders() { return new ArrayList<>(working); }

  /** A live print fills the resting orders whose price it reaches: a limit at its price, a stop at the print. */
  synchronized void onPrint(Tick t) {
    float px = t.getPrice();
    for (Sim s : new ArrayList<>(working)) {
      if (s.type == OrderType.LIMIT && (s.buy ? px <= s.limit : px >= s.limit)) fill(s, s.limit);
      else if (s.type == OrderType.STOP && (s.buy ? px >= s.stop : px <= s.stop)) fill(s, px);
    }
  }

  private void fill(Sim s, float px) {
    float q = s.buy ? s.qty : -s.qty;
    if (position == 0 || Math.signum(position) == Math.signum(q)) {
      avgEntry = (avgEntry * Math.abs(position) + px * Math.abs(q)) / (Math.abs(position) + Math.abs(q));
    } else {
      float closed = Math.min(Math.abs(position), Math.abs(q));
      realized += (double) closed * (px - avgEntry) * Math.signum(position) * chart.getPointValue();
      if (Math.abs(q) > Math.abs(position)) avgEntry = px;     // the position reverses
    }
    position += q;
    if (position == 0) avgEntry = 0;
    s.filled = s.qty;
    s.avgFill = px;
    s.lastFillTime = System.currentTimeMillis();
    end(s, State.FILLED);
  }

  private void end(Sim s, State state) {
    s.state = state;
    working.remove(s);
    if (state == State.FILLED) chart.study().onOrderFilled(this, s);
    else if (state == State.CANCELLED) chart.study().onOrderCancelled(this, s);
    else chart.study().onOrderRejected(this, s);
  }

  public synchronized float getAccountPositionAsFloat() { return position; }
  public synchronized float getAccountAvgEntryPrice() { return avgEntry; }
  public synchronized double getAccountUnrealizedPnL() {
    return position == 0 ? 0 : (double) position * (chart.lastPrice() - avgEntry) * chart.getPointValue();
  }
  public synchronized double getTotalRealizedPnL() { return realized; }
  public synchronized double getCashBalance() { return START_CASH + realized; }
  /**
   * A fixed currency in this stub, whereas MotiveWave reports the connected account's own base
   * currency.
   */
  public String getBaseCurrency() { return "USD"; }

  public synchronized void closeAccountAtMarket() {
    if (position != 0)
      submitOrders(createMarketOrder(chart, position > 0 ? OrderAction.SELL : OrderAction.BUY, Math.abs(position)));
  }

  /** One strategy trades this account, so its position is the account's. */
  public void closeAtMarket() { closeAccountAtMarket(); }

  private enum State { NEW, WORKING, FILLED, CANCELLED, REJECTED }

  private static final class Sim implements Order {
    final String id = String.valueOf(IDS.incrementAndGet());
    final boolean buy;
    final OrderType type;
    volatile State state = State.NEW;
    volatile float qty, adjQty, filled, avgFill;
    volatile Float limit, stop, adjLimit, adjStop;
    volatile long lastFillTime;

    Sim(OrderAction action, OrderType type, float qty, Float limit, Float stop) {
      this.buy = action == OrderAction.BUY;
      this.type = type;
      this.qty = adjQty = qty;
      this.limit = adjLimit = limit;
      this.stop = adjStop = stop;
    }

    public String getOrderId() { return id; }
    public boolean isBuy() { return buy; }
    public OrderType getType() { return type; }
    public float getQuantityAsFloat() { return qty; }
    public float getFilledAsFloat() { return filled; }
    public float getAvgFillPrice() { return avgFill; }
    public float getLastFillPrice() { return avgFill; }
    public long getLastFillTime() { return lastFillTime; }
    public Float getLimitPrice() { return limit; }
    public Float getStopPrice() { return stop; }
    public boolean exists() { return state != State.NEW; }
    public boolean isActive() { return state == State.WORKING; }
    public boolean isFilled() { return state == State.FILLED; }
    public boolean isCancelled() { return state == State.CANCELLED; }
    public void setAdjQuantity(float q) { adjQty = q; }
    public void setAdjLimitPrice(float p) { adjLimit = p; }
    public void setAdjStopPrice(float p) { adjStop = p; }
  }
}
