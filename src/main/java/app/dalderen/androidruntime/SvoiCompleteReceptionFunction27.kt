/*
 * Passes the first argument as a String and the second as a Boolean, in that order, to
 * GlimReceptionWorker.complete.
 */
package app.dalderen.androidruntime

class SvoiCompleteReceptionFunction27 : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        GlimReceptionWorker.complete(args[0] as String, args[1] as Boolean)
    }
}
