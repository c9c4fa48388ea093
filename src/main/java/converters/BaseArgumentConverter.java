/*
 * Base converter that handles null in one place: convert passes any non-null value to the
 * subclass's convertValue and throws for null, so subclasses only ever see non-null input.
 */
package converters;

import conversion.ConversionException;
import exceptions.ArgumentException;
import exceptions.NullValueException;
import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.exception.DynamicCastException;
import expo.modules.kotlin.exception.UnexpectedException;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

public abstract class BaseArgumentConverter implements ArgumentConverter {
  @Override // converters.ArgumentConverter
  public boolean acceptsNull() {
    // Default is true; TypedConverter overrides this for its kind 0.
    return true;
  }

  @Override // converters.ArgumentConverter
  public final Object convert(Object jSValue, AppContext appContext, boolean strict) throws ArgumentException, NullValueException, ConversionException, DynamicCastException, UnexpectedException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException, MalformedURLException {
    // The null check comes first so no convertValue implementation needs its own null handling.
    if (jSValue != null) {
      return convertValue(jSValue, appContext, strict);
    }
    // Null always ends here with NullValueException; a true acceptsNull does not change this path.
    throw new NullValueException(14);
  }

  /**
   * Reached only through convert, with a non-null value.
   */
  public abstract Object convertValue(Object value, AppContext appContext, boolean strict) throws ArgumentException, NullValueException, ConversionException, DynamicCastException, UnexpectedException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException, MalformedURLException;
}
