/*
 * Casts the first argument to String and returns AccountCrypto.digest's result for it; a missing
 * or non-String argument makes the cast throw.
 */
package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function1

class SvoiAccountCryptoModuleAsyncFunction12 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val stringHex = _this[0] as String
    return AccountCrypto.digest(stringHex)
  }
}
