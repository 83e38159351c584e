// Stand-in for WebRTC, which is native.
package org.webrtc;

/** Writes its SDP from its tracks and reports CONNECTED once both descriptions are set. */
public class PeerConnection {
  public enum PeerConnectionState { CONNECTED }

  public static class IceServer {}

  public interface Observer {
    void onIceCandidate(IceCandidate candidate);
    void onConnectionChange(PeerConnectionState state);
  }

  private final Observer observer;
  private String media = "";
  private SessionDescription local;
  private SessionDescription remote;

  PeerConnection(Observer observer) { this.observer = observer; }

  public void addTrack(VideoTrack track) {
    media += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:- " + track.id + "\r\n";
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    media += "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n";
    return new DataChannel();
  }

  /**
   * Calls back at once on the caller's thread; WebRTC delivers onCreateSuccess later, on its
   * signaling thread.
   */
  public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
        "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media));
  }

  public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
    local = description;
    set(sdp);
  }

  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
    remote = description;
    set(sdp);
  }

  private void set(SdpObserver sdp) {
    sdp.onSetSuccess();
    if (local != null && remote != null) observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  /**
   * Ignores the candidate and always reports success.
   */
  public boolean addIceCandidate(IceCandidate candidate) { return true; }

  public void dispose() {}
}
