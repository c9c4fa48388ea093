package app.dalderen.accountcrypto

import android.util.Base64
import kotlin.jvm.functions.Function1

/**
 * Encrypts through `AccountCrypto.encrypt`. Returns `{ iv, ciphertext }`: the IV as hex and the
 * ciphertext as unwrapped base64.
 */
class SvoiAccountCryptoModuleAsyncFunction16 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val plaintextUtf8 = _this[0]
    val keyHex = _this[1]
    val contextInfo = _this[2] as String
    // Argument order is plaintext, key hex, context; each non-String element throws
    // ClassCastException.
    val sealed = AccountCrypto.encrypt(plaintextUtf8 as String, keyHex as String, contextInfo)
    // NO_WRAP keeps the base64 on one line, without newlines every 76 characters.
    return mapOf(
      "iv" to AccountCrypto.hex(sealed.iv),
      "ciphertext" to Base64.encodeToString(sealed.ciphertext, Base64.NO_WRAP)
    )
  }
}
