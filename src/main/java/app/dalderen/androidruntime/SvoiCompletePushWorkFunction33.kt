/*
 * Casts the first argument to String and passes it to GlimPushWorkService.complete; any other
 * argument type throws.
 */
package app.dalderen.androidruntime

class SvoiCompletePushWorkFunction33 : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        GlimPushWorkService.complete(args[0] as String)
    }
}
