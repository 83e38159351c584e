// Stand-in for WebRTC, which is native.
package org.webrtc;

public class VideoTrack {
  final String id;
  private final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    this.id = id;
    this.source = source;
  }

  public void addSink(VideoSink sink) { source.sinks.add(sink); }

  /**
   * Removes every sink on the source, not only this track's.
   */
  public void dispose() { source.sinks.clear(); }
}
