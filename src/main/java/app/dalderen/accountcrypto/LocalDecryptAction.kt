/*
 * Decrypts raw with key through the module's localBox, forwarding the active callback it is given,
 * and returns the string.
 */
package app.dalderen.accountcrypto

internal class LocalDecryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val key: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Unit) -> String {
  override fun invoke(active: () -> Unit): String = module.localBox.decrypt(raw, key, active)
}
