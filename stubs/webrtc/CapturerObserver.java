// Stand-in for WebRTC, which is native.
package org.webrtc;

public interface CapturerObserver {
  void onFrameCaptured(VideoFrame frame);
}
