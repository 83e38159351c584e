// WebRTC stand-in (native, not on the JVM): what the app calls.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
}
