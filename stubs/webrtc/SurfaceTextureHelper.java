// Stand-in for WebRTC, which is native.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Owns the thread that captured frames are delivered on. */
public class SurfaceTextureHelper {
  final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();

  /**
   * Ignores both arguments and makes no EGL context.
   */
  public static SurfaceTextureHelper create(String name, Object sharedContext) {
    return new SurfaceTextureHelper();
  }
}
