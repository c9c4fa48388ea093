/*
 * Converts one value and reports the TypeDescriptor of its result.
 */
package converters;

import types.TypeDescriptor;

public interface Converter {
  public abstract Object convert(Object value);

  public abstract TypeDescriptor getReturnType();
}
