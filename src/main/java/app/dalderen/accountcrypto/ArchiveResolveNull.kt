/*
 * Resolves the promise with null, discarding whatever value it receives.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveResolveNull(
  private val promise: Promise,
) : Function1<Any?, Unit> {
  override fun invoke(it: Any?) { promise.resolve(null) }
}
