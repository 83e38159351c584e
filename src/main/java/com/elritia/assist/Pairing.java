/*
 * Turns a pairing code into a checked invitation link. resolve sends the server only a SHA-256
 * lookup hash of the code with the claim action. It then takes the returned room, iv and data, and
 * decrypts data with AES-GCM under a second hash of the code, using the room as associated data.
 * The plaintext is returned only if validInvitation accepts it, and every other outcome is an
 * exception. digest is the SHA-256 helper that PhoneCode also uses for keys and lookup hashes.
 */
package com.elritia.assist;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class Pairing {
  static final String BASE =
      "https://pairing-host.example/remote-ranger-tv-test/";

  /**
   * The 32-byte SHA-256 output serves both as a lookup hash and, unchanged, as an AES-256 key.
   */
  static byte[] digest(String text) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
  }

  static String resolve(String code) throws Exception {
    // With redirects off, a 3xx reply is returned as is and fails the isSuccessful check below.
    // The call timeout bounds the whole exchange at 8 seconds.
    OkHttpClient client = new OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
    try {
      // The server receives only a hash of the code. The key below uses a different prefix,
      // so the lookup hash does not reveal the decryption key.
      JSONObject payload = ShareService.json("action", "claim", "pairHash",
          PhpTransport.hex(digest("ElriTia lookup:" + code)));
      Request request = new Request.Builder().url(BASE + "api.php")
          .post(RequestBody.create(payload.toString(), MediaType.get("application/json"))).build();
      try (Response response = client.newCall(request).execute()) {
        if (!response.isSuccessful() || response.body() == null)
          throw new Exception("Code unavailable");
        String body = response.body().string();
        if (body.length() > 8192) throw new Exception("Invalid response");
        JSONObject item = new JSONObject(body);
        String room = item.getString("room");
        // If the server returns a room other than the one used as associated data at encryption,
        // doFinal fails its tag check and throws.
        if (!room.matches("[a-f0-9]{32}")) throw new Exception("Invalid room");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
            new SecretKeySpec(digest("ElriTia invitation:" + code), "AES"),
            new GCMParameterSpec(128, Base64.decode(item.getString("iv"), Base64.NO_WRAP)));
        cipher.updateAAD(room.getBytes(StandardCharsets.UTF_8));
        String result = new String(cipher.doFinal(Base64.decode(
            item.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        if (!validInvitation(result)) throw new Exception("Invalid invitation");
        return result;
      }
    } finally {
      // The client is built per call, so its threads and pooled connections are released here
      // whether resolve returns or throws.
      client.dispatcher().executorService().shutdown();
      client.connectionPool().evictAll();
    }
  }

  /**
   * Accepts only an https link on one fixed host with no explicit port or user info and one of
   * three join paths. Its fragment must carry room, key, media and transport=php, and any parse
   * exception yields false.
   */
  static boolean validInvitation(String value) {
    try {
      Uri uri = Uri.parse(value);
      boolean home = "https".equals(uri.getScheme()) && "pairing-host.example".equals(uri.getHost())
          && uri.getPort() == -1 && uri.getUserInfo() == null
          && ("/elritia-test-20260927/join.html".equals(uri.getPath())
              || "/remote-ranger/join.html".equals(uri.getPath())
              || "/remote-ranger-tv-test/join.html".equals(uri.getPath()));
      if (!home) return false;
      // The invitation parameters live in the fragment; parse them as a query string.
      Uri parameters = Uri.parse("https://local/?" + uri.getEncodedFragment());
      String room = parameters.getQueryParameter("room");
      // matches needs the whole value to fit, and only lowercase hex passes: a 32-character room,
      // plus 64-character key and media.
      return room != null && room.matches("[a-f0-9]{32}")
          && parameters.getQueryParameter("key") != null
          && parameters.getQueryParameter("key").matches("[a-f0-9]{64}")
          && parameters.getQueryParameter("media") != null
          && parameters.getQueryParameter("media").matches("[a-f0-9]{64}")
          && "php".equals(parameters.getQueryParameter("transport"));
    } catch (Exception ignored) {
      return false;
    }
  }
}
