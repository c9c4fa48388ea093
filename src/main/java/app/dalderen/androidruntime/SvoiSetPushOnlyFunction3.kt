/*
 * Casts the first argument to Boolean and passes it to AndroidRuntimeState.setPushOnly; any other
 * argument type throws.
 */
package app.dalderen.androidruntime

class SvoiSetPushOnlyFunction3 : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        AndroidRuntimeState.setPushOnly(args[0] as Boolean)
    }
}
