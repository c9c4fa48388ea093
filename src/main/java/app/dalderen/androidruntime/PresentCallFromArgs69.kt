/*
 * Reads a String call id at index 0 and a payload map at index 1, then forwards both to
 * AndroidRuntimeState.presentCall.
 */
package app.dalderen.androidruntime

@PublishedApi
internal class PresentCallFromArgs69: Function1<Array<Any?>, Unit> {
    override fun invoke(ofCallArgs: Array<Any?>) {
        val callId = ofCallArgs[0]
        val payload = ofCallArgs[1] as Map<String, Any>
        AndroidRuntimeState.presentCall(
            callId as String,
            payload,
        )
    }
}
