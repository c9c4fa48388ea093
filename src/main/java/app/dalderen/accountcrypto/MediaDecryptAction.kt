/*
 * Decrypts raw through the module's mediaBox using peer and secret, forwarding the active
 * callback, and returns the resulting string.
 */
package app.dalderen.accountcrypto

internal class MediaDecryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val peer: String,
  private val secret: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Unit) -> String {
  override fun invoke(active: () -> Unit): String = module.mediaBox.decrypt(raw, peer, secret, active)
}
