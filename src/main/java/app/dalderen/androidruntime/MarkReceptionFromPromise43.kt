/*
 * Promise-taking variant that ignores the raw argument array and passes a call id to
 * ReceptionTrace.mark.
 */
package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

@PublishedApi
internal class MarkReceptionFromPromise43: Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(ofCallRawArgs: Array<Any?>, ofCallDeferred: Promise) {
        val callId = ofCallDeferred as String
        ReceptionTrace.mark(callId)
    }
}
