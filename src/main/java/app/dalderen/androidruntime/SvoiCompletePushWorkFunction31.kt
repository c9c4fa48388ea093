package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

/**
 * Ignores args entirely; only the promise value reaches complete, and nothing returns.
 */
class SvoiCompletePushWorkFunction31 : (Array<Any?>, Promise) -> Unit {
    // Promise-handling branch of the inlined AsyncFunction: the promise itself is passed as the String argument
    override fun invoke(args: Array<Any?>, promise: Promise) {
        GlimPushWorkService.complete((promise as Any) as String)
    }
}
