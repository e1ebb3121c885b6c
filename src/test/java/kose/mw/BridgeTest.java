package kose.mw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.motivewave.platform.sdk.common.Enums.OrderAction;
import com.motivewave.platform.sdk.common.Enums.TIF;
import mwhost.Chart;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The bridge as MotiveWave runs it: KOSE Bridge strategies on stand-in charts, and terminals over WebSocket. */
class BridgeTest {

  static final String TOKEN = "s3cret";
  static final HttpClient HTTP = HttpClient.newHttpClient();

  final int port = freePort();
  final List<Chart> charts = new ArrayList<>();
  final List<Terminal> terminals = new ArrayList<>();
  long reqIds = 100;

  @AfterEach
  void removeAll() {
    terminals.forEach(t -> t.ws.abort());
    charts.forEach(Chart::remove);
  }

  /* ============================== the jobs ============================== */

  @Test
  void addingTheStrategyRegistersTheChartAndStartsTheServerOnlyWithAToken() throws Exception {
    KoseBase k = new KoseBase();
    Chart c = add(new Chart("ESH6", 0.25f, 50), k);
    c.set("port", "" + port);
    assertTrue(Hub.get().charts().contains(k));
    assertTrue(c.label().contains("set a Token"));
    c.set("token", " ");
    assertThrows(Exception.class, () -> new Socket("127.0.0.1", port).close());
    c.set("token", TOKEN);
    new Socket("127.0.0.1", port).close();
  }

  @Test
  void newLimitsApplyInPlaceAndANewPortRestartsTheServer() throws Exception {
    Chart c = live("ESH6");
    c.trade(System.currentTimeMillis(), 4500, 1, true, true);
    c.activate();
    Terminal t = hello(port);
    c.set("maxOrderQty", "1");
    t.send("op", "place", "reqId", 1, "sym", "ESH6", "side", 1, "qty", 2, "type", "market");
    assertTrue(Json.str(t.await("result", "reqId", 1, "ok", false), "text").contains("max order qty"));
    int next = freePort();
    c.set("port", "" + next);
    t.closed.get(5, TimeUnit.SECONDS);
    hello(next);
  }

  @Test
  void helloGetsWelcomeAndSnapshotAndAWrongTokenIsRefused() throws Exception {
    Chart c = live("ESH6");
    Terminal bad = connect(port);
    bad.send("op", "hello", "token", "wrong");
    bad.await("result", "ok", false);
    bad.closed.get(5, TimeUnit.SECONDS);

    assertEquals(List.of(), hello(port).await("welcome").get("accounts"));
    c.activate();
    Terminal t = hello(port);
    Map<String, Object> w = t.await("welcome");
    assertEquals(1, ((List<?>) w.get("accounts")).size());
    assertEquals(5.0, w.get("maxOrderQty"));
    assertEquals(10.0, w.get("maxPositionQty"));
    t.await("account", "account", "MotiveWave");
    t.await("position", "sym", "ESH6", "qty", 0);
  }

  @Test
  void subscribeResolvesSymbolFormsAndRootsAndNamesTheChartsOtherwise() throws Exception {
    live("ESH6");
    Chart esm = chart("ESM6");
    chart("MGCG26");
    Terminal t = hello(port);
    t.send("op", "subscribe", "sym", "ESH6:CME");
    Map<String, Object> s = t.await("symbol", "sym", "ESH6");
    assertEquals(0.25, s.get("tickSize"));
    assertEquals(12.5, s.get("tickValue"));
    assertEquals("MotiveWave Simulated", s.get("connection"));
    t.send("op", "subscribe", "sym", "MGC 2-26");
    t.await("symbol", "sym", "MGCG26");
    esm.trade(System.currentTimeMillis(), 4510, 1, true, true);
    t.send("op", "subscribe", "sym", "ES");
    t.await("symbol", "sym", "ESM6");
    t.send("op", "subscribe", "sym", "NQH6");
    String hint = Json.str(t.await("log", "level", "error"), "text");
    for (String sym : List.of("bridge charts: ", "ESH6", "ESM6", "MGCG26")) assertTrue(hint.contains(sym), hint);
  }

  @Test
  void streamsTradesQuotesAndACoalescedCappedBookFromThePrimaryChartOnly() throws Exception {
    Chart other = live("ESZ6"), primary = chart("ESZ6");
    primary.activate();
    Terminal t = hello(port);
    t.send("op", "subscribe", "sym", "ESZ6", "depth", 2);
    t.await("symbol");
    primary.book(List.of(new Chart.Row(4500, 5), new Chart.Row(4500, 2), new Chart.Row(4499.75f, 3),
        new Chart.Row(4499.5f, 1)), List.of(new Chart.Row(4500.25f, 4), new Chart.Row(4500.5f, 0)));
    Map<String, Object> b = t.await("book", "sym", "ESZ6");
    assertEquals(List.of(Json.obj("px", 4500.0, "qty", 7.0), Json.obj("px", 4499.75, "qty", 3.0)), b.get("bids"));
    assertEquals(List.of(Json.obj("px", 4500.25, "qty", 4.0)), b.get("asks"));
    t.await("quote", "bid", 4500, "bidQty", 5, "ask", 4500.25, "askQty", 4);
    other.trade(System.currentTimeMillis(), 4500.25f, 1, true, true);
    primary.trade(System.currentTimeMillis(), 4500.5f, 2, true, true);
    Map<String, Object> tr = t.await("trade");
    assertEquals(4500.5, tr.get("px"));
    assertEquals(2.0, tr.get("qty"));
    assertEquals(1.0, tr.get("side"));
  }

  @Test
  void subscribeBackFillsTradesBarsAndLevels() throws Exception {
    Chart c = live("CLG6");
    long now = System.currentTimeMillis();
    c.trade(now - 120_000, 70.25f, 2, true, false);
    c.trade(now - 60_000, 70.5f, 3, false, false);
    // Trading day d: a print at noon; one at 19:00 New York belongs to day d + 1, like the morning after.
    ZoneId ny = ZoneId.of("America/New_York");
    LocalDate d = LocalDate.now(ny).minusDays(3);
    c.trade(d.atTime(12, 0).atZone(ny).toInstant().toEpochMilli(), 69, 1, true, false);
    c.trade(d.atTime(19, 0).atZone(ny).toInstant().toEpochMilli(), 69, 2, true, false);
    c.trade(d.plusDays(1).atTime(LocalTime.of(10, 0)).atZone(ny).toInstant().toEpochMilli(), 69, 4, true, false);
    Terminal t = hello(port);
    t.send("op", "subscribe", "sym", "CLG6", "trDepth", 10, "m1Days", 1, "hrDays", 1, "volDays", 5, "levelDays", 1);
    Map<String, Object> h = t.await("history", "final", true);
    assertEquals(List.of(70.25, 70.5), h.get("px"));
    assertEquals(List.of(1.0, -1.0), h.get("side"));
    assertEquals(List.of(2.0, 3.0), t.await("bars", "barMs", 60_000).get("v"));
    for (int ms : new int[] {3_600_000, 900_000, 300_000}) t.await("bars", "barMs", ms);
    Map<String, Object> day = t.await("bars", "barMs", 86_400_000);
    assertEquals(List.of(utc(d), utc(d.plusDays(1))), ((List<?>) day.get("ts")).subList(0, 2));
    assertEquals(List.of(1.0, 6.0), ((List<?>) day.get("v")).subList(0, 2));
    Map<String, Object> lv = t.await("levels", "final", true);
    assertEquals(List.of(70.25, 70.5), lv.get("px"));
    assertEquals(List.of(2.0, 0.0), lv.get("ask"));
    assertEquals(List.of(0.0, 3.0), lv.get("bid"));
  }

  @Test
  void unsubscribeStopsTheStream() throws Exception {
    Chart c = live("ZNH6");
    Terminal t = hello(port);
    t.send("op", "subscribe", "sym", "ZNH6");
    t.await("symbol");
    c.trade(System.currentTimeMillis(), 110, 1, true, true);
    t.await("trade", "px", 110);
    t.send("op", "unsubscribe", "sym", "ZNH6");
    Thread.sleep(300);
    c.trade(System.currentTimeMillis(), 111, 1, true, true);
    Thread.sleep(300);
    assertFalse(t.has("trade", "px", 111));
  }

  @Test
  void activateSendsTheAccountAndDeactivateStopsTrading() throws Exception {
    Chart c = live("NQH6");
    Terminal t = hello(port);
    c.activate();
    t.await("account", "balance", 100_000, "currency", "USD");
    c.deactivate();
    t.send("op", "place", "reqId", 7, "sym", "NQH6", "side", 1, "qty", 1, "type", "market");
    assertTrue(Json.str(t.await("result", "reqId", 7, "ok", false), "text").contains("activate"));
  }

  @Test
  void placesMarketLimitAndStopOrdersAndRefusesOtherTypes() throws Exception {
    Terminal t = trading("ESH6");
    t.send("op", "place", "reqId", 1, "sym", "ESH6", "side", 1, "qty", 2, "type", "market");
    String id = Json.str(t.await("result", "reqId", 1, "ok", true), "orderId");
    t.await("order", "orderId", id, "type", "market");
    t.await("fill", "orderId", id, "qty", 2, "px", 4500);
    t.await("position", "sym", "ESH6", "qty", 2, "avgPx", 4500);
    t.send("op", "place", "reqId", 2, "sym", "ESH6", "side", 1, "qty", 1, "type", "limit", "price", 4490.1);
    t.await("order", "orderId", Json.str(t.await("result", "reqId", 2), "orderId"), "price", 4490, "status", "working");
    t.send("op", "place", "reqId", 3, "sym", "ESH6", "side", -1, "qty", 1, "type", "stop", "triggerPrice", 4480);
    t.await("order", "orderId", Json.str(t.await("result", "reqId", 3), "orderId"), "triggerPrice", 4480, "side", -1);
    t.send("op", "place", "reqId", 4, "sym", "ESH6", "side", 1, "qty", 1, "type", "trailing");
    assertTrue(Json.str(t.await("result", "reqId", 4, "ok", false), "text").contains("can't place trailing"));
  }

  @Test
  void aFilledEntryGetsAStopAndATargetAndWhenOneFillsTheOtherIsCancelled() throws Exception {
    Terminal t = trading("ESM6");
    t.send("op", "place", "reqId", 1, "sym", "ESM6", "side", 1, "qty", 1, "type", "market", "stopTicks", 4,
        "targetTicks", 8);
    t.await("fill", "orderId", Json.str(t.await("result", "reqId", 1), "orderId"));
    String stop = Json.str(t.await("order", "type", "stop", "triggerPrice", 4499, "side", -1), "orderId");
    String target = Json.str(t.await("order", "type", "limit", "price", 4502, "side", -1), "orderId");
    charts.get(0).trade(System.currentTimeMillis(), 4502, 1, true, true);
    t.await("order", "orderId", target, "status", "filled");
    t.await("order", "orderId", stop, "status", "cancelled");
  }

  @Test
  void modifyChangesAWorkingOrder() throws Exception {
    Terminal t = trading("YMH6");
    String id = limit(t, "YMH6", 1, 4490);
    t.send("op", "modify", "reqId", 2, "orderId", id, "qty", 3, "price", 4491);
    t.await("result", "reqId", 2, "ok", true);
    t.await("order", "orderId", id, "qty", 3, "price", 4491);
  }

  @Test
  void cancelEndsAnOrder() throws Exception {
    Terminal t = trading("YMM6");
    String id = limit(t, "YMM6", 1, 4490);
    t.send("op", "cancel", "reqId", 2, "orderId", id);
    t.await("result", "reqId", 2, "ok", true);
    t.await("order", "orderId", id, "status", "cancelled");
  }

  @Test
  void cancelAllCancelsEveryWorkingOrderOfASymbolOrOfAllCharts() throws Exception {
    Terminal t = trading("RTYH6");
    Chart other = chart("RTYM6");
    other.activate();
    limit(t, "RTYH6", 1, 4490);
    other.account.submitOrders(other.account.createLimitOrder(other, OrderAction.BUY, TIF.DAY, 1, 4480));
    t.send("op", "cancelAll", "reqId", 2, "sym", "RTYH6");
    t.await("result", "reqId", 2, "text", "cancelled 1");
    t.send("op", "cancelAll", "reqId", 3);
    t.await("result", "reqId", 3, "text", "cancelled 1");
    assertTrue(other.account.getActiveOrders().isEmpty());
  }

  @Test
  void flattenCancelsOrdersAndClosesPositions() throws Exception {
    Terminal t = trading("CLH6");
    t.send("op", "place", "reqId", 1, "sym", "CLH6", "side", -1, "qty", 2, "type", "market");
    t.await("position", "sym", "CLH6", "qty", -2);
    t.mark();
    String id = limit(t, "CLH6", 1, 4400);
    t.send("op", "flatten", "reqId", 3);
    t.await("result", "reqId", 3, "text", "closing 1");
    t.await("order", "orderId", id, "status", "cancelled");
    t.await("position", "sym", "CLH6", "qty", 0);
    t.send("op", "flatten", "reqId", 4, "sym", "CLH6");
    t.await("result", "reqId", 4, "text", "flat");
  }

  @Test
  void ordersPlacedOnTheChartAreAdoptedAndFollowedThroughTheirFill() throws Exception {
    Terminal t = trading("GCJ6");
    Chart c = charts.get(0);
    c.account.submitOrders(c.account.createLimitOrder(c, OrderAction.BUY, TIF.DAY, 1, 4495));
    String id = Json.str(t.await("order", "sym", "GCJ6", "price", 4495, "status", "working"), "orderId");
    c.trade(System.currentTimeMillis(), 4494, 1, false, true);
    t.await("fill", "orderId", id, "qty", 1, "px", 4495);
    t.await("position", "sym", "GCJ6", "qty", 1, "avgPx", 4495);
    t.await("account", "openPnl", -50);
  }

  @Test
  void theStatusLineAndTheLogFileFollowTheBridge() throws Exception {
    Chart c = live("SIH6");
    Terminal t = hello(port);
    t.await("log", "level", "info");
    eventually(() -> c.label().equals("KOSE bridge :" + port
        + " \u00b7 1 terminal \u00b7 1 chart \u00b7 activate the strategy to trade"));
    Path log = Path.of(System.getProperty("user.home"), ".config", "FlowTerminal", "motivewave-bridge.log");
    assertTrue(Files.readString(log).contains("chart registered: SIH6"));
  }

  @Test
  void removingAChartDropsItsFeedAndTheLastOneStopsTheServer() throws Exception {
    KoseBase k = new KoseBase();
    Chart a = live("ESH6"), b = add(new Chart("ESM6", 0.25f, 50), k);
    Terminal t = hello(port);
    b.remove();
    charts.remove(b);
    assertFalse(Hub.get().charts().contains(k));
    assertEquals(1, Hub.get().charts().size());
    a.remove();
    charts.remove(a);
    t.closed.get(5, TimeUnit.SECONDS);
    assertThrows(Exception.class, () -> new Socket("127.0.0.1", port).close());
  }

  /* ============================== the rules they rest on ============================== */

  @Test
  void symbolsNormalizeAndResolveToTheirRoot() {
    assertEquals("MGCG26", Hub.norm(" mgc 2-2026 "));
    assertEquals("ESH6", Hub.norm("/ESH6:CME"));
    assertEquals("GCJ26", Hub.norm("@GCJ26.COMEX"));
    assertEquals("ES13-26", Hub.norm("ES 13-26"));
    assertEquals("MES", Hub.rootOf("MESZ5"));
    assertEquals("GC", Hub.rootOf("GCJ26"));
    assertEquals("AAPL", Hub.rootOf("AAPL"));
  }

  @Test
  void backFillsComeInBatchesAndOnlyTheLastIsFinal() throws Exception {
    Chart c = live("HGH6");
    chart("HGK6");
    long now = System.currentTimeMillis(), m0 = now - 3_580_000 + 60_000 - (now - 3_580_000) % 60_000;
    // 56 minutes x 900 prices: 50 001 prints, each its own minute x price row.
    for (int i = 0; i <= 50_000; i++) c.trade(m0 + i / 900 * 60_000L + i % 900, 4 + i % 900 * 0.25f, 1, true, false);
    Terminal t = hello(port);
    t.send("op", "subscribe", "sym", "HGH6", "trDepth", 60, "levelDays", 1);
    t.await("levels", "final", true);
    t.await("history", "final", true);
    assertEquals(List.of(20_000, 20_000, 10_001), sizes(t, "history", "HGH6"));
    assertEquals(List.of(50_000, 1), sizes(t, "levels", "HGH6"));
    t.send("op", "subscribe", "sym", "HGK6", "trDepth", 5, "levelDays", 1);
    assertEquals(List.of(), t.await("history", "sym", "HGK6", "final", true).get("ts"));
    assertEquals(List.of(), t.await("levels", "sym", "HGK6", "final", true).get("ts"));
  }

  @Test
  void theServerRefusesOrdersPastItsLimitsAndBadFrames() throws Exception {
    Terminal t = trading("ESU6");
    t.send("op", "place", "reqId", 1, "sym", "ESU6", "side", 1, "qty", 6, "type", "market");
    assertTrue(Json.str(t.await("result", "reqId", 1, "ok", false), "text").contains("max order qty"));
    limit(t, "ESU6", 5, 4400);
    limit(t, "ESU6", 5, 4400);
    t.send("op", "place", "reqId", 2, "sym", "ESU6", "side", 1, "qty", 1, "type", "limit", "price", 4400);
    assertTrue(Json.str(t.await("result", "reqId", 2, "ok", false), "text").contains("long 11.0"));
    t.send("op", "place", "reqId", 3, "sym", "ESU6", "side", -1, "qty", 5, "type", "limit", "price", 4600);
    t.await("result", "reqId", 3, "ok", true);
    t.ws.sendText("{not json", true).join();
    assertTrue(Json.str(t.await("result", "ok", false, "reqId", 0), "text").startsWith("bad request"));
    t.send("op", "teleport", "reqId", 4);
    t.await("result", "reqId", 4, "ok", false, "text", "unknown op teleport");
  }

  /* ============================== helpers ============================== */

  static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } catch (Exception e) { throw new RuntimeException(e); }
  }

  static double utc(LocalDate d) { return d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

  Chart add(Chart c, KoseBase k) {
    c.add(k);
    charts.add(c);
    return c;
  }

  Chart chart(String sym) { return add(new Chart(sym, 0.25f, 50), new KoseBase()); }

  /** A chart whose strategy has this test's port and a token: the server runs. */
  Chart live(String sym) {
    Chart c = chart(sym);
    c.set("port", "" + port);
    c.set("token", TOKEN);
    return c;
  }

  /** A live chart that last traded at 4500, its strategy active, and a terminal. */
  Terminal trading(String sym) throws Exception {
    Chart c = live(sym);
    c.trade(System.currentTimeMillis(), 4500, 1, true, true);
    c.activate();
    return hello(port);
  }

  String limit(Terminal t, String sym, double qty, double price) throws Exception {
    long reqId = reqIds++;
    t.send("op", "place", "reqId", reqId, "sym", sym, "side", 1, "qty", qty, "type", "limit", "price", price);
    return Json.str(t.await("result", "reqId", reqId, "ok", true), "orderId");
  }

  List<Integer> sizes(Terminal t, String op, String sym) {
    List<Integer> out = new ArrayList<>();
    for (Map<String, Object> m : t.copy())
      if (op.equals(m.get("op")) && sym.equals(m.get("sym"))) out.add(((List<?>) m.get("ts")).size());
    return out;
  }

  Terminal connect(int port) throws Exception {
    Terminal t = new Terminal();
    t.ws = HTTP.newWebSocketBuilder()
        .buildAsync(URI.create("ws://127.0.0.1:" + port), t).get(5, TimeUnit.SECONDS);
    terminals.add(t);
    return t;
  }

  Terminal hello(int port) throws Exception {
    Terminal t = connect(port);
    t.send("op", "hello", "token", TOKEN);
    t.await("welcome");
    return t;
  }

  static void eventually(BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(ok.getAsBoolean());
  }

  /** A terminal: it keeps every message it receives. */
  static final class Terminal implements WebSocket.Listener {
    final List<Map<String, Object>> received = new ArrayList<>();
    final CompletableFuture<Void> closed = new CompletableFuture<>();
    final StringBuilder part = new StringBuilder();
    WebSocket ws;
    int from;   // find looks only at what came after the last mark

    @SuppressWarnings("unchecked")
    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
      part.append(data);
      if (last) {
        synchronized (received) { received.add((Map<String, Object>) Json.parse(part.toString())); }
        part.setLength(0);
      }
      w.request(1);
      return null;
    }

    public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
      closed.complete(null);
      return null;
    }

    public void onError(WebSocket w, Throwable error) { closed.complete(null); }

    void send(Object... kv) { ws.sendText(Json.write(Json.obj(kv)), true).join(); }

    List<Map<String, Object>> copy() { synchronized (received) { return new ArrayList<>(received); } }

    void mark() { from = copy().size(); }

    /** The first message of that op whose keys have those values (numbers compared as numbers), or null. */
    Map<String, Object> find(String op, Object... kv) {
      List<Map<String, Object>> all = copy();
      next:
      for (Map<String, Object> m : all.subList(from, all.size())) {
        if (!op.equals(m.get("op"))) continue;
        for (int i = 0; i < kv.length; i += 2) {
          Object a = m.get((String) kv[i]), b = kv[i + 1];
          if (b instanceof Number n ? !(a instanceof Number x && x.doubleValue() == n.doubleValue()) : !b.equals(a))
            continue next;
        }
        return m;
      }
      return null;
    }

    boolean has(String op, Object... kv) { return find(op, kv) != null; }

    Map<String, Object> await(String op, Object... kv) throws InterruptedException {
      for (int i = 0; i < 200; i++) {
        Map<String, Object> m = find(op, kv);
        if (m != null) return m;
        Thread.sleep(25);
      }
      return fail("no " + op + " " + List.of(kv) + " in " + copy());
    }
  }
}
