/*
 * Converter whose behaviour depends on an int kind. Kind 0 casts to a byte array and reports
 * UINT8_TYPED_ARRAY. Kind 1 returns Unit and reports ANY. Any other kind casts to Serializable and
 * reports SERIALIZABLE.
 */
package converters;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.jni.ExpectedType;
import expo.modules.kotlin.jni.worklets.Serializable;

import kotlin.Unit;
import types.ExpectedTypeKind;

public final class TypedConverter extends BaseArgumentConverter {
  /**
   * The one value that drives all three switches below.
   */
  public final int kind;

  public TypedConverter(int kind) {
    this.kind = kind;
  }

  @Override
  public boolean acceptsNull() {
    // Only kind 0 rejects null; kind 2 and the default both end up true.
    switch (this.kind) {
      case 0:
        return false;
      case 2:
        return true;
      default:
        return super.acceptsNull();
    }
  }

  @Override // converters.BaseArgumentConverter
  public final Object convertValue(Object value, AppContext appContext, boolean strict) {
    switch (this.kind) {
      case 0:
        // The cast throws ClassCastException when the value is not a byte array.
        return (byte[]) value;
      case 1:
        // Kind 1 ignores the value and always returns Unit.
        return Unit.INSTANCE;
      default:
        return (Serializable) value;
    }
  }

  @Override // converters.ArgumentConverter
  public final ExpectedType getExpectedType() {
    switch (this.kind) {
      case 0:
        return new ExpectedType(ExpectedTypeKind.UINT8_TYPED_ARRAY);
      case 1:
        return new ExpectedType(ExpectedTypeKind.ANY);
      default:
        return new ExpectedType(ExpectedTypeKind.SERIALIZABLE);
    }
  }
}
