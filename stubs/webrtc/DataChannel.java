// Stand-in for WebRTC, which is native.
package org.webrtc;

import java.nio.ByteBuffer;

/** Carries nothing: no helper reaches it here. */
public class DataChannel {
  public static class Init {}

  public static class Buffer {
    public ByteBuffer data;
  }

  public interface Observer {
    void onMessage(Buffer buffer);
  }

  /**
   * Drops the observer; WebRTC keeps it and calls it for each message.
   */
  public void registerObserver(Observer observer) {}
}
