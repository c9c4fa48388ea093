package app.dalderen.accountcrypto

import android.util.Base64
import kotlin.jvm.functions.Function1

/** Rejects oversized base64 ciphertext before decoding it and decrypting through `AccountCrypto.decrypt`. */
class SvoiAccountCryptoModuleAsyncFunction21 : Function1<Array<Any?>, Any?> {
  override fun invoke(_this: Array<Any?>): Any? {
    val ciphertextB64Raw = _this[0]
    val keyHexRaw = _this[1]
    val contextInfoRaw = _this[2]
    // The IV arrives fourth; decrypt takes it second, before the key and the context.
    val iv = _this[3] as String
    val contextInfo = contextInfoRaw as String
    val keyHex = keyHexRaw as String
    val ciphertextB64 = ciphertextB64Raw as String
    // Checked before decoding; 4,000,000 base64 characters decode to at most 3,000,000 bytes.
    if (ciphertextB64.length > 4_000_000) throw IllegalArgumentException("Invalid crypto input")
    // Flag 0 is DEFAULT; malformed base64 throws IllegalArgumentException.
    val ciphertext: ByteArray = Base64.decode(ciphertextB64, 0)
    return AccountCrypto.decrypt(ciphertext, iv, keyHex, contextInfo)
  }
}
