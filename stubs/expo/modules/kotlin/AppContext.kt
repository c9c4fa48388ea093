/* Stand-in for Expo's AppContext (expo-modules-core): builds every module the provider lists, runs their lifecycle
 * hooks, calls their functions as the JS side would and hands their events to a listener. */
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class AppContext(val modulesProvider: ModulesProvider, reactContext: ReactContext) : LifecycleEventListener {
  private val reactContextHolder = WeakReference(reactContext)
  val backgroundCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Receives every event a module sends: module name, event name, body. */
  var eventListener: ((String, String, Map<String, Any?>?) -> Unit)? = null

  val reactContext: ReactContext?
    get() = reactContextHolder.get()

  val currentActivity: Activity?
    get() = reactContext?.currentActivity

  val modules: Map<String, Pair<Module, ModuleDefinitionData>> = modulesProvider.getModulesMap().keys.associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    module.appContext = this
    val definition = module.definition()
    (definition.name ?: type.simpleName) to (module to definition)
  }

  init {
    modules.values.forEach { (_, definition) -> definition.onCreate?.invoke() }
    reactContext.addLifecycleEventListener(this)
    reactContext.addActivityEventListener { activity, requestCode, resultCode, data ->
      val payload = OnActivityResultPayload(requestCode, resultCode, data)
      modules.values.forEach { it.second.onActivityResult?.invoke(activity, payload) }
    }
  }

  /** Calls a module function with JS-like arguments; the promise settles with its result or its coded error. */
  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val module = modules[moduleName]
    val function = module?.second?.functions?.get(functionName)
    if (function == null) {
      promise.reject(CodedException("ERR_FUNCTION_NOT_FOUND", "No function '$functionName' in module '$moduleName'", null))
      return
    }
    try {
      function.call(this, args, promise)
    } catch (error: Throwable) {
      promise.reject(error.toCodedException())
    }
  }

  override fun onHostResume() = modules.values.forEach { it.second.onActivityEntersForeground?.invoke() }

  override fun onHostPause() = modules.values.forEach { it.second.onActivityEntersBackground?.invoke() }

  /**
   * The host's destroy is ignored here, unlike Expo, whose AppContext passes it on to each
   * module's OnActivityDestroys hook; definitions in this stub have no such hook.
   */
  override fun onHostDestroy() = Unit

  fun onDestroy() {
    reactContext?.removeLifecycleEventListener(this)
    modules.values.forEach { it.second.onDestroy?.invoke() }
    backgroundCoroutineScope.cancel()
  }
}

fun Throwable.toCodedException(): CodedException = this as? CodedException ?: UnexpectedException(this)
