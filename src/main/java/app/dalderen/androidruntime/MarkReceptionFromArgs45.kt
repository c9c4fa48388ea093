/*
 * Casts the first argument to a String call id and records it through ReceptionTrace.mark; an
 * empty array throws.
 */
package app.dalderen.androidruntime

@PublishedApi
internal class MarkReceptionFromArgs45: Function1<Array<Any?>, Unit> {
    override fun invoke(ofCallArgs: Array<Any?>) {
        val callId = ofCallArgs[0] as String
        ReceptionTrace.mark(callId)
    }
}
