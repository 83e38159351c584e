// Stand-in for WebRTC, which is native.
package org.webrtc;

import java.nio.ByteBuffer;

/** Y, U and V planes in heap memory, so retain and release have nothing to free. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  final ByteBuffer[] planes = new ByteBuffer[3];

  private static int side(int length, int plane) { return plane == 0 ? length : (length + 1) / 2; }

  /**
   * WebRTC allocates these planes as direct buffers, which are freed on the last release.
   */
  public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    for (int plane = 0; plane < 3; plane += 1)
      planes[plane] = ByteBuffer.allocate(side(width, plane) * side(height, plane));
  }

  /** Nearest-neighbour sampling of the cropped part of each plane. */
  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
      int scaleWidth, int scaleHeight) {
    JavaI420Buffer out = new JavaI420Buffer(scaleWidth, scaleHeight);
    for (int plane = 0, shift = 0; plane < 3; plane += 1, shift = 1)
      for (int row = 0; row < side(scaleHeight, plane); row += 1)
        for (int column = 0; column < side(scaleWidth, plane); column += 1)
          out.planes[plane].put(row * side(scaleWidth, plane) + column, planes[plane].get(
              ((cropY >> shift) + row * cropHeight / scaleHeight) * side(width, plane)
                  + (cropX >> shift) + column * cropWidth / scaleWidth));
    return out;
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  /**
   * Returns itself without retaining; WebRTC's retains first, so the caller must release.
   */
  @Override public VideoFrame.I420Buffer toI420() { return this; }
  @Override public ByteBuffer getDataY() { return planes[0].slice(); }
  @Override public ByteBuffer getDataU() { return planes[1].slice(); }
  @Override public ByteBuffer getDataV() { return planes[2].slice(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return side(width, 1); }
  @Override public int getStrideV() { return side(width, 2); }
  @Override public void retain() {}
  @Override public void release() {}
}
