/*
 * Declares the native libsodium calls used here, loaded through JNA: sodium_memcmp for comparison,
 * XSalsa20 stream functions for keystream or XOR from a given block counter, and incremental
 * one-time authentication through init, update and final on a state buffer sized by statebytes.
 */
package app.dalderen.accountcrypto

import com.sun.jna.Library
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

// JNA binding for the libsodium functions used by the history archive.
interface ArchiveSodiumApi : Library {
  fun sodium_init(): Int
  fun sodium_memcmp(left: Pointer, right: ByteArray, length: NativeLong): Int
  fun crypto_stream_xsalsa20_xor_ic(
    output: Pointer,
    input: Pointer,
    length: Long,
    nonce: ByteArray,
    initialCounter: Long,
    key: ByteArray,
  ): Int

  fun crypto_stream_xsalsa20(
    output: Pointer,
    length: Long,
    nonce: ByteArray,
    key: ByteArray,
  ): Int

  fun crypto_onetimeauth_final(state: Pointer, output: Pointer): Int
  fun crypto_onetimeauth_init(state: Pointer, key: Pointer): Int
  fun crypto_onetimeauth_statebytes(): NativeLong
  fun crypto_onetimeauth_update(state: Pointer, input: Pointer, length: Long): Int
}
