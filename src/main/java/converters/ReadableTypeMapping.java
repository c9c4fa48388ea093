/*
 * Maps each ReadableType ordinal to a case number for a switch. Boolean is 1, Number 2, String 3,
 * Map 4, Array 5 and Null 6; any type not listed stays 0.
 */
package converters;

import com.facebook.react.bridge.ReadableType;

// Switch table over ReadableType values.
public abstract class ReadableTypeMapping {
  public static final int[] $SwitchMap$com$facebook$react$bridge$ReadableType;

  static {
    // Length equals the number of ReadableType constants, so lookups by ordinal stay in range.
    int[] mapping = new int[ReadableType.values().length];
    // A NoSuchFieldError for an absent constant is swallowed, leaving just that slot at 0.
    try {
      mapping[ReadableType.Boolean.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.Number.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.String.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.Map.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.Array.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[ReadableType.Null.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$facebook$react$bridge$ReadableType = mapping;
  }
}
