/*
 * Uses the same JSON wire format and checks as LocalSecretBox, but with libsodium's public-key
 * crypto_box, which takes a 32-byte peer key and a 32-byte secret key in hex. Input is
 * size-checked with LocalSecretBox.byteCount, decoded by local hex helpers and passed to the
 * native engine. Every byte array is zeroed in finally. Decrypt also rejects any JSON object that
 * has keys besides nonce and ciphertext.
 */
package app.dalderen.accountcrypto

import com.sun.jna.NativeLong
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONObject

internal class MediaWireBox(private val engine: () -> LocalSodiumApi = { LocalSodium.api }) {
  fun decrypt(
    raw: String,
    peerHex: String,
    secretHex: String,
    active: () -> Unit = {},
  ): String {
    // raw is measured in UTF-8 bytes against MAX_BOX. The returned count is unused, but the call
    // still rejects unpaired surrogates.
    LocalSecretBox.byteCount(raw, MAX_BOX, active); active()
    val value = JSONObject(raw)
    val nonce = value.opt("nonce")
    val ciphertext = value.opt("ciphertext")
    // length() != 2 rejects an object with extra fields, even when nonce and ciphertext are valid.
    if (value.length() != 2 || nonce !is String || ciphertext !is String || nonce.length != 48 ||
      ciphertext.length !in 32..(MAX_CLEAR + 16) * 2
    ) throw IllegalArgumentException("Invalid local crypto input")
    // peer is decoded before try, and the finally still zeroes it if decoding secret or the nonce
    // fails.
    val peer = bytes(peerHex, 32, active); var secret: ByteArray? = null; var nonceBytes: ByteArray? = null
    var input: ByteArray? = null; var output: ByteArray? = null
    try {
      secret = bytes(secretHex, 32, active); nonceBytes = bytes(nonce, 24, active)
      // The minimum of 32 hex chars gives a 16-byte input, so output is at worst empty.
      input = bytes(ciphertext, null, active); output = ByteArray(input.size - 16)
      active()
      if (engine().crypto_box_open_easy(
          output,
          input,
          input.size.toLong(),
          nonceBytes,
          peer,
          secret,
        ) != 0
      ) throw IllegalStateException("Local history authentication failed")
      active()
      return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(output)).toString().also { active() }
    } finally {
      peer.fill(0)
      secret?.fill(0)
      nonceBytes?.fill(0)
      input?.fill(0)
      output?.fill(0)
    }
  }

  fun encrypt(
    raw: String,
    peerHex: String,
    secretHex: String,
    active: () -> Unit = {},
  ): String {
    LocalSecretBox.byteCount(raw, MAX_CLEAR, active); active()
    val peer = bytes(peerHex, 32, active); val nonce = ByteArray(24)
    var secret: ByteArray? = null; var clear: ByteArray? = null; var output: ByteArray? = null
    try {
      secret = bytes(secretHex, 32, active)
      val nativeEngine = engine()
      // A single engine instance serves both the nonce draw and the encryption call.
      active(); nativeEngine.randombytes_buf(nonce, NativeLong(nonce.size.toLong())); active()
      clear = raw.toByteArray(StandardCharsets.UTF_8); output = ByteArray(clear.size + 16)
      if (nativeEngine.crypto_box_easy(
          output,
          clear,
          clear.size.toLong(),
          nonce,
          peer,
          secret,
        ) != 0
      ) throw IllegalArgumentException("Invalid local crypto input")
      active()
      return """{"nonce":"${hex(nonce, active)}","ciphertext":"${hex(output, active)}"}"""
    } finally {
      peer.fill(0)
      secret?.fill(0)
      nonce.fill(0)
      clear?.fill(0)
      output?.fill(0)
    }
  }

  companion object {
    const val MAX_CLEAR = 3_750_000
    /**
     * (MAX_CLEAR + 16) * 2 + 128 = MAX_BOX, that is, 7_500_032 hex chars of ciphertext plus 128
     * for the nonce and JSON wrapper.
     */
    const val MAX_BOX = 7_500_160
    private val alphabet = "0123456789abcdef".toCharArray()

    /**
     * size is the required byte count, or null for any even length. Only lowercase digits pass,
     * and a partial result is zeroed on failure.
     */
    private fun bytes(value: String, size: Int? = null, active: () -> Unit): ByteArray {
      if (value.length % 2 != 0 || size != null && value.length != size * 2) {
        throw IllegalArgumentException("Invalid local crypto input")
      }
      val output = ByteArray(value.length / 2)
      try {
        for (at in output.indices) {
          if (at % 65536 == 0) active()
          output[at] = ((digit(value[at * 2]) shl 4) or digit(value[at * 2 + 1])).toByte()
        }
        return output
      } catch (failure: Throwable) {
        output.fill(0); throw failure
      }
    }

    private fun digit(character: Char): Int = when (character) {
      in '0'..'9' -> character - '0'
      in 'a'..'f' -> character - 'a' + 10
      else -> throw IllegalArgumentException("Invalid local crypto input")
    }

    private fun hex(value: ByteArray, active: () -> Unit): String {
      val output = CharArray(value.size * 2)
      for ((at, byte) in value.withIndex()) {
        if (at % 65536 == 0) active()
        // (byte and 0xff) ushr 4 picks the high nibble, so byte 0xa5 gives 'a' and then '5'.
        output[at * 2] = alphabet[byte.toInt() and 0xff ushr 4]
        output[at * 2 + 1] = alphabet[byte.toInt() and 0x0f]
      }
      return String(output)
    }
  }
}
