/*
 * Registers a chain of seven TagKey.class pairs with RegistryHelper once, at class initialization.
 * The innermost pair holds TagValue(1), and each outer pair wraps the previous one through nest,
 * with the numbers rising from 2 to 7.
 */
package app.storage;

import encoding.FieldEncoder;
import serialization.FieldWriter;
import registry.RegistryHelper;

public final class NestedChainRegistrarSevenLevel
       implements FieldEncoder
{
  /**
   * This is built before the static block runs, since static initializers execute in source order.
   */
  public static final NestedChainRegistrarSevenLevel INSTANCE = new NestedChainRegistrarSevenLevel();

  static
  {
    // The chain is built inside out: the last line's pair is nested first with 2, and the
    // outermost nest gets 7.
    RegistryHelper.register(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, new TagValue(1)), 2)), 3)), 4)), 5)), 6)), 7)));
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
