/* Stand-in for Expo's coded exceptions (expo-modules-core). Without a given code, the code is made from the class
 * name as Expo does: InvalidArgsNumberException -> ERR_INVALID_ARGS_NUMBER. */
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  open val code: String = code ?: javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase().let { "ERR_$it" }
}

class InvalidArgsNumberException(received: Int, expected: Int) :
    CodedException("Received $received arguments, but $expected was expected")

class ArgumentCastException(index: Int, type: String, cause: Throwable?) :
    CodedException("The ${index + 1}. argument cannot be cast to type $type (${cause?.message})", cause)

class UnexpectedException(cause: Throwable) : CodedException(cause.message ?: cause.toString(), cause)
