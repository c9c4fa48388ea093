/*
 * Registers one TagKey.class pair holding TagValue(1) with RegistryHelper once, when the class
 * initializes, and exposes a shared FieldEncoder instance.
 */
package app.storage;

import encoding.FieldEncoder;
import serialization.FieldWriter;
import registry.RegistryHelper;

public final class BareClassRegistrar
       implements FieldEncoder
{
  /**
   * This is built before the static block runs, since static initializers execute in source order.
   */
  public static final BareClassRegistrar INSTANCE = new BareClassRegistrar();

  static
  {
    RegistryHelper.register(RegistryHelper.pair(TagKey.class, new TagValue(1)));
  }

  @Override
  public final void encode(Object target, Object input)
  {
    // No target type is accepted: every call ends in an exception
    if (target == null)
    {
      // An input that is not a FieldWriter fails this cast with ClassCastException; otherwise
      // throw null raises NullPointerException.
      FieldWriter writer = (FieldWriter) input;
      throw null;
    }
    throw new ClassCastException();
  }
}
