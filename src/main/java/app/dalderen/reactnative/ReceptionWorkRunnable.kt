package app.dalderen.reactnative

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.ExpoModulesPackage
import expo.modules.core.interfaces.ReactActivityHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Wraps the activity's delegate so that the Expo packages' activity handlers take part: the app
 * is loaded at once, or when the first delay-load handler says it is ready.
 */
class ReceptionWorkRunnable(@JvmField val activity: ReactActivity, @JvmField val hostProvider: ReactActivityDelegate) :
    ReactActivityDelegate(activity, null) {
  @JvmField val handlers: List<ReactActivityHandler> = ExpoModulesPackage.packageList.flatMap { it.createReactActivityHandlers(activity) }

  override fun getReactHost(): ReactHost? = ReactHostSupplier(this, 0).invoke() as ReactHost?

  override fun getMainComponentName(): String? = hostProvider.mainComponentName

  override fun getLoadedComponentName(): String? = hostProvider.loadedComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    createReactHost(this, mainComponentName, true, Continuation(EmptyCoroutineContext) { it.getOrThrow() })
  }

  override fun onResume() = hostProvider.onResume()

  override fun onPause() = hostProvider.onPause()

  companion object {
    /** Loads the app, or suspends until the delay-load handler runs the continuation that loads it. */
    @JvmStatic
    fun createReactHost(owner: ReceptionWorkRunnable, appKey: String?, supportsDelayLoad: Boolean, completion: Continuation<Any?>): Any? {
      val delayLoad = ReactHostSupplier(owner, 1).invoke() as ReactActivityHandler.DelayLoadAppHandler?
      if (supportsDelayLoad && delayLoad != null) {
        val continuation = ReactHostContinuation(owner, completion)
        delayLoad.whenReady { continuation.resumeWith(Result.success(Unit)) }
        return COROUTINE_SUSPENDED
      }
      owner.hostProvider.loadApp(appKey ?: owner.mainComponentName)
      return Unit
    }
  }
}
