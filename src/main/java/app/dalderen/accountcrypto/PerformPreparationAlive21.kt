/*
 * A function object that calls preparationAlive on the held GlimShareActivity when invoked.
 */
package app.dalderen.accountcrypto

internal class PerformPreparationAlive21(private val receiver: GlimShareActivity) : () -> Unit {
    override fun invoke() {
        receiver.preparationAlive()
    }
}
