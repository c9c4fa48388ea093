/*
 * Passes the first argument as a String and the second as a Boolean to
 * GlimPushRegistrationWorker.complete, and returns nothing.
 */
package app.dalderen.androidruntime

class SvoiCompletePushRegistrationFunction18 : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        GlimPushRegistrationWorker.complete(args[0] as String, args[1] as Boolean)
    }
}
