// Relay stand-in: the api.php server that can't be had, on https://127.0.0.1:443 (any path ending
// in api.php), answering as the design's table says. Rooms live in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Relay implements HttpHandler {
  private static final class Room {
    final JSONObject keys;
    boolean stopped;
    Object device;
    Object pong;
    Object frame;
    JSONArray toHost = new JSONArray();
    JSONArray toViewer = new JSONArray();
    JSONArray commands = new JSONArray();

    Room(JSONObject keys) { this.keys = keys; }
  }

  private final Map<String, Room> rooms = new HashMap<>();
  /** Invitations and phone offers by pairHash, each handed out once. */
  private final Map<String, JSONObject> filed = new HashMap<>();

  public static void main(String[] args) throws Exception { serve(new Relay()); }

  /** Serves the relay with the certificate that the build made in target/relay.p12. */
  public static HttpsServer serve(Relay relay) throws Exception {
    char[] password = "relay-pass".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("target/relay.p12")) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", relay);
    server.start();
    return server;
  }

  private static String hex(int bytes) {
    byte[] raw = new byte[bytes];
    new SecureRandom().nextBytes(raw);
    StringBuilder builder = new StringBuilder();
    for (byte value : raw) builder.append(String.format("%02x", value & 0xff));
    return builder.toString();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Object reply;
    try {
      reply = exchange.getRequestURI().getPath().endsWith("api.php") ? answer(new JSONObject(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) : 404;
    } catch (Exception malformed) {
      reply = 400;
    }
    byte[] bytes = (reply instanceof Integer ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(reply instanceof Integer ? (Integer) reply : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** A JSONObject, or the HTTP status to answer with. */
  private synchronized Object answer(JSONObject request) throws Exception {
    String action = request.getString("action");
    JSONObject reply = new JSONObject();
    if (action.startsWith("create")) {
      String id = hex(16);
      rooms.put(id, new Room(reply.put("room", id).put("hostKey", hex(32)).put("viewerKey", hex(32))));
      return reply;
    }
    if (action.equals("invite")) filed.put(request.getString("pairHash"), new JSONObject().put("room",
        request.getString("room")).put("iv", request.getString("iv")).put("data", request.getString("data")));
    if (action.startsWith("claim")) return filed.containsKey(request.getString("pairHash"))
        ? filed.remove(request.getString("pairHash")) : 404;
    if (action.equals("invite")) return reply;
    String id = request.getString("room");
    Room room = rooms.get(id);
    String role = request.getString("role");
    boolean host = role.equals("host");
    if (room == null) return 404;
    if (!room.keys.getString(role + "Key").equals(request.getString("key"))) return 403;
    if (room.stopped) return 410;
    if (host && action.equals("offer_phone")) filed.put(request.getString("pairHash"), new JSONObject()
        .put("room", id).put("pairIv", request.getString("pairIv")).put("pairData", request.getString("pairData")));
    else if (host && (action.equals("auth") || action.equals("poll"))) room.device = request.get("device");
    else if (action.equals("send")) (host ? room.toViewer : room.toHost).put(request.getJSONObject("message"));
    else if (!host && action.equals("command")) room.commands.put(request.getJSONObject("command"));
    else if (host && action.equals("frame")) room.frame = new JSONObject().put("data", request.getString("data"))
        .put("iv", request.getString("iv")).put("width", request.getInt("width")).put("height", request.getInt("height"));
    else if (action.equals("stop")) room.stopped = true;
    else if (!action.equals("auth") && !action.equals("poll")) return 400;
    if (!action.equals("poll")) return reply;
    if (!host) {
      reply.put("messages", room.toViewer).put("frame", room.frame).put("device", room.device).put("pong", room.pong);
      room.toViewer = new JSONArray();
      return reply;
    }
    room.pong = request.opt("pong");
    reply.put("messages", room.toHost).put("commands", room.commands).put("ping", hex(8));
    room.toHost = new JSONArray();
    room.commands = new JSONArray();
    return reply;
  }
}
