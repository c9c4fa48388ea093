/*
 * Predicate that is true only when its non-null call is the same instance that AndroidRuntimeState
 * reports as the message alert call.
 */
package app.dalderen.androidruntime

internal class MessageAlertMatcher(private val call: NativeRuntimeCall?) : () -> Boolean {
    override fun invoke(): Boolean = call != null && AndroidRuntimeState.messageAlertCall() === call
}
