/*
 * A function object that calls active on the held GlimShareActivity each time it is invoked.
 */
package app.dalderen.accountcrypto

internal class ResultUriActive(private val receiver: GlimShareActivity) : () -> Unit {
    override fun invoke() {
        receiver.active()
    }
}
