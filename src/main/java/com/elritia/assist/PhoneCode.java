/*
 * Opens a phone pairing session. create posts create_phone and hands the reply to the constructor,
 * which checks the room and keys, makes a random 32-byte media key and a nine-digit code, and
 * encrypts room, viewerKey and media under a key stretched from the code. pairing carries the
 * lookup hash, IV and ciphertext as pairHash, pairIv and pairData, the fields PhpTransport.start
 * merges into its offer_phone call.
 */
package com.elritia.assist;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class PhoneCode {
  final String room;
  final String hostKey;
  final String media;
  final String code;
  final JSONObject pairing;

  private PhoneCode(JSONObject result) throws Exception {
    room = result.getString("room");
    hostKey = result.getString("hostKey");
    String viewerKey = result.getString("viewerKey");
    if (!room.matches("[a-f0-9]{32}") || !hostKey.matches("[a-f0-9]{64}")
        || !viewerKey.matches("[a-f0-9]{64}")) throw new Exception("Invalid session");
    SecureRandom random = new SecureRandom();
    byte[] mediaRaw = new byte[32];
    random.nextBytes(mediaRaw);
    media = PhpTransport.hex(mediaRaw);
    // nextInt stays below 1,000,000,000 and the result is zero-padded, so 4217 becomes
    // "000004217".
    code = String.format(Locale.ROOT, "%09d", random.nextInt(1_000_000_000));
    // These 12 random bytes are the GCM IV. The PBKDF2 salt is the fixed string below.
    byte[] iv = new byte[12];
    random.nextBytes(iv);
    // PBKDF2 with 120000 iterations yields 256 bits. Its hex form is hashed with two different
    // prefixes, one for the AES key and one for the lookup hash, so the hash the server receives
    // is not the key.
    byte[] stretched = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(code.toCharArray(),
            "ElriTia phone pairing v1".getBytes(StandardCharsets.UTF_8), 120000, 256))
        .getEncoded();
    String master = PhpTransport.hex(stretched);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE,
        new SecretKeySpec(Pairing.digest("ElriTia phone:" + master), "AES"), new GCMParameterSpec(128, iv));
    // The room is associated data, so the ciphertext fails to decrypt under any other room id.
    cipher.updateAAD(room.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(ShareService.json("room", room, "viewerKey",
        viewerKey, "media", media).toString().getBytes(StandardCharsets.UTF_8));
    pairing = ShareService.json("pairHash",
        PhpTransport.hex(Pairing.digest("ElriTia phone lookup:" + master)),
        "pairIv", Base64.encodeToString(iv, Base64.NO_WRAP),
        "pairData", Base64.encodeToString(encrypted, Base64.NO_WRAP));
  }

  static PhoneCode create() throws Exception {
    OkHttpClient client = new OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
    try {
      Request request = new Request.Builder().url(Pairing.BASE + "api.php")
          .post(RequestBody.create("{\"action\":\"create_phone\"}",
              MediaType.get("application/json"))).build();
      try (Response response = client.newCall(request).execute()) {
        if (!response.isSuccessful() || response.body() == null)
          throw new Exception("Connection unavailable");
        String body = response.body().string();
        // Replies over 4096 characters are rejected before parsing.
        if (body.length() > 4096) throw new Exception("Invalid response");
        return new PhoneCode(new JSONObject(body));
      }
    } finally {
      // Released in finally, so a failed request or a rejected session still frees the per-call
      // client.
      client.dispatcher().executorService().shutdown();
      client.connectionPool().evictAll();
    }
  }
}
