/*
 * Validates the six producer options passed in from the bridge and pins each profile to its fixed
 * edges.
 */
package app.dalderen.media

import kotlin.math.abs
import kotlin.math.floor

data class GlimMediaV2ProducerOptions(
  val name:String,
  val profile:String,
  val maxEdge:Int,
  val maxShortEdge:Int,
  val videoBitrate:Int,
  val audioBitrate:Int,
) {
  /**
   * Carries the same six keys parse requires, so its output parses back to an equal value.
   */
  fun bridge():Map<String,Any?> =
    mapOf("name" to name,"profile" to profile,"maxEdge" to maxEdge,"maxShortEdge" to maxShortEdge,"videoBitrate" to videoBitrate,"audioBitrate" to audioBitrate)

  companion object {
    fun parse(raw:Map<String,Any?>):GlimMediaV2ProducerOptions {
      val keys=setOf("name","profile","maxEdge","maxShortEdge","videoBitrate","audioBitrate")
      // Exactly these keys must be present: a missing or extra key is refused.
      require(raw.keys == keys) { "media-v2-policy" }
      val profile=raw["profile"] as? String ?: throw IllegalArgumentException("media-v2-policy")
      require(profile in setOf("480p","720p","1080p")) { "media-v2-policy" }
      val name=(raw["name"] as? String)?.trim().orEmpty()
      // The name is trimmed first, then must be 1 to 180 characters with no control characters or
      // path separators.
      require(name.isNotEmpty() && name.length<=180 && name.none { it < ' ' || it=='/' || it=='\\' }) { "media-v2-name" }
      // Accepts only finite whole numbers within [min, max].
      fun integer(key:String,min:Int,max:Int):Int {
        val value=(raw[key] as? Number)?.toDouble()
        // NaN and infinities fail the magnitude test, and fractions fail the floor test.
        require(value!=null && abs(value)<=Double.MAX_VALUE && value==floor(value) && value in min.toDouble()..max.toDouble()) { "media-v2-policy" }
        return value.toInt()
      }
      val options=GlimMediaV2ProducerOptions(name,profile,integer("maxEdge",64,1920),integer("maxShortEdge",64,1080),integer("videoBitrate",64_000,5_000_000),integer("audioBitrate",16_000,192_000))
      val expected=when(profile){"480p"->854 to 480;"720p"->1280 to 720;else->1920 to 1080}
      // For 720p the edges must be exactly 1280 and 720.
      require(options.maxEdge==expected.first && options.maxShortEdge==expected.second) { "media-v2-policy" }
      return options
    }
  }
}
