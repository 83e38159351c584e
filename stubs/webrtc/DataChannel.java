// WebRTC stand-in (native, not on the JVM): what the app calls.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {}

  public static class Buffer {
    public final ByteBuffer data;

    public Buffer(ByteBuffer data, boolean binary) { this.data = data; }
  }

  public interface Observer {
    void onMessage(Buffer buffer);
  }

  public Observer observer;

  public void registerObserver(Observer observer) { this.observer = observer; }
}
