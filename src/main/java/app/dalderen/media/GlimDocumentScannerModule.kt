/*
 * Exposes one async function that cuts a photographed page out along four corner points, maps it
 * onto a flat rectangle, can make it gray with more contrast, turns it by quarter turns and saves
 * it as a new JPEG. A mutex runs calls one at a time, and the work happens on the default
 * dispatcher. The input and output must be file URIs for files side by side in a scan folder
 * directly under the app cache. The file checks run again between the costly steps, and a failure
 * after the output exists deletes it. The result is the final width and height.
 */
package app.dalderen.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.hypot
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class GlimDocumentScannerModule : Module() {
  /**
   * Only one page is decoded and held in memory at a time.
   */
  private val lock = Mutex()

  override fun definition() = ModuleDefinition {
    Name("GlimDocumentScanner")
    AsyncFunction("processPage") Coroutine { uri: String, destination: String, points: List<Double>, turns: Int, blackWhite: Boolean ->
      lock.withLock {
        withContext(Dispatchers.Default) {
          process(uri, destination, points, turns, blackWhite)
        }
      }
    }
  }

  private fun process(uri: String, destination: String, points: List<Double>, turns: Int, blackWhite: Boolean): Map<String, Double> {
    val parsed = Uri.parse(uri)
    val output = Uri.parse(destination)
    require(parsed.scheme == "file" && output.scheme == "file")
    val input = File(requireNotNull(parsed.path))
    val final = File(requireNotNull(output.path))
    val cache = requireNotNull(appContext.reactContext).cacheDir.canonicalFile
    // Output and input must share a folder, so the check on the grandparent also bounds where the
    // output is created.
    require(input != final && input.parentFile == final.parentFile)
    require(input.parentFile?.parentFile?.canonicalFile == cache)
    require(Regex("glim-scan-[0-9]+-[a-z0-9]+").matches(input.parentFile!!.name))
    require(Regex("page-[0-9]+\\.jpg").matches(final.name))
    // The same check runs before decoding, after decoding, after drawing and just before the file
    // is created.
    requireScanFiles(input, final)
    val bytes = input.length()
    require(bytes >= 1 && bytes <= 20L * 1024 * 1024 && points.size == 8)
    require(points.all { it.isFinite() && it in 0.0..1.0 } && turns in 0..3)
    var bitmap: Bitmap? = null
    var rotated: Bitmap? = null
    var edited: Bitmap? = null
    var wrote = false
    return try {
      bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(input)) { decoder, info, source -> configureDecoder(decoder, info, source) }
      // This limit is 1600 × 1600 pixels at 4 bytes each, the largest bitmap that
      // configureDecoder's target size allows.
      require(bitmap.allocationByteCount <= 10_240_000)
      requireScanFiles(input, final)
      // Every corner must turn the same way by a minimum amount (convex quad); the shoelace sum gives twice the signed area.
      var area = 0.0
      for (corner in 0 until 4) {
        val next = (corner + 1) % 4
        val after = (corner + 2) % 4
        // For the unit square (0,0),(1,0),(1,1),(0,1), corner 0 gives 1·1 − 0·0 = 1. Listing the
        // corners in the other order gives negative values, which are rejected.
        require((points[next * 2] - points[corner * 2]) * (points[after * 2 + 1] - points[next * 2 + 1]) - (points[after * 2] - points[next * 2]) * (points[next * 2 + 1] - points[corner * 2 + 1]) >= 0.002)
        area += points[corner * 2] * points[next * 2 + 1] - points[next * 2] * points[corner * 2 + 1]
      }
      // Each side is the average of its two opposite edges, measured in pixels of the decoded
      // bitmap.
      val width = (distance(points, bitmap, 0, 1) + distance(points, bitmap, 3, 2)) / 2
      val height = (distance(points, bitmap, 0, 3) + distance(points, bitmap, 1, 2)) / 2
      require(area >= 0.04 && width >= 24 && height >= 24)
      val aspect = width / height
      require(aspect in 0.12..8.0)
      // A 2000 × 1000 quad gets scale 0.8 and becomes a 1600 × 800 crop.
      val scale = minOf(1.0, 1600.0 / maxOf(width, height))
      val cropWidth = maxOf(24, (width * scale).roundToInt())
      val cropHeight = maxOf(24, (height * scale).roundToInt())
      edited = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
      val matrix = Matrix()
      val source = FloatArray(8)
      for (index in 0 until 8) {
        source[index] = (points[index] * if (index % 2 == 0) bitmap.width else bitmap.height).toFloat()
      }
      val target = floatArrayOf(0f, 0f, cropWidth.toFloat(), 0f, cropWidth.toFloat(), cropHeight.toFloat(), 0f, cropHeight.toFloat())
      require(matrix.setPolyToPoly(source, 0, target, 0, 4))
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
      if (blackWhite) {
        val filter = ColorMatrix()
        filter.setSaturation(0f)
        // The 1.2x − 25.6 map keeps gray 128 fixed. It sends 0 to −25.6, which clamps to 0, and
        // 234 to about 255.
        filter.postConcat(ColorMatrix(floatArrayOf(1.2f, 0f, 0f, 0f, -25.6f, 0f, 1.2f, 0f, 0f, -25.6f, 0f, 0f, 1.2f, 0f, -25.6f, 0f, 0f, 0f, 1f, 0f)))
        paint.colorFilter = ColorMatrixColorFilter(filter)
      }
      val canvas = Canvas(edited)
      // Any part of the target that the source quad does not cover stays white.
      canvas.drawColor(Color.WHITE)
      canvas.drawBitmap(bitmap, matrix, paint)
      requireScanFiles(input, final)
      val output = if (turns == 0) edited else Matrix().apply { postRotate(90f * turns) }.let { transform ->
        Bitmap.createBitmap(edited, 0, 0, cropWidth, cropHeight, transform, true).also { rotated = it }
      }
      val encoded = ByteArrayOutputStream().use {
        require(output.compress(Bitmap.CompressFormat.JPEG, 82, it))
        it.toByteArray()
      }
      require(encoded.size <= 4 * 1024 * 1024)
      requireScanFiles(input, final)
      // createNewFile fails if the file exists, so no page is overwritten. The wrote flag is set
      // only after this, so the catch never deletes a file this call did not create.
      require(final.createNewFile())
      wrote = true
      final.outputStream().use { it.write(encoded) }
      check(input.isFile && input.parentFile!!.isDirectory)
      mapOf("width" to output.width.toDouble(), "height" to output.height.toDouble())
    } catch (cause: Throwable) {
      if (wrote) final.delete()
      throw cause
    } finally {
      // This guard keeps one object from being recycled twice.
      if (rotated !== edited) rotated?.recycle()
      edited?.recycle()
      bitmap?.recycle()
    }
  }

  private fun requireScanFiles(input: File, final: File) {
    // Comparing canonical names and parents rejects an input whose path resolves somewhere else.
    // The output must also still be absent.
    check(input.isFile && input.canonicalFile.parentFile == input.parentFile!!.canonicalFile && input.canonicalFile.name == input.name && input.parentFile!!.isDirectory && !final.exists())
  }

  private fun distance(points: List<Double>, bitmap: Bitmap, from: Int, to: Int): Double =
    hypot((points[from * 2] - points[to * 2]) * bitmap.width, (points[from * 2 + 1] - points[to * 2 + 1]) * bitmap.height)

  companion object {
    @JvmStatic
    fun configureDecoder(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, ignored: ImageDecoder.Source) {
      // The pixel count is limited before any memory is allocated.
      require(info.size.width > 0 && info.size.height > 0 && info.size.width.toLong() * info.size.height <= 64_000_000)
      val scale = minOf(1.0, 1600.0 / maxOf(info.size.width, info.size.height))
      val width = maxOf(1, (info.size.width * scale).roundToInt())
      val height = maxOf(1, (info.size.height * scale).roundToInt())
      decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
      decoder.setTargetSize(width, height)
      decoder.onPartialImageListener = PartialImageListener(1)
    }

    @JvmStatic
    fun ignoreDecodeError(error: ImageDecoder.DecodeException) = false
  }
}
