/*
 * Packs a share id and one or two encrypted parts from JSON into one binary frame, and rejects any
 * input that does not have exactly the expected shape. encode writes an 8-byte header and the
 * 16-byte id. For each part it then writes a 4-byte index, a 24-byte nonce, a 4-byte ciphertext
 * length and the ciphertext bytes. Every hex field goes through encodeHex, which checks it and
 * converts it.
 */
package app.dalderen.accountcrypto

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.json.JSONArray
import org.json.JSONObject

object GlimSharePartBinary {
    private fun encodeHex(value: Any?, length: Int? = null): ByteArray {
        val hex = value as? String
        // Only lowercase, even-length hex is accepted. When a length is given it counts hex
        // characters, so 32 gives 16 bytes and 48 gives 24.
        require(hex != null && hex.isNotEmpty() && hex.length % 2 == 0 && hex.length <= 710_000 && (length == null || hex.length == length) && hex.matches(Regex("[a-f0-9]+")))
        // Each output byte comes from two digits, high nibble first, so "a1" becomes 161. The
        // regex above ensures digit() never returns -1.
        return ByteArray(hex.length / 2) { index -> ((Character.digit(hex[index * 2], 16) shl 4) or Character.digit(hex[index * 2 + 1], 16)).toByte() }
    }

    fun encode(id: String, parts: JSONArray): ByteArray {
        require(parts.length() in 1..2)
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            // Header: "GLMP" magic, version 1, part count
            data.write(byteArrayOf('G'.code.toByte(), 'L'.code.toByte(), 'M'.code.toByte(), 'P'.code.toByte(), 1, 0, parts.length().toByte(), 0))
            data.write(encodeHex(id, 32))
            val seen = LinkedHashSet<Long>()
            for (index in 0 until parts.length()) {
                val part: JSONObject = parts.getJSONObject(index)
                require(part.keys().asSequence().toSet() == setOf("part", "nonce", "ciphertext"))
                val value = part.get("part") as? Number
                // The index must be a whole number from 0 to 4294967295. seen.add rejects an index
                // that repeats within the same frame.
                require(value != null && value.toDouble() in 0.0..4_294_967_295.0 && value.toDouble() == value.toLong().toDouble() && seen.add(value.toLong()))
                val nonce = encodeHex(part.get("nonce"), 48)
                val ciphertext = encodeHex(part.get("ciphertext"))
                require(ciphertext.size >= 16)
                // toInt wraps values above Int.MAX_VALUE, but the bytes written are the same. For
                // example, 4294967295 becomes -1 and is written as FF FF FF FF.
                data.writeInt(value.toInt())
                data.write(nonce)
                data.writeInt(ciphertext.size)
                data.write(ciphertext)
            }
        }
        // The size limit is checked only after the whole frame has been built.
        return output.toByteArray().also { require(it.size <= 720_000) }
    }
}
