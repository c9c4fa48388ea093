/*
 * Builds a React Native bridge map that holds the given text under the single key "message".
 */
package app.storage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public abstract class ErrorMapFactory
{
  public static WritableMap errorMap(String message) {
    WritableMap map = Arguments.createMap();
    map.putString("message", message);
    return map;
  }
}
