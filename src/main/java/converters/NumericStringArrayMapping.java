/*
 * Lookup table from ReadableType ordinal to a case number: Number gives 1, String 2, Array 3, and
 * every other type 0.
 */
package converters;

import com.facebook.react.bridge.ReadableType;

// Switch table over ReadableType values.
public abstract class NumericStringArrayMapping {
  public static final int[] $SwitchMap$com$facebook$react$bridge$ReadableType;

  static {
    // Sized to the enum so any ReadableType ordinal indexes in range; unset slots stay 0.
    int[] mapping = new int[ReadableType.values().length];
    try {
      mapping[ReadableType.Number.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.String.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.Array.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$facebook$react$bridge$ReadableType = mapping;
  }
}
