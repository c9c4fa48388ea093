/*
 * Casts the first two arguments to String and returns AccountCrypto.recoveryMaterial(accountId,
 * recoverySeed); a missing or non-String argument makes its cast throw.
 */
package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function1

class SvoiAccountCryptoModuleAsyncFunction24 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val accountId = _this[0]
    val recoverySeed = _this[1] as String
    return AccountCrypto.recoveryMaterial(accountId as String, recoverySeed)
  }
}
