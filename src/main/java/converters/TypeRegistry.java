/*
 * Holds one static insertion-ordered map shared by every caller of getRegistry.
 */
package converters;

import java.util.LinkedHashMap;

public abstract class TypeRegistry {

  public static final LinkedHashMap registry = new LinkedHashMap();


  public static LinkedHashMap getRegistry() {
    return registry;
  }
}
