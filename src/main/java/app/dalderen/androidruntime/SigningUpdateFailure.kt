/*
 * An exception that carries a failure code, which is also its message.
 */
package app.dalderen.androidruntime

class SigningUpdateFailure(
    val code: String,
) : Exception(code)
