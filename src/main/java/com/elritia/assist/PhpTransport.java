/*
 * Runs a host session over HTTP polling and uploads encrypted screen frames. start authenticates,
 * optionally offers a phone pairing, then begins a self-rescheduling poll loop on the single io
 * thread; replies hand pings, messages and commands to the Listener on the main thread. onFrame
 * hands WebRTC frames to the encoder thread, which shrinks, JPEG-encodes and AES-GCM-encrypts them
 * before posting. Errors go to fail, which enters recovery or ends the session. close flips closed
 * so every queued task and posted callback bails out.
 */
package com.elritia.assist;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

final class PhpTransport implements VideoSink {
  interface Listener {
    default void connection(boolean ready) {}
    void command(JSONObject command);
    void message(String json);
    void ended();
  }

  /**
   * Thrown for HTTP 401, 403 or 410; fail treats it as a definitive end regardless of timing.
   */
  private static final class Ended extends IOException {}

  private final Context context;
  private final OkHttpClient http = new OkHttpClient.Builder()
      .callTimeout(5, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
  /**
   * io serializes auth, poll, send and stop. profile and lastProfileAt are used only for auth and
   * poll, so only this thread touches them.
   */
  private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
  private final ExecutorService encoder = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Listener listener;
  private final String url;
  private final String room;
  private final String key;
  private final String client;
  private final SecretKeySpec mediaKey;
  /**
   * Lets at most one frame be in encoding; frames arriving meanwhile are dropped.
   */
  private final AtomicBoolean frameBusy = new AtomicBoolean(false);
  private volatile boolean closed = false;
  private volatile boolean direct = false;
  private volatile long lastFrame = 0;
  private final long recoveryMs;
  private volatile long lastSuccess = SystemClock.elapsedRealtime();
  private volatile boolean recovering = false;
  /**
   * The last valid ping from the server, echoed back with every poll until a new ping replaces it.
   */
  private volatile String pong;
  private final SecureRandom random = new SecureRandom();
  private JSONObject profile;
  private long lastProfileAt;
  /**
   * Smoothed encode-and-upload time per frame in ms. Above 350, the frame size and JPEG quality
   * drop.
   */
  private volatile long frameCostMs = 200;

  /**
   * Masking to 0..255 gives two lowercase digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
   */
  static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte value : bytes) builder.append(String.format("%02x", value & 0xff));
    return builder.toString();
  }

  /**
   * The random 16-byte client id distinguishes this instance in every request. The media key must
   * be exactly 64 lowercase hex characters, which become a 32-byte AES key; otherwise the
   * constructor throws.
   */
  PhpTransport(Context context, String url, String room, String key, String mediaKeyHex, Listener listener) {
    this.context = context;
    // How long without a successful call before a failure ends the session: 240 s on TV, 90 s
    // otherwise.
    this.recoveryMs = DeviceProfile.isTv(context) ? 240000 : 90000;
    this.url = url;
    this.room = room;
    this.key = key;
    this.listener = listener;
    byte[] client = new byte[16];
    new SecureRandom().nextBytes(client);
    this.client = hex(client);
    if (mediaKeyHex == null || !mediaKeyHex.matches("[a-f0-9]{64}"))
      throw new IllegalArgumentException("Missing screen key");
    byte[] raw = new byte[32];
    for (int index = 0; index < raw.length; index += 1)
      raw[index] = (byte) Integer.parseInt(mediaKeyHex.substring(index * 2, index * 2 + 2), 16);
    mediaKey = new SecretKeySpec(raw, "AES");
  }

  /**
   * Later fields in extra overwrite the base fields of the same name. Any parsed reply updates
   * lastSuccess and, if recovering, clears it and reports connection(true).
   */
  private JSONObject call(String action, JSONObject extra) throws Exception {
    JSONObject body = ShareService.json("action", action, "room", room,
        "role", "host", "key", key, "client", client, "protocol", 6);
    if (action.equals("auth") || action.equals("poll")) {
      long now = SystemClock.elapsedRealtime();
      if (profile == null || now - lastProfileAt > 2000) {
        profile = DeviceProfile.describe(context);
        lastProfileAt = now;
      }
      body.put("device", profile);
    }
    if (extra != null) for (Iterator<String> keys = extra.keys(); keys.hasNext();) {
      String name = keys.next();
      body.put(name, extra.get(name));
    }
    Request request = new Request.Builder().url(url)
        .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
    try (Response response = http.newCall(request).execute()) {
      // Checked before isSuccessful, so these codes end the session instead of counting as a
      // transient failure.
      if (response.code() == 401 || response.code() == 403 || response.code() == 410) throw new Ended();
      if (!response.isSuccessful() || response.body() == null) throw new IOException("Session unavailable");
      String text = response.body().string();
      if (text.length() > 150000) throw new IOException("Response too large");
      JSONObject parsed = new JSONObject(text);
      lastSuccess = SystemClock.elapsedRealtime();
      if (recovering) {
        recovering = false;
        main.post(() -> { if (!closed) listener.connection(true); });
      }
      return parsed;
    }
  }

  void start() { start(null, null); }

  /**
   * A failure in auth or offer_phone posts ended directly, bypassing recovery. ready is posted
   * once the first poll is scheduled, before it is answered.
   */
  void start(JSONObject pairing, Runnable ready) {
    io.execute(() -> {
      try {
        deliver(call("auth", null));
        if (pairing != null) call("offer_phone", pairing);
        poll();
        if (ready != null) main.post(() -> { if (!closed) ready.run(); });
      } catch (Exception error) { main.post(() -> { if (!closed) listener.ended(); }); }
    });
  }

  private void poll() { poll(0); }

  /**
   * After each reply the next poll is scheduled 150 ms after this one began, 1000 ms in direct
   * mode, or 1500 ms while recovering, never sooner than 25 ms. Example: a 100 ms poll waits 50 ms
   * more; a 400 ms poll waits 25 ms.
   */
  private void poll(long delay) {
    if (closed) return;
    io.schedule(() -> {
      if (closed) return;
      long began = SystemClock.elapsedRealtime();
      try {
        String answered = pong;
        deliver(call("poll", answered == null ? null
            : ShareService.json("pong", answered)));
      }
      catch (Exception error) { fail(error); }
      long cadence = recovering ? 1500 : direct ? 1000 : 150;
      if (!closed) poll(Math.max(25, cadence - (SystemClock.elapsedRealtime() - began)));
    }, delay, TimeUnit.MILLISECONDS);
  }

  private void deliver(JSONObject reply) throws Exception {
    String ping = reply.optString("ping");
    // pong is written on the main thread. optString gives "" for a missing ping, which fails the
    // 16-hex-character match.
    if (ping.matches("[a-f0-9]{16}")) main.post(() -> { if (!closed) pong = ping; });
    JSONArray messages = reply.optJSONArray("messages");
    JSONArray commands = reply.optJSONArray("commands");
    if (messages != null) for (int index = 0; index < messages.length(); index += 1) {
      String text = messages.getJSONObject(index).toString();
      main.post(() -> { if (!closed) listener.message(text); });
    }
    // Each command is stamped on receipt and dropped if the main thread reaches it 1500 ms or more
    // later, or if direct mode is on.
    if (commands != null) for (int index = 0; index < commands.length(); index += 1) {
      JSONObject command = commands.getJSONObject(index);
      long received = SystemClock.elapsedRealtime();
      main.post(() -> {
        if (!closed && !direct && SystemClock.elapsedRealtime() - received < 1500)
          listener.command(command);
      });
    }
  }

  void send(JSONObject message) {
    if (closed) return;
    // Queued on io so sends stay ordered with polls; failures go through fail.
    io.execute(() -> {
      if (closed) return;
      try { call("send", ShareService.json("message", message)); } catch (Exception error) { fail(error); }
    });
  }

  /**
   * While enabled, frames are skipped, commands are dropped and polling slows to once a second.
   */
  void direct(boolean enabled) { direct = enabled; }

  private void fail(Exception error) {
    if (closed) return;
    // Example on TV: the first failure within 240000 ms of the last success only starts recovery.
    // Later ones are ignored until a success clears recovery or that time has passed, after which
    // each failure posts ended.
    boolean definitive = error instanceof Ended || SystemClock.elapsedRealtime() - lastSuccess > recoveryMs;
    if (!definitive) {
      if (recovering) return;
      recovering = true;
      main.post(() -> { if (!closed) listener.connection(false); });
      return;
    }
    main.post(() -> { if (!closed) listener.ended(); });
  }

  /**
   * cancelAll aborts calls already in flight; the stop call queued afterwards is new and still
   * runs, because io.shutdown lets queued tasks finish.
   */
  void close() {
    if (closed) return;
    closed = true;
    http.dispatcher().cancelAll();
    encoder.shutdown();
    io.execute(() -> {
      try { call("stop", null); } catch (Exception ignored) {}
      finally {
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
      }
    });
    io.shutdown();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    long now = SystemClock.elapsedRealtime();
    // Throttles uploads to one frame per 200 ms with only one in flight. The frame is retained for
    // the asynchronous encode and released in finally or on rejection.
    if (closed || direct || now - lastFrame < 200 || !frameBusy.compareAndSet(false, true)) return;
    lastFrame = now;
    frame.retain();
    // Screen size is read once and used for the aspect check, the associated data and the width
    // and height sent, so all three agree.
    int screenWidth = ShareService.screenWidth;
    int screenHeight = ShareService.screenHeight;
    try { encoder.execute(() -> {
      VideoFrame.I420Buffer i420 = null;
      VideoFrame.Buffer cropped = null;
      long started = SystemClock.elapsedRealtime();
      try {
        if (closed) return;
        VideoFrame.Buffer input = frame.getBuffer();
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // Rotated frames, or frames whose aspect ratio differs from the screen's by more than
        // 0.02, are skipped; e.g. 1080x1920 input on a 1920x1080 screen gives 0.5625 against
        // 1.778.
        boolean orientationMatches = frame.getRotation() == 0
            && !(Math.abs((double) inputWidth / inputHeight - (double) screenWidth / screenHeight) > 0.02);
        if (!orientationMatches) return;
        double maximum = frameCostMs > 350 ? 720 : 960;
        // The longest side is capped at 960, or 720 when slow, and both sides are rounded down to
        // even numbers. Example: 1920x1080 gives 960x540 at 960, and 720x404 at 720.
        double scale = Math.min(1, maximum / Math.max(inputWidth, inputHeight));
        int width = Math.max(2, ((int) (inputWidth * scale)) / 2 * 2);
        int height = Math.max(2, ((int) (inputHeight * scale)) / 2 * 2);
        cropped = input.cropAndScale(0, 0, inputWidth, inputHeight, width, height);
        i420 = cropped.toI420();
        // Even sizes make the chroma area exactly width*height/2. Rows are copied singly because a
        // plane's stride can exceed width, and the Buffer cast binds position to Buffer's own
        // method.
        byte[] nv21 = new byte[width * height + width * height / 2];
        ByteBuffer y = i420.getDataY(), u = i420.getDataU(), v = i420.getDataV();
        for (int row = 0; row < height; row += 1) {
          ((Buffer) y).position(row * i420.getStrideY());
          y.get(nv21, row * width, width);
        }
        // NV21 stores the chroma plane as interleaved V/U pairs after the Y plane.
        int offset = width * height;
        for (int row = 0; row < height / 2; row += 1)
          for (int column = 0; column < width / 2; column += 1) {
            nv21[offset++] = v.get(row * i420.getStrideV() + column);
            nv21[offset++] = u.get(row * i420.getStrideU() + column);
          }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null)
            .compressToJpeg(new Rect(0, 0, width, height), frameCostMs > 350 ? 45 : 55, baos);
        // JPEGs over 250000 bytes are dropped without an error.
        if (baos.size() > 250000) return;
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, mediaKey, new GCMParameterSpec(128, iv));
        // Associated data binds the ciphertext to the room and to the width and height sent with
        // it.
        cipher.updateAAD((room + ":" + screenWidth + ":" + screenHeight)
            .getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(baos.toByteArray());
        // Rechecked because encoding takes time, during which close or direct mode may have been
        // set.
        if (!closed && !direct) call("frame", ShareService.json("data",
                Base64.encodeToString(encrypted, Base64.NO_WRAP), "iv",
                Base64.encodeToString(iv, Base64.NO_WRAP), "width", screenWidth,
                "height", screenHeight));
      } catch (Exception error) {
        if (!closed) fail(error);
      } finally {
        // Weighted 3:1 toward the old value, e.g. 200 old and 600 now gives 300. Early returns
        // count too, since this runs in finally.
        frameCostMs = (frameCostMs * 3 + SystemClock.elapsedRealtime() - started) / 4;
        if (i420 != null) i420.release();
        if (cropped != null) cropped.release();
        frame.release();
        frameBusy.set(false);
      }
    }); } catch (RejectedExecutionException ignored) {
      frame.release();
      frameBusy.set(false);
    }
  }
}
