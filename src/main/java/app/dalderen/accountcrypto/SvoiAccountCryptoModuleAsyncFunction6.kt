/*
 * Casts the password and salt hex arguments to String and returns AccountCrypto.derive's result; a
 * missing or non-String argument makes its cast throw.
 */
package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function1

class SvoiAccountCryptoModuleAsyncFunction6 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val password = _this[0]
    val saltHex = _this[1] as String
    return AccountCrypto.derive(password as String, saltHex)
  }
}
