package kose.mw;

import com.motivewave.platform.sdk.common.Bar;
import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.sdk.common.DOM;
import com.motivewave.platform.sdk.common.DOMListener;
import com.motivewave.platform.sdk.common.DOMRow;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.TickOperation;
import com.motivewave.platform.sdk.order_mgmt.Order;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide bridge hub. It owns the one server; every chart carrying the bridge strategy registers a
 * {@link Feed} that streams its market data. For each symbol the primary feed is the one whose strategy is
 * active, if any; only a chart whose strategy is active (non-null {@link Feed#oc}) can trade.
 *
 * <h2>What the hub owns</h2>
 * <ul>
 *   <li>the server, its lifecycle and settings (taken from the {@link KoseBase} that registers or changes);</li>
 *   <li>order identity ({@link OrderContext} is per-chart, so orders are tracked here across charts);</li>
 *   <li>the order, position and account messages sent to the terminal.</li>
 * </ul>
 *
 * <p>Polling, order sync, brackets and OCO run on the single {@link #timer} worker; back-fills run on
 * {@link #history}.</p>
 */
final class Hub {

  /** The fixed account id the bridge exposes to the terminal. */
  static final String ACCOUNT = "MotiveWave";

  /* ============================== singleton ============================== */

  private static Hub instance;

  /**
   * Creation is lazy and synchronized, so every chart in the process shares one hub.
   */
  static synchronized Hub get() {
    if (instance == null) instance = new Hub();
    return instance;
  }

  /* ============================== state ============================== */

  /** A live chart feed: one {@link Instrument} on one chart, with its listeners and latest cached quote. */
  final class Feed {
    final KoseBase study;            // the host study instance
    final Instrument instr;          // the loaded instrument on that chart
    final String key;                // normalized terminal symbol this feed serves
    volatile OrderContext oc;        // non-null ONLY while this chart's strategy is active (= order control)

    volatile DOM dom;                // latest order-book snapshot from the listener
    volatile boolean bookDirty;      // a new snapshot arrived since the poll last published it
    volatile boolean depthLogged;    // the depth actually found has been reported once
    volatile double bid;             // latest cached top of book
    volatile double bidQty;
    volatile double ask;
    volatile double askQty;
    volatile long lastTradeMs;       // when this chart last traded, ms (picks among same-root charts)

    // Retained so they can be removed on teardown.
    final TickOperation tickOp = this::onTick;
    final DOMListener domOp = this::onDom;

    Feed(KoseBase study, Instrument instr) {
      this.study = study;
      this.instr = instr;
      this.key = keyOf(instr);
    }

    void onTick(Tick t) {
      // This is stamped before the primary check, so non-primary charts also record recency. Root
      // resolution in subscribe relies on it.
      lastTradeMs = System.currentTimeMillis();
      // Broadcast ONLY while the server is up and this feed is the subscribed symbol's PRIMARY chart, so a
      // symbol's trades come from exactly one chart even when several charts show it.
      Server srv = server;
      // Both checks are repeated on every tick, so subscribing, unsubscribing or a change of
      // primary takes effect on the next tick.
      if (srv == null || !subscribed(key) || primary(key) != this) return;
      srv.broadcast(Json.msg("trade", "sym", key, "ts", t.getTime(), "px", t.getPrice(),
          "qty", t.getVolumeAsFloat(), "side", t.isAskTick() ? 1 : -1));
      quote(t.getBidPrice(), t.getBidSizeAsFloat(), t.getAskPrice(), t.getAskSizeAsFloat());
    }

    void onDom(DOM snap) {
      dom = snap;
      bookDirty = true; // the poll publishes the full ladder
      // The book's best row per side also refreshes the cached quote.
      try {
        DOMRow b = best(snap.getBidRows(), true), a = best(snap.getAskRows(), false);
        // The quote is refreshed only when both sides have a sized row.
        if (b != null && a != null) quote(b.getPrice(), b.getSize(), a.getPrice(), a.getSize());
      } catch (RuntimeException ignored) {
        // a malformed snapshot only skips the quote refresh
      }
    }

    /** Cache a two-sided quote and broadcast it if it changed (and this is the subscribed primary feed). */
    void quote(double b, double bq, double a, double aq) {
      // The negated test also rejects NaN, as well as zero or negative prices; a one-sided quote
      // is never cached.
      if (!(b > 0 && a > 0)) return;
      // An unchanged quote is not re-broadcast, so repeated ticks at the same top of book cost
      // nothing.
      if (b == bid && bq == bidQty && a == ask && aq == askQty) return;
      bid = b; bidQty = bq; ask = a; askQty = aq;
      Server srv = server;
      if (srv != null && subscribed(key) && primary(key) == this)
        srv.broadcast(Json.msg("quote", "sym", key, "ts", System.currentTimeMillis(), "bid", b,
            "bidQty", bq, "ask", a, "askQty", aq));
    }

    String label() { return key + (oc != null ? " (trading)" : ""); }
  }

  /** The most aggressive row of one DOM side: highest bid / lowest ask WITH size. */
  private static DOMRow best(List<DOMRow> rows, boolean bids) {
    DOMRow top = null;
    if (rows == null) return null;
    for (DOMRow r : rows) {
      // Written as a negation so zero, negative and NaN sizes are all skipped.
      if (!(r.getSize() > 0)) continue;
      if (top == null || (bids ? r.getPrice() > top.getPrice() : r.getPrice() < top.getPrice())) top = r;
    }
    return top;
  }

  /** The one server for the process (null while stopped). */
  private volatile Server server;

  /** Every bridge chart, keyed by its host study instance. */
  private final Map<KoseBase, Feed> feeds = new ConcurrentHashMap<>();

  /** Subscribed symbols -> requested depth, keyed by NORMALIZED SYMBOL (not tied to any one feed). */
  private final Map<String, Integer> depth = new ConcurrentHashMap<>();

  /** Polling and order handling run here. */
  private final ScheduledExecutorService timer =
      Executors.newSingleThreadScheduledExecutor(r -> Server.daemon(r, "KOSE timer"));

  /** History back-fills, kept OFF {@link #timer} so a long back-fill never delays polling. */
  private final ExecutorService history =
      Executors.newFixedThreadPool(2, r -> Server.daemon(r, "KOSE history"));

  private volatile String status = "starting";

  private Hub() {
    // The first poll runs after 500 ms, then every 250 ms after the previous poll finishes.
    timer.scheduleWithFixedDelay(this::safePoll, 500, 250, TimeUnit.MILLISECONDS);
  }

  /* ============================== chart lifecycle ============================== */

  /** Attach a chart's instrument; re-registering the same instrument is a no-op, another one replaces it. */
  synchronized void register(KoseBase study, Instrument instr) {
    Feed old = feeds.get(study);
    // Compares by identity, so an equal but different Instrument object still replaces the feed.
    if (old != null && old.instr == instr) return;
    if (old != null) drop(old);
    Feed f = new Feed(study, instr);
    feeds.put(study, f);
    try {
      instr.addListener(f.tickOp);
      instr.addListener(f.domOp);
    } catch (RuntimeException e) {
      log("listeners " + f.key + ": " + why(e));
    }
    log("chart registered: " + f.key + " (" + instr.getSymbol() + ")");
    ensureServer(study);
    status();
  }

  /** Detach a chart; the server stops when no bridge chart is left. */
  synchronized void unregister(KoseBase study) {
    Feed f = feeds.remove(study);
    if (f != null) {
      drop(f);
      log("chart removed: " + f.key);
    }
    // The server lives only while at least one bridge chart is registered.
    if (feeds.isEmpty() && server != null) {
      server.stop();
      server = null;
      log("server stopped (no bridge charts left)");
    }
    status();
  }

  private void drop(Feed f) {
    try {
      f.instr.removeListener(f.tickOp);
      f.instr.removeListener(f.domOp);
    } catch (RuntimeException ignored) { }
  }

  /** Apply new settings; a changed port or token restarts the server. */
  synchronized void settingsChanged(KoseBase study) {
    Server s = server;
    if (s == null) {
      ensureServer(study);
      return;
    }
    s.maxOrderQty = study.maxOrderQty();
    s.maxPositionQty = study.maxPositionQty();
    // Order and position limits are applied in place; only a port or token change restarts the
    // server.
    if (s.port() != study.port() || !study.token().equals(startedToken)) {
      s.stop();
      server = null;
      ensureServer(study);
    }
    status();
  }

  /** The token the running server was started with. */
  private String startedToken = "";

  private void ensureServer(KoseBase study) {
    if (server != null) return;
    String token = study.token();
    // A null, blank or placeholder token leaves the server stopped; the next register or settings
    // change tries again.
    if (token == null || token.isBlank() || token.equals("change-me")) {
      status = "set a Token (same as the terminal's) in the KOSE Bridge settings";
      log(status);
      return;
    }
    try {
      Server s = new Server(this, study.port(), token, study.maxOrderQty(), study.maxPositionQty());
      s.start();
      // The server is stored only after start() succeeds, so a busy port leaves it null and a
      // later call retries.
      server = s;
      startedToken = token;
    } catch (IOException e) {
      status = "port " + study.port() + " busy: " + e.getMessage();
      log(status);
    }
  }

  /** The strategy on this chart became active: its order context enables trading for the chart's symbol. */
  void activate(KoseBase study, OrderContext oc) {
    Feed f = feeds.get(study);
    // If the strategy activates before its chart registered, the chart is registered from the
    // order context's instrument.
    if (f == null && oc != null && oc.getInstrument() != null) {
      register(study, oc.getInstrument());
      f = feeds.get(study);
    }
    if (f == null) return;
    f.oc = oc;
    log("trading enabled on " + f.key);
    Server s = server;
    if (s != null) s.broadcast(account(oc));
    status();
  }

  void deactivate(KoseBase study) {
    Feed f = feeds.get(study);
    if (f == null) return;
    f.oc = null;
    log("trading disabled on " + f.key + " (strategy deactivated)");
    status();
  }

  String statusLine() { return status; }

  private void status() {
    Server s = server;
    int charts = feeds.size();
    long active = feeds.values().stream().filter(f -> f.oc != null).count();
    if (s != null)
      status = "KOSE bridge :" + s.port() + " \u00b7 " + s.clientCount() + " terminal"
          + (s.clientCount() == 1 ? "" : "s") + " \u00b7 " + charts + " chart" + (charts == 1 ? "" : "s")
          + (active > 0 ? " \u00b7 trading on " + active : " \u00b7 activate the strategy to trade");
  }

  private Feed[] snapshotFeeds() { return feeds.values().toArray(new Feed[0]); }

  /** The symbol's primary feed: the first one whose strategy is active, else the first one seen. */
  private Feed primary(String key) {
    Feed p = null;
    for (Feed f : feeds.values())
      if (f.key.equals(key) && (p == null || p.oc == null && f.oc != null)) p = f;
    return p;
  }

  /** A feed for the symbol whose strategy is active, or null. */
  private Feed trading(String key) {
    for (Feed f : feeds.values()) if (f.key.equals(key) && f.oc != null) return f;
    return null;
  }

  private boolean subscribed(String key) { return depth.containsKey(key); }

  /* ============================== MotiveWave SDK access ============================== */

  /** Resolve a MotiveWave {@code Enums$X.ELEMENT} reflectively by nested-class and constant name. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static <E> E en(String inner, String constant) {
    try {
      // Nested classes are loaded by their binary name "Enums$Inner" through the SDK's own class
      // loader.
      Class<?> c = Class.forName(Enums.class.getName() + "$" + inner, true, Enums.class.getClassLoader());
      return (E) Enum.valueOf((Class) c, constant);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("MotiveWave SDK: no Enums." + inner, e);
    }
  }

  /* ============================== identity ============================== */

  /** The instrument's name in the form the client subscribes / places with, e.g. "GCJ26". */
  static String keyOf(Instrument instr) {
    String s = instr.getSymbol();
    if (s == null || s.isBlank()) s = instr.getExchangeSymbol();
    return norm(s);
  }

  /**
   * Canonical form: upper case, "/" and "@" removed, any suffix after ':' or '.' dropped ("ESH6:CME" ->
   * "ESH6"), the month-number form ("MGC 2-26") turned into the month-code form ("MGCG26"), and spaces removed.
   */
  static String norm(String s) {
    if (s == null) return "";
    s = s.trim().toUpperCase().replace("/", "").replace("@", "");
    int c = s.indexOf(':');
    // The `> 0` test keeps a leading ':' or '.'; only a suffix after a non-empty prefix is
    // dropped.
    if (c > 0) s = s.substring(0, c);
    int dot = s.indexOf('.');
    if (dot > 0) s = s.substring(0, dot);
    Matcher d = DASHED.matcher(s);
    if (d.matches()) {
      // For example, "MGC 2-26" gives month 2 -> 'G' and year "26", so "MGCG26"; a four-digit year
      // keeps its last two digits.
      int month = Integer.parseInt(d.group(2));
      String yy = d.group(3);
      // Out-of-range months leave the text as it is, apart from the space removal below.
      if (month >= 1 && month <= 12)
        s = d.group(1) + CODES.charAt(month - 1) + yy.substring(yy.length() - 2);
    }
    return s.replace(" ", "");
  }

  /** Futures month codes, January to December. */
  private static final String CODES = "FGHJKMNQUVXZ";
  /** Root + month code + 1-2 digit year, e.g. "GCJ26". */
  private static final Pattern MONTHLY =
      Pattern.compile("^([A-Z0-9]{1,4}?)([" + CODES + "])(\\d{1,2})$");
  /** Root + month number + year, e.g. "MGC 2-26". */
  private static final Pattern DASHED =
      Pattern.compile("^([A-Z0-9]{1,4})\\s*(\\d{1,2})[-/](\\d{2,4})$");

  /** The product root: a monthly contract's month code and year stripped ("GCJ26" -> "GC"); other symbols
   *  are returned unchanged. */
  static String rootOf(String norm) {
    // The lazy root takes the shortest prefix that leaves one month code plus 1-2 digits, e.g.
    // "MESZ5" -> "MES".
    Matcher m = MONTHLY.matcher(norm);
    return m.matches() ? m.group(1) : norm;
  }

  /* ============================== handshake + subscription ============================== */

  /**
   * The welcome message. {@code accounts} lists the bridge account only while some chart's strategy is active.
   */
  Map<String, Object> welcome(double maxOrderQty, double maxPositionQty) {
    List<Object> accounts = new ArrayList<>();
    if (feeds.values().stream().anyMatch(f -> f.oc != null))
      accounts.add(Json.obj("id", ACCOUNT, "name", ACCOUNT, "connection", ACCOUNT));
    return Json.msg("welcome", "protocol", 1, "bridge", ACCOUNT, "accounts", accounts,
        "maxOrderQty", maxOrderQty, "maxPositionQty", maxPositionQty);
  }

  /**
   * Replay the active subscriptions, accounts, positions and tracked orders to a newly accepted terminal, so a
   * reconnecting socket resumes with the current state.
   */
  void snapshot(Consumer<Map<String, Object>> send) {
    for (String key : depth.keySet()) {
      Feed f = primary(key);
      if (f != null) send.accept(info(f));
    }

    // Account + positions of every trading chart, then all tracked orders.
    for (Feed f : snapshotFeeds()) {
      if (f.oc == null) continue;
      send.accept(account(f.oc));
      send.accept(position(f));
    }
    for (Tracked o : orders.values()) send.accept(o.update());
  }

  private Map<String, Object> info(Feed f) {
    double tick = f.instr.getTickSize(), pv = f.instr.getPointValue();
    // Tick value is tick size times point value, e.g. 0.25 * 50 = 12.5; it is NaN when either is
    // unknown.
    double tickValue = tick > 0 && pv > 0 ? tick * pv : Double.NaN;
    String desc = f.instr.getSymbol();
    return Json.msg("symbol", "sym", f.key, "name", desc, "description",
        f.instr.getUnderlying() != null ? f.instr.getUnderlying() : desc,
        "tickSize",    tick > 0 ? tick : 0.01, "tickValue", tickValue,
        "connection",  f.instr.getDataSource() != null ? ACCOUNT + " " + f.instr.getDataSource() : ACCOUNT);
  }

  /**
   * Subscribe a symbol at the given depth and start the requested back-fills in the background.
   * The subscription is remembered by symbol, not by chart; the feed serving it is the symbol's current primary.
   *
   * @return the symbol info to send to the terminal, or null when no bridge chart carries the symbol.
   */
  Map<String, Object> subscribe(String req, int d, int trDepth, int m1Days, int volDays,
                                int levelDays, int hrDays) {
    String key = norm(req);
    Feed f = null;
    // An exact symbol match is tried before root matching.
    for (Feed x : snapshotFeeds())
      if (x.key.equalsIgnoreCase(key)) { f = primary(x.key); break; }

    // Otherwise resolve by root ("ES" -> "ESU6"): among the charts sharing that root, the most recently
    // traded one wins.
    if (f == null) {
      Feed newest = null;
      for (Feed x : snapshotFeeds())
        if (rootOf(x.key).equalsIgnoreCase(key) && (newest == null || x.lastTradeMs > newest.lastTradeMs)) newest = x;
      f = newest;
    }
    if (f == null) {
      // Only a live MotiveWave chart carrying the bridge strategy can answer a subscription: log it and tell
      // the terminal which charts are available.
      List<String> open = new ArrayList<>();
      // Each symbol is listed once even when several charts carry it.
      for (Feed x : snapshotFeeds()) if (!open.contains(x.key)) open.add(x.key);
      String hint = req + ": open a chart of it in MotiveWave and add the KOSE Bridge strategy ("
          + (open.isEmpty() ? "no chart has it yet" : "bridge charts: " + String.join(", ", open)) + ")";
      log(hint);
      Server s = server;
      if (s != null) s.broadcast(Json.msg("log", "level", "error", "text", hint));
      return null;
    }

    // The subscription is stored under the primary feed's own key, so a root request like "ES" is
    // remembered as the full contract key.
    Feed p = primary(f.key);     // normalize to this symbol's primary chart
    String k = p.key;

    // The book depth only ever grows for a symbol: the largest depth requested is kept.
    depth.merge(k, d, Math::max);

    // Trade prints of the last trDepth minutes.
    if (trDepth > 0) history.submit(() -> sendTrades(p, trDepth));

    // 1-minute bars.
    if (m1Days > 0) history.submit(() -> sendBars(p, 60_000, m1Days));

    // Higher-timeframe bars: 1 h, 15 m and 5 m, each over hrDays.
    if (hrDays > 0) history.submit(() -> {
      sendBars(p, 60 * 60_000, hrDays);
      sendBars(p, 15 * 60_000, hrDays);
      sendBars(p, 5 * 60_000, hrDays);
    });

    // Daily bars.
    if (volDays > 0) history.submit(() -> sendDaily(p, volDays));

    // Volume-at-price per minute over the last levelDays hours.
    if (levelDays > 0) history.submit(() -> sendLevels(p, levelDays));

    log("subscribed " + k + " depth " + d);
    return info(p);
  }

  /** Stop streaming the book for a symbol. */
  void unsubscribe(String key) {
    // The key must equal the stored normalized symbol; it is not normalized here.
    if (key != null && depth.remove(key) != null) log("unsubscribed " + key);
  }

  /* ============================== book streaming ============================== */

  private void publishBooks() {
    Server s = server;
    // With no terminal connected nothing is published, and bookDirty stays set for when one
    // connects.
    if (s == null || s.clientCount() == 0) return;
    for (Map.Entry<String, Integer> e : depth.entrySet()) {
      Feed f = primary(e.getKey());
      // Books are published only for subscribed symbols whose primary feed has an unpublished
      // snapshot.
      if (f == null || !f.bookDirty || f.dom == null) continue;
      // The flag is cleared before the ladder is built, so a snapshot that arrives meanwhile marks
      // it again and goes out on the next poll.
      f.bookDirty = false;
      try {
        List<Object> bids = levels(f.dom.getBidRows(), true, e.getValue());
        List<Object> asks = levels(f.dom.getAskRows(), false, e.getValue());
        // An empty side falls back to the cached top of book.
        if (bids.isEmpty() && f.bid > 0) bids.add(Json.obj("px", f.bid, "qty", f.bidQty));
        if (asks.isEmpty() && f.ask > 0) asks.add(Json.obj("px", f.ask, "qty", f.askQty));
        // Report the depth actually found, once per feed.
        if (!f.depthLogged && bids.size() + asks.size() > 0) {
          f.depthLogged = true;
          log(f.key + " book: " + bids.size() + " bid / " + asks.size() + " ask levels"
              + (bids.size() <= 1 ? " (top of book only: no market depth on this connection?)" : ""), true);
        }
        s.broadcast(Json.msg("book", "sym", f.key, "ts", System.currentTimeMillis(), "bids", bids, "asks", asks));
      } catch (RuntimeException ex) {
        log("book " + f.key + ": " + why(ex));
      }
    }
  }

  /** Coalesce rows per price (sizes summed), keep the top @p cap per side. */
  private static List<Object> levels(List<DOMRow> rows, boolean bids, int cap) {
    // bids listed highest->lowest, asks lowest->highest.
    TreeMap<Double, Double> agg = bids ? new TreeMap<>(Collections.reverseOrder()) : new TreeMap<>();
    if (rows != null)
      for (DOMRow r : rows) if (r.getSize() > 0) agg.merge((double) r.getPrice(), (double) r.getSize(), Double::sum);
    List<Object> out = new ArrayList<>();
    for (Map.Entry<Double, Double> en : agg.entrySet()) {
      // The cap counts coalesced price levels, not raw DOM rows.
      if (out.size() >= cap) break;
      out.add(Json.obj("px", en.getKey(), "qty", en.getValue()));
    }
    return out;
  }

  /**
   * Back-fill the last @p lookbackDays of @p barMs bars as a columnar {@code bars} batch, from
   * {@link Instrument#getBars}.
   */
  private void sendBars(Feed f, long barMs, int lookbackDays) {
    try {
      long now = System.currentTimeMillis();
      // The long literal keeps the product in long arithmetic; `lookbackDays * 86_400_000` in int
      // would overflow beyond 24 days.
      long since = now - lookbackDays * 86_400_000L;
      // Sizes of one hour or more become hour bars and smaller ones minute bars: 3 600 000 ->
      // hour(1), 900 000 -> minute(15), 300 000 -> minute(5).
      BarSize size = barMs >= 3_600_000 ? BarSize.hour((int)(barMs / 3_600_000))
                                        : BarSize.minute((int)(barMs / 60_000));
      List<Bar> b = f.instr.getBars(since, now, size, false);
      if (b == null || b.isEmpty()) { log(f.key + ": no " + barMs / 60_000 + "m bars from MotiveWave",
                                         barMs == 60_000); return; }
      int n = b.size();
      long[] ts = new long[n];
      double[] o = new double[n], h = new double[n], l = new double[n], c = new double[n], vol = new double[n];
      for (int i = 0; i < n; i++) {
        Bar bar = b.get(i);
        ts[i] = bar.getStartTime();
        o[i] = bar.getOpen(); h[i] = bar.getHigh(); l[i] = bar.getLow(); c[i] = bar.getClose();
        vol[i] = bar.getVolumeAsFloat();
      }
      broadcast(Json.msg("bars", "sym", f.key, "ts", ts, "o", o, "h", h, "l", l, "c", c, "v", vol, "barMs", barMs));
      log(f.key + ": back-filled " + n + " " + (barMs / 60_000) + "m bars (" + lookbackDays + "d asked)");
    } catch (Exception e) {
      log((barMs / 60_000) + "m bars " + f.key + ": " + why(e), true);
    }
  }

  private static final ZoneId NY = ZoneId.of("America/New_York");

  /** Back-fill the last @p days DAILY bars as a columnar {@code bars} batch (barMs = 1 day).
   *
   *  Bucketing: each bar goes to the trading day of its end time on the New York clock shifted by +6 h, so
   *  an evening session counts toward the next day; bars of one day are merged (first open, max high,
   *  min low, last close, summed volume) and stamped at that day's UTC midnight. */
  private void sendDaily(Feed f, int days) {
    try {
      long now = System.currentTimeMillis();
      // r[0]=o r[1]=h r[2]=l r[3]=c r[4]=v.
      LinkedHashMap<Long, double[]> byDay = new LinkedHashMap<>();
      // This asks for days + 5 daily bars. Merging can fold several bars into one bucket, and the
      // surplus is trimmed back to `days` below.
      List<Bar> b = f.instr.getBars(now, days + 5, BarSize.day(1), false);
      if (b == null || b.isEmpty()) { log(f.key + ": no daily bars from MotiveWave"); return; }
      for (Bar bar : b) {
        // The end time minus 1 ms keeps a bar that ends exactly at midnight on the day it covers;
        // the +6 h shift moves anything ending after 18:00 New York time into the next day. For
        // example, a bar ending 19:00 Monday becomes 00:59:59.999 Tuesday and is bucketed as
        // Tuesday.
        long key = ZonedDateTime.ofInstant(Instant.ofEpochMilli(bar.getEndTime() - 1), NY)
            .plusHours(6).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        double[] r = byDay.get(key);
        if (r == null) byDay.put(key, new double[]{bar.getOpen(), bar.getHigh(), bar.getLow(), bar.getClose(), bar.getVolumeAsFloat()});
        else { r[1] = Math.max(r[1], bar.getHigh()); r[2] = Math.min(r[2], bar.getLow());
               r[3] = bar.getClose(); r[4] += bar.getVolumeAsFloat(); }
      }
      ArrayList<Long> keys = new ArrayList<>(byDay.keySet());
      // LinkedHashMap keeps the bars' arrival order, so this keeps the last `days` trading days.
      if (keys.size() > days) keys = new ArrayList<>(keys.subList(keys.size() - days, keys.size()));
      int n = keys.size();
      long[] ts = new long[n];
      double[] o = new double[n], h = new double[n], l = new double[n], c = new double[n], vol = new double[n];
      for (int i = 0; i < n; i++) {
        double[] r = byDay.get(keys.get(i));
        ts[i] = keys.get(i); o[i] = r[0]; h[i] = r[1]; l[i] = r[2]; c[i] = r[3]; vol[i] = r[4];
      }
      broadcast(Json.msg("bars", "sym", f.key, "ts", ts, "o", o, "h", h, "l", l, "c", c, "v", vol,
          "barMs", 86_400_000L));
      log(f.key + ": back-filled " + n + " daily bars");
    } catch (Exception e) { log("daily " + f.key + ": " + why(e), true); }
  }

  /** Back-fill the last @p minutes of source ticks as columnar {@code history} batches of at most 20 000
   *  trades; the last batch is marked {@code final}. An empty window still sends one empty final batch. */
  private void sendTrades(Feed f, int minutes) {
    try {
      long now = System.currentTimeMillis();
      // The long literal keeps minutes * 60 000 from overflowing int.
      List<Tick> ticks = f.instr.getTicks(now - minutes * 60_000L, now);
      int n = ticks == null ? 0 : ticks.size();
      // The `from == 0` test forces one pass even when n is 0, so an empty window still sends a
      // single empty batch marked final. For example, n = 45 000 gives batches of 20 000, 20 000
      // and 5 000, and only the third has from + 20 000 >= n.
      for (int from = 0; from == 0 || from < n; from += 20_000) {
        int len = Math.min(20_000, n - from);
        long[] ts = new long[len];
        double[] px = new double[len], qty = new double[len];
        int[] side = new int[len];
        for (int i = 0; i < len; i++) {
          Tick t = ticks.get(from + i);
          ts[i] = t.getTime();
          px[i] = t.getPrice();
          qty[i] = t.getVolumeAsFloat();
          side[i] = t.isAskTick() ? 1 : -1;         // +1 = lifted the offer (buy aggressor)
        }
        broadcast(Json.msg("history", "sym", f.key, "ts", ts, "px", px, "qty", qty, "side", side,
            "final", from + 20_000 >= n));
        // With no ticks, len is 0 and this single empty batch is the final one.
        if (n == 0) break;
      }
      log(f.key + ": back-filled " + n + " trades (" + minutes + " min)");
    } catch (Exception e) { log("history " + f.key + ": " + why(e), true); }
  }

  /** Ship the last @p hours of volume-at-price per minute as columnar {@code levels} batches of at most
   *  50 000 rows: one row per {minute, price} with the ask-side (lifted offer) and bid-side volume. */
  private void sendLevels(Feed f, int hours) {
    try {
      long now = System.currentTimeMillis();
      // A non-positive tick size falls back to 0.25, so the division at the next step never
      // divides by zero.
      double tick = f.instr.getTickSize() > 0 ? f.instr.getTickSize() : 0.25;
      // minute -> integer price key (price / tick) -> {ask volume, bid volume}
      TreeMap<Long, TreeMap<Long, double[]>> buckets = new TreeMap<>();
      f.instr.forEachTick(now - hours * 3_600_000L, now, false, t -> {
        // Floors the tick time to its minute, e.g. 125 300 ms -> 120 000 ms.
        long min = t.getTime() - t.getTime() % 60_000;
        // Prices are keyed as whole tick counts so float noise cannot split one level. For
        // example, 4500.25 / 0.25 = 18001.
        long pk = Math.round(t.getPrice() / tick);
        buckets.computeIfAbsent(min, m -> new TreeMap<>())
            .computeIfAbsent(pk, k -> new double[2])[t.isAskTick() ? 0 : 1] += t.getVolumeAsFloat();
      });
      List<Object[]> rows = new ArrayList<>();
      for (Map.Entry<Long, TreeMap<Long, double[]>> m : buckets.entrySet())
        for (Map.Entry<Long, double[]> p : m.getValue().entrySet())
          rows.add(new Object[]{m.getKey(), p.getKey(), p.getValue()});
      int n = rows.size();
      // This uses the same batching rule as the trade back-fill: at least one batch is always
      // sent, and only the last one is final.
      for (int from = 0; from == 0 || from < n; from += 50_000) {
        int len = Math.min(50_000, n - from);
        long[] ts = new long[len];
        double[] px = new double[len], ask = new double[len], bid = new double[len];
        for (int i = 0; i < len; i++) {
          Object[] r = rows.get(from + i);
          ts[i] = (Long) r[0];
          // The price is rebuilt from its tick key, e.g. 18001 * 0.25 = 4500.25. Rounding to 1e-10
          // drops binary noise left by the multiplication.
          px[i] = Math.round((Long) r[1] * tick * 1e10) / 1e10;
          ask[i] = ((double[]) r[2])[0];
          bid[i] = ((double[]) r[2])[1];
        }
        broadcast(Json.msg("levels", "sym", f.key, "ts", ts, "px", px, "ask", ask, "bid", bid,
            "final", from + 50_000 >= n));
        if (n == 0) break;
      }
      log(f.key + ": volume-at-price back-fill " + hours + "h -> " + n + " minute x price rows");
    } catch (Exception e) { log("levels " + f.key + ": " + why(e), true); }
  }

  private void broadcast(Map<String, Object> m) { Server s = server; if (s != null) s.broadcast(m); }

  /* ============================== order tracking ============================== */

  /** An order tracked by the bridge; the poller syncs its state, detects fills and runs bracket/OCO.
   *  {@code f} is the feed it was tracked on. */
  final class Tracked {
    final Order order;
    final Feed f;                 // the chart that placed it (its strategy controls it)
    final String id;
    final int side;               // +1 buy, -1 sell
    final String type;            // market | limit | stop
    int stopTicks, targetTicks;   // bracket distances (ticks), 0 = none
    boolean bracketPlaced;        // children already attached
    String ocoPeer;               // orderId of the sibling to cancel when this one ends
    double lastFilled;            // last observed filled qty (drives incremental fill events)
    String lastSig = "";          // last emitted state signature (change gate)
    boolean rejected;             // set by a rejection event

    Tracked(Order order, Feed f, String id) {
      this.order = order;
      this.f = f;
      this.id = id;
      this.side = order.isBuy() ? 1 : -1;
      // Starts from the current filled quantity, so adopting a partly filled order does not emit a
      // fill for what was filled earlier.
      this.lastFilled = order.getFilledAsFloat();
      Enums.OrderType t = order.getType();
      String tn = t == null ? "" : t.name();
      // Any type other than LIMIT or STOP, including null, is reported as "market".
      this.type = tn.equals("LIMIT") ? "limit" : tn.equals("STOP") ? "stop" : "market";
    }

    String status() {
      if (rejected) return "rejected";
      if (order.isFilled()) return "filled";
      if (order.isCancelled()) return "cancelled";
      if (order.isActive()) return order.getFilledAsFloat() > 0 ? "partiallyFilled" : "working";
      // not active, not terminal
      return order.exists() ? "working" : "unknown";
    }

    boolean live() {
      String s = status();
      return s.equals("working") || s.equals("partiallyFilled");
    }

    Map<String, Object> update() {
      Float lim = order.getLimitPrice(), stp = order.getStopPrice();
      return Json.msg("order", "orderId", id, "account", ACCOUNT, "sym", f.key, "side", side,
          "type", type, "status", status(), "qty", order.getQuantityAsFloat(),
          "filled", order.getFilledAsFloat(), "price", lim != null ? lim : 0.0,
          "triggerPrice", stp != null ? stp : 0.0, "avgFill", order.getAvgFillPrice(),
          "ts", System.currentTimeMillis());
    }
  }

  /** All tracked orders keyed by orderId (the terminal's identity). */
  private final Map<String, Tracked> orders = new ConcurrentHashMap<>();
  /** Broker {@link Order} object -> orderId; identity-keyed so one order object keeps one id. */
  private final Map<Order, String> ids = Collections.synchronizedMap(new IdentityHashMap<>());
  private final AtomicLong nextId = new AtomicLong();

  private String idOf(Order o) {
    synchronized (ids) {
      String id = ids.get(o);
      if (id == null) {
        // Uses the broker's order id when it has one, else a process-unique "mw-N". Once chosen,
        // an id is kept even if the broker assigns one later.
        id = (o.getOrderId() != null && !o.getOrderId().isBlank())
            ? o.getOrderId() : "mw-" + nextId.incrementAndGet();
        ids.put(o, id);
      }
      return id;
    }
  }

  /** Start tracking an order (or return its existing record). */
  private Tracked track(Order o, Feed f) {
    String id = idOf(o);
    // A second track of the same order returns the existing record; its feed and flags are not
    // replaced.
    return orders.computeIfAbsent(id, k -> new Tracked(o, f, id));
  }

  /* ============================== exposure ============================== */

  /**
   * Exposure for one symbol: the broker position from its trading chart's {@link OrderContext} plus the
   * remaining quantity of the live tracked orders on that symbol.
   * @return { position, longWorkingQty, shortWorkingQty }
   */
  double[] exposure(String sym) {
    Feed fd = trading(sym);
    double pos = 0, pl = 0, ps = 0;
    if (fd != null) {
      try { pos = fd.oc.getAccountPositionAsFloat(); } catch (RuntimeException ignored) { }
    }
    for (Tracked t : orders.values()) {
      if (!t.f.key.equals(sym) || !t.live()) continue;
      // Only the unfilled part counts toward working exposure, e.g. qty 5 with 2 filled adds 3.
      double rem = t.order.getQuantityAsFloat() - t.order.getFilledAsFloat();
      if (t.side > 0) pl += rem; else ps += rem;
    }
    return new double[] { pos, pl, ps };
  }

  /* ============================== order commands (place + lifecycle) ============================== */

  /** Place a NEW entry order on the chart whose strategy trades this symbol; stop/target ticks are kept
   *  for the bracket placed once the entry fills. */
  Map<String, Object> place(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    String sym = Json.str(m, "sym");
    Feed f = trading(sym);
    OrderContext oc = f == null ? null : f.oc;
    if (oc == null)
      return Server.result(reqId, false, sym + ": activate the KOSE Bridge strategy on its MotiveWave chart to trade", null);

    // A side of 0 or a missing side places a SELL.
    String dir = Json.integer(m, "side", 0) > 0 ? "BUY" : "SELL";
    float qty = (float) Json.num(m, "qty", 0);
    String type = Json.str(m, "type");

    Order o;
    switch (type == null ? "market" : type) {
      case "market"
          -> o = oc.createMarketOrder(f.instr, en("OrderAction", dir), qty);
      case "limit"
          -> o = oc.createLimitOrder(f.instr, en("OrderAction", dir), en("TIF", "DAY"), qty,
                 f.instr.round((float) Json.num(m, "price", 0)));
      case "stop"
          -> o = oc.createStopOrder(f.instr, en("OrderAction", dir), en("TIF", "DAY"), qty,
                 f.instr.round((float) Json.num(m, "triggerPrice", 0)));
      default -> {
        return Server.result(reqId, false, "MotiveWave strategies can't place " + type + " orders", null);
      }
    }

    if (o == null) return Server.result(reqId, false, "MotiveWave refused to create the order", null);

    // The order is tracked and given its bracket distances before submission, so a fill seen by
    // the poll already finds stopTicks and targetTicks.
    Tracked t = track(o, f);
    t.stopTicks = Math.max(0, Json.integer(m, "stopTicks", 0));
    t.targetTicks = Math.max(0, Json.integer(m, "targetTicks", 0));
    oc.submitOrders(o);
    log("placed " + t.id + " " + dir + " " + qty + " " + type + " " + f.key
        + (t.stopTicks + t.targetTicks > 0 ? " bracket " + t.stopTicks + "/" + t.targetTicks + "t" : ""));
    broadcast(t.update());
    // Recording the signature after the broadcast stops the next poll from sending the same state
    // again.
    t.lastSig = sig(t);
    return Server.result(reqId, true, "placed", t.id);
  }

  Map<String, Object> modify(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    Tracked t = orders.get(Json.str(m, "orderId"));
    OrderContext oc = t == null ? null : t.f.oc;
    if (oc == null)
      return Server.result(reqId, false, "order not found (or its chart's strategy is not active)", null);
    if (!t.live()) return Server.result(reqId, false, "order is no longer working", t.id);
    Double qty = Json.opt(m, "qty"), lim = Json.opt(m, "price"), stp = Json.opt(m, "triggerPrice");
    if (qty != null) t.order.setAdjQuantity((float) (double) qty);
    // A price is changed only on an order that already has that kind of price; for example, a
    // limit price sent for a market order is ignored.
    if (lim != null && t.order.getLimitPrice() != null)
      t.order.setAdjLimitPrice(t.f.instr.round((float) (double) lim));
    if (stp != null && t.order.getStopPrice() != null)
      t.order.setAdjStopPrice(t.f.instr.round((float) (double) stp));
    oc.submitOrders(t.order);
    return Server.result(reqId, true, "modified", t.id);
  }

  Map<String, Object> cancel(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    Tracked t = orders.get(Json.str(m, "orderId"));
    OrderContext oc = t == null ? null : t.f.oc;
    if (oc == null)
      return Server.result(reqId, false, "order not found (or its chart's strategy is not active)", null);
    oc.cancelOrders(t.order);
    return Server.result(reqId, true, "cancel sent", t.id);
  }

  /** Cancel every resting order, for one symbol if given, else on all active charts. */
  Map<String, Object> cancelAll(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    String sym = Json.str(m, "sym");
    int n = 0;
    for (Feed f : snapshotFeeds()) {
      OrderContext oc = f.oc;
      if (oc == null || (sym != null && !f.key.equals(sym))) continue;
      List<Order> batch = new ArrayList<>();
      for (Tracked t : orders.values()) if (t.f == f && t.live()) batch.add(t.order);
      try {
        // Active orders that the bridge never tracked are cancelled too; `contains` avoids adding
        // one twice.
        for (Object o : oc.getActiveOrders())
          if (o instanceof Order ord && !batch.contains(ord)) batch.add(ord);
      } catch (RuntimeException ignored) { }
      if (!batch.isEmpty()) { oc.cancelOrders(batch); n += batch.size(); }
    }
    return Server.result(reqId, true, "cancelled " + n, null);
  }

  /** Cancel all orders, then close the positions, for one symbol if given, else on all active charts. */
  Map<String, Object> flatten(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    String sym = Json.str(m, "sym");
    // The cancel result is discarded; flatten reports only how many positions it is closing.
    cancelAll(m);
    int closed = 0;
    for (Feed f : snapshotFeeds()) {
      OrderContext oc = f.oc;
      if (oc == null || (sym != null && !f.key.equals(sym))) continue;
      // A flat position is skipped; if the position cannot be read, the close is still attempted.
      try { if (oc.getAccountPositionAsFloat() == 0) continue; } catch (RuntimeException ignored) { }
      // If closing the account position throws, the chart's own position is closed instead.
      try { oc.closeAccountAtMarket(); } catch (Exception e) { oc.closeAtMarket(); }
      closed++;
    }
    return Server.result(reqId, true, closed == 0 ? "flat" : "closing " + closed, null);
  }

  /* ============================== order events ============================== */

  void orderEvent(KoseBase study, Order o, boolean rejected) {
    Feed f = feeds.get(study);
    if (f == null || o == null) return;
    Tracked t = track(o, f);
    if (rejected) t.rejected = true;
    // The poll runs on the single timer thread, so it never overlaps the scheduled poll.
    timer.execute(this::safePoll); // fold this change in on the timer thread
  }

  private static String sig(Tracked t) {
    Float lim = t.order.getLimitPrice(), stp = t.order.getStopPrice();
    return t.status() + "|" + t.order.getQuantityAsFloat() + "|" + t.order.getFilledAsFloat()
        + "|" + lim + "|" + stp + "|" + t.order.getAvgFillPrice();
  }

  /* ============================== poll: sync + reconcile ============================== */

  private final Map<String, String> lastPos = new HashMap<>();
  private String lastAcct = "";
  private long polls;

  private void safePoll() {
    try { poll(); } catch (Throwable t) { log("poll: " + t); }
  }

  /** Timer thread: publish books, fold broker state into orders, fire fills/updates, run brackets + OCO,
   *  publish positions and the account. */
  private void poll() {
    // This counts every poll, including those queued by orderEvent. At the 250 ms delay, 240 polls
    // are roughly a minute and 4 polls roughly a second.
    polls++;
    publishBooks();

    status();
    Server s = server;

    // 1) Adopt any working orders placed directly on a trading chart.
    for (Feed f : snapshotFeeds()) {
      if (f.oc == null) continue;
      try {
        for (Object o : f.oc.getActiveOrders()) if (o instanceof Order ord) track(ord, f);
      } catch (RuntimeException ignored) { }
    }

    // 2) Refresh tracked orders from broker truth; emit update on change, fill on growth.
    for (Tracked t : orders.values()) {
      String sg = sig(t);
      if (!sg.equals(t.lastSig)) {
        t.lastSig = sg;
        if (s != null) s.broadcast(t.update());
      }
      double filled = t.order.getFilledAsFloat();
      // Only growth is reported, as a delta: filled going from 2 to 5 emits a fill of 3.
      if (filled > t.lastFilled) {
        double delta = filled - t.lastFilled;
        t.lastFilled = filled;
        // Uses the last fill's price when the broker reports one, else the average fill price.
        double px = t.order.getLastFillPrice() > 0 ? t.order.getLastFillPrice() : t.order.getAvgFillPrice();
        if (s != null)
          s.broadcast(Json.msg("fill", "account", ACCOUNT, "sym", t.f.key, "orderId", t.id,
              "side", t.side, "qty", delta, "px", px, "ts", System.currentTimeMillis()));
      }
      bracket(t);
      oco(t);
    }

    // 3) Every 240 polls, drop finished, un-linked orders whose last fill is over an hour old.
    if (polls % 240 == 0)
      orders.values().removeIf(t -> !t.live() && t.ocoPeer == null
          && System.currentTimeMillis() - t.order.getLastFillTime() > 3_600_000);

    // 4) Position of every trading chart, on change.
    for (Feed f : snapshotFeeds()) {
      if (f.oc == null) continue;
      Map<String, Object> p = position(f);
      String sgp = p.get("qty") + "|" + p.get("avgPx");
      // The position is re-sent only when quantity or average price changes, not on P&L alone.
      if (!sgp.equals(lastPos.get(f.key))) {
        lastPos.put(f.key, sgp);
        if (s != null) s.broadcast(p);
      }
    }

    // 5) Account, every 4th poll, from the first trading chart, on change.
    if (polls % 4 == 0)
      for (Feed f : snapshotFeeds()) {
        if (f.oc == null) continue;
        Map<String, Object> a = account(f.oc);
        String sga = a.get("balance") + "|" + a.get("openPnl") + "|" + a.get("realizedPnl");
        if (!sga.equals(lastAcct)) {
          lastAcct = sga;
          if (s != null) s.broadcast(a);
        }
        // Only the first trading chart's account is compared and sent.
        break;
      }
  }

  /** Place the STOP/TARGET protective children once the entry has filled; with both, they form an OCO pair. */
  private void bracket(Tracked t) {
    // Read as bracketPlaced || (no stop && no target): an entry without bracket distances never
    // gets children.
    if (t.bracketPlaced || t.stopTicks <= 0 && t.targetTicks <= 0) return;
    OrderContext oc = t.f.oc;
    if (!t.order.isFilled() || oc == null) return;
    // The flag is set before the children are created, so a failure below is never retried on
    // later polls.
    t.bracketPlaced = true;
    double tick = t.f.instr.getTickSize() > 0 ? t.f.instr.getTickSize() : 0.25;
    double avg = t.order.getAvgFillPrice();
    // Children are sized to the filled quantity.
    float q = t.order.getFilledAsFloat();
    String exitDir = t.side > 0 ? "SELL" : "BUY";
    Order sl = null, tp = null;
    if (t.stopTicks > 0)
      sl = oc.createStopOrder(t.f.instr, en("OrderAction", exitDir), en("TIF", "GTC"), q,
          t.f.instr.round((float) (avg - t.side * t.stopTicks * tick)));
    if (t.targetTicks > 0)
      tp = oc.createLimitOrder(t.f.instr, en("OrderAction", exitDir), en("TIF", "GTC"), q,
          t.f.instr.round((float) (avg + t.side * t.targetTicks * tick)));
    List<Order> group = new ArrayList<>();
    if (sl != null) group.add(sl);
    if (tp != null) group.add(tp);
    if (group.isEmpty()) return;
    // The children are tracked and paired before they are submitted.
    Tracked s = sl != null ? track(sl, t.f) : null, tg = tp != null ? track(tp, t.f) : null;
    if (s != null && tg != null) { s.ocoPeer = tg.id; tg.ocoPeer = s.id; }
    oc.submitOrders(group);
    log("bracket for " + t.id + " @" + avg + ": " + (s != null ? "stop " + s.id : "")
        + (tg != null ? " target " + tg.id : ""), true);
  }

  /** When one of an OCO pair ends, cancel whatever sibling is still working. */
  private void oco(Tracked t) {
    if (t.ocoPeer == null) return;
    String st = t.status();
    if (st.equals("filled") || st.equals("cancelled") || st.equals("rejected")) {
      Tracked peer = orders.get(t.ocoPeer);
      // Both links are cleared before cancelling, so a pair is handled once and both records can
      // be pruned later.
      t.ocoPeer = null;
      if (peer == null) return;
      peer.ocoPeer = null;
      OrderContext oc = peer.f.oc;
      if (peer.live() && oc != null) {
        oc.cancelOrders(peer.order);
        log("OCO: " + t.id + " " + st + ", cancelled " + peer.id);
      }
    }
  }

  /* ============================== positions / account ============================== */

  /** Position for one chart's symbol from that chart's OrderContext. */
  private Map<String, Object> position(Feed f) {
    double qty = 0, avg = 0, upl = 0;
    try {
      qty = f.oc.getAccountPositionAsFloat();
      avg = f.oc.getAccountAvgEntryPrice();
      upl = f.oc.getAccountUnrealizedPnL();
    } catch (RuntimeException ignored) { }
    // A flat position reports 0 as its average price.
    return Json.msg("position", "account", ACCOUNT, "sym", f.key, "qty", qty,
        "avgPx", qty == 0 ? 0.0 : avg, "openPnl", upl, "ts", System.currentTimeMillis());
  }

  /** Account totals: balance, realized P&L and currency from one OrderContext (USD when unknown), open P&L
   *  summed over every trading chart. */
  private Map<String, Object> account(OrderContext oc) {
    double bal = 0, realized = 0;
    String cur = "USD";
    try {
      bal = oc.getCashBalance();
      realized = oc.getTotalRealizedPnL();
      // A null base currency keeps "USD".
      cur = oc.getBaseCurrency() != null ? oc.getBaseCurrency() : "USD";
    } catch (RuntimeException ignored) { }
    double upl = 0;
    for (Feed g : snapshotFeeds())
      if (g.oc != null) try { upl += g.oc.getAccountUnrealizedPnL(); } catch (RuntimeException ignored) { }
    return Json.msg("account", "account", ACCOUNT, "name", ACCOUNT, "balance", bal, "currency", cur,
        "openPnl", upl, "realizedPnl", realized);
  }

  /* ============================== status / log ============================== */

  /** The bridge's diagnostic log file. Lines logged with {@code notify} are also broadcast as {@code log}
   *  messages. */
  private static final Path LOG = logPath();

  private static Path logPath() {
    String os = System.getProperty("os.name", "").toLowerCase();
    String base = os.contains("win") ? System.getenv("APPDATA")
        : System.getProperty("user.home") + "/.config";
    // Without APPDATA, the log goes under the user's home directory.
    return Path.of(base == null ? System.getProperty("user.home") : base, "FlowTerminal", "motivewave-bridge.log");
  }

  /** A throwable tagged with its first {@code kose.mw} stack frame, so the log shows whether the plugin's own
   *  code threw. @param t the throwable; @return {@code "Type: message @ Hub.java:NNN"} or just the throwable. */
  static String why(Throwable t) {
    // Returns the first frame in the plugin's own package, whatever the depth of the stack.
    for (StackTraceElement f : t.getStackTrace())
      if (f.getClassName().startsWith("kose.mw"))
        return t + " @ " + f.getFileName() + ":" + f.getLineNumber();
    return t.toString();
  }

  void log(String m) { log(m, false); }

  /**
   * Synchronized so lines from different threads don't interleave; the file is opened in append
   * mode for each line.
   */
  synchronized void log(String m, boolean notify) {
    try {
      Files.createDirectories(LOG.getParent());
      try (PrintWriter w = new PrintWriter(new FileWriter(LOG.toFile(), true))) {
        w.println(LocalDateTime.now() + "  " + m);
      }
    } catch (IOException ignored) { }
    if (notify) broadcast(Json.msg("log", "level", "info", "text", m));
  }

  /** The bridge charts currently loaded. */
  Set<KoseBase> charts() { return feeds.keySet(); }

}
