/* Stand-in for React Native's bridge contexts (react-android): a Context wrapper that holds the native modules, the
 * current activity and its lifecycle state, and reaches the JS side through its JS modules. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

/** Marks a native module's method that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

fun interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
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

  /**
   * The JS side (the start command plays it): each call native code makes on a JS module arrives here as module
   * interface name, method name and arguments. Without one, JS is an app with no headless task registered, which
   * reports a started task finished at once, as React Native's AppRegistry does.
   */
  @Volatile var javaScript: ((String, String, List<Any?>) -> Unit)? = null

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T? =
      type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        val arguments = args?.toList().orEmpty()
        when {
          method.name == "equals" && arguments.size == 1 -> proxy === arguments[0]
          method.name == "hashCode" && arguments.isEmpty() -> System.identityHashCode(proxy)
          method.name == "toString" && arguments.isEmpty() -> "JS module ${type.simpleName}"
          else -> {
            val side = javaScript
            if (side != null) side(type.simpleName, method.name, arguments)
            else if (method.name == "startHeadlessTask") HeadlessJsTaskContext.getInstance(this).finishTask(arguments[0] as Int)
            null
          }
        }
      })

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

  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityListeners.add(listener)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
      activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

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
