package app.dalderen.media

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The app's media module: the local blob store and media v2 (encrypted segmented upload and download). Each kind
 * of work runs on its own single thread, so the calls of one kind keep their order. Part 2: image preparation,
 * previews, video encoding, saving to the gallery or a document, sharing and the in-app browser.
 */
class SvoiMediaModule : Module() {
  val localBlobDispatcher = dispatcher("svoi-media-blobs")
  val mediaV2Dispatcher = dispatcher("svoi-media-v2")
  val mediaV2DownloadDispatcher = dispatcher("svoi-media-v2-download")

  @Volatile var mediaV2Value: GlimMediaV2Runtime? = null
  private var localBlobsValue: GlimLocalBlobStore? = null

  // Part 2: images, previews and video.
  val imageDispatcher = dispatcher("svoi-media-images")
  val previewDispatcher = dispatcher("svoi-media-previews")
  val imagePreparer = SvoiImagePreparer()
  val previewCancellation = SvoiPreviewCancellation()
  @Volatile var previewClosed = false
  private val encoderValue = lazy { SvoiVideoEncoder() }
  val encoder by encoderValue

  private val context
    get() = appContext.reactContext ?: throw IllegalStateException("No application context")

  @Synchronized
  fun mediaV2(): GlimMediaV2Runtime = mediaV2Value ?: GlimMediaV2Runtime(context).also { mediaV2Value = it }

  @Synchronized
  fun localBlobs(): GlimLocalBlobStore =
    localBlobsValue ?: GlimLocalBlobStore(File(context.noBackupFilesDir, "glim-local-blobs-v1")).also { localBlobsValue = it }

  override fun definition() = ModuleDefinition {
    Name("SvoiMedia")
    Events("onMediaV2DownloadActivity")

    AsyncFunction("getLocalBlob") Coroutine { namespace: String, key: String ->
      withContext(localBlobDispatcher) { getLocalBlob(namespace, key) }
    }
    AsyncFunction("listLocalBlobKeys") Coroutine { namespace: String, prefix: String ->
      withContext(localBlobDispatcher) { listLocalBlobKeys(namespace, prefix) }
    }
    AsyncFunction("setLocalBlob") Coroutine { namespace: String, key: String, value: String ->
      withContext(localBlobDispatcher) { setLocalBlob(namespace, key, value) }
    }
    AsyncFunction("setVerifiedAction") Coroutine { namespace: String, key: String, value: String, ticket: String ->
      withContext(localBlobDispatcher) { setVerifiedAction(this@SvoiMediaModule, namespace, key, value, ticket) }
    }
    AsyncFunction("getOrSetLocalBlob") Coroutine { namespace: String, key: String, value: String ->
      withContext(localBlobDispatcher) { getOrSetLocalBlob(namespace, key, value) }
    }
    AsyncFunction("getOrSetVerifiedBlob") Coroutine { namespace: String, key: String, value: String, ticket: String ->
      withContext(localBlobDispatcher) { getOrSetVerifiedBlob(namespace, key, value, ticket) }
    }
    AsyncFunction("removeBlob") Coroutine { namespace: String, key: String ->
      withContext(localBlobDispatcher) { removeBlob(namespace, key) }
    }
    AsyncFunction("removeBlobPrefix") Coroutine { namespace: String, prefix: String ->
      withContext(localBlobDispatcher) { removeBlobPrefix(namespace, prefix) }
    }
    AsyncFunction("importBlobValue") Coroutine { namespace: String, key: String, value: String ->
      withContext(localBlobDispatcher) { importBlobValue(namespace, key, value) }
    }

    AsyncFunction("createProducerBridge") Coroutine { uri: String, options: Map<String, Any?> ->
      withContext(mediaV2Dispatcher) { createProducerBridge(uri, options) }
    }
    AsyncFunction("startProducer") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { startProducer(producerRef) }
    }
    AsyncFunction("fetchGroupFragment") Coroutine { producerRef: String, index: Int ->
      withContext(mediaV2Dispatcher) { fetchGroupFragment(producerRef, index) }
    }
    AsyncFunction("fetchGroupResult") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { fetchGroupResult(producerRef) }
    }
    AsyncFunction("abortProducerSource") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { abortProducerSource(producerRef) }
    }
    AsyncFunction("installKey") Coroutine { transferId: String, keyHex: String ->
      withContext(mediaV2Dispatcher) { installKey(transferId, keyHex) }
    }
    AsyncFunction("reopenSenderKeyAction") Coroutine { transferId: String ->
      withContext(mediaV2Dispatcher) { reopenSenderKeyAction(this@SvoiMediaModule, transferId) }
    }
    AsyncFunction("resumeProducerAction") Coroutine { transferId: String ->
      withContext(mediaV2Dispatcher) { resumeProducerAction(this@SvoiMediaModule, transferId) }
    }
    AsyncFunction("installReceiverKeyAction") Coroutine { transferId: String, keyHex: String, manifest: Map<String, Any?> ->
      withContext(mediaV2Dispatcher) { installReceiverKeyAction(this@SvoiMediaModule, transferId, keyHex, manifest) }
    }
    AsyncFunction("releaseHandleAction") Coroutine { handle: String, keepForResume: Boolean ->
      withContext(mediaV2Dispatcher) { releaseHandleAction(this@SvoiMediaModule, handle, keepForResume) }
    }
    AsyncFunction("startProducerAction") Coroutine { producerRef: String, transferId: String, handle: String ->
      withContext(mediaV2Dispatcher) { startProducerAction(this@SvoiMediaModule, producerRef, transferId, handle) }
    }
    AsyncFunction("nextProducerItemAction") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { nextProducerItemAction(this@SvoiMediaModule, producerRef) }
    }
    AsyncFunction("acknowledgeProducerAction") Coroutine { producerRef: String, index: Int ->
      withContext(mediaV2Dispatcher) { acknowledgeProducerAction(this@SvoiMediaModule, producerRef, index) }
    }
    AsyncFunction("pauseProducerAction") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { pauseProducerAction(this@SvoiMediaModule, producerRef) }
    }
    AsyncFunction("cancelProducerAction") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { cancelProducerAction(this@SvoiMediaModule, producerRef) }
    }
    AsyncFunction("releaseProducerAction") Coroutine { producerRef: String ->
      withContext(mediaV2Dispatcher) { releaseProducerAction(this@SvoiMediaModule, producerRef) }
    }
    AsyncFunction("uploadSegmentsAction") Coroutine { requestId: String, origin: String, path: String, headers: Map<String, String>, transferId: String, segments: List<Map<String, Any>> ->
      // Taken when the call arrives, so the upload trace counts the time it queued behind other media v2 work.
      val queuedAtNanos = System.nanoTime()
      withContext(mediaV2Dispatcher) {
        uploadSegmentsAction(this@SvoiMediaModule, requestId, origin, path, headers, transferId, segments, queuedAtNanos)
      }
    }
    AsyncFunction("startDownload") Coroutine { requestId: String, origin: String, path: String, headers: Map<String, String>, transferId: String, indices: List<Int> ->
      withContext(mediaV2DownloadDispatcher) { startDownload(requestId, origin, path, headers, transferId, indices) }
    }
    AsyncFunction("openDownload") Coroutine { requestId: String, origin: String, path: String, headers: Map<String, String>, transferId: String, from: Int, end: Int ->
      withContext(mediaV2DownloadDispatcher) { openDownload(requestId, origin, path, headers, transferId, from, end) }
    }
    AsyncFunction("nextDownload") Coroutine { requestId: String ->
      withContext(mediaV2DownloadDispatcher) { nextDownload(requestId) }
    }
    // Not on the download thread: closing disconnects a download that thread may be blocked reading.
    AsyncFunction("closeDownload") Coroutine { requestId: String ->
      withContext(kotlinx.coroutines.Dispatchers.IO) { closeDownload(requestId) }
    }
    AsyncFunction("discardDownload") Coroutine { reference: String ->
      withContext(mediaV2Dispatcher) { discardDownload(reference) }
    }
    AsyncFunction("acceptBatch") Coroutine { handle: String, batchRef: String, expected: List<Int> ->
      withContext(mediaV2Dispatcher) { acceptBatch(handle, batchRef, expected) }
    }
    AsyncFunction("receiverSnapshot") Coroutine { handle: String ->
      withContext(mediaV2Dispatcher) { receiverSnapshot(handle) }
    }
    AsyncFunction("playableFor") Coroutine { handle: String, contiguous: Int ->
      withContext(mediaV2Dispatcher) { playableFor(handle, contiguous) }
    }
    AsyncFunction("finalizeTransfer") Coroutine { handle: String, manifest: Map<String, Any?> ->
      withContext(mediaV2Dispatcher) { finalizeTransfer(handle, manifest) }
    }
    AsyncFunction("registerResource") Coroutine { transferId: String, direction: String, digest: String, bytes: Double ->
      // A whole number of bytes from 1 to 100 MiB.
      if (!bytes.isFinite() || bytes != Math.floor(bytes) || bytes < 1.0 || bytes > 1.048576E8) {
        throw IllegalArgumentException("media-v2-resource")
      }
      withContext(mediaV2Dispatcher) { registerResource(transferId, direction, digest, bytes) }
    }

    // Part 2: image preparation, previews, video encoding, saving, sharing, the in-app browser.
    AsyncFunction("prepareImage") Coroutine { id: String, uri: String, options: Map<String, Any?> ->
      withContext(imageDispatcher) { prepareImage(id, uri, options) }
    }
    AsyncFunction("preparePreview") Coroutine { uri: String, video: Boolean, destination: String ->
      // Registered under the destination, the key that cancel() takes for a preview.
      val job = previewCancellation.register(destination)
      try {
        withContext(previewDispatcher) { preparePreview(uri, video, destination, job) }
      } finally {
        previewCancellation.finish(destination, job)
      }
    }
    AsyncFunction("saveToGallery") Coroutine { uri: String, name: String, mime: String ->
      withContext(Dispatchers.IO) { saveToGallery(uri, name, mime) }
    }
    // The encode functions' bodies are the first commit's call classes.
    AsyncFunction("encodeChat") Coroutine { id: String, uri: String, options: Map<String, Any?> ->
      coroutineScope { ChatVideoEncodeCall132(this@SvoiMediaModule)(this, arrayOf(id, uri, options)) }
    }
    AsyncFunction("encodeChatWithFacts") Coroutine { id: String, uri: String, options: Map<String, Any?> ->
      coroutineScope { ChatVideoEncodeWithFactsCall136(this@SvoiMediaModule)(this, arrayOf(id, uri, options)) }
    }
    AsyncFunction("encode") Coroutine { id: String, uri: String, edge: Int, shortEdge: Int, bitrate: Int, audioBitrate: Int, duration: Double, round: Boolean ->
      coroutineScope {
        SvoiMediaModuleCoroutine149(this@SvoiMediaModule)(this, arrayOf(id, uri, edge, shortEdge, bitrate, audioBitrate, duration, round))
      }
    }
    AsyncFunction("encodeWithArguments") Coroutine { id: String, uri: String, options: Map<String, Any?> ->
      coroutineScope { SvoiMediaModuleCoroutine153(this@SvoiMediaModule)(this, arrayOf(id, uri, options)) }
    }
    AsyncFunction("isAnimatedImage") { uri: String, mime: String -> isAnimatedImage(uri, mime) }
    AsyncFunction("shareFiles") { uris: List<String>, mimes: List<String>, title: String -> shareFiles(uris, mimes, title) }
    // One key for every kind of work: a preparation or encode id, or a preview's destination URI.
    AsyncFunction("cancel") { id: String ->
      imagePreparer.cancel(id)
      previewCancellation.cancel(id)
      if (encoderValue.isInitialized()) encoder.cancel(id)
    }
    AsyncFunction("inspectVideo") { uri: String, maxBytes: Double -> encoder.inspect(context, uri, maxBytes.toLong()) }
    AsyncFunction("inspectChatVideo") { uri: String, maxBytes: Double -> encoder.inspectChat(context, uri, maxBytes.toLong()) }
    AsyncFunction("openWebLink") { url: String, mode: String -> openWebLink(url, mode) }
    AsyncFunction("saveFile") { uri: String, destination: String, mime: String, promise: Promise ->
      val target = Uri.parse(destination)
      require(target.scheme == "content" && context.contentResolver.getType(target).let { it == null || it == mime }) {
        "Not a document of this type"
      }
      Dispatchers.IO.asExecutor().execute(SaveFileRunnable(context, target, promise, ownFile(uri, context.cacheDir, context.filesDir)))
    }

    OnDestroy {
      synchronized(this@SvoiMediaModule) {
        mediaV2Value?.close()
        mediaV2Value = null
      }
      previewClosed = true
      previewCancellation.close()
      imagePreparer.close()
      if (encoderValue.isInitialized()) encoder.close()
      imageDispatcher.close()
      previewDispatcher.close()
      localBlobDispatcher.close()
      mediaV2Dispatcher.close()
      mediaV2DownloadDispatcher.close()
    }
  }

  private fun ownFile(uri: String, vararg roots: File): File {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Not a file URI" }
    val file = File(requireNotNull(parsed.path)).canonicalFile
    require(file.isFile && roots.any { file.path.startsWith(it.canonicalPath + File.separator) }) { "Not a file of the app" }
    return file
  }

  private fun isAnimatedImage(uri: String, mime: String): Boolean {
    val file = ownFile(uri, context.cacheDir)
    require(file.length() in 1L..20_971_520L)
    // A passing still-image check means not animated; other failures reach JS.
    return try {
      SvoiStillImageFormat.verify(file, mime) {}
      false
    } catch (_: SvoiAnimatedImageException) {
      true
    }
  }

  private fun shareFiles(uris: List<String>, mimes: List<String>, title: String) {
    require(uris.size in 1..32 && mimes.size == uris.size && title.length <= 256) { "Invalid share" }
    val shared = ArrayList(uris.map {
      FileProvider.getUriForFile(context, context.packageName + ".media", ownFile(it, context.cacheDir, context.filesDir))
    })
    val send = if (shared.size == 1) {
      Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared[0])
    } else {
      Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)
    }
    send.type = mimes.distinct().singleOrNull() ?: "*/*"
    send.clipData = ClipData.newRawUri(title, shared[0]).apply { shared.drop(1).forEach { addItem(ClipData.Item(it)) } }
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    start(Intent.createChooser(send, title))
  }

  /** mode "app" opens the in-app browser, "system" the phone's browser. */
  private fun openWebLink(url: String, mode: String) {
    val link = SvoiWebURL.parse(url)
    start(
      when (mode) {
        "app" -> GlimWebBrowserActivity.intent(context, link)
        "system" -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        else -> throw IllegalArgumentException("Unknown browser mode")
      },
    )
  }

  private fun start(intent: Intent) {
    val activity = appContext.currentActivity
    if (activity != null) activity.startActivity(intent) else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun dispatcher(name: String): ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()
}
