/* Stand-in for Expo's package interfaces (expo-modules-core): what a package adds to the host, the application and
 * the activity; all empty by default. */
package expo.modules.core.interfaces

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext

interface ReactNativeHostHandler {
  fun getJSBundleFile(useDeveloperSupport: Boolean): String? = null

  fun getBundleAssetName(useDeveloperSupport: Boolean): String? = null

  val useDeveloperSupport: Boolean?
    get() = null

  fun onWillCreateReactInstance(useDeveloperSupport: Boolean) = Unit

  fun onDidCreateReactInstance(useDeveloperSupport: Boolean, reactContext: ReactContext) = Unit

  fun onDidCreateReactHost(context: Context, reactHost: ReactHost) = Unit

  fun onReactInstanceException(useDeveloperSupport: Boolean, exception: Exception) = Unit
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) = Unit

  fun onConfigurationChanged(newConfig: Configuration) = Unit
}

interface ReactActivityHandler {
  fun interface DelayLoadAppHandler {
    fun whenReady(runnable: Runnable)
  }

  fun getDelayLoadAppHandler(activity: Activity, reactHost: ReactHost?): DelayLoadAppHandler? = null
}

/**
 * Expo's Package also declares other factory methods, such as
 * createReactActivityLifecycleListeners; this stub has only these three.
 */
interface Package {
  fun createReactNativeHostHandlers(context: Context): List<ReactNativeHostHandler> = emptyList()

  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()

  fun createReactActivityHandlers(context: Context): List<ReactActivityHandler> = emptyList()
}
