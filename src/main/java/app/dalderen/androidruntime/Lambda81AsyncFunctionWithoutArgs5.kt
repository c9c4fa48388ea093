/*
 * Ignores its arguments and returns true only while authorizedUntil is strictly later than current
 * epoch milliseconds.
 */
package app.dalderen.androidruntime

internal class Lambda81AsyncFunctionWithoutArgs5 : Function1<Array<out Any?>, Any?> {
    override fun invoke(it: Array<out Any?>): Any? {
        return GlimPushWorkService.authorizedUntil > System.currentTimeMillis()
    }
}
