/*
 * Case table keyed by ReadableType ordinal: String maps to 1, Number to 2, and every other type to
 * 0.
 */
package converters;

import com.facebook.react.bridge.ReadableType;

// Switch table over ReadableType values.
public abstract class StringNumberMapping {
  public static final int[] $SwitchMap$com$facebook$react$bridge$ReadableType;

  static {
    // Slots not assigned below keep the default 0.
    int[] mapping = new int[ReadableType.values().length];
    try {
      mapping[ReadableType.String.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.Number.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$facebook$react$bridge$ReadableType = mapping;
  }
}
