// Stand-in for WebRTC, which is native.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
}
