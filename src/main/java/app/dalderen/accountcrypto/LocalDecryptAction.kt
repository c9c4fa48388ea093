package app.dalderen.accountcrypto

/**
 * Local box decryption with no size check, unlike SizedLocalDecryptAction.
 */
private class LocalDecryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val key: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Any?) -> String {
  override fun invoke(active: () -> Any?): String = module.localBox.decrypt(raw, key, active)
}
