/*
 * Calls LocalSecretBox.byteCount on raw with the limit 700,000, then encrypts with key through the
 * module's localBox.
 */
package app.dalderen.accountcrypto

internal class SizedLocalEncryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val key: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Unit) -> String {
  override fun invoke(active: () -> Unit): String {
    // Runs before encryption with the same active callback, so anything it throws stops the call
    // first.
    LocalSecretBox.byteCount(raw, 700_000, active)
    return module.localBox.encrypt(raw, key, active)
  }
}
