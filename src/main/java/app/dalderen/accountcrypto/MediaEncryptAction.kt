/*
 * Encrypts raw through the module's mediaBox using peer and secret, forwarding the active
 * callback, and returns the resulting string.
 */
package app.dalderen.accountcrypto

internal class MediaEncryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val peer: String,
  private val secret: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Unit) -> String {
  override fun invoke(active: () -> Unit): String = module.mediaBox.encrypt(raw, peer, secret, active)
}
