/*
 * Splits conversion by input kind. After BaseArgumentConverter rules out null, convertValue sends
 * React Native Dynamic values to convertDynamic and all other values to convertObject. Subclasses
 * implement both paths, and because convertValue is final they cannot change this dispatch.
 */
package converters;

import com.facebook.react.bridge.Dynamic;

import conversion.ConversionException;
import exceptions.ArgumentException;
import exceptions.NullValueException;
import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.exception.DynamicCastException;
import expo.modules.kotlin.exception.UnexpectedException;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

public abstract class DynamicConverter extends BaseArgumentConverter {
    @Override // converters.BaseArgumentConverter
    public final Object convertValue(Object value, AppContext appContext, boolean strict) throws ArgumentException, NullValueException, ConversionException, DynamicCastException, UnexpectedException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException, MalformedURLException {
        // The Dynamic test runs first, so a Dynamic value never reaches convertObject.
        if (value instanceof Dynamic) {
            return convertDynamic((Dynamic) value, appContext, strict);
        }
        return convertObject(value, appContext, strict);
    }

    /**
     * Receives only non-null Dynamic values, passed through from convertValue with the same
     * context and strict flag.
     */
    public abstract Object convertDynamic(Dynamic dynamic, AppContext appContext, boolean strict) throws ArgumentException, NullValueException, DynamicCastException, UnexpectedException, IllegalAccessException, NoSuchFieldException, MalformedURLException;

    /**
     * Receives non-null values that are not Dynamic.
     */
    public abstract Object convertObject(Object value, AppContext appContext, boolean strict) throws ArgumentException, NullValueException, ConversionException, UnexpectedException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException, MalformedURLException;
}
