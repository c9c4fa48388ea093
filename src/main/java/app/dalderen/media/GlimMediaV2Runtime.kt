/*
 * Gives one app-level entry point over the media transfer pieces, all stored under a single
 * no-backup directory, with one segment crypto instance shared by the producer, wire transport and
 * receiver. The install calls turn a hex key or a stored sender key into a producer key handle.
 * They record that handle's role and transfer in two maps kept in step, and release and close undo
 * those entries and free the keys. Producer calls check that the handle is a sender handle for the
 * transfer, then bind resume data to the transfer. resumeProducer later reads that data back to
 * resume production or restart it. Every method that touches the maps holds the instance lock, and
 * raw key bytes are zeroed after use.
 */
package app.dalderen.media

import android.content.Context
import android.util.Log

import java.io.Closeable
import java.io.File
import java.io.IOException

/**
 * sourceRole appears in every upload trace line, and only APP may call beginProducer.
 */
class GlimMediaV2Runtime(
  context: Context,
  private val sourceRole: GlimMediaV2SourceRole = GlimMediaV2SourceRole.APP,
) : Closeable {
  private val application = context.applicationContext
  private val root = File(application.noBackupFilesDir, "glim-media-v2-v1")
  private val senderResume = GlimMediaV2SenderResumeRegistry(File(root, "sender-resume"))
  private val crypto = GlimMediaV2SegmentCrypto(File(root, "crypto"))
  private val library =
    GlimMediaV2LocalLibrary(
      root = File(root, "library"),
      playbackCacheRoot = File(application.cacheDir, "glim-media-v2-playback-v1"),
    )
  val producer = GlimMediaV2ProducerCoordinator(application, crypto, library, sourceRole)
  val wire = GlimMediaV2WireTransport(
    File(root, "wire"),
    crypto,
    traceUpload = { trace -> Log.i("GlimMediaV2Upload", "source=$sourceRole $trace") },
  )
  val receiver = GlimMediaV2ReceiverCoordinator(File(root, "receiver"), crypto, wire, library)
  /**
   * Maps each handle this runtime installed to its side; release looks here first and ignores any
   * handle that is absent.
   */
  private val roles = LinkedHashMap<String, Role>()
  /**
   * Maps each handle to its transferId; it is updated together with roles so the two always have
   * the same keys.
   */
  private val transfers = LinkedHashMap<String, String>()
  /**
   * Volatile because beginProducer reads it without taking the lock.
   */
  @Volatile private var closed = false

  /**
   * The key goes into the sender resume registry before the producer install, and reopenSenderKey
   * reads it back from there by transferId; the decoded bytes are zeroed whether or not either
   * call throws.
   */
  @Synchronized
  fun installSenderKey(transferId: String, keyHex: String): String {
    check(!closed) { "media-v2-closed" }
    val key = decodeKey(keyHex)
    return try {
      senderResume.installKey(transferId, key)
      producer.installKey(transferId, key).also {
        roles[it] = Role.SENDER
        transfers[it] = transferId
      }
    } finally {
      key.fill(0)
    }
  }

  /**
   * The decoded key is zeroed right after the producer install, before receiver.open runs. If open
   * throws, the new handle's key is released and the error is rethrown, so no handle stays
   * installed without a role. If open reports a replaced handle, that handle loses its role, its
   * transfer mapping and its key.
   */
  @Synchronized
  fun installReceiverKey(
    transferId: String,
    keyHex: String,
    manifest: Map<String, Any?>,
  ): String {
    check(!closed) { "media-v2-closed" }
    val key = decodeKey(keyHex)
    val handle = try {
      producer.installKey(transferId, key)
    } finally {
      key.fill(0)
    }
    return try {
      val opened = receiver.open(handle, transferId, manifest)
      opened.replacedHandle?.let {
        roles.remove(it)
        producer.releaseKey(it)
      }
      opened.replacedHandle?.let(transfers::remove)
      roles[handle] = Role.RECEIVER
      transfers[handle] = transferId
      handle
    } catch (error: Throwable) {
      producer.releaseKey(handle)
      throw error
    }
  }

  /**
   * Installs the stored key under a new handle; handles already installed for the same transfer
   * are left as they are.
   */
  @Synchronized
  fun reopenSenderKey(transferId: String): String {
    check(!closed) { "media-v2-closed" }
    val key = senderResume.reopenKey(transferId)
    return try {
      producer.installKey(transferId, key).also {
        roles[it] = Role.SENDER
        transfers[it] = transferId
      }
    } finally {
      key.fill(0)
    }
  }

  /**
   * The receiver side is told first, and only then are the maps cleared and the key freed.
   * Releasing a sender with keepForResume false also deletes its resume record, while true keeps
   * it for reopenSenderKey.
   */
  @Synchronized
  fun release(handle: String, keepForResume: Boolean) {
    val ownedRole = roles[handle] ?: return
    val ownedTransfer = transfers[handle]
    if (ownedRole == Role.RECEIVER) {
      receiver.release(handle, keepForResume)
    }
    roles.remove(handle)
    transfers.remove(handle)
    producer.releaseKey(handle)
    if (!keepForResume && ownedRole == Role.SENDER && ownedTransfer != null) {
      senderResume.delete(ownedTransfer)
    }
  }

  /**
   * A second call returns at once. The components are closed before the keys are released, and
   * runCatching lets one failing release not stop the rest.
   */
  @Synchronized
  override fun close() {
    if (closed) {
      return
    }
    closed = true
    producer.close()
    wire.close()
    receiver.close()
    roles.keys.toList().forEach { runCatching { producer.releaseKey(it) } }
    roles.clear()
    transfers.clear()
  }

  suspend fun beginProducer(producerRef: String) {
    check(sourceRole == GlimMediaV2SourceRole.APP && !closed) { "media-v2-owner" }
    // producerRef must be exactly 32 lowercase hex characters.
    require(producerRef.matches(Regex("[a-f0-9]{32}"))) { "media-v2-producer" }
    producer.begin(producerRef)
  }

  suspend fun startProducer(producerRef: String, transferId: String, handle: String) {
    // Ownership is checked under the lock, but the suspending calls below run outside it, because
    // Kotlin does not allow a suspension point inside a synchronized block.
    synchronized(this) {
      if (roles[handle] != Role.SENDER || transfers[handle] != transferId) {
        throw IOException("media-v2-handle")
      }
    }
    producer.start(producerRef, transferId, handle)
    val resume = producer.resumeBinding(producerRef)
    // Stores the session, plan, source URI and options under the transfer, which resumeProducer
    // reads back through senderResume.reopen.
    senderResume.bind(transferId, resume.sessionId, resume.plan, resume.sourceUri, resume.options)
  }

  /**
   * Resume records are deleted only after producer.commitSource returns, so if the commit throws
   * they are kept.
   */
  suspend fun commitSource(sourceRef: String) {
    val routes = senderResume.terminalBindings(sourceRef)
    producer.commitSource(sourceRef, routes.mapTo(LinkedHashSet()) { it.sessionId })
    routes.forEach { senderResume.delete(it.transferId) }
  }

  suspend fun abortSource(sourceRef: String) {
    // Abort is refused while any terminal binding for this source exists.
    if (senderResume.terminalBindings(sourceRef).isNotEmpty()) {
      throw IOException("media-v2-delivery-active")
    }
    producer.abortSource(sourceRef)
  }

  /**
   * direction must be "send" or "receive"; any other value throws IllegalArgumentException.
   */
  fun resource(
    transferId: String,
    direction: String,
    digest: String,
    bytes: Long,
  ): Map<String, Any?> =
    library.resource(
      transferId,
      when (direction) {
        "send" -> GlimMediaV2LocalDirection.SEND
        "receive" -> GlimMediaV2LocalDirection.RECEIVE
        else -> throw IllegalArgumentException("media-v2-direction")
      },
      digest,
      bytes,
    )

  /**
   * Any missing binding field fails with "media-v2-resume-unbound". Only the
   * "media-v2-resume-incomplete" error falls back to a fresh create; other IOExceptions propagate.
   * Map plus lets the bridged keys win over "mode" if they share it.
   */
  fun resumeProducer(transferId: String): Map<String, Any?> {
    val reopened = senderResume.reopen(transferId)
    try {
      val plan = reopened.plan ?: throw IOException("media-v2-resume-unbound")
      val sourceUri = reopened.sourceUri ?: throw IOException("media-v2-resume-unbound")
      val options = reopened.options ?: throw IOException("media-v2-resume-unbound")
      return try {
        val result = producer.resume(
          plan,
          reopened.sessionId ?: throw IOException("media-v2-resume-unbound"),
          sourceUri,
          options,
        )
        mapOf("mode" to "ready") + result.bridge()
      } catch (error: IOException) {
        if (error.message != "media-v2-resume-incomplete") {
          throw error
        }
        mapOf("mode" to "restart") + producer.create(sourceUri, options.bridge()).bridge()
      }
    } finally {
      reopened.key.fill(0)
    }
  }

  /**
   * Each hex pair becomes one byte; for example "ff" parses to 255 and stores as -1, so 64
   * characters give 32 bytes.
   */
  private fun decodeKey(value: String): ByteArray {
    // An all-zero key is rejected as well as a malformed one.
    if (!value.matches(Regex("[a-f0-9]{64}")) || value.all { it == '0' }) {
      throw IOException("media-v2-key")
    }
    return ByteArray(32) { index -> value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
  }

  /**
   * Records which side owns a handle, which decides whether release notifies the receiver or may
   * delete sender resume data.
   */
  enum class Role {
    SENDER,
    RECEIVER,
  }
}
