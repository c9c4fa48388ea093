/*
 * Promise-taking variant that ignores the raw argument array and hands a call id to
 * AndroidRuntimeState.finishCall.
 */
package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

@PublishedApi
internal class FinishCallFromPromise64: Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(ofCallRawArgs: Array<Any?>, ofCallDeferred: Promise) {
        val callId = ofCallDeferred as String
        AndroidRuntimeState.finishCall(callId)
    }
}
