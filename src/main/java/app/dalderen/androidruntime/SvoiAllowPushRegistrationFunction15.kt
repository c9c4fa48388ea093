/*
 * Casts the first argument to String and returns what GlimPushRegistrationWorker.allowed gives
 * back; any other argument type throws.
 */
package app.dalderen.androidruntime

class SvoiAllowPushRegistrationFunction15 : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? =
        GlimPushRegistrationWorker.allowed(args[0] as String)
}
