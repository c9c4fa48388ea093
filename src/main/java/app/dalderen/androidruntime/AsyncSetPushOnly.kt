/*
 * Invokable handler that hands a Boolean push-only flag to AndroidRuntimeState.setPushOnly.
 */
package app.dalderen.androidruntime

import expo.modules.kotlin.Promise

class AsyncSetPushOnly : (Array<Any>, Promise) -> Unit {
    override fun invoke(arguments: Array<Any>, promise: Promise) {
        AndroidRuntimeState.setPushOnly(promise as Any as Boolean)
    }
}
