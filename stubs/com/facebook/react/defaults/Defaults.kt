/* Stand-in for React Native's default new-architecture helpers (react-android), with the members the app calls. */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.fabric.ComponentFactory

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  @JvmStatic var fabricEnabled: Boolean = false
}

object DefaultSoLoader {
  /**
   * Loads nothing in this stub, unlike React Native's, which loads native libraries through
   * SoLoader.
   */
  @JvmStatic fun maybeLoadSoLibrary() = Unit
}

object DefaultComponentsRegistry {
  @JvmStatic fun register(componentFactory: ComponentFactory) {
    componentFactory.registered = true
  }
}

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, val fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)

class DefaultTurboModuleManagerDelegate {
  class Builder : ReactPackageTurboModuleManagerDelegate.Builder()
}
