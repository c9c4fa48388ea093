/*
 * Turns any Throwable into a rejection with code ARCHIVE_CRYPTO and a fixed message, without its
 * details.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveRejectFailure(
  private val promise: Promise,
) : Function1<Throwable, Unit> {
  override fun invoke(it: Throwable) = promise.reject("ARCHIVE_CRYPTO", "Local history read failed", null)
}
