/*
 * Encrypts a UTF-8 string with libsodium's secretbox under a 32-byte hex key, returning JSON that
 * holds a hex nonce and hex ciphertext, and decrypts that JSON back. Both directions size-check
 * the input with byteCount, decode hex with bytes, call the native engine, and then zero every
 * byte array in a finally block. The active callback runs between steps and every 65536 loop
 * iterations. Anything it throws stops the work, and the zeroing still runs.
 */
package app.dalderen.accountcrypto

import com.sun.jna.NativeLong
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * engine is called on each operation, so the native library loads on first use rather than when
 * the object is built.
 */
internal class LocalSecretBox(
  private val engine: () -> LocalSodiumApi = { LocalSodium.api },
) {
  fun decrypt(raw: String, keyHex: String, active: () -> Unit = {}): String {
    byteCount(raw, MAX_RAW_CHARS, active)
    active()
    val value = JSONObject(raw)
    val nonce = value.opt("nonce")
    val ciphertext = value.opt("ciphertext")
    // A 48-char nonce is 24 bytes. Ciphertext needs at least 32 hex chars, the 16-byte tag of an
    // empty message, and at most the tag plus MAX_CLEAR_BYTES. Odd lengths pass here, but bytes
    // rejects them.
    if (nonce !is String || ciphertext !is String ||
      nonce.length != 48 ||
      ciphertext.length !in 32..(MAX_CLEAR_BYTES + 16) * 2
    ) throw IllegalArgumentException("Invalid local crypto input")
    val key = bytes(keyHex, 32)
    // These are nullable and declared outside try so the finally block can zero whichever arrays
    // existed when a failure happened.
    var nonceBytes: ByteArray? = null; var input: ByteArray? = null; var output: ByteArray? = null
    try {
      nonceBytes = bytes(nonce, 24, active); input = bytes(ciphertext, null, active)
      // The plaintext is the ciphertext minus the 16-byte tag, and the length check above keeps
      // this at zero or more.
      active(); output = ByteArray(input.size - 16)
      if (engine().crypto_secretbox_open_easy(
          output,
          input,
          input.size.toLong(),
          nonceBytes,
          key,
        ) != 0
      ) throw IllegalStateException("Local history authentication failed")
      active()
      // REPORT makes invalid UTF-8 throw instead of being replaced with substitute characters.
      return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(output)).toString().also { active() }
    } finally {
      key.fill(0); nonceBytes?.fill(0); input?.fill(0)
      output?.fill(0)
    }
  }

  fun encrypt(
    clearJson: String,
    keyHex: String,
    active: () -> Unit = {},
  ): String {
    byteCount(clearJson, MAX_CLEAR_BYTES, active)
    active()
    val key = bytes(keyHex, 32)
    // A fresh random 24-byte nonce is drawn on each call, so encrypting the same text twice gives
    // different output.
    val nonce = ByteArray(24); var clear: ByteArray? = null; var output: ByteArray? = null
    try {
      val nativeEngine = engine()
      active()
      nativeEngine.randombytes_buf(nonce, NativeLong(nonce.size.toLong())); active()
      clear = clearJson.toByteArray(StandardCharsets.UTF_8)
      output = ByteArray(clear.size + 16)
      if (nativeEngine.crypto_secretbox_easy(
          output,
          clear,
          clear.size.toLong(),
          nonce,
          key,
        ) != 0
      ) throw IllegalStateException("Local crypto unavailable")
      active()
      // hex emits only 0-9 and a-f, so this template needs no JSON escaping.
      return """{"nonce":"${hex(nonce, active)}","ciphertext":"${hex(output, active)}"}"""
    } finally {
      key.fill(0); nonce.fill(0); clear?.fill(0)
      output?.fill(0)
    }
  }

  companion object {
    const val MAX_RAW_CHARS = 128 * 1024 * 1024
    /**
     * (MAX_CLEAR_BYTES + 16) * 2 + 128 equals MAX_RAW_CHARS: 67_108_800 * 2 = 134_217_600. That
     * leaves 128 chars for the nonce and JSON wrapper, which use 76.
     */
    const val MAX_CLEAR_BYTES = 67_108_784
    private val alphabet = "0123456789abcdef".toCharArray()

    /** Counts the UTF-8 size of [value], rejecting unpaired surrogates. */
    fun byteCount(
      value: String,
      max: Int,
      active: () -> Unit = {},
    ): Int {
      var count = 0
      // Every char adds at least one byte, so a string longer than max chars can never fit and is
      // rejected before scanning.
      if (value.length > max) throw IllegalArgumentException("Local crypto input too large")
      var at = 0
      while (at < value.length) {
        if (at % 65536 == 0) active()
        val character = value[at]
        // For example, 'A' adds 1, 'é' (U+00E9) adds 2 and '€' (U+20AC) adds 3.
        val added = when {
          character.code < 0x80 -> 1
          character.code < 0x800 -> 2
          // A high surrogate must be followed by a low one. The pair counts as 4 bytes, and at
          // moves past both chars.
          character in '\uD800'..'\uDBFF' -> {
            at++
            if (at < value.length && value[at] in '\uDC00'..'\uDFFF') 4
            else throw IllegalArgumentException("Invalid local crypto input")
          }
          character in '\uDC00'..'\uDFFF' -> throw IllegalArgumentException("Invalid local crypto input")
          else -> 3
        }
        count += added
        if (count > max) throw IllegalArgumentException("Local crypto input too large")
        at++
      }
      return count
    }

    private fun bytes(
      value: String,
      count: Int? = null,
      active: () -> Unit = {},
    ): ByteArray {
      // count is the required byte length, and null accepts any even length. Only lowercase hex
      // passes, because digit rejects 'A'-'F'.
      if (value.length % 2 != 0 || count != null && value.length != count * 2) {
        throw IllegalArgumentException("Invalid local crypto input")
      }
      val output = ByteArray(value.length / 2)
      try {
        for (at in output.indices) {
          if (at % 65536 == 0) active()
          // For example, "3f" gives (3 shl 4) or 15 = 63.
          output[at] = ((digit(value[at * 2]) shl 4) or digit(value[at * 2 + 1])).toByte()
        }
        return output
      } catch (failure: Throwable) {
        // A partly decoded key is zeroed before the failure is rethrown.
        output.fill(0)
        throw failure
      }
    }

    private fun digit(character: Char): Int = when (character) {
      in '0'..'9' -> character - '0'
      in 'a'..'f' -> character - 'a' + 10
      else -> throw IllegalArgumentException("Invalid local crypto input")
    }

    private fun hex(value: ByteArray, active: () -> Unit = {}): String {
      val output = CharArray(value.size * 2)
      for ((at, byte) in value.withIndex()) {
        if (at % 65536 == 0) active()
        // This parses as (byte and 0xff) ushr 4. For byte -1 that is 255 ushr 4 = 15, which gives
        // 'f'.
        output[at * 2] = alphabet[byte.toInt() and 0xff ushr 4]
        output[at * 2 + 1] = alphabet[byte.toInt() and 0x0f]
      }
      return String(output)
    }
  }
}
