/*
 * Loads libsodium once, on first use, and fails if initialization fails.
 */
package app.dalderen.accountcrypto

import com.sun.jna.Native

internal object ArchiveSodium {
  val api: ArchiveSodiumApi by lazy {
    Native.load("sodium", ArchiveSodiumApi::class.java).also { api ->
      check(api.sodium_init() >= 0)
    }
  }
}
