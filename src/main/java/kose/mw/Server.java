package kose.mw;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The terminal's WebSocket server (RFC 6455) on 127.0.0.1, one thread per terminal. Every frame is one JSON
 * object; a terminal's first frame is {@code hello} with the token, then requests, each answered on that
 * terminal, while the {@link Hub}'s broadcasts go to every terminal that said hello.
 */
final class Server {

  private final Hub hub;
  private final int port;
  private final String token;
  /** Applied in place by {@link Hub#settingsChanged}. */
  volatile double maxOrderQty, maxPositionQty;

  private ServerSocket listener;
  private final Set<Client> clients = new CopyOnWriteArraySet<>();
  private final Set<Socket> sockets = new CopyOnWriteArraySet<>();

  Server(Hub hub, int port, String token, double maxOrderQty, double maxPositionQty) {
    this.hub = hub;
    this.port = port;
    this.token = token;
    this.maxOrderQty = maxOrderQty;
    this.maxPositionQty = maxPositionQty;
  }

  /** A new, unstarted daemon thread of that name. */
  static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  static Map<String, Object> result(long reqId, boolean ok, String text, String orderId) {
    return Json.msg("result", "reqId", reqId, "ok", ok, "text", text, "orderId", orderId);
  }

  /** Bind the port (an IOException when it is busy) and start accepting terminals. */
  void start() throws IOException {
    ServerSocket ss = new ServerSocket();
    try {
      ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    } catch (IOException e) {
      ss.close();
      throw e;
    }
    listener = ss;
    daemon(() -> {
      while (!ss.isClosed()) {
        try {
          Socket s = ss.accept();
          sockets.add(s);
          daemon(() -> serve(s), "KOSE terminal " + s.getPort()).start();
        } catch (IOException e) {
          if (!ss.isClosed()) hub.log("accept: " + e);
        }
      }
    }, "KOSE server :" + port).start();
    hub.log("server listening on 127.0.0.1:" + port, true);
  }

  void stop() {
    try { if (listener != null) listener.close(); } catch (IOException ignored) { }
    for (Socket s : sockets) close(s);
    clients.clear();
  }

  int port() { return port; }

  int clientCount() { return clients.size(); }

  /** Write the message once and send it to every terminal that said hello; a failing one is dropped. */
  void broadcast(Map<String, Object> m) {
    if (clients.isEmpty()) return;
    byte[] frame = text(m);
    for (Client c : clients) {
      try {
        c.send(frame);
      } catch (IOException e) {
        clients.remove(c);
        close(c.socket);
      }
    }
  }

  /* ============================== one terminal ============================== */

  private final class Client {
    final Socket socket;
    final OutputStream out;

    Client(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    synchronized void send(byte[] frame) throws IOException {
      out.write(frame);
      out.flush();
    }

    void send(Map<String, Object> m) throws IOException { send(text(m)); }
  }

  private void serve(Socket s) {
    Client c = null;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      c = new Client(s);
      if (!handshake(in, c)) return;
      boolean hello = false;
      for (String text; (text = read(in, c)) != null; ) {
        Map<String, Object> m;
        try {
          m = object(text);
        } catch (RuntimeException e) {
          c.send(result(0, false, "bad request: " + e.getMessage(), null));
          continue;
        }
        if (!hello) {
          if (!"hello".equals(Json.str(m, "op")) || !token.equals(Json.str(m, "token"))) {
            c.send(result(Json.lng(m, "reqId"), false, "hello refused: wrong token", null));
            c.send(frame(0x8, new byte[0]));
            hub.log("terminal refused: wrong token");
            return;
          }
          hello = true;
          c.send(hub.welcome(maxOrderQty, maxPositionQty));
          Client me = c;
          hub.snapshot(msg -> { try { me.send(msg); } catch (IOException ignored) { } });
          clients.add(c);
          hub.log("terminal connected (" + clients.size() + ")", true);
          continue;
        }
        Map<String, Object> answer = request(m);
        if (answer != null) c.send(answer);
      }
    } catch (IOException e) {
      // the terminal went away
    } finally {
      if (c != null && clients.remove(c)) hub.log("terminal disconnected (" + clients.size() + ")");
      sockets.remove(s);
      close(s);
    }
  }

  /** One request after hello; the answer goes to the asking terminal alone. */
  private Map<String, Object> request(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    String op = String.valueOf(Json.str(m, "op"));
    try {
      switch (op) {
        case "subscribe":
          return hub.subscribe(Json.str(m, "sym"), Json.integer(m, "depth", 10), Json.integer(m, "trDepth", 0),
              Json.integer(m, "m1Days", 0), Json.integer(m, "volDays", 0), Json.integer(m, "levelDays", 0),
              Json.integer(m, "hrDays", 0));
        case "unsubscribe":
          hub.unsubscribe(Json.str(m, "sym"));
          return null;
        case "place": {
          Map<String, Object> refused = limits(m);
          return refused != null ? refused : hub.place(m);
        }
        case "modify": return hub.modify(m);
        case "cancel": return hub.cancel(m);
        case "cancelAll": return hub.cancelAll(m);
        case "flatten": return hub.flatten(m);
        default: return result(reqId, false, "unknown op " + op, null);
      }
    } catch (RuntimeException e) {
      hub.log(op + ": " + Hub.why(e), true);
      return result(reqId, false, op + " failed: " + e, null);
    }
  }

  /** The order and position limits a new order must keep; null when it may go on. */
  private Map<String, Object> limits(Map<String, Object> m) {
    long reqId = Json.lng(m, "reqId");
    double qty = Json.num(m, "qty", 0);
    if (qty > maxOrderQty) return result(reqId, false, "qty " + qty + " exceeds the max order qty " + maxOrderQty, null);
    double[] e = hub.exposure(Json.str(m, "sym"));
    boolean buy = Json.integer(m, "side", 0) > 0;
    // The side's exposure after this order: long for a buy, short for a sell.
    double after = buy ? e[0] + e[1] + qty : -e[0] + e[2] + qty;
    if (after > maxPositionQty)
      return result(reqId, false, (buy ? "long " : "short ") + after + " would exceed the max position qty "
          + maxPositionQty, null);
    return null;
  }

  /* ============================== WebSocket ============================== */

  private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  /** Read the HTTP upgrade request and answer it; false when it is no WebSocket request. */
  private boolean handshake(DataInputStream in, Client c) throws IOException {
    String key = null;
    for (String line; !(line = line(in)).isEmpty(); ) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key"))
        key = line.substring(colon + 1).trim();
    }
    if (key == null) {
      c.send("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      return false;
    }
    String accept;
    try {
      accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
          .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    c.send(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    return true;
  }

  private static String line(InputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    for (int ch; (ch = in.read()) != '\n'; ) {
      if (ch < 0) throw new IOException("closed during handshake");
      if (ch != '\r') b.append((char) ch);
    }
    return b.toString();
  }

  /** The next text message (fragments joined); a ping is answered, a close is echoed and ends the stream. */
  private static String read(DataInputStream in, Client c) throws IOException {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    while (true) {
      int b0 = in.read();
      if (b0 < 0) return null;
      int b1 = in.readUnsignedByte();
      int opcode = b0 & 0x0F;
      long len = b1 & 0x7F;
      if (len == 126) len = in.readUnsignedShort();
      else if (len == 127) len = in.readLong();
      if (len < 0 || len > Integer.MAX_VALUE - 8) throw new IOException("frame too large");
      byte[] mask = new byte[4];
      if ((b1 & 0x80) != 0) in.readFully(mask);
      byte[] data = new byte[(int) len];
      in.readFully(data);
      for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
      switch (opcode) {
        case 0x8 -> { c.send(frame(0x8, data)); return null; }
        case 0x9 -> c.send(frame(0xA, data));
        case 0x0, 0x1 -> {
          text.write(data);
          if ((b0 & 0x80) != 0) return text.toString(StandardCharsets.UTF_8);
        }
        default -> { } // pong and binary frames are ignored
      }
    }
  }

  /** A frame's JSON object; anything else throws. */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> object(String text) {
    if (Json.parse(text) instanceof Map<?, ?> m) return (Map<String, Object>) m;
    throw new IllegalArgumentException("not an object");
  }

  /** The message as one text frame. */
  private static byte[] text(Map<String, Object> m) { return frame(1, Json.write(m).getBytes(StandardCharsets.UTF_8)); }

  /** One unmasked, final frame of any length. */
  private static byte[] frame(int opcode, byte[] data) {
    int n = data.length, head = n < 126 ? 2 : n < 65_536 ? 4 : 10;
    byte[] f = new byte[head + n];
    f[0] = (byte) (0x80 | opcode);
    if (n < 126) f[1] = (byte) n;
    else if (n < 65_536) { f[1] = 126; f[2] = (byte) (n >> 8); f[3] = (byte) n; }
    else { f[1] = 127; for (int i = 0; i < 8; i++) f[2 + i] = (byte) ((long) n >> (56 - 8 * i)); }
    System.arraycopy(data, 0, f, head, n);
    return f;
  }

  private static void close(Socket s) {
    try { s.close(); } catch (IOException ignored) { }
  }
}
