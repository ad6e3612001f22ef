package androidx.compose.ui.graphics;

public abstract class m2_2 {
  // Touches the companion so it is initialized together with this class
  static {
    ImageBitmap.Companion companion = ImageBitmap.Companion;
  }

  // Fills in the defaults selected by the mask bits, then reads the pixels
  public static void a(
      ImageBitmap bitmap,
      int[] buffer,
      int startX,
      int startY,
      int width,
      int height,
      int bufferOffset,
      int stride,
      int mask,
      Object superMarker) {
    // A non-null marker means a super call, which cannot take default arguments.
    if (superMarker != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: readPixels");
    }
    if ((mask & 2) != 0) {
      startX = 0;
    }
    if ((mask & 4) != 0) {
      startY = 0;
    }
    if ((mask & 8) != 0) {
      width = bitmap.getWidth();
    }
    if ((mask & 16) != 0) {
      height = bitmap.getHeight();
    }
    if ((mask & 32) != 0) {
      bufferOffset = 0;
    }
    // Runs after the width default, so with bits 8 and 64 set the stride equals the bitmap width.
    if ((mask & 64) != 0) {
      stride = width;
    }
    bitmap.readPixels(buffer, startX, startY, width, height, bufferOffset, stride);
  }
}
