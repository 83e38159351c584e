// Robolectric shadow: encodes YuvImage's NV21 to JPEG with javax.imageio (default quality), as the
// native compressToJpeg does on a device.
package stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.*;

import javax.imageio.ImageIO;

import org.robolectric.annotation.*;

@Implements(YuvImage.class)
public class ShadowYuvImage {
  @RealObject private YuvImage image;

  private static int clamp(double value) { return (int) Math.max(0, Math.min(255, value)); }

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    int width = image.getWidth();
    byte[] yuv = image.getYuvData();
    BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(),
        BufferedImage.TYPE_INT_RGB);
    for (int row = 0; row < rectangle.height(); row += 1)
      for (int column = 0; column < rectangle.width(); column += 1) {
        int x = rectangle.left + column;
        int y = rectangle.top + row;
        int luma = yuv[y * width + x] & 0xff;
        // NV21: V and U pairs for each 2x2 block after the Y plane.
        int chroma = width * image.getHeight() + y / 2 * width + x / 2 * 2;
        int v = (yuv[chroma] & 0xff) - 128;
        int u = (yuv[chroma + 1] & 0xff) - 128;
        picture.setRGB(column, row, clamp(luma + 1.402 * v) << 16
            | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
      }
    try {
      return ImageIO.write(picture, "jpeg", stream);
    } catch (IOException error) {
      return false;
    }
  }
}
