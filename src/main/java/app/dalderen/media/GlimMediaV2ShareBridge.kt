/*
 * Exposes a share-source producer to a caller that works with string references, backed by a
 * GlimMediaV2Runtime in the system-share source role. A source is created and encoded. Deliveries
 * are then registered against it under random tokens and pulled segment by segment. Each segment
 * stays pending until it is acknowledged with the same sealed reference. Abort, commit and release
 * of a source are refused while any delivery still points at it, so deliveries must be cancelled
 * or released first. Several calls block the calling thread through runBlocking.
 */
package app.dalderen.media

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

class GlimMediaV2ShareBridge(context: Context) : Closeable {
    /**
     * The pending map is keyed by segment index. It holds the sealedRef handed out by nextDelivery
     * until acknowledgeDelivery consumes it.
     */
    data class Delivery(
        val sourceRef: String,
        val transferId: String,
        val handle: String,
        val pending: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    )

    /**
     * The runtime is built from the application context, not the passed context.
     */
    private val runtime = GlimMediaV2Runtime(
        context.applicationContext,
        GlimMediaV2SourceRole.SYSTEM_SHARE
    )

    private val deliveries = ConcurrentHashMap<String, Delivery>()

    private fun delivery(reference: String): Delivery =
        deliveries[reference] ?: throw IOException("media-v2-delivery")

    /**
     * Tries up to eight 32-character hex UUIDs that are not yet delivery keys. If all eight are
     * taken, it throws.
     */
    private fun token(): String {
        repeat(8) {
            val value = UUID.randomUUID().toString().replace("-", "")
            if (!deliveries.containsKey(value)) return value
        }
        throw IOException("media-v2-delivery")
    }

    fun createSource(uri: String, options: Map<String, Any?>): Map<String, Any?> {
        val plan = runtime.producer.create(uri, options)
        return plan.bridge() + ("sourceRef" to plan.producerRef)
    }

    fun abortSource(sourceRef: String) {
        // A source with a registered delivery cannot be aborted.
        if (deliveries.values.any { it.sourceRef == sourceRef }) {
            throw IOException("media-v2-delivery-active")
        }
        runBlocking { runtime.abortSource(sourceRef) }
    }

    fun commitSource(sourceRef: String) {
        if (deliveries.values.any { it.sourceRef == sourceRef }) {
            throw IOException("media-v2-delivery-active")
        }
        runBlocking { runtime.commitSource(sourceRef) }
    }

    fun resumeProducer(transferId: String): Map<String, Any?> =
        runtime.resumeProducer(transferId)

    fun startEncoding(sourceRef: String) {
        runBlocking { runtime.producer.begin(sourceRef) }
    }

    fun createDelivery(sourceRef: String, transferId: String, handle: String): String =
        runBlocking {
            // The producer is started before a token exists, so the delivery is registered only
            // after startProducer returns.
            runtime.startProducer(sourceRef, transferId, handle)
            val value = token()
            // putIfAbsent rejects a token that another thread stored between the key check in
            // token() and this insert.
            if (deliveries.putIfAbsent(value, Delivery(sourceRef, transferId, handle)) != null) {
                throw IOException("media-v2-delivery")
            }
            value
        }

    fun pauseDelivery(deliveryRef: String) {
        val entry = delivery(deliveryRef)
        // The delivery stays registered, but its issued segments are forgotten, so acknowledging
        // them afterwards throws.
        entry.pending.clear()
        runtime.producer.pause(entry.sourceRef)
    }

    fun cancelDelivery(deliveryRef: String) {
        // An unknown reference is ignored here, whereas pauseDelivery throws for it.
        val entry = deliveries.remove(deliveryRef) ?: return
        entry.pending.clear()
        runtime.producer.pause(entry.sourceRef)
    }

    fun releaseDelivery(deliveryRef: String, keepForResume: Boolean) {
        val entry = deliveries.remove(deliveryRef) ?: return
        try {
            runtime.producer.pause(entry.sourceRef)
        } finally {
            // Pending segments are cleared even when pause throws.
            entry.pending.clear()
        }
    }

    fun cancelSource(sourceRef: String) {
        // Removes every delivery of the source, clearing its pending segments on the way.
        deliveries.entries.removeIf { it.value.sourceRef == sourceRef && it.value.pending.clear() == Unit }
        // The producer is cancelled only after all deliveries of the source are gone.
        runtime.producer.cancel(sourceRef)
    }

    fun releaseSource(sourceRef: String) {
        if (deliveries.values.any { it.sourceRef == sourceRef }) {
            throw IOException("media-v2-delivery-active")
        }
        runtime.producer.release(sourceRef)
    }

    fun installSenderKey(transferId: String, keyHex: String): String =
        runtime.installSenderKey(transferId, keyHex)

    fun reopenSenderKey(transferId: String): String =
        runtime.reopenSenderKey(transferId)

    fun releaseKey(handle: String, keepForResume: Boolean) {
        runtime.release(handle, keepForResume)
    }

    fun nextDelivery(deliveryRef: String): Map<String, Any?> =
        runBlocking {
            val entry = delivery(deliveryRef)
            val result = runtime.producer.next(entry.sourceRef)
            // For example, a result with done false, index 3 and sealedRef "s" stores pending[3] =
            // "s". A result with done true or with no done key is returned without any change to
            // pending.
            if (result["done"] == false) {
                val index = result["index"] as? Number ?: throw IOException("media-v2-segment")
                val sealedRef = result["sealedRef"] as? String ?: throw IOException("media-v2-segment")
                entry.pending[index.toInt()] = sealedRef
            }
            result
        }

    fun acknowledgeDelivery(deliveryRef: String, index: Int, sealedRef: String) {
        val entry = delivery(deliveryRef)
        // The index is removed even when the sealedRef does not match. A mismatched
        // acknowledgement therefore also discards that pending segment.
        if (entry.pending.remove(index) != sealedRef) {
            throw IOException("media-v2-segment")
        }
        runtime.producer.acknowledge(entry.sourceRef, index)
    }

    fun upload(
        requestId: String,
        origin: String,
        path: String,
        headers: Map<String, String>,
        transferId: String,
        segments: List<Map<String, Any?>>
    ): Map<String, Any?> =
        runtime.wire.upload(requestId, origin, path, headers, transferId, segments)

    fun cancelRequest(requestId: String) {
        runtime.wire.cancel(requestId)
    }

    override fun close() {
        // Tokens are dropped without pausing their producers before the runtime closes.
        deliveries.clear()
        runtime.close()
    }
}
