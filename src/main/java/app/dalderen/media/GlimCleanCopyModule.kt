package app.dalderen.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.net.Uri
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Clean copies of images: each copy is decoded and drawn anew, so nothing of the source file but its pixels (no
 * metadata, no trailing data) reaches the copy. Every operation runs under a [Lease] that times out.
 */
class GlimCleanCopyModule : Module() {
  /** One operation's hold: it ends when the operation finishes, when it times out or when the module closes. */
  class Lease internal constructor() {
    @Volatile internal var timedOut = false
    @Volatile internal var released = false

    fun check() {
      check(!timedOut) { "Clean copy timed out" }
      check(!released) { "Clean copy canceled" }
    }
  }

  private val lock = Mutex()
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "glim-clean-copy-timer").apply { isDaemon = true } }
  private val leases: MutableSet<Lease> = Collections.synchronizedSet(LinkedHashSet())
  private val targets: MutableSet<CopyTarget> = Collections.synchronizedSet(LinkedHashSet())

  override fun definition() = ModuleDefinition {
    Name("GlimCleanCopy")
    AsyncFunction("recognition") Coroutine { uri: String ->
      val file = input(uri)
      leased { lease -> runRecognition(this@GlimCleanCopyModule, file, lease) }
    }
    AsyncFunction("prepare") Coroutine { uri: String, destination: String ->
      val file = input(uri)
      leased { lease -> runPrepare(this@GlimCleanCopyModule, file, output(destination, file), lease) }
    }
    AsyncFunction("render") Coroutine { uri: String, regions: List<List<Double>>, destination: String ->
      val file = input(uri)
      leased { lease -> runRender(this@GlimCleanCopyModule, file, regions, output(destination, file), lease) }
    }
    OnDestroy {
      synchronized(leases) { leases.forEach { it.released = true } }
      timer.shutdownNow()
    }
  }

  private suspend fun leased(block: (Lease) -> Any): Any = lock.withLock {
    withContext(Dispatchers.IO) {
      val lease = Lease()
      leases.add(lease)
      val timeout = timer.schedule({ markTimedOut(this@GlimCleanCopyModule, lease) }, TIMEOUT_MS, TimeUnit.MILLISECONDS)
      try {
        lease.check()
        block(lease)
      } finally {
        timeout.cancel(false)
        lease.released = true
        leases.remove(lease)
      }
    }
  }

  private fun cache() = requireNotNull(appContext.reactContext) { "No application context" }.cacheDir.canonicalFile

  private fun input(uri: String): File {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Clean copy needs a file URI" }
    val file = File(requireNotNull(parsed.path)).canonicalFile
    require(file.isFile && file.path.startsWith(cache().path + File.separator) && file.length() in 1..MAX_BYTES) {
      "Clean copy source is not a cached image"
    }
    return file
  }

  private fun output(destination: String, input: File): File {
    val parsed = Uri.parse(destination)
    require(parsed.scheme == "file") { "Clean copy needs a file URI" }
    val file = File(requireNotNull(parsed.path))
    require(file.canonicalFile.parentFile == cache() && Regex("glim-clean-[a-z0-9-]+\\.jpg").matches(file.name) && file != input) {
      "Clean copy target must be a glim-clean-*.jpg file in the cache"
    }
    return file
  }

  /** Decodes [source] at most MAX_EDGE on its longer side; every step checks the lease. */
  private fun decode(source: File, lease: Lease): Bitmap {
    lease.check()
    return ImageDecoder.decodeBitmap(ImageDecoder.createSource(source)) { decoder, info, from ->
      lease.check()
      configureDecoder(decoder, info, from)
    }.also { lease.check() }
  }

  /** Writes [bitmap] as a JPEG into [target], which must not exist yet; a failed or late write leaves no file. */
  private fun write(bitmap: Bitmap, target: File, lease: Lease): Map<String, Any> {
    val copy = CopyTarget(this, target, lease)
    targets.add(copy)
    var done = false
    try {
      require(target.createNewFile()) { "Clean copy target exists" }
      target.outputStream().use { require(bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)) { "Could not encode the clean copy" } }
      lease.check()
      require(target.length() in 1..MAX_BYTES) { "Clean copy too large" }
      done = true
      return mapOf("uri" to Uri.fromFile(target).toString(), "width" to bitmap.width, "height" to bitmap.height, "bytes" to target.length())
    } finally {
      if (!done) target.delete()
      targets.remove(copy)
    }
  }

  companion object {
    private const val TIMEOUT_MS = 30_000L
    private const val MAX_BYTES = 20L * 1024 * 1024
    private const val MAX_EDGE = 4096
    private const val MAX_PIXELS = 64_000_000L
    private const val QUALITY = 90

    @JvmStatic
    fun configureDecoder(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
      val width = info.size.width
      val height = info.size.height
      require(width > 0 && height > 0 && width.toLong() * height <= MAX_PIXELS) { "Image size not supported" }
      val scale = minOf(1.0, MAX_EDGE.toDouble() / maxOf(width, height))
      decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
      decoder.setTargetSize(maxOf(1, (width * scale).roundToInt()), maxOf(1, (height * scale).roundToInt()))
      decoder.onPartialImageListener = PartialImageListener(0)
    }

    /** A truncated source is not copied: a clean copy of part of an image would pass for the whole. */
    @JvmStatic
    fun isRecoverableDecodeError(error: ImageDecoder.DecodeException): Boolean = false

    @JvmStatic
    fun markTimedOut(module: GlimCleanCopyModule, lease: Lease) {
      lease.timedOut = true
      synchronized(module.targets) { module.targets.filter { it.lease === lease }.forEach { it.file.delete() } }
    }

    /** Tells what the file is by its content: type, size and whether it is animated (such images are not copied). */
    @JvmStatic
    fun runRecognition(module: GlimCleanCopyModule, file: File, lease: Lease): Any {
      lease.check()
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
      val mime = bounds.outMimeType
      require(mime != null && bounds.outWidth > 0 && bounds.outHeight > 0) { "Not an image" }
      val animated = try {
        SvoiStillImageFormat.verify(file, mime) { lease.check() }
        false
      } catch (_: SvoiAnimatedImageException) {
        true
      } catch (_: IllegalArgumentException) {
        false
      }
      lease.check()
      return mapOf("mime" to mime, "width" to bounds.outWidth, "height" to bounds.outHeight, "animated" to animated, "bytes" to file.length())
    }

    @JvmStatic
    fun runPrepare(module: GlimCleanCopyModule, source: File, target: File, lease: Lease): Any =
      runRender(module, source, emptyList<List<Double>>(), target, lease)

    /**
     * Draws the image on white (transparency becomes white) and paints each region black; a region is
     * [left, top, right, bottom] in fractions of the image.
     */
    @JvmStatic
    fun runRender(module: GlimCleanCopyModule, source: File, regions: List<*>, target: File, lease: Lease): Any {
      require(regions.size <= 64) { "Too many regions" }
      val boxes = regions.map { region ->
        val edges = (region as List<*>).map { (it as Number).toDouble() }
        require(edges.size == 4 && edges.all { it.isFinite() && it in 0.0..1.0 } && edges[0] < edges[2] && edges[1] < edges[3]) {
          "A region is [left, top, right, bottom] in 0..1"
        }
        edges
      }
      val decoded = module.decode(source, lease)
      val copy = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
      try {
        val canvas = Canvas(copy)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(decoded, 0f, 0f, null)
        val paint = Paint().apply { color = Color.BLACK }
        boxes.forEach { (left, top, right, bottom) ->
          canvas.drawRect((left * copy.width).toFloat(), (top * copy.height).toFloat(), (right * copy.width).toFloat(), (bottom * copy.height).toFloat(), paint)
        }
        lease.check()
        return module.write(copy, target, lease)
      } finally {
        copy.recycle()
        decoded.recycle()
      }
    }
  }
}
