/*
 * Runs a native call from JS against a property's getter or setter, converting the raw argument
 * array through the accessor's own spec before invoking its body.
 */
package app.bridge

import app.convert.ArgumentSpec
import converters.ResultWrapper
import exceptions.FunctionCallException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.InvalidArgsNumberException
import expo.modules.kotlin.jni.JNIFunctionBody

class RunnableDispatcherTwo(
  val owner: PropertyDefinition,
  val appContext: AppContext,
  val kind: Int
) : JNIFunctionBody {
  // kind 0 calls the property's getter, any other value its setter
  @Throws(FunctionCallException::class, InvalidArgsNumberException::class)
  override operator fun invoke(args: Array<Any?>): Any? {
    return when(kind) {
      0 -> {
        // The non-null assertion holds because register creates a getter dispatcher only when a
        // getter exists.
        val function = owner.getter!!
        val result = function.body.invoke(ArgumentSpec.convertArguments(function, args, appContext))
        ResultWrapper.wrap(2, result)
      }
      else -> {
        val function = owner.setter!!
        function.body.invoke(ArgumentSpec.convertArguments(function, args, appContext))
        // The setter's return value is dropped, so JS receives null.
        null
      }
    }
  }
}
