package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

/**
 * Ignores args entirely; whatever allowed returns is dropped, unlike the variant below.
 */
class SvoiAllowPushRegistrationFunction13 : (Array<Any?>, Promise) -> Unit {
    // Promise-handling branch of the inlined AsyncFunction: the promise itself is passed as the String argument
    override fun invoke(args: Array<Any?>, promise: Promise) {
        GlimPushRegistrationWorker.allowed((promise as Any) as String)
    }
}
