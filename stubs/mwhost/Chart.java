/* Stand-in for the MotiveWave host program: one chart, its instrument's data and the strategy on it. */
package mwhost;

import com.motivewave.platform.sdk.common.Bar;
import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.sdk.common.DOM;
import com.motivewave.platform.sdk.common.DOMListener;
import com.motivewave.platform.sdk.common.DOMRow;
import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.TickOperation;
import com.motivewave.platform.sdk.study.Study;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chart of one instrument. It keeps the trade prints and book snapshots it is fed, tells its listeners, and
 * builds bars from the prints. The user's acts on the chart's strategy are its public methods.
 */
public final class Chart implements Instrument {

  private static final ZoneId NY = ZoneId.of("America/New_York");

  private final String symbol;
  private final float tickSize, pointValue;
  private final List<Tick> prints = new ArrayList<>();   // in time order
  private final List<TickOperation> tickListeners = new CopyOnWriteArrayList<>();
  private final List<DOMListener> domListeners = new CopyOnWriteArrayList<>();
  private volatile DOM book;
  private final DataContext ctx = () -> this;
  private Study study;
  public final Account account = new Account(this);

  public Chart(String symbol, float tickSize, float pointValue) {
    this.symbol = symbol;
    this.tickSize = tickSize;
    this.pointValue = pointValue;
  }

  /* ============================== the user's acts ============================== */

  /** Add the strategy to this chart: its settings are made, then it calculates with the chart's data. */
  public void add(Study s) {
    study = s;
    s.initialize(null);
    s.calculateValues(ctx);
  }

  public void set(String key, String value) {
    study.getSettings().put(key, value);
    study.onSettingsUpdated(ctx);
  }

  public void activate() { study.onActivate(account); }

  public void deactivate() { study.onDeactivate(account); }

  public void remove() { study.destroy(); }

  public String label() { return study.getLabel(); }

  Study study() { return study; }

  /* ============================== the data feed ============================== */

  /** A trade print; a live one is told to the listeners and may fill resting orders, a past one is only kept. */
  public void trade(long time, float price, float size, boolean buy, boolean live) {
    DOM b = book;
    DOMRow bid = b == null || b.getBidRows().isEmpty() ? null : b.getBidRows().get(0);
    DOMRow ask = b == null || b.getAskRows().isEmpty() ? null : b.getAskRows().get(0);
    Tick t = new Print(time, price, size, buy, bid == null ? 0 : bid.getPrice(), bid == null ? 0 : bid.getSize(),
        ask == null ? 0 : ask.getPrice(), ask == null ? 0 : ask.getSize());
    synchronized (prints) {
      int i = prints.size();
      while (i > 0 && prints.get(i - 1).getTime() > time) i--;
      prints.add(i, t);
    }
    if (!live) return;
    for (TickOperation op : tickListeners) op.onTick(t);
    account.onPrint(t);
  }

  /** A depth-of-market snapshot, best prices first. */
  public void book(List<? extends DOMRow> bids, List<? extends DOMRow> asks) {
    DOM d = new Book(List.copyOf(bids), List.copyOf(asks));
    book = d;
    for (DOMListener l : domListeners) l.update(d);
  }

  float lastPrice() {
    synchronized (prints) { return prints.isEmpty() ? 0 : prints.get(prints.size() - 1).getPrice(); }
  }

  public record Row(float price, float size) implements DOMRow {
    public float getPrice() { return price; }
    public float getSize() { return size; }
  }

  private record Book(List<DOMRow> bids, List<DOMRow> asks) implements DOM {
    public List<DOMRow> getBidRows() { return bids; }
    public List<DOMRow> getAskRows() { return asks; }
  }

  private record Print(long time, float price, float size, boolean buy, float bid, float bidSize, float ask,
                       float askSize) implements Tick {
    public long getTime() { return time; }
    public float getPrice() { return price; }
    public float getVolumeAsFloat() { return size; }
    public boolean isAskTick() { return buy; }
    public float getBidPrice() { return bid; }
    public float getBidSizeAsFloat() { return bidSize; }
    public float getAskPrice() { return ask; }
    public float getAskSizeAsFloat() { return askSize; }
  }

  /* ============================== Instrument ============================== */

  public String getSymbol() { return symbol; }
  public String getExchangeSymbol() { return symbol; }
  public String getUnderlying() { return null; }
  public String getDataSource() { return "Simulated"; }
  public float getTickSize() { return tickSize; }
  public float getPointValue() { return pointValue; }
  public float round(float price) { return (float) (Math.round(price / tickSize) * (double) tickSize); }

  public void addListener(TickOperation op) { tickListeners.add(op); }
  public void addListener(DOMListener op) { domListeners.add(op); }
  public void removeListener(TickOperation op) { tickListeners.remove(op); }
  public void removeListener(DOMListener op) { domListeners.remove(op); }

  public List<Tick> getTicks(long start, long end) {
    List<Tick> out = new ArrayList<>();
    synchronized (prints) {
      for (Tick t : prints) if (t.getTime() >= start && t.getTime() <= end) out.add(t);
    }
    return out;
  }

  /** Every print from start to end; all hours are kept, so {@code rth} changes nothing here. */
  public void forEachTick(long start, long end, boolean rth, TickOperation op) {
    for (Tick t : getTicks(start, end)) op.onTick(t);
  }

  public List<Bar> getBars(long start, long end, BarSize size, boolean rth) {
    return bars(getTicks(start, end), size);
  }

  public List<Bar> getBars(long end, int count, BarSize size, boolean rth) {
    List<Bar> all = bars(getTicks(Long.MIN_VALUE, end), size);
    return all.subList(Math.max(0, all.size() - count), all.size());
  }

  private static List<Bar> bars(List<Tick> ticks, BarSize size) {
    List<Bar> out = new ArrayList<>();
    Candle c = null;
    for (Tick t : ticks) {
      long[] span = span(t.getTime(), size.getIntervalMinutes());
      if (c == null || c.start != span[0]) out.add(c = new Candle(span[0], span[1], t.getPrice()));
      c.high = Math.max(c.high, t.getPrice());
      c.low = Math.min(c.low, t.getPrice());
      c.close = t.getPrice();
      c.volume += t.getVolumeAsFloat();
    }
    return out;
  }

  /** Start and end of the bar holding time ms: minutes and hours from the clock; a day's bars are cut at New York
   *  midnight and at the 18:00 session open, so an evening's prints stand in a bar of their own. */
  private static long[] span(long time, int minutes) {
    if (minutes % 1440 != 0) {
      long ms = minutes * 60_000L, start = time - Math.floorMod(time, ms);
      return new long[] {start, start + ms};
    }
    ZonedDateTime t = Instant.ofEpochMilli(time).atZone(NY), day = t.toLocalDate().atStartOfDay(NY);
    ZonedDateTime open = day.plusHours(18);
    return t.isBefore(open) ? new long[] {ms(day), ms(open)} : new long[] {ms(open), ms(day.plusDays(1))};
  }

  private static long ms(ZonedDateTime t) { return t.toInstant().toEpochMilli(); }

  private static final class Candle implements Bar {
    final long start, end;
    final float open;
    float high, low, close, volume;

    Candle(long start, long end, float open) {
      this.start = start;
      this.end = end;
      this.open = high = low = close = open;
    }

    public long getStartTime() { return start; }
    public long getEndTime() { return end; }
    public float getOpen() { return open; }
    public float getHigh() { return high; }
    public float getLow() { return low; }
    public float getClose() { return close; }
    public float getVolumeAsFloat() { return volume; }
  }
}
