package com.elritia.assist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** Shares the screen for one session: relay transport, screen capture and direct WebRTC peer. */
public final class ShareService extends Service
    implements PhpTransport.Listener, PeerConnection.Observer, SdpObserver {
  static volatile int screenWidth;
  static volatile int screenHeight;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean closed;
  private PhpTransport transport;
  private ScreenCapturerAndroid capturer;
  private PeerConnectionFactory factory;
  private VideoSource source;
  private VideoTrack track;
  private PeerConnection peer;
  private VideoRecovery recovery;
  private boolean linked = true;
  private boolean healthy;

  static JSONObject json(Object... pairs) throws JSONException {
    JSONObject object = new JSONObject();
    for (int index = 0; index < pairs.length; index += 2)
      object.put((String) pairs[index], pairs[index + 1]);
    return object;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        "sharing", getString(R.string.sharing_notification), NotificationManager.IMPORTANCE_LOW));
    startForeground(1, new Notification.Builder(this, "sharing").setSmallIcon(R.drawable.ic_sharing)
        .setContentTitle(getString(R.string.sharing_notification)).build());
    measure();
    String invitation = intent.getStringExtra("invitation");
    Intent consent = intent.getParcelableExtra("consent");
    if (invitation != null) {
      // The relay is the api.php beside the invitation's join.html.
      Uri parameters = Uri.parse("https://local/?" + Uri.parse(invitation).getEncodedFragment());
      begin(consent, invitation.substring(0, invitation.indexOf("join.html")) + "api.php",
          parameters.getQueryParameter("room"), parameters.getQueryParameter("key"),
          parameters.getQueryParameter("media"), null, "Sharing");
      return START_NOT_STICKY;
    }
    // Only the phone code needs the network before the session begins.
    new Thread(() -> {
      try {
        PhoneCode phone = PhoneCode.create();
        main.post(() -> begin(consent, Pairing.BASE + "api.php", phone.room, phone.hostKey,
            phone.media, phone.pairing, "Phone code: " + phone.code));
      } catch (Exception error) {
        main.post(() -> {
          MainActivity.show(error.getMessage());
          stopSelf();
        });
      }
    }).start();
    return START_NOT_STICKY;
  }

  private void begin(Intent consent, String url, String room, String key, String media,
      JSONObject pairing, String ready) {
    if (closed) return;
    transport = new PhpTransport(this, url, room, key, media, this);
    factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    source = factory.createVideoSource(true);
    capturer = new ScreenCapturerAndroid(consent, new MediaProjection.Callback() {});
    capturer.initialize(SurfaceTextureHelper.create("capture", null), this,
        source.getCapturerObserver());
    capturer.startCapture(screenWidth, screenHeight, 10);
    track = factory.createVideoTrack("screen", source);
    track.addSink(transport);
    transport.start(pairing, () -> MainActivity.show(ready));
    recovery = new VideoRecovery(SystemClock.elapsedRealtime());
    main.postDelayed(this::check, 1000);
  }

  private void check() {
    if (recovery.due(SystemClock.elapsedRealtime(), healthy, linked)) offer();
    main.postDelayed(this::check, 1000);
  }

  private void offer() {
    if (peer != null) peer.dispose();
    peer = factory.createPeerConnection(new ArrayList<>(), this);
    peer.addTrack(track);
    peer.createDataChannel("commands", new DataChannel.Init()).registerObserver(buffer -> {
      byte[] bytes = new byte[buffer.data.remaining()];
      buffer.data.get(bytes);
      main.post(() -> {
        try {
          command(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (JSONException ignored) {}
      });
    });
    peer.createOffer(this, new MediaConstraints());
  }

  private void signal(Object... pairs) {
    try {
      transport.send(json(pairs));
    } catch (JSONException ignored) {}
  }

  @Override
  public void onCreateSuccess(SessionDescription offer) {
    peer.setLocalDescription(this, offer);
    signal("type", "offer", "sdp", offer.description);
  }

  @Override
  public void onSetSuccess() {}

  @Override
  public void onIceCandidate(IceCandidate candidate) {
    signal("type", "candidate", "sdpMid", candidate.sdpMid, "sdpMLineIndex",
        candidate.sdpMLineIndex, "candidate", candidate.sdp);
  }

  @Override
  public void onConnectionChange(PeerConnection.PeerConnectionState state) {
    main.post(() -> {
      healthy = state == PeerConnection.PeerConnectionState.CONNECTED;
      if (!closed) transport.direct(healthy);
    });
  }

  @Override
  public void connection(boolean ready) {
    linked = ready;
    MainActivity.show(ready ? "Connection restored" : "Connection lost");
  }

  @Override
  public void command(JSONObject command) { ControlService.perform(command); }

  @Override
  public void message(String json) {
    try {
      JSONObject message = new JSONObject(json);
      if (peer == null) return;
      if ("answer".equals(message.optString("type")))
        peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER,
            message.getString("sdp")));
      else if ("candidate".equals(message.optString("type")))
        peer.addIceCandidate(new IceCandidate(message.getString("sdpMid"),
            message.getInt("sdpMLineIndex"), message.getString("candidate")));
    } catch (JSONException ignored) {}
  }

  @Override
  public void ended() {
    MainActivity.show("Session ended");
    stopSelf();
  }

  private void measure() {
    DisplayMetrics metrics = new DisplayMetrics();
    getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    measure();
    if (capturer != null) capturer.changeCaptureFormat(screenWidth, screenHeight, 10);
  }

  @Override
  public void onDestroy() {
    closed = true;
    main.removeCallbacksAndMessages(null);
    if (transport != null) {
      transport.close();
      capturer.dispose();
      if (peer != null) peer.dispose();
      track.dispose();
      source.dispose();
      factory.dispose();
    }
    super.onDestroy();
  }
}
