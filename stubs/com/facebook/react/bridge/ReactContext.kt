/* Stand-in for React Native's bridge contexts (react-android): a Context wrapper that holds the native modules and the
 * current activity. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  val nativeModules = CopyOnWriteArrayList<NativeModule>()
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  internal var active = false
  private var activity = WeakReference<Activity>(null)

  val currentActivity: Activity?
    get() = activity.get()

  var lifecycleState = LifecycleState.BEFORE_CREATE
    private set

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleListeners.add(listener)
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleListeners.remove(listener)
  }

  fun onHostResume(current: Activity?) {
    activity = WeakReference(current)
    lifecycleState = LifecycleState.RESUMED
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    lifecycleListeners.forEach { it.onHostPause() }
  }

  fun hasActiveReactInstance(): Boolean = active

  fun <T : NativeModule> getNativeModule(type: Class<T>): T? = nativeModules.firstOrNull { type.isInstance(it) }?.let(type::cast)
}

class ReactApplicationContext(base: Context) : ReactContext(base)

/** Where the JS bundle comes from; nothing evaluates it here. */
class JSBundleLoader private constructor(val sourceUrl: String) {
  companion object {
    @JvmStatic
    fun createAssetLoader(context: Context, assetUrl: String, loadSynchronously: Boolean): JSBundleLoader = JSBundleLoader(assetUrl)

    @JvmStatic
    fun createFileLoader(fileName: String): JSBundleLoader = JSBundleLoader(fileName)
  }
}
