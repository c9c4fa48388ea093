/*
 * Checks share-media settings, asset presets and client-reported media metadata, and turns them
 * into upload encoding choices. select validates the settings and asset JSON and returns the photo
 * or video preset picked by the settings. That preset is the policy object that chatVideoPlan and
 * imageOptions read. chatVideoPlan derives a capped video bitrate and decides whether re-encoding
 * is needed. Invalid input fails through require or through the JSONObject getters rather than
 * through a return value.
 */
package app.dalderen.accountcrypto

import kotlin.math.ceil
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

internal object GlimShareMediaPolicy {
    /**
     * compress says whether the clip must be re-encoded; options carries the limits and bitrates
     * for that encode.
     */
    data class ChatVideoPlan(
        val compress: Boolean,
        val options: Map<String, Any?>
    )

    fun chatVideoPlan(
        policy: JSONObject,
        mime: String,
        bytes: Long,
        info: Map<String, Any?>
    ): ChatVideoPlan {
        val video = policy.getJSONObject("video")
        require(
            policy.getString("mode") == "required" &&
                video.isNull("maxDurationSeconds") &&
                video.getInt("frameRate") == 24 &&
                video.getString("mime").contains("video/mp4")
        )
        require(bytes in 1..policy.getLong("maxInputBytes"))
        /**
         * Missing, non-numeric, non-finite, zero and negative values all come back as null, so bad
         * metadata is treated like absent metadata.
         */
        fun measured(key: String): Double? =
            (info[key] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 }
        val width = requireNotNull(measured("width"))
        val height = requireNotNull(measured("height"))
        val duration = requireNotNull(measured("duration"))
        require(width == floor(width) && height == floor(height) && width * height <= video.getLong("maxPixels"))
        val hasAudio = requireNotNull(info["hasAudio"] as? Boolean) { "Invalid audio metadata" }
        val compatibleMp4 = requireNotNull(info["compatibleMp4"] as? Boolean) { "Invalid container metadata" }
        /**
         * With maxOutputBytes of 104857600, a 60 s clip and 128000 bps audio, the limit below is
         * floor(788529152 / 60) - 128000 = 13014152.
         */
        val audio = video.getInt("audioBitsPerSecond")
        // Video bitrate that keeps 94% of the output size limit over the clip duration, minus audio.
        val outputLimit = floor(8 * (policy.getLong("maxOutputBytes") * 0.94) / duration) -
            if (hasAudio) audio else 0
        /**
         * The source bitrate only caps the target when the container is compatible and reports at
         * least 64 kbps; it is rounded up.
         */
        val inputBitrate = measured("videoBitsPerSecond")
            ?.takeIf { compatibleMp4 && it >= 64_000 }
            ?.let(::ceil)

        val edge = video.getInt("maxEdge")
        val shortEdge = if (video.has("maxShortEdge")) {
            video.getInt("maxShortEdge")
        } else {
            edge
        }
        /**
         * Scale never exceeds 1, so a clip is shrunk to fit both edge limits but never enlarged.
         */
        val scale = minOf(
            1.0,
            edge / maxOf(width, height),
            shortEdge / minOf(width, height)
        )
        /**
         * Dimensions are floored to even numbers of at least 2, so a 1001x501 clip at scale 1
         * targets 1000x500.
         */
        val targetWidth = maxOf(2.0, floor(width * scale / 2) * 2)
        val targetHeight = maxOf(2.0, floor(height * scale / 2) * 2)
        /**
         * Targets fitting within 854x480 in either orientation are capped at 900 kbps.
         */
        val quality900 = maxOf(targetWidth, targetHeight) <= 854 &&
            minOf(targetWidth, targetHeight) <= 480
        val qualityCeiling = if (quality900) 900_000 else video.getInt("videoBitsPerSecond")
        /**
         * The chosen bitrate is the smallest of the preset rate, the size-derived limit, the
         * source rate and the quality ceiling.
         */
        val videoBitrate = minOf(
            video.getInt("videoBitsPerSecond").toDouble(),
            outputLimit,
            inputBitrate ?: Double.POSITIVE_INFINITY,
            qualityCeiling.toDouble()
        )
        require(videoBitrate >= 64_000) { "Максимальный размер одного видео — 100 МБ." }
        /**
         * A missing frame rate or bitrate counts as infinite and forces compression, as do a
         * resize and an oversized or non-MP4 input.
         */
        val compress = mime != "video/mp4" ||
            !compatibleMp4 ||
            bytes > policy.getLong("maxOutputBytes") ||
            targetWidth != width ||
            targetHeight != height ||
            (measured("frameRate") ?: Double.POSITIVE_INFINITY) > 24 ||
            (measured("videoBitsPerSecond") ?: Double.POSITIVE_INFINITY) > videoBitrate ||
            (hasAudio && (measured("audioBitsPerSecond") ?: Double.POSITIVE_INFINITY) > audio)
        return ChatVideoPlan(
            compress = compress,
            options = mapOf(
                "edge" to edge,
                "shortEdge" to shortEdge,
                "bitrate" to videoBitrate.toInt(),
                "audioBitrate" to audio,
                "frameRate" to 24,
                "inputMaxBytes" to policy.get("maxInputBytes"),
                "outputMaxBytes" to policy.get("maxOutputBytes")
            )
        )
    }

    fun imageOptions(policy: JSONObject, mime: String): Map<String, Any?> {
        val image = policy.getJSONObject("image")
        require(image.getString("mime") == "image/jpeg")
        return mapOf(
            "mime" to mime,
            "maxEdge" to image.get("maxEdge"),
            "maxPixels" to image.get("maxPixels"),
            "quality" to image.get("quality"),
            "inputMaxBytes" to policy.get("maxInputBytes"),
            "outputMaxBytes" to policy.get("maxOutputBytes")
        )
    }

    /**
     * args must hold exactly "v", or "v" and "originals", with v the integer 1. At most 10 ids are
     * accepted, and each must be 32 lowercase hex characters and match an image or video
     * descriptor. A duplicate fails because add returns false, and the linked set keeps input
     * order.
     */
    fun originalIds(args: JSONObject, descriptors: JSONArray): Set<String> {
        require(
            setOf(setOf("v"), setOf("v", "originals")).contains(args.keys().asSequence().toSet()) &&
                args.opt("v") is Int && args.getInt("v") == 1
        )
        if (!args.has("originals")) return emptySet()
        val originals = args.opt("originals") as? JSONArray
        require(originals != null && originals.length() <= 10)
        val ids = linkedSetOf<String>()
        for (index in 0 until originals.length()) {
            val id = originals.opt(index) as? String
            require(id != null && id.matches(Regex("^[a-f0-9]{32}$")) && ids.add(id))
            require(
                (0 until descriptors.length()).any { descriptorIndex ->
                    val descriptor = descriptors.getJSONObject(descriptorIndex)
                    descriptor.optString("id") == id &&
                        setOf("image", "video").contains(descriptor.optString("kind"))
                }
            )
        }
        return ids.toSet()
    }

    fun preparedName(name: String, kind: String): String {
        require(kind == "image" || kind == "video")
        // Strips the last extension and keeps at most 176 UTF-16 units, dropping a trailing high
        // surrogate so the cut never splits a pair. ".mov" becomes "file.mp4", and "a.b.mov"
        // becomes "a.b.mp4".
        val cleaned = name.replace(Regex("\\.[^.]+$"), "").take(176)
            .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
            .ifEmpty { "file" }
        return cleaned + if (kind == "image") ".jpg" else ".mp4"
    }

    /**
     * Plain files and GIF or AVIF images are kept unprocessed.
     */
    fun retainOriginalInput(kind: String, mime: String): Boolean =
        kind == "file" || kind == "image" && setOf("image/gif", "image/avif").contains(mime)

    fun select(
        asset: JSONObject,
        settings: JSONObject,
        kind: String,
        mime: String
    ): JSONObject? {
        require(settings.keys().asSequence().toSet() == setOf("version", "revision", "photo", "video"))
        // Accepts only integral Numbers within the bounds; the range test rejects NaN and
        // infinities.
        fun integer(value: Any?, minimum: Long, maximum: Long): Long {
            require(value is Number)
            val number = value.toDouble()
            require(number in -Double.MAX_VALUE..Double.MAX_VALUE && number == floor(number) &&
                number >= minimum && number <= maximum)
            return number.toLong()
        }
        require(integer(settings.opt("version"), 1, 1) == 1L)
        // The revision must be at most 2^53 - 1, the largest integer a double holds exactly.
        integer(settings.opt("revision"), 1, 9_007_199_254_740_991)
        val photo = settings.getString("photo")
        val video = settings.getString("video")
        require(photo in setOf("original", "standard", "high") &&
            video in setOf("original", "480p", "720p", "1080p"))
        require(asset.keys().asSequence().toSet() == setOf("v", "image", "video") &&
            integer(asset.opt("v"), 1, 1) == 1L)
        // Runs after settings and asset validation, so malformed JSON fails even for retained
        // inputs.
        if (retainOriginalInput(kind, mime)) return null
        require(kind == "image" || kind == "video")
        val media = asset.getJSONObject(kind).getJSONObject(if (kind == "image") photo else video)
        require(media.keys().asSequence().toSet() ==
            setOf("mode", "maxInputBytes", "maxOutputBytes", "image", "video"))
        val mode = media.getString("mode")
        require(mode in setOf("disabled", "required"))
        // Output is capped at 100 MiB (104857600 bytes) for video and 20 MiB for images; a
        // required video preset may accept up to 2 GiB of input.
        val output = if (kind == "video") 100L shl 20 else 20L shl 20
        val input = if (kind == "video" && mode == "required") 2_048L shl 20 else output
        integer(media.opt("maxInputBytes"), 1, input)
        integer(media.opt("maxOutputBytes"), 1, output)
        // A disabled preset yields null, the same result as a retained input.
        return media.takeIf { mode != "disabled" }
    }
}
