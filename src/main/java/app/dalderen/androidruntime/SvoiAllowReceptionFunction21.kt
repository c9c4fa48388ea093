/*
 * Casts the first argument to String and returns what GlimReceptionWorker.allowed gives back; any
 * other argument type throws.
 */
package app.dalderen.androidruntime

class SvoiAllowReceptionFunction21 : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? =
        GlimReceptionWorker.allowed(args[0] as String)
}
