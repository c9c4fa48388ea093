package app.dalderen.androidruntime

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The app's own React package, placed first in the host's package list: it gives JS React Native's networking module
 * in place of the core one, its OkHttp client holding GlimDirectRedirectPolicy for the app's API origin.
 */
class GlimNetworkingPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name != NetworkingModule.NAME) null
      else NetworkingModule(reactContext, null, GlimDirectRedirectPolicy(GlimServiceEndpointPolicy.API_ORIGIN.toHttpUrl())
          .install(OkHttpClientProvider.createClientBuilder(reactContext)).build(), null)

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = GlimModuleInfoProvider()

  companion object {
    @JvmStatic
    fun getModuleInfoMap(): Map<String, ReactModuleInfo> = mapOf(NetworkingModule.NAME to
        ReactModuleInfo(NetworkingModule.NAME, NetworkingModule::class.java.name, true, false, false, true))
  }
}
