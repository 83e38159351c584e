// Stand-in for WebRTC, which is native.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
  public static final class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  public static Builder builder() { return new Builder(); }

  /**
   * Ignores the screencast flag, which WebRTC passes on to its native source.
   */
  public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> servers,
      PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public void dispose() {}
}
