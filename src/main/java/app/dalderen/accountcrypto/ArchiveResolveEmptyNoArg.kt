/*
 * Resolves the promise with null when invoked, taking no argument.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class ArchiveResolveEmptyNoArg(
  private val promise: Promise,
) : Function0<Unit> {
  override fun invoke() { promise.resolve(null) }
}
