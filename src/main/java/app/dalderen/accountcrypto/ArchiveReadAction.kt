/*
 * Reads the entry at an index from an ArchiveHistoryChannel and returns its text and done flag as
 * a map.
 */
package app.dalderen.accountcrypto

internal class ArchiveReadAction(
  private val index: Double,
) : (@JvmSuppressWildcards ArchiveHistoryChannel) -> @JvmSuppressWildcards Any? {
  override fun invoke(it: ArchiveHistoryChannel): Any? {
    // Same whole-number check as appending, so fractional, negative or non-finite indexes throw.
    require(index.isFinite() && index >= 0 && index <= 9_007_199_254_740_991.0 && index == Math.floor(index))
    val read = it.read(index.toLong())
    return mapOf(
      "text" to read.text,
      "done" to read.done,
    )
  }
}
