package app.dalderen.androidruntime

import com.facebook.react.ReactPackage
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** The app's own React package, placed first in the host's package list. */
class GlimNetworkingPackage : ReactPackage {
  fun getReactModuleInfoProvider(): ReactModuleInfoProvider = GlimModuleInfoProvider()

  companion object {
    @JvmStatic
    fun getModuleInfoMap(): Map<String, ReactModuleInfo> = emptyMap()
  }
}
