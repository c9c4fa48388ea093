/*
 * Passes the first argument, cast to String, to AndroidRuntimeState.finishCall; an empty array or
 * non-String throws.
 */
package app.dalderen.androidruntime

@PublishedApi
internal class FinishCallFromArgs66: Function1<Array<Any?>, Unit> {
    override fun invoke(ofCallArgs: Array<Any?>) {
        val callId = ofCallArgs[0] as String
        AndroidRuntimeState.finishCall(callId)
    }
}
