// Relay stand-in: the api.php server, on https://127.0.0.1:443 (any path ending in api.php), as
// the design's table says. Rooms live in memory.
package stubs;

import com.sun.net.httpserver.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;

import javax.net.ssl.*;

import org.json.*;

public final class Relay implements HttpHandler {
  private final Map<String, JSONObject> rooms = new HashMap<>();
  /** Invitations and phone offers by pairHash, each handed out once. */
  private final Map<String, JSONObject> filed = new HashMap<>();

  public static void main(String[] args) throws Exception { serve(new Relay()); }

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
    return String.format("%0" + bytes * 2 + "x", new BigInteger(bytes * 8, new SecureRandom()));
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
  public synchronized Object answer(JSONObject request) throws Exception {
    String action = request.getString("action");
    JSONObject reply = new JSONObject();
    if (action.startsWith("create")) {
      String id = hex(16);
      reply.put("room", id).put("hostKey", hex(32)).put("viewerKey", hex(32));
      rooms.put(id, new JSONObject(reply.toString()).put("host", new JSONArray())
          .put("viewer", new JSONArray()).put("commands", new JSONArray()));
      return reply;
    }
    if (action.equals("invite")) {
      filed.put(request.getString("pairHash"), new JSONObject(request, new String[] {"room", "iv", "data"}));
      return reply;
    }
    if (action.startsWith("claim")) return filed.containsKey(request.getString("pairHash"))
        ? filed.remove(request.getString("pairHash")) : 404;
    JSONObject room = rooms.get(request.getString("room"));
    String role = request.getString("role");
    boolean host = role.equals("host");
    if (room == null) return 404;
    if (!room.getString(role + "Key").equals(request.getString("key"))) return 403;
    if (room.has("stopped")) return 410;
    if (host && action.equals("offer_phone")) filed.put(request.getString("pairHash"),
        new JSONObject(request, new String[] {"room", "pairIv", "pairData"}));
    else if (host && (action.equals("auth") || action.equals("poll"))) room.put("device", request.get("device"));
    else if (action.equals("send")) room.getJSONArray(host ? "viewer" : "host").put(request.getJSONObject("message"));
    else if (!host && action.equals("command")) room.getJSONArray("commands").put(request.getJSONObject("command"));
    else if (host && action.equals("frame")) room.put("frame",
        new JSONObject(request, new String[] {"data", "iv", "width", "height"}));
    else if (action.equals("stop")) room.put("stopped", true);
    else if (!action.equals("auth") && !action.equals("poll")) return 400;
    if (!action.equals("poll")) return reply;
    if (host) {
      room.put("pong", request.opt("pong"));
      reply.put("commands", room.remove("commands")).put("ping", hex(8));
      room.put("commands", new JSONArray());
    } else {
      reply.put("frame", room.opt("frame")).put("device", room.opt("device")).put("pong", room.opt("pong"));
    }
    reply.put("messages", room.remove(role));
    room.put(role, new JSONArray());
    return reply;
  }
}
