/*
 * Singleton whose getUndefined always returns the shared Undefined.instance.
 */
package converters;

public final class UndefinedProvider {

  public static final UndefinedProvider instance = new UndefinedProvider();

  public final Object getUndefined() {
    return Undefined.instance;
  }
}
