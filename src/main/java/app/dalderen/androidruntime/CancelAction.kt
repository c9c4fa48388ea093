/*
 * Wraps an AndroidReceptionWork as a no-argument callback that cancels that work.
 */
package app.dalderen.androidruntime

internal class CancelAction(private val work: AndroidReceptionWork) : () -> Unit {
    override fun invoke() = work.cancel()
}
