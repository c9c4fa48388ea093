/*
 * Size arithmetic for previews: input byte caps, dimension validation, rotation swapping,
 * power-of-two decode sampling and aspect-preserving downscaling. Each function that takes
 * dimensions calls validate first, which throws IllegalArgumentException for out-of-range values.
 */
package app.dalderen.media

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object SvoiPreviewPlan {
  data class Size(val width: Int, val height: Int)

  const val IMAGE_EDGE = 640
  const val VIDEO_EDGE = 480
  const val SAMPLED_EDGE = 1024
  const val MAX_INPUT_BYTES = 20 * 1024 * 1024L
  const val MAX_VIDEO_INPUT_BYTES = 100 * 1024 * 1024L
  const val MAX_BITMAP_BYTES = 4 * 1024 * 1024
  const val MAX_LEGACY_VIDEO_PIXELS = 1_000_000L
  /**
   * Each edge is capped at 65,535, but 65,535 squared is far above this value, so the pixel total
   * needs its own cap, and the product is computed as a Long.
   */
  private const val MAX_SOURCE_PIXELS = 256_000_000L

  fun inputAllowed(bytes: Long, video: Boolean): Boolean {
    // A zero-byte input is rejected.
    return bytes in 1..(if (video) MAX_VIDEO_INPUT_BYTES else MAX_INPUT_BYTES)
  }

  /** Legacy video previews use a fixed pixel bound. */
  fun legacyVideoAllowed(width: Int, height: Int): Boolean {
    validate(width, height)
    return width.toLong() * height <= MAX_LEGACY_VIDEO_PIXELS
  }

  fun oriented(width: Int, height: Int, rotation: Int): Size {
    validate(width, height)
    require(rotation in listOf(0, 90, 180, 270))
    return if (rotation == 90 || rotation == 270) Size(height, width)
    else Size(width, height)
  }

  fun sample(width: Int, height: Int): Int {
    validate(width, height)
    var sample = 1
    // Example: 4000x3000 gives 2000x1500 at a sample of 2, then 1000x750 at 4, so the result is 4.
    while (ceil(width.toDouble() / sample) > SAMPLED_EDGE || ceil(height.toDouble() / sample) > SAMPLED_EDGE) sample *= 2
    return sample
  }

  fun fit(width: Int, height: Int, edge: Int): Size {
    validate(width, height)
    require(edge in 1..SAMPLED_EDGE)
    // This never upscales. Example: fit(2000, 1000, 640) gives a scale of 0.32 and a size of
    // 640x320. In fit(10000, 1, 640) the height truncates to 0 and is raised to 1.
    val scale = min(1.0, edge.toDouble() / max(width, height))
    return Size((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1))
  }

  fun validate(width: Int, height: Int) {
    require(width in 1..65_535 && height in 1..65_535 && width.toLong() * height <= MAX_SOURCE_PIXELS) {
      "Invalid preview dimensions"
    }
  }
}
