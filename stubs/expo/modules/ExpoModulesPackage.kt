/* Stand-in for Expo's host glue (expo-modules-core / expo): the React package that builds the Expo modules of the
 * app's package list, the cached host and the cached application listeners. */
package expo.modules

import app.dalderen.reactnative.ExpoModulePackageList
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(NativeModulesProxy(AppContext(ExpoModulePackageList(), reactContext)))

  companion object {
    @JvmStatic val packageList: List<Package> by lazy { ExpoModulePackageList.getPackageList() }
  }
}

object ExpoReactHostFactory {
  @JvmStatic var reactHost: ReactHost? = null
}

object ApplicationLifecycleDispatcher {
  @JvmStatic var listeners: List<ApplicationLifecycleListener>? = null
}
