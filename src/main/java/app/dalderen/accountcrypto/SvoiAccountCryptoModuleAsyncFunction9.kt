/*
 * Casts the password and salt hex arguments to String, in that order, and returns
 * AccountCrypto.backupDerive's result unchanged; a non-String argument makes its cast throw.
 */
package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function1

class SvoiAccountCryptoModuleAsyncFunction9 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val password = _this[0]
    val saltHex = _this[1] as String
    // The salt is 32 lowercase hex characters (16 bytes).
    return AccountCrypto.backupDerive(password as String, saltHex)
  }
}
