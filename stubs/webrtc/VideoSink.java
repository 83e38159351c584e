// Stand-in for WebRTC, which is native.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
