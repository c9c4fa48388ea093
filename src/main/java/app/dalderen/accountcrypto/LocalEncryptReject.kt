/*
 * Rejects the promise with code LOCAL_CRYPTO and the given string as message.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class LocalEncryptReject(
  private val promise: Promise,
) : Function1<String, Unit> {
  override fun invoke(it: String) = promise.reject("LOCAL_CRYPTO", it, null)
}
