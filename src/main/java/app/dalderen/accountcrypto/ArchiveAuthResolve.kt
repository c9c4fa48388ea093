/*
 * Resolves the promise with null, whatever value it is passed.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveAuthResolve(
  private val promise: Promise,
) : Function1<Any?, Unit> {
  override fun invoke(it: Any?) { promise.resolve(null) }
}
