/*
 * Rejects the promise with code MEDIA_CRYPTO, using the given string as message.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise

internal class SizedLocalDecryptReject(
  private val promise: Promise,
) : Function1<String, Unit> {
  override fun invoke(it: String) = promise.reject("MEDIA_CRYPTO", it, null)
}
