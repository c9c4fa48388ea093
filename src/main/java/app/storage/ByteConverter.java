/*
 * Narrows a long to a byte after handing b_2.c the test value >> 8 == 0, which is true for 255 and
 * false for 256.
 */
package app.storage;

import com.facebook.imagepipeline.nativecode.b_2;

public abstract class ByteConverter
{
  public static byte toByte(long value) {
    b_2.c(((value >> 8) == 0), "out of range: %s", value);
    return (byte) value;
  }
}
