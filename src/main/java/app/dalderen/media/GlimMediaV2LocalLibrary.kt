package app.dalderen.media

/**
 * Lowercase hex, two characters per byte: byte 0xA5 gives "a5".
 */
private fun ByteArray.toHexLocal(): String =
    buildString(size * 2) { this@toHexLocal.forEach { byte -> append("0123456789abcdef"[(byte.toInt() shr 4) and 15]); append("0123456789abcdef"[byte.toInt() and 15]) } }
