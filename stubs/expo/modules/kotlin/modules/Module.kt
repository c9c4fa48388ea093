/* Stand-in for Expo's Module and its definition DSL (expo-modules-core). */
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.AsyncFunctionComponent
import kotlin.reflect.typeOf

/**
 * Imitates Expo's module base class and its definition builder: a module's definition() runs
 * ModuleDefinition, whose builder gathers a name, event names, lifecycle callbacks and typed async
 * functions into a ModuleDefinitionData, and sendEvent passes events to a listener held by the
 * AppContext.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    // Unlike Expo, which emits the event to JavaScript through its runtime, this stub finds the
    // module's registered key by identity in appContext.modules, falls back to the class's simple
    // name, and hands the event to appContext.eventListener; with no listener set, the event is
    // dropped.
    val moduleName = appContext.modules.entries.firstOrNull { it.value.first === this }?.key ?: javaClass.simpleName
    appContext.eventListener?.invoke(moduleName, name, body)
  }
}

class ModuleDefinitionData(
    val name: String?,
    val events: List<String>,
    val functions: Map<String, AsyncFunctionComponent>,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
    val onActivityEntersForeground: (() -> Unit)?,
    val onActivityEntersBackground: (() -> Unit)?,
    val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(val module: Module) {
  private var name: String? = null
  private val events = ArrayList<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onForeground: (() -> Unit)? = null
  private var onBackground: (() -> Unit)? = null
  private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  @PublishedApi internal val functions = LinkedHashMap<String, AsyncFunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(name, functions)

  @PublishedApi internal fun add(component: AsyncFunctionComponent) = component.also { functions[it.name] = it }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
      add(AsyncFunctionComponent(name, arrayOf()) { _ -> body() })

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
      add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>())) { a -> body(a[0] as P0) })

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
      add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) })

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
      add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
      add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a ->
        body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
      })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
      name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
  })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
      name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5)
  })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
      name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R,
  ) = add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6)
  })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7> AsyncFunction(
      name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> R,
  ) = add(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, a[7] as P7)
  })

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy, onForeground, onBackground, onActivityResult)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder(this).apply(block).build()
