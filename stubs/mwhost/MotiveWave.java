/* Stand-in for the MotiveWave host program: it plays the user's and the data feed's part, one command a line. */
package mwhost;

import kose.mw.KoseBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads commands from standard input, prints what each did, and exits at end of input or {@code quit}:
 * <pre>
 * chart SYM TICKSIZE POINTVALUE     open a chart of SYM and add the KOSE Bridge strategy to it
 * set SYM KEY VALUE                 change a setting of that chart's strategy (port, token, maxOrderQty, maxPositionQty)
 * activate SYM | deactivate SYM     the strategy's Activate / Deactivate button
 * trade SYM PRICE SIZE buy|sell     a live trade print, stamped now
 * book SYM BIDPX:QTY,... ASKPX:QTY,...   a depth-of-market snapshot, best prices first
 * history SYM FILE                  past prints from a CSV file: epoch ms,price,size,buy|sell
 * remove SYM                        remove the strategy from the chart
 * status                            each chart's strategy label
 * </pre>
 */
public final class MotiveWave {

  private final Map<String, Chart> charts = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException {
    MotiveWave mw = new MotiveWave();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] w = line.trim().split("\\s+");
      if (w[0].isEmpty() || w[0].startsWith("#")) continue;
      if (w[0].equals("quit")) break;
      try {
        System.out.println(mw.run(w));
      } catch (RuntimeException | IOException e) {
        System.out.println("error: " + e);
      }
    }
  }

  String run(String[] w) throws IOException {
    if (w[0].equals("status")) {
      StringBuilder b = new StringBuilder();
      charts.forEach((sym, c) -> b.append(b.length() > 0 ? "\n" : "").append(sym).append(": ").append(c.label()));
      return b.length() > 0 ? b.toString() : "no charts";
    }
    if (w[0].equals("chart")) {
      Chart c = new Chart(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3]));
      charts.put(w[1], c);
      c.add(new KoseBase());
      return w[1] + ": chart opened with KOSE Bridge: " + c.label();
    }
    Chart c = charts.get(w[1]);
    if (c == null) return "no chart " + w[1];
    switch (w[0]) {
      case "set":
        c.set(w[2], w.length > 3 ? w[3] : "");
        return w[1] + ": " + w[2] + " set";
      case "activate":
        c.activate();
        return w[1] + ": strategy activated: " + c.label();
      case "deactivate":
        c.deactivate();
        return w[1] + ": strategy deactivated: " + c.label();
      case "trade":
        c.trade(System.currentTimeMillis(), Float.parseFloat(w[2]), Float.parseFloat(w[3]), w[4].equals("buy"), true);
        return w[1] + ": traded " + w[3] + " @ " + w[2] + " (position " + c.account.getAccountPositionAsFloat() + ")";
      case "book":
        c.book(rows(w[2]), rows(w[3]));
        return w[1] + ": book updated";
      case "history": {
        List<String> lines = Files.readAllLines(Path.of(w[2]));
        for (String l : lines) {
          String[] f = l.split(",");
          if (f.length < 4 || !Character.isDigit(f[0].trim().charAt(0))) continue;   // header or blank
          c.trade(Long.parseLong(f[0].trim()), Float.parseFloat(f[1].trim()), Float.parseFloat(f[2].trim()),
              f[3].trim().equals("buy"), false);
        }
        return w[1] + ": history loaded from " + w[2];
      }
      case "remove":
        c.remove();
        charts.remove(w[1]);
        return w[1] + ": strategy removed";
      default:
        return "unknown command " + w[0];
    }
  }

  private static List<Chart.Row> rows(String spec) {
    List<Chart.Row> out = new ArrayList<>();
    for (String r : spec.split(",")) {
      String[] pq = r.split(":");
      out.add(new Chart.Row(Float.parseFloat(pq[0]), Float.parseFloat(pq[1])));
    }
    return out;
  }
}
