/* Stand-in for React Native's AppRegistry JS module interface (react-android): how native code starts a headless
 * task on the JS side. */
package com.facebook.react.modules.appregistry

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableMap

interface AppRegistry : JavaScriptModule {
  fun startHeadlessTask(taskId: Int, taskKey: String, data: WritableMap)
}
