// Stand-in for WebRTC, which is native.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  public CapturerObserver getCapturerObserver() {
    // Passes frames straight to the sinks, without WebRTC's native adaptation.
    return frame -> { for (VideoSink sink : sinks) sink.onFrame(frame); };
  }

  public void dispose() {}
}
