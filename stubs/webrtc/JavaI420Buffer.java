// WebRTC stand-in (native, not on the JVM): what the app calls.
package org.webrtc;

import java.nio.ByteBuffer;

/** Planes in heap memory, so retain and release have nothing to free. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  final ByteBuffer[] planes = new ByteBuffer[3];

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    planes[0] = ByteBuffer.allocate(width * height);
    planes[1] = ByteBuffer.allocate((width + 1) / 2 * ((height + 1) / 2));
    planes[2] = ByteBuffer.allocate(planes[1].capacity());
  }

  public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

  /** Nearest-neighbour sampling of the cropped part of each plane; chroma planes at half size. */
  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
      int scaleWidth, int scaleHeight) {
    JavaI420Buffer out = new JavaI420Buffer(scaleWidth, scaleHeight);
    for (int plane = 0, shift = 0; plane < 3; plane += 1, shift = 1) {
      int stride = (width + shift) >> shift, toWidth = (scaleWidth + shift) >> shift;
      int toHeight = (scaleHeight + shift) >> shift;
      for (int row = 0; row < toHeight; row += 1)
        for (int column = 0; column < toWidth; column += 1)
          out.planes[plane].put(row * toWidth + column, planes[plane].get(
              ((cropY >> shift) + row * cropHeight / scaleHeight) * stride
                  + (cropX >> shift) + column * cropWidth / scaleWidth));
    }
    return out;
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public VideoFrame.I420Buffer toI420() { return this; }
  @Override public ByteBuffer getDataY() { return planes[0].slice(); }
  @Override public ByteBuffer getDataU() { return planes[1].slice(); }
  @Override public ByteBuffer getDataV() { return planes[2].slice(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return (width + 1) / 2; }
  @Override public int getStrideV() { return (width + 1) / 2; }
  @Override public void retain() {}
  @Override public void release() {}
}
