package app.dalderen.accountcrypto

/**
 * Local box encryption with no size check, unlike SizedLocalEncryptAction.
 */
private class LocalEncryptAction(
  private val module: SvoiAccountCryptoModule,
  private val raw: String,
  private val key: String,
) : (@JvmSuppressWildcards () -> @JvmSuppressWildcards Any?) -> String {
  override fun invoke(active: () -> Any?): String = module.localBox.encrypt(raw, key, active)
}
