/*
 * Calls LocalSecretBox.byteCount on raw with the limit 7,500,160, then decrypts with key through
 * the module's localBox.
 */
package app.dalderen.accountcrypto

internal class SizedLocalDecryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val key: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Unit) -> String {
  override fun invoke(active: () -> Unit): String {
    // Runs before decryption with the same active callback, so anything it throws stops the call
    // first.
    LocalSecretBox.byteCount(raw, 7_500_160, active)
    return module.localBox.decrypt(raw, key, active)
  }
}
