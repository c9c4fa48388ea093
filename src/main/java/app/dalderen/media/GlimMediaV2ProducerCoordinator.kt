package app.dalderen.media

/** Every pending ordinal must lie in [0, cursor); the result is one below the chosen pending ordinal, or below the cursor. */
internal fun mediaV2ContiguousAcknowledgedThrough(cursor:Int, unacknowledged:Set<Int>):Int {
  require(cursor>=0 && unacknowledged.all { it in 0 until cursor }) { "media-v2-ack-prefix" }
  // With cursor 5 and nothing pending this returns 4; with pending {2} it returns 1. Cursor 0 and
  // nothing pending gives -1.
  return (unacknowledged.lastOrNull() ?: cursor)-1
}

/** Every pending ordinal must lie in [0, cursor); retrying resumes at a pending ordinal, or at the cursor when none is pending. */
internal fun mediaV2RetryCursorAfterRelease(cursor:Int, unacknowledged:Set<Int>):Int {
  require(cursor>=0 && unacknowledged.all { it in 0 until cursor }) { "media-v2-retry-cursor" }
  return unacknowledged.lastOrNull() ?: cursor
}

private fun ByteArray.toHex():String {
  val hex="0123456789abcdef"
  // Masking with 0xff stops negative bytes from sign-extending, so each byte gives two lowercase
  // digits: -1 becomes "ff".
  val out=StringBuilder(size*2); for (byte in this) { val value=byte.toInt() and 0xff; out.append(hex[value shr 4]).append(hex[value and 0xf]) }
  return out.toString()
}
