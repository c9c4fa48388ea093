/* Stand-in for React Native's device events (react-android): the JS module through which native modules emit events
 * to JS (`RCTDeviceEventEmitter.emit`), reached with ReactContext.getJSModule. */
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
