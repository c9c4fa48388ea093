/*
 * Resolves the promise with the value it receives, passed through unchanged.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveResolveValue(
  private val promise: Promise,
) : Function1<Any?, Unit> {
  override fun invoke(it: Any?) { promise.resolve(it) }
}
