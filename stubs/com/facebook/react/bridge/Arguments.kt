/* Stand-in for React Native's bridge values (react-android): the maps and arrays handed between JS and native code
 * (as plain values), and the JS modules native code calls. */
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

interface ReadableArray {
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray

class WritableNativeMap : WritableMap {
  internal val values = LinkedHashMap<String, Any?>()

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun toHashMap() = HashMap(values)
}

class WritableNativeArray internal constructor(private val values: List<Any?>) : WritableArray {
  override fun toArrayList() = ArrayList(values)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic fun fromList(list: List<*>): WritableArray = WritableNativeArray(list.toList())

  @JvmStatic fun makeNativeMap(map: Map<String, Any?>): WritableNativeMap = WritableNativeMap().apply { values.putAll(map) }
}
