/*
 * Turns an untyped options map into validated chat-video compression settings. Any failed check
 * throws IllegalArgumentException with a user-facing message, so the whole map is rejected and no
 * partial result is built.
 */
package app.dalderen.media

import kotlin.math.floor

/** Chat-video compression settings parsed from an options map. */
data class SvoiChatVideoArguments(
    val edge: Int,
    val shortEdge: Int,
    val bitrate: Int,
    val audioBitrate: Int,
    val frameRate: Int,
    val inputMaxBytes: Long,
    val outputMaxBytes: Long
) {
    companion object {
        fun parse(options: Map<String, Any?>): SvoiChatVideoArguments {
            val keys = arrayOf(
                "edge",
                "shortEdge",
                "bitrate",
                "audioBitrate",
                "frameRate",
                "inputMaxBytes",
                "outputMaxBytes"
            )
            // The key set must match exactly, so a missing or extra key fails; a key present with
            // a null value passes here and then fails inside integer.
            require(options.keys == keys.toSet()) {
                "Настройки сжатия некорректны. Файл не отправлен."
            }

            // Accepts only finite whole numbers within [min, max].
            fun integer(name: String, min: Long, max: Long): Long {
                val number = options[name] as? Number
                val value = number?.toDouble()
                // Going through Double lets Int, Long and Double inputs share one check: 1920.0
                // passes, 1920.5 fails the floor test, and NaN or infinity fail isFinite.
                require(value != null && value.isFinite() && value == floor(value) && value >= min && value <= max) {
                    "Настройки сжатия некорректны. Файл не отправлен."
                }
                return value.toLong()
            }

            // frameRate has the range 24..24, so only 24 is accepted; inputMaxBytes can reach
            // 2_147_483_648, one past Int.MAX_VALUE, so it stays Long while the other fields fit
            // Int.
            return SvoiChatVideoArguments(
                edge = integer("edge", 64L, 1920L).toInt(),
                shortEdge = integer("shortEdge", 64L, 1080L).toInt(),
                bitrate = integer("bitrate", 64_000L, 5_000_000L).toInt(),
                audioBitrate = integer("audioBitrate", 16_000L, 192_000L).toInt(),
                frameRate = integer("frameRate", 24L, 24L).toInt(),
                inputMaxBytes = integer("inputMaxBytes", 1L, 2_147_483_648L),
                outputMaxBytes = integer("outputMaxBytes", 1L, 104_857_600L)
            )
        }
    }
}
