/*
 * Singleton action that calls authenticate on an ArchiveHistoryChannel and returns null.
 */
package app.dalderen.accountcrypto

internal object ArchiveAuthenticateAction : (@JvmSuppressWildcards ArchiveHistoryChannel) -> @JvmSuppressWildcards Any? {
  override fun invoke(it: ArchiveHistoryChannel): Any? {
    it.authenticate()
    return null
  }
}
