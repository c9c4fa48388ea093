/*
 * Answers yes/no questions about raw bytes: whether a header opens with an MP4 ftyp box of a
 * listed major brand, whether codec-specific data opens with an AAC-LC audio config, and whether
 * it holds an H.264 SPS with an accepted profile and level. Short or null input returns false
 * instead of throwing.
 */
package app.dalderen.media

/** Structural checks for MP4 headers, H.264 SPS data and AAC-LC codec-specific data. */
object SvoiChatVideoFormat {
    fun mp4(header: ByteArray): Boolean {
        if (header.size < 16) return false
        // Reads the first four bytes as a big-endian box size; the box must be at least 16 bytes
        // and fit inside the header.
        val size = (0..3).fold(0L) { value, index -> (value shl 8) + (header[index].toInt() and 0xff) }
        if (size < 16 || size > header.size || String(header, 4, 4, Charsets.US_ASCII) != "ftyp") return false
        val major = String(header, 8, 4, Charsets.US_ASCII)
        return major in setOf("isom", "iso2", "iso3", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1", "M4V ")
    }

    /**
     * The top five bits of the first byte hold the audio object type, so a first byte of 0x12
     * gives 0x12 ushr 3 = 2, which is AAC-LC.
     */
    fun aacLc(csd: ByteArray?): Boolean =
        csd != null && csd.size >= 2 && (csd[0].toInt() and 0xff) ushr 3 == 2

    fun avc(csd: ByteArray?): Boolean {
        if (csd == null) return false
        // Only the first 64 bytes are searched, and the size - 6 bound keeps the three-byte
        // start-code test in range.
        val limit = minOf(csd.size - 6, 64)
        for (index in 0 until limit) {
            val start = when {
                csd[index].toInt() == 0 && csd[index + 1].toInt() == 0 && csd[index + 2].toInt() == 1 -> index + 3
                index + 7 < csd.size && csd[index].toInt() == 0 && csd[index + 1].toInt() == 0 &&
                    csd[index + 2].toInt() == 0 && csd[index + 3].toInt() == 1 -> index + 4
                else -> continue
            }
            if (start + 3 >= csd.size || csd[start].toInt() and 0x1f != 7) continue
            val profile = csd[start + 1].toInt() and 0xff
            // Profile 66, 77 or 100 is Baseline, Main or High; level 10..41 covers levels 1.0 to
            // 4.1. Only the first SPS found is judged.
            return (profile == 66 || profile == 77 || profile == 100) &&
                csd[start + 3].toInt() and 0xff in 10..41
        }
        return false
    }
}
