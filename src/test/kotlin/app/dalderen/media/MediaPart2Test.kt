/*
 * Robolectric tests that drive the media modules through the session's text call lines, then check
 * both the printed reply and the files the call leaves behind. Each test first writes its inputs
 * into the app cache, often with the image helper, and then sends a line through call. call clears
 * the shared output first, so the returned text is only that call's reply. Replies read
 * "Module.function -> value" on success and contain "!!" with a code on refusal. written pulls the
 * output file path out of a successful JSON reply.
 */
package app.dalderen.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.webkit.WebView
import androidx.exifinterface.media.ExifInterface
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class MediaPart2Test {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))
  /**
   * cacheDir is read once, when the test instance is built, and every input and output of these
   * tests sits under it.
   */
  private val cache = session.application.cacheDir

  @After
  fun close() = session.close()

  private fun call(line: String): String {
    output.reset()
    session.play(line)
    return output.toString().trim()
  }

  /**
   * Fills the bitmap with one colour whose red channel is 200, so later checks can tell kept
   * pixels (red above 150) from blacked-out ones (red below 30). With exif set, it adds a Make tag
   * that every derived file is expected to lack. It returns a file URI built from the path.
   */
  private fun image(file: File, width: Int, height: Int, format: Bitmap.CompressFormat, exif: Boolean = false): String {
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
    file.outputStream().use { bitmap.compress(format, 95, it) }
    if (exif) ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_MAKE, "TestCam") }.saveAttributes()
    return "file://${file.path}"
  }

  /**
   * Takes the first "uri" of a JSON reply whose slashes are escaped as "\/". It strips the file:
   * scheme with every escaped slash after it, unescapes the rest and puts back one leading slash:
   * "file:\/\/\/data\/a.jpg" becomes "/data/a.jpg". A reply with no such uri makes the !! throw.
   */
  private fun written(line: String): File = File(Regex("\"uri\":\"file:(?:\\\\/)+([^\"]+)\"").find(line)!!.groupValues[1].replace("\\/", "/").let { "/$it" })

  /**
   * maxEdge 100 bounds the longer side, so a 400x300 input comes out 100x75 and a 300x400 one
   * 75x100. Both byte limits are 20 MiB (20 × 1024 × 1024).
   */
  private fun options(mime: String) =
    """{"mime": "$mime", "maxEdge": 100, "maxPixels": 25000000, "quality": 0.8, "inputMaxBytes": 20971520, "outputMaxBytes": 20971520}"""

  @Test
  fun prepareImageFitsTheEdgeDropsMetadataAndRefusesWhatIsNoImage() {
    val jpeg = image(File(cache, "in.jpg"), 400, 300, Bitmap.CompressFormat.JPEG, exif = true)
    val png = image(File(cache, "in.png"), 300, 400, Bitmap.CompressFormat.PNG)
    for ((uri, mime, size) in listOf(Triple(jpeg, "image/jpeg", 100 to 75), Triple(png, "image/png", 75 to 100))) {
      val line = call("SvoiMedia.prepareImage(\"p1\", \"$uri\", ${options(mime)})")
      // retainedOriginal false means a new, resized file was written instead of passing the input
      // on.
      assertTrue(line, line.contains("\"retainedOriginal\":false"))
      val out = written(line)
      val decoded = BitmapFactory.decodeFile(out.path)
      assertEquals(size, decoded.width to decoded.height)
      assertNull(ExifInterface(out.path).getAttribute(ExifInterface.TAG_MAKE))
    }
    // The source keeps its tag, so the metadata was dropped only from the written copy.
    assertEquals("TestCam", ExifInterface(File(cache, "in.jpg").path).getAttribute(ExifInterface.TAG_MAKE))
    // Text named .jpg fails the JPEG signature; a GIF is animated by rule and sent as it is.
    File(cache, "notes.jpg").writeText("not an image at all")
    val refused = call("SvoiMedia.prepareImage(\"p2\", \"file://$cache/notes.jpg\", ${options("image/jpeg")})")
    assertTrue(refused, refused.startsWith("SvoiMedia.prepareImage !! ERR_UNEXPECTED: Сжатие этого файла недоступно"))
    // Only the GIF89a header and twenty zero bytes. That is enough for the call to treat the file
    // as a GIF and send it unchanged.
    File(cache, "a.gif").writeBytes("GIF89a".toByteArray() + ByteArray(20))
    assertTrue(call("SvoiMedia.prepareImage(\"p3\", \"file://$cache/a.gif\", ${options("image/gif")})").contains("\"retainedOriginal\":true"))
    assertEquals("SvoiMedia.isAnimatedImage -> true", call("SvoiMedia.isAnimatedImage(\"file://$cache/a.gif\", \"image/gif\")"))
  }

  @Test
  fun previewsOfAnImageAndOfAVideoFrame() {
    // The folder name marks a message folder. Preview targets are accepted only inside such a
    // folder, as the refusal further down checks.
    val folder = File(cache, "glim-message-1734300000000-a1")
    val photo = image(File(folder, "photo.jpg"), 1600, 1200, Bitmap.CompressFormat.JPEG)
    val line = call("SvoiMedia.preparePreview(\"$photo\", false, \"file://$folder/glim-preview-a1.png\")")
    // 1600x1200 is scaled to a width of 640, keeping the 4:3 shape, hence 640x480.
    assertTrue(line, line.endsWith("\"width\":640,\"height\":480}"))
    assertEquals(640, BitmapFactory.decodeFile(File(folder, "glim-preview-a1.png").path).width)
    // The host has no video decoder: Robolectric's retriever stands in for it with a frame of the clip.
    val clip = File(folder, "clip.mp4").apply { writeBytes(File("examples/clip-av.mp4").readBytes()) }
    // The shadow answers only for this exact path, so the preview call must name the clip by
    // clip.path for the lookups to match.
    ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
    ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
    ShadowMediaMetadataRetriever.addFrame(clip.path, 0, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
    val frame = call("SvoiMedia.preparePreview(\"file://${clip.path}\", true, \"file://$folder/glim-preview-v1.jpg\")")
    // From the 640x480 frame, the video preview comes out at 480x360, the same 4:3 shape.
    assertTrue(frame, frame.endsWith("\"width\":480,\"height\":360}"))
    // A preview outside a message folder is refused, and so is one cancelled before it starts.
    assertTrue(call("SvoiMedia.preparePreview(\"$photo\", false, \"file://$cache/glim-preview-x.jpg\")").contains("!!"))
    // Cancellation is keyed by the target URI. Cancelling a target before any preview for it
    // exists makes the later call for that same target end as canceled.
    call("SvoiMedia.cancel(\"file://$folder/glim-preview-c1.jpg\")")
    assertTrue(call("SvoiMedia.preparePreview(\"$photo\", false, \"file://$folder/glim-preview-c1.jpg\")").endsWith("Preview canceled"))
  }

  @Test
  fun saveToGalleryInsertsIntoMediaStore() {
    val photo = image(File(cache, "photo.jpg"), 40, 30, Bitmap.CompressFormat.JPEG)
    assertEquals("SvoiMedia.saveToGallery -> null", call("SvoiMedia.saveToGallery(\"$photo\", \"photo.jpg\", \"image/jpeg\")"))
    // Robolectric records each insert on the shadow resolver, and single() also asserts that
    // exactly one row was inserted for the JPEG.
    val insert = shadowOf(session.application.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
    assertEquals("photo.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    // A MIME type that isn't an image is refused.
    assertTrue(call("SvoiMedia.saveToGallery(\"$photo\", \"photo.jpg\", \"text/plain\")").contains("!!"))
  }

  @Test
  fun inspectReadsASmallMp4AndEncodingEndsCleanlyWithoutCodecs() {
    // The example clip is read from the project's examples folder, relative to the working
    // directory.
    File("examples/clip-av.mp4").copyTo(File(cache, "clip.mp4"))
    assertEquals(
      "SvoiMedia.inspectChatVideo -> {\"width\":320,\"height\":240,\"duration\":1,\"hasAudio\":true,\"compatibleMp4\":true," +
        "\"videoBitsPerSecond\":75960,\"frameRate\":24,\"audioBitsPerSecond\":66003}",
      call("SvoiMedia.inspectChatVideo(\"file://$cache/clip.mp4\", 20971520)"),
    )
    // The same clip is refused when the limit passed is only 100.
    assertTrue(call("SvoiMedia.inspectVideo(\"file://$cache/clip.mp4\", 100)").contains("!!"))
    // The host has no media codecs, so encoding ends in its user-facing failure message, and no
    // temporary glim-video- file may remain in the cache.
    val encoded = call("SvoiMedia.encode(\"v1\", \"file://$cache/clip.mp4\", 640, 360, 600000, 64000, 10, false)")
    assertTrue(encoded, encoded.endsWith("Не удалось сжать файл. Файл не отправлен."))
    assertTrue(cache.list()!!.none { it.startsWith("glim-video-") })
  }

  @Test
  fun cleanCopyDrawsTheImageAnewWithRegionsBlackedOut() {
    val photo = image(File(cache, "photo.jpg"), 200, 100, Bitmap.CompressFormat.JPEG, exif = true)
    assertEquals(
      "GlimCleanCopy.recognition -> {\"mime\":\"image\\/jpeg\",\"width\":200,\"height\":100,\"animated\":false,\"bytes\":${File(cache, "photo.jpg").length()}}",
      call("GlimCleanCopy.recognition(\"$photo\")"),
    )
    // The region [0, 0, 0.5, 1] covers the left half of the 200x100 picture. Pixel (20, 50) must
    // come out near black, while pixel (180, 50) keeps the source's red of 200, with loose bounds
    // for JPEG loss.
    val line = call("GlimCleanCopy.render(\"$photo\", [[0, 0, 0.5, 1]], \"file://$cache/glim-clean-1.jpg\")")
    val copy = BitmapFactory.decodeFile(written(line).path)
    assertTrue(Color.red(copy.getPixel(20, 50)) < 30 && Color.red(copy.getPixel(180, 50)) > 150)
    assertNull(ExifInterface(File(cache, "glim-clean-1.jpg").path).getAttribute(ExifInterface.TAG_MAKE))
    // A target that already exists is refused.
    assertTrue(call("GlimCleanCopy.prepare(\"$photo\", \"file://$cache/glim-clean-1.jpg\")").contains("target exists"))
  }

  @Test
  fun webLinksOpenInTheInAppBrowser() {
    // With "app", the link opens in GlimWebBrowserActivity, which becomes the phone's only screen.
    assertEquals("SvoiMedia.openWebLink -> null", call("SvoiMedia.openWebLink(\"https://example.org/a\", \"app\")"))
    // The phone opened it.
    val browser = session.phone.screens.single().get() as GlimWebBrowserActivity
    val web = findWeb(browser.window.decorView)
    assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)
    // Handing off to the system browser starts an activity whose data is the same URL.
    GlimWebBrowserActivity.openInSystemBrowser(browser)
    assertEquals("https://example.org/a", shadowOf(browser).nextStartedActivity.dataString)
    // Going back from the first page finishes the activity.
    GlimWebBrowserActivity.navigateBack(browser)
    assertTrue(browser.isFinishing)
    // A file: URL is not a web link and is refused.
    assertTrue(call("SvoiMedia.openWebLink(\"file:///etc/passwd\", \"app\")").contains("Invalid web link"))
    // Started without a valid link, the browser closes at once.
    assertTrue(Robolectric.buildActivity(GlimWebBrowserActivity::class.java).setup().get().isFinishing)
  }

  /**
   * Searches the view tree depth-first for the first WebView, returning null when there is none.
   */
  private fun findWeb(view: android.view.View): WebView? = when (view) {
    is WebView -> view
    is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWeb(view.getChildAt(it)) }
    else -> null
  }
}
