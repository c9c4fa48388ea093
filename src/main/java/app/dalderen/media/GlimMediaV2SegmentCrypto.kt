package app.dalderen.media

internal fun ByteArray.toHex(): String =
  buildString(size * 2) {
    for (byte in this@toHex) {
      // Masking with 0xff undoes sign extension, so byte -1 becomes "ff".
      append("0123456789abcdef"[byte.toInt() and 0xff ushr 4])
      append("0123456789abcdef"[byte.toInt() and 0x0f])
    }
  }
