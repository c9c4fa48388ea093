package app.storage;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.x0_2;

public abstract class ArrayNullChecks
{
  public static void checkNoNulls(int count, Object[] array) {
    // Checks only the first count slots; a count beyond the array length throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < count; i++) {
      if (array[i] == null) {
        throw new NullPointerException(x0_2.h(i, "at index "));
      }
    }
  }
}
