package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function1

class SvoiAccountCryptoModuleAsyncFunction9 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val password = _this[0]
    val saltB64 = _this[1] as String
    // Salt here is base64, not hex as in the derive call.
    return AccountCrypto.backupDerive(password as String, saltB64)
  }
}
