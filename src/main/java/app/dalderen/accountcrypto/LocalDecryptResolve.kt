/*
 * Resolves the promise with the decrypted string it is handed.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class LocalDecryptResolve(
  private val promise: Promise,
) : Function1<String, Unit> {
  override fun invoke(it: String) { promise.resolve(it) }
}
