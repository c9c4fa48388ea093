/*
 * Encrypts raw with key through the module's localBox, forwarding the active callback, and returns
 * the resulting string.
 */
package app.dalderen.accountcrypto

internal class LocalEncryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val key: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Unit) -> String {
  override fun invoke(active: () -> Unit): String = module.localBox.encrypt(raw, key, active)
}
