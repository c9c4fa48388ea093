/*
 * Resolves the promise with the encrypted string it receives, unchanged.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class SizedLocalEncryptResolve(
  private val promise: Promise,
) : Function1<String, Unit> {
  override fun invoke(it: String) { promise.resolve(it) }
}
