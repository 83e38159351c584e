// Stand-in for WebRTC, which is native.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Captures a moving test pattern in place of the screen. */
public class ScreenCapturerAndroid {
  private SurfaceTextureHelper helper;
  private CapturerObserver observer;
  private ScheduledFuture<?> task;
  private int tick;

  /**
   * Ignores the consent intent and callback; WebRTC uses them to obtain the MediaProjection.
   */
  public ScreenCapturerAndroid(Intent consent, MediaProjection.Callback callback) {}

  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    this.helper = helper;
    this.observer = observer;
  }

  public synchronized void startCapture(int width, int height, int fps) {
    stopCapture();
    task = helper.thread.scheduleAtFixedRate(() -> capture(width, height), 0, 1000 / fps,
        TimeUnit.MILLISECONDS);
  }

  public void changeCaptureFormat(int width, int height, int fps) { startCapture(width, height, fps); }

  public synchronized void stopCapture() { if (task != null) task.cancel(false); }

  public void dispose() { helper.thread.shutdown(); }

  private void capture(int width, int height) {
    // Frames here are I420 in heap memory; WebRTC's screen capturer delivers texture frames.
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    tick += 1;
    for (int index = 0; index < width * height; index += 1)
      buffer.planes[0].put(index, (byte) (index % width + index / width + tick * 4));
    java.util.Arrays.fill(buffer.planes[1].array(), (byte) 90);
    java.util.Arrays.fill(buffer.planes[2].array(), (byte) 200);
    VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
    observer.onFrameCaptured(frame);
    frame.release();
  }
}
