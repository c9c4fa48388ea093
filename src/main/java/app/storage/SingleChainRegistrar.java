package app.storage;

import encoding.FieldEncoder;
import serialization.FieldWriter;
import registry.RegistryHelper;

public final class SingleChainRegistrar
       implements FieldEncoder
{
  public static final SingleChainRegistrar INSTANCE = new SingleChainRegistrar();

  /**
   * Registers two TagKey pairs nested at level 2, innermost TagValue(1). INSTANCE is assigned
   * before this block runs.
   */
  static
  {
    RegistryHelper.register(
        RegistryHelper.pair(TagKey.class, RegistryHelper.nest(
        RegistryHelper.pair(TagKey.class, new TagValue(1)), 2)));
  }

  @Override
  public final void encode(Object target, Object input)
  {
    // No target type is accepted: every call ends in an exception
    if (target == null)
    {
      // A non-FieldWriter input fails this cast before the NullPointerException from throw null.
      FieldWriter writer = (FieldWriter) input;
      throw null;
    }
    throw new ClassCastException();
  }
}
