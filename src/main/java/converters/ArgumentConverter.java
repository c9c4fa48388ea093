/*
 * Contract for turning an incoming argument into the value a call needs. A converter says whether
 * it takes null and which ExpectedType it describes. It then converts a value using the AppContext
 * and a strict flag.
 */
package converters;

import conversion.ConversionException;
import exceptions.ArgumentException;
import exceptions.NullValueException;
import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.exception.DynamicCastException;
import expo.modules.kotlin.exception.UnexpectedException;
import expo.modules.kotlin.jni.ExpectedType;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

public interface ArgumentConverter {
  boolean acceptsNull();

  ExpectedType getExpectedType();

  Object convert(Object value, AppContext appContext, boolean strict) throws ArgumentException, NullValueException, ConversionException, DynamicCastException, UnexpectedException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException, MalformedURLException;
}
