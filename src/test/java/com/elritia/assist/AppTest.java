package com.elritia.assist;

import static com.elritia.assist.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.*;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import stubs.Relay;

/** The jobs as a user runs them; the test is the helper, the viewer or the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class AppTest {
  private static final String CODE = "482913";
  private static final String IV = "AAAAAAAAAAAAAAAA";
  private static final Relay relay = new Relay();
  private static HttpsServer server;
  private static String seen;

  private static JSONObject post(Object... pairs) throws Exception {
    Object reply = relay.answer(ShareService.json(pairs));
    return reply instanceof JSONObject ? (JSONObject) reply : new JSONObject().put("code", reply);
  }

  private static JSONObject viewer(JSONObject room, String action, Object... pairs) throws Exception {
    return post("action", action, "room", room.getString("room"), "role", "viewer", "key",
        room.getString("viewerKey"), action.equals("send") ? "message" : "command", ShareService.json(pairs));
  }

  private static String latest(JSONObject room) throws Exception {
    return viewer(room, "poll").getJSONObject("frame").getString("iv");
  }

  private static byte[] crypt(int mode, byte[] key, String iv, String aad, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.decode(iv, 0)));
    cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
    return cipher.doFinal(data);
  }

  /** As the helper: a room (media key SHA-256 of code) and its invitation, filed for code. */
  private static JSONObject invite(String code, String seal, String host, String key) throws Exception {
    JSONObject room = post("action", "create").put("media", PhpTransport.hex(Pairing.digest(code)));
    String link = "https://" + host + "/remote-ranger/join.html#room=" + room.getString("room") + "&key="
        + (key == null ? room.getString("hostKey") : key) + "&media=" + room.getString("media") + "&transport=php";
    post("action", "invite", "pairHash", PhpTransport.hex(Pairing.digest("ElriTia lookup:" + code)),
        "room", room.getString("room"), "iv", IV, "data", Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE,
            Pairing.digest("ElriTia invitation:" + seal), IV, room.getString("room"), link.getBytes()), 0));
    return room;
  }

  private static JSONObject join() throws Exception {
    JSONObject room = invite(CODE, CODE, "pairing-host.example", null);
    type(CODE);
    click("Join");
    assertTrue(until(() -> status().equals("Sharing"), 10000));
    return room;
  }

  private static BufferedImage frame(JSONObject room) throws Exception {
    JSONObject[] frame = new JSONObject[1];
    assertTrue(until(() -> (frame[0] = viewer(room, "poll").optJSONObject("frame")) != null
        && !frame[0].getString("iv").equals(seen), 10000));
    seen = frame[0].getString("iv");
    return ImageIO.read(new ByteArrayInputStream(crypt(Cipher.DECRYPT_MODE, Pairing.digest(CODE), seen,
        room.getString("room") + ":" + frame[0].getInt("width") + ":" + frame[0].getInt("height"),
        Base64.decode(frame[0].getString("data"), 0))));
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Before
  public void start() throws Exception {
    if (server == null) server = Relay.serve(relay);
    ControlService.instance = null;
    Launch.control = null;
    Launch.started = false;
    Launch.open();
  }

  @After
  public void stop() throws Exception {
    click("Stop");
    until(() -> Launch.service == null, 5000);
  }

  @Test
  public void launchersOpenTheMainScreen() {
    Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(tv, 0).get(0).activityInfo.name);
    assertEquals(5, Launch.views().getChildCount());
  }

  @Test
  public void joinsTheInvitedRoomAndRelaysTheScaledScreen() throws Exception {
    JSONObject room = join();
    assertEquals(1920, viewer(room, "poll").getJSONObject("device").getInt("width"));
    BufferedImage image = frame(room);
    assertEquals(960, image.getWidth());
    assertEquals(540, image.getHeight());
  }

  @Test
  public void refusedCodesShowOnTheMainScreen() throws Exception {
    type("000001");
    click("Join");
    assertTrue(until(() -> status().equals("Code unavailable"), 10000));
    invite("000002", "000002", "elsewhere.example", null);
    type("000002");
    click("Join");
    assertTrue(until(() -> status().equals("Invalid invitation"), 10000));
    invite("000003", "000004", "pairing-host.example", null);
    type("000003");
    click("Join");
    assertTrue(until(() -> !status().equals("Connecting"), 10000));
    assertFalse(Launch.started);
  }

  @Test
  public void phoneFindsAndDecryptsTheOffer() throws Exception {
    click("Phone code");
    assertTrue(until(() -> status().matches("Phone code: \\d{9}"), 20000));
    String master = PhpTransport.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
        new PBEKeySpec(status().substring(12).toCharArray(), "ElriTia phone pairing v1".getBytes(), 120000,
            256)).getEncoded());
    JSONObject offer = post("action", "claim_phone",
        "pairHash", PhpTransport.hex(Pairing.digest("ElriTia phone lookup:" + master)));
    JSONObject room = new JSONObject(new String(crypt(Cipher.DECRYPT_MODE,
        Pairing.digest("ElriTia phone:" + master), offer.getString("pairIv"), offer.getString("room"),
        Base64.decode(offer.getString("pairData"), 0))));
    assertTrue(viewer(room, "poll").has("device"));
  }

  @Test
  public void framesArePacedAndSkippedWhenShapedOtherwise() throws Exception {
    JSONObject room = invite(CODE, CODE, "pairing-host.example", null);
    PhpTransport transport = new PhpTransport(RuntimeEnvironment.getApplication(),
        Pairing.BASE + "api.php", room.getString("room"), room.getString("hostKey"), room.getString("media"), null);
    ShareService.screenWidth = 1920;
    ShareService.screenHeight = 1080;
    int[][] frames = {{1920, 1080, 0}, {1920, 1080, 0}, {1920, 1080, 90}, {1080, 1920, 0}};
    for (int[] sent : frames) {
      idle(sent == frames[1] ? 0 : 200);
      transport.onFrame(new VideoFrame(JavaI420Buffer.allocate(sent[0], sent[1]), sent[2], 0));
      Thread.sleep(1000);
      if (sent == frames[0]) seen = latest(room);
    }
    assertEquals(seen, latest(room));
    transport.close();
  }

  @Test
  public void helpersCommandsAreCarriedOut() throws Exception {
    JSONObject room = join();
    Launch.connectControl();
    viewer(room, "command", "type", "tap", "x", 10, "y", 20);
    viewer(room, "command", "type", "back");
    ShadowAccessibilityService shadow = shadowOf(Launch.control);
    assertTrue(until(() -> shadow.getGlobalActionsPerformed().size() == 1, 5000));
    assertEquals(1, (int) shadow.getGlobalActionsPerformed().get(0));
    RectF tap = new RectF();
    shadow.getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(tap, true);
    assertEquals(new RectF(10, 20, 10, 20), tap);
    assertTrue(until(() -> viewer(room, "poll").getJSONObject("device").getBoolean("control"), 5000));
  }

  @Test
  public void answeredOfferMakesTheSessionDirect() throws Exception {
    JSONObject room = join();
    idle(10000);
    JSONObject[] offer = new JSONObject[1];
    assertTrue(until(() -> (offer[0] = viewer(room, "poll").getJSONArray("messages").optJSONObject(0)) != null, 5000));
    assertTrue(offer[0].getString("sdp").contains("webrtc-datachannel"));
    viewer(room, "send", "type", "answer", "sdp", "v=0\r\n");
    until(() -> false, 1000);
    String relayed = latest(room);
    until(() -> false, 1500);
    assertEquals(relayed, latest(room));
  }

  @Test
  public void videoRecoveryOffersAt10And20And40ThenEvery60Seconds() {
    VideoRecovery recovery = new VideoRecovery(0);
    for (long at : new long[] {10_000, 20_000, 40_000, 80_000, 140_000}) {
      assertFalse(recovery.due(at - 1, false, true));
      assertTrue(recovery.due(at, false, true));
    }
    assertFalse(recovery.due(200_000, true, true));
    assertTrue(recovery.due(210_000, false, true));
  }

  @Test
  public void lostLinkShowsAndRecovers() throws Exception {
    join();
    server.stop(0);
    assertTrue(until(() -> status().equals("Connection lost"), 10000));
    server = Relay.serve(relay);
    assertTrue(until(() -> status().equals("Connection restored"), 10000));
  }

  @Test
  public void stoppedOrRefusedRoomsEndTheSession() throws Exception {
    viewer(join(), "stop");
    assertTrue(until(() -> status().equals("Session ended") && Launch.service == null, 10000));
    invite(CODE, CODE, "pairing-host.example", "ab".repeat(32));
    type(CODE);
    click("Join");
    assertTrue(until(() -> status().equals("Session ended") && Launch.started && Launch.service == null, 10000));
  }

  @Test
  public void stopSendsStop() throws Exception {
    JSONObject room = join();
    click("Stop");
    assertTrue(until(() -> Launch.service == null && viewer(room, "poll").optInt("code") == 410, 5000));
  }
}
