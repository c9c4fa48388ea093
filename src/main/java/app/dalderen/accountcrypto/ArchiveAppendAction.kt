/*
 * Appends a hex string at an index to an ArchiveHistoryChannel and always returns null.
 */
package app.dalderen.accountcrypto

internal class ArchiveAppendAction(
  private val index: Double,
  private val hex: String,
) : (@JvmSuppressWildcards ArchiveHistoryChannel) -> @JvmSuppressWildcards Any? {
  override fun invoke(it: ArchiveHistoryChannel): Any? {
    // Only whole numbers from 0 to 2^53 − 1 pass, so toLong is exact; 2.5 or -1 throws
    // IllegalArgumentException.
    require(index.isFinite() && index >= 0 && index <= 9_007_199_254_740_991.0 && index == Math.floor(index))
    it.append(index.toLong(), hex)
    return null
  }
}
