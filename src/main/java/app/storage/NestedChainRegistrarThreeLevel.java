/*
 * Registers a chain of three TagKey.class pairs with RegistryHelper once, at class initialization.
 * The innermost pair holds TagValue(1), nested with 2, and that result is paired again and nested
 * with 3.
 */
package app.storage;

import encoding.FieldEncoder;
import serialization.FieldWriter;
import registry.RegistryHelper;

public final class NestedChainRegistrarThreeLevel
       implements FieldEncoder
{
  /**
   * This is built before the static block runs, since static initializers execute in source order.
   */
  public static final NestedChainRegistrarThreeLevel INSTANCE = new NestedChainRegistrarThreeLevel();

  static
  {
    RegistryHelper.register(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, new TagValue(1)), 2)), 3)));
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
