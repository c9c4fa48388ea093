package app.dalderen.media

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The app's media module: the local blob store and media v2 (encrypted segmented upload and download). Each kind
 * of work runs on its own single thread, so the calls of one kind keep their order.
 */
class SvoiMediaModule : Module() {
  val localBlobDispatcher = dispatcher("svoi-media-blobs")
  val mediaV2Dispatcher = dispatcher("svoi-media-v2")
  val mediaV2DownloadDispatcher = dispatcher("svoi-media-v2-download")

  @Volatile var mediaV2Value: GlimMediaV2Runtime? = null
  private var localBlobsValue: GlimLocalBlobStore? = null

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

    OnDestroy {
      synchronized(this@SvoiMediaModule) {
        mediaV2Value?.close()
        mediaV2Value = null
      }
      localBlobDispatcher.close()
      mediaV2Dispatcher.close()
      mediaV2DownloadDispatcher.close()
    }
  }

  private fun dispatcher(name: String): ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()
}
