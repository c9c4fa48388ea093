package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

/**
 * Ignores args; the value allowed returns is dropped rather than passed on.
 */
class SvoiAllowReceptionFunction19 : (Array<Any?>, Promise) -> Unit {
    // Promise-handling branch of the inlined AsyncFunction: the promise itself is passed as the String argument
    override fun invoke(args: Array<Any?>, promise: Promise) {
        GlimReceptionWorker.allowed((promise as Any) as String)
    }
}
