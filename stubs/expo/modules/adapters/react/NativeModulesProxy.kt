/* Stand-in for Expo's React adapter (expo-modules-core): the native module through which JS reaches the Expo
 * modules of one React context. */
package expo.modules.adapters.react

import com.facebook.react.bridge.NativeModule
import expo.modules.core.BasePackage
import expo.modules.kotlin.AppContext

class NativeModulesProxy(val appContext: AppContext) : NativeModule {
  override fun getName() = "NativeUnimoduleProxy"
}

class ReactAdapterPackage : BasePackage()
