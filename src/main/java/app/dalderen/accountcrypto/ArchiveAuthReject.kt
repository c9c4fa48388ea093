/*
 * Rejects the promise with code ARCHIVE_CRYPTO and a fixed message; the Throwable's details are
 * dropped.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveAuthReject(
  private val promise: Promise,
) : Function1<Throwable, Unit> {
  override fun invoke(it: Throwable) = promise.reject("ARCHIVE_CRYPTO", "Local history read failed", null)
}
