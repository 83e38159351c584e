// WebRTC stand-in (native, not on the JVM): what the app calls.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
