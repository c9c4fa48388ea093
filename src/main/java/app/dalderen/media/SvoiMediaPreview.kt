/*
 * Turns a file URI for an image or video into a small PNG or JPEG preview at a caller-given
 * destination, and returns the preview's file URI, width and height. prepare resolves both paths
 * to canonical files and has SvoiPreviewFiles and SvoiPreviewPlan approve them. It then decodes
 * through image or frame, both of which end in scaled. The caller's check callback runs between
 * steps and while image decoding is set up, so a throw from it aborts the work. A failure after
 * the output file is created deletes that file, and the decoded bitmap is recycled on the way out.
 */
package app.dalderen.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/** Small previews of a message's image or video: the image scaled down, or the video's first frame. */
internal object SvoiMediaPreview {
  fun prepare(context: Context, uri: String, video: Boolean, destination: String, check: () -> Unit): Map<String, Any> {
    check()
    val input = file(uri)
    val output = file(destination)
    val cache = context.cacheDir.canonicalFile
    // The no-backup rule is tried only for videos; when it passes, frame skips the legacy
    // dimension limit.
    val mediaV2 = video && SvoiPreviewFiles.allowedMediaV2Video(input, output, cache, context.noBackupFilesDir.canonicalFile)
    require(mediaV2 || SvoiPreviewFiles.allowed(input, output, cache, context.filesDir.canonicalFile)) { "Preview file not allowed" }
    // The output must not exist yet; createNewFile below tests that again and creates the file in
    // one step.
    require(input.isFile && SvoiPreviewPlan.inputAllowed(input.length(), video) && !output.exists()) { "Preview file not allowed" }
    val bitmap = if (video) frame(input, legacy = !mediaV2, check) else image(input, check)
    // Marks that this call created the output, so a failure deletes only a file this call made.
    var wrote = false
    try {
      check()
      require(bitmap.allocationByteCount <= SvoiPreviewPlan.MAX_BITMAP_BYTES) { "Preview too large" }
      require(output.createNewFile()) { "Preview exists" }
      wrote = true
      // The destination name picks the format: a .png name gives PNG, any other name JPEG at
      // quality 80.
      val png = output.name.endsWith(".png")
      output.outputStream().use {
        require(bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 80, it)) { "Could not encode the preview" }
      }
      check()
      return mapOf("uri" to Uri.fromFile(output).toString(), "width" to bitmap.width, "height" to bitmap.height)
    } catch (error: Throwable) {
      if (wrote) output.delete()
      throw error
    } finally {
      bitmap.recycle()
    }
  }

  /** A truncated or broken image gives no preview. */
  @JvmStatic
  fun handlePartialImage(error: ImageDecoder.DecodeException): Boolean = false

  /**
   * Accepts only file: URIs and resolves symbolic links and .. segments, so the path checks in
   * prepare see the real location.
   */
  private fun file(uri: String): File {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Preview needs a file URI" }
    return File(requireNotNull(parsed.path)).canonicalFile
  }

  private fun image(input: File, check: () -> Unit): Bitmap {
    val sampled = ImageDecoder.decodeBitmap(ImageDecoder.createSource(input)) { decoder, info, _ ->
      check()
      decoder.setTargetSampleSize(SvoiPreviewPlan.sample(info.size.width, info.size.height))
      // Decodes into an ordinary software bitmap rather than a hardware one.
      decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      decoder.onPartialImageListener = PartialImageListener(2)
    }
    return scaled(sampled, SvoiPreviewPlan.IMAGE_EDGE)
  }

  private fun frame(input: File, legacy: Boolean, check: () -> Unit): Bitmap {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(input.path)
      // Metadata that is missing or not an integer reads as 0.
      fun number(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
      val width = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
      val height = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
      SvoiPreviewPlan.oriented(width, height, number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
      require(!legacy || SvoiPreviewPlan.legacyVideoAllowed(width, height)) { "Video too large for a preview" }
      check()
      // Takes the sync frame closest to time 0; a null frame fails as "No video frame".
      val frame = checkNotNull(retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)) { "No video frame" }
      return scaled(frame, SvoiPreviewPlan.VIDEO_EDGE)
    } finally {
      retriever.release()
    }
  }

  private fun scaled(bitmap: Bitmap, edge: Int): Bitmap {
    val size = SvoiPreviewPlan.fit(bitmap.width, bitmap.height, edge)
    // When fit keeps the size, the same bitmap is returned; otherwise a filtered copy replaces it
    // and the source is recycled, so the caller holds exactly one bitmap.
    if (size.width == bitmap.width && size.height == bitmap.height) return bitmap
    return Bitmap.createScaledBitmap(bitmap, size.width, size.height, true).also { bitmap.recycle() }
  }
}
