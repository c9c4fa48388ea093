/* Stand-in for React Native's host API (react-android): the app's Application, host and package types, with only
 * the members this app calls. The real runtime needs a JS engine and Android native libraries. */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.module.model.ReactModuleInfoProvider

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

abstract class ReactNativeHost {
  abstract val reactInstanceManager: ReactInstanceManager
}

/** The bridge-mode instance manager (the app runs bridgeless; only the members it names). */
interface ReactInstanceManager {
  val currentReactContext: ReactContext?
  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)
  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)
  fun createReactContextInBackground()
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()
}

/** A package that names its modules in module infos and makes each by name; the host gets them all at start. */
abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { getModule(it, reactContext) }
}

fun interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}

interface ReactHost {
  val currentReactContext: ReactContext?
  fun start(): TaskInterface<Void>
  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)
  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)
}

abstract class ReactPackageTurboModuleManagerDelegate {
  abstract class Builder
}
