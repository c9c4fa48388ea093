/*
 * Singleton marking an absent value: a() reports true and b() returns null.
 */
package converters;

import expo.modules.kotlin.types.ValueOrUndefined;

public final class Undefined implements ValueOrUndefined {

  public static final Undefined instance = new Undefined();

  @Override
  public final boolean a() {
    return true;
  }

  @Override
  public final Object b() {
    return null;
  }
}
