/*
 * Ignores its arguments and returns whatever AndroidRuntimeState.callVisibility yields, passed
 * through unchanged.
 */
package app.dalderen.androidruntime

internal class Lambda81AsyncFunctionWithoutArgs8 : Function1<Array<out Any?>, Any?> {
    override fun invoke(it: Array<out Any?>): Any? {
        return AndroidRuntimeState.callVisibility()
    }
}
