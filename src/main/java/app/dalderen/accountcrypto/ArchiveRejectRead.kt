/*
 * Any Throwable becomes a rejection with code ARCHIVE_CRYPTO and the same fixed message, details
 * dropped.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveRejectRead(
  private val promise: Promise,
) : Function1<Throwable, Unit> {
  override fun invoke(it: Throwable) = promise.reject("ARCHIVE_CRYPTO", "Local history read failed", null)
}
