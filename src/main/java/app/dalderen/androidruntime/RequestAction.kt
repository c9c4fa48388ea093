/*
 * Wraps an AndroidReceptionWork as a no-argument callback that calls its request method.
 */
package app.dalderen.androidruntime

internal class RequestAction(private val work: AndroidReceptionWork) : () -> Unit {
    override fun invoke() = work.request()
}
