/*
 * Binds libsodium functions through JNA, so each method name must match its native symbol.
 * LocalSodium loads this interface and checks that the three size functions report 32, 24 and 16
 * bytes.
 */
package app.dalderen.accountcrypto

import com.sun.jna.Library
import com.sun.jna.NativeLong

internal interface LocalSodiumApi : Library {
  fun sodium_init(): Int
  fun randombytes_buf(buffer: ByteArray, size: NativeLong)
  /**
   * crypto_box pairs a peer public key with the caller's secret key. clear and ciphertext differ
   * in length by the 16-byte tag.
   */
  fun crypto_box_easy(
    ciphertext: ByteArray,
    clear: ByteArray,
    length: Long,
    nonce: ByteArray,
    peer: ByteArray,
    secret: ByteArray,
  ): Int
  fun crypto_box_open_easy(
    clear: ByteArray,
    ciphertext: ByteArray,
    length: Long,
    nonce: ByteArray,
    peer: ByteArray,
    secret: ByteArray,
  ): Int

  fun crypto_secretbox_easy(
    ciphertext: ByteArray,
    clear: ByteArray,
    length: Long,
    nonce: ByteArray,
    key: ByteArray,
  ): Int
  fun crypto_secretbox_open_easy(
    clear: ByteArray,
    ciphertext: ByteArray,
    length: Long,
    nonce: ByteArray,
    key: ByteArray,
  ): Int

  fun crypto_secretbox_keybytes(): NativeLong
  fun crypto_secretbox_noncebytes(): NativeLong
  fun crypto_secretbox_macbytes(): NativeLong
}
