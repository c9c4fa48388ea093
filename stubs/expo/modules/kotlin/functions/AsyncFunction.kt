/* Stand-in for Expo's async functions (expo-modules-core): each records its argument types, converts JS-like
 * arguments (JSON values) to them as Expo does, and runs on its queue; a trailing Promise parameter is handed the
 * promise itself. */
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.ArgumentCastException
import expo.modules.kotlin.exception.InvalidArgsNumberException
import expo.modules.kotlin.toCodedException
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.launch

enum class Queues { MAIN, DEFAULT }

private val modulesQueue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }

class AsyncFunctionComponent(
    val name: String,
    val argumentTypes: Array<KType>,
    private val suspendBody: (suspend (Array<Any?>) -> Any?)? = null,
    private val body: ((Array<Any?>) -> Any?)? = null,
) {
  constructor(name: String, argumentTypes: Array<KType>, body: (Array<Any?>) -> Any?) : this(name, argumentTypes, null, body)

  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(appContext: AppContext, args: List<Any?>, promise: Promise) {
    val takesPromise = argumentTypes.lastOrNull()?.classifier == Promise::class
    val types = if (takesPromise) argumentTypes.dropLast(1) else argumentTypes.toList()
    val required = types.indexOfLast { !it.isMarkedNullable } + 1
    if (args.size > types.size || args.size < required) throw InvalidArgsNumberException(args.size, types.size)
    val converted = types.mapIndexed { index, type ->
      try {
        convert(args.getOrNull(index), type)
      } catch (error: Exception) {
        throw ArgumentCastException(index, type.toString(), error)
      }
    }.toMutableList<Any?>()
    if (takesPromise) converted.add(promise)
    val arguments = converted.toTypedArray()
    if (suspendBody != null) {
      appContext.backgroundCoroutineScope.launch {
        try {
          promise.resolve(suspendBody.invoke(arguments))
        } catch (error: Throwable) {
          promise.reject(error.toCodedException())
        }
      }
      return
    }
    val run = Runnable {
      try {
        val result = body!!(arguments)
        if (!takesPromise) promise.resolve(if (result == Unit) null else result)
      } catch (error: Throwable) {
        promise.reject(error.toCodedException())
      }
    }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else modulesQueue.execute(run)
  }

  companion object {
    /** JSON-like value (String, Number, Boolean, List, Map, null) to the declared type. */
    fun convert(value: Any?, type: KType): Any? {
      if (value == null) {
        require(type.isMarkedNullable) { "null given for a non-null argument" }
        return null
      }
      val argument = type.arguments.map { it.type ?: typeOf<Any?>() }
      // A type not listed below, such as a Record or an enum, must already be an instance of that
      // class here, unlike Expo, which builds a Record from a map and an enum from its raw value.
      return when (val kind = type.classifier as? KClass<*>) {
        String::class -> value as String
        Int::class -> (value as Number).toInt()
        Long::class -> (value as Number).toLong()
        Double::class -> (value as Number).toDouble()
        Float::class -> (value as Number).toFloat()
        Boolean::class -> value as Boolean
        List::class, Collection::class, Iterable::class -> (value as List<*>).map { convert(it, argument[0]) }
        Map::class -> (value as Map<*, *>).entries.associate { (key, item) -> key as String to convert(item, argument[1]) }
        Any::class, null -> value
        else -> require(kind.isInstance(value)) { "${value::class.simpleName} is not ${kind.simpleName}" }.let { value }
      }
    }
  }
}

class AsyncFunctionBuilder(val name: String, @PublishedApi internal val functions: MutableMap<String, AsyncFunctionComponent>) {
  @PublishedApi internal fun add(types: Array<KType>, body: suspend (Array<Any?>) -> Any?) =
      AsyncFunctionComponent(name, types, body).also { functions[name] = it }
}
