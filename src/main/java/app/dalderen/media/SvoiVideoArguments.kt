/*
 * Turns an untyped options map into typed video compression settings and rejects any value outside
 * fixed ranges. parse requires exactly eight keys, checks round and duration, passes the byte
 * limits to SvoiVideoPlan.validateByteLimits, then reads the edges and bitrates. Each check here
 * throws IllegalArgumentException with the same user-facing message.
 */
package app.dalderen.media

import kotlin.math.abs
import kotlin.math.floor

/** Validated video compression settings. */
data class SvoiVideoArguments(
  val edge: Int,
  val shortEdge: Int,
  val bitrate: Int,
  val audioBitrate: Int,
  val duration: Double,
  val round: Boolean,
  val inputMaxBytes: Long,
  val outputMaxBytes: Long,
) {
  companion object {
    fun parse(options: Map<String, Any?>): SvoiVideoArguments {
      val keys =
        setOf(
          "edge",
          "shortEdge",
          "bitrate",
          "audioBitrate",
          "duration",
          "round",
          "inputMaxBytes",
          "outputMaxBytes",
        )
      // Set equality rejects both missing and extra keys. A key holding null passes this check but
      // fails the typed reads.
      require(options.keys == keys) { "Настройки сжатия некорректны. Файл не отправлен." }
      // A number or a string stored under round fails this cast.
      val round = options["round"] as? Boolean ?: throw IllegalArgumentException("Настройки сжатия некорректны. Файл не отправлен.")
      val duration = number(options, "duration") ?: throw IllegalArgumentException("Настройки сжатия некорректны. Файл не отправлен.")
      require(duration in 0.1..60.0) { "Настройки сжатия некорректны. Файл не отправлен." }
      val input = integer(options, "inputMaxBytes", 1, 104_857_600L)
      val output = integer(options, "outputMaxBytes", 1, 104_857_600L)
      // The byte limits are checked before the edge and bitrate values are read, so a bad limit is
      // reported first.
      SvoiVideoPlan.validateByteLimits(round, input, output)
      return SvoiVideoArguments(
        edge = integer(options, "edge", 64, 1920).toInt(),
        shortEdge = integer(options, "shortEdge", 64, 1920).toInt(),
        bitrate = integer(options, "bitrate", 64_000, 5_000_000).toInt(),
        audioBitrate = integer(options, "audioBitrate", 16_000, 192_000).toInt(),
        duration = duration,
        round = round,
        inputMaxBytes = input,
        outputMaxBytes = output,
      )
    }

    private fun number(options: Map<String, Any?>, key: String): Double? {
      val value = (options[key] as? Number)?.toDouble()
      // Infinities fail this test, and so does NaN, because comparing NaN always yields false.
      return value?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    private fun integer(options: Map<String, Any?>, key: String, min: Long, max: Long): Long {
      val value = number(options, key) ?: throw IllegalArgumentException("Настройки сжатия некорректны. Файл не отправлен.")
      // 1500.0 passes for edge, but 1500.5 fails the floor check.
      require(value == floor(value) && value >= min && value <= max) {
        "Настройки сжатия некорректны. Файл не отправлен."
      }
      return value.toLong()
    }
  }
}
