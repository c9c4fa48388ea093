package app.dalderen.accountcrypto

import com.sun.jna.Native

/** Initializes libsodium exactly once without letting a failed load poison retries. */
internal object LocalSodium {
  private val apiDelegate = lazy {
    val api = Native.load("sodium", LocalSodiumApi::class.java)
    // Confirms the 32-byte key, 24-byte nonce and 16-byte MAC sizes that the box classes hardcode.
    if (api.sodium_init() < 0 || api.crypto_secretbox_keybytes().toLong() != 32L ||
      api.crypto_secretbox_noncebytes().toLong() != 24L ||
      api.crypto_secretbox_macbytes().toLong() != 16L
    ) throw IllegalStateException("Local crypto unavailable")
    api
  }
  val api: LocalSodiumApi by apiDelegate
}
