package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

/**
 * Takes the raw argument array plus the caller's Promise and returns Unit.
 */
internal class Lambda81AsyncFunction88 : Function2<Array<out Any?>, Promise, Unit> {
    override fun invoke(it: Array<out Any?>, promise: Promise) {
        // Promise-taking variant: the promise itself is handed over as the first parameter
        AndroidRuntimeState.endRecordingAudio((promise as Any) as String)
    }
}
