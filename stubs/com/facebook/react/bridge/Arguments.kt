/* Stand-in for React Native's bridge values (react-android): the maps handed to JS, and the JS modules native code
 * calls. */
package com.facebook.react.bridge

/** A JS module native code calls through ReactContext.getJSModule. */
interface JavaScriptModule

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putDouble(key: String, value: Double)
}

class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun toHashMap() = HashMap(values)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()
}
