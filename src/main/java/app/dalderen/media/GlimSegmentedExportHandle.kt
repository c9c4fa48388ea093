/*
 * Serves spooled fragment records through the clear-spool interface and owns the producer's
 * teardown. Whichever of cancelProducer or producerCompleted runs first closes the source and
 * releases the reservation, and later calls do nothing. A cancel also aborts the parser and the
 * assembly. signalFragment bumps a revision counter that observers can collect.
 */
package app.dalderen.media

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

class GlimSegmentedExportHandle(
    override val sessionId: String,
    val source: GlimSegmentedSource,
    val admissionPlan: GlimSegmentedAdmissionPlan,
    val muxerFactory: GlimSegmentedMuxerFactory,
    val ignoredOutputPath: String,
    private val parser: GlimFragmentedMp4OutputStream,
    private val sink: GlimSpoolingSegmentSink,
    private val assembly: GlimSenderAssembly,
    private val reservation: Closeable,
) : GlimMediaV2ClearSpoolHandle {
    /**
     * This flag makes teardown run once, whichever of the two end paths wins.
     */
    private val terminal = AtomicBoolean(false)
    val fragmentRevision = MutableStateFlow(0L)

    override fun snapshot(): GlimSpoolSnapshot = sink.snapshot()

    override fun readRecord(record: GlimSpoolRecord): ByteArray = sink.read(record)

    override fun acknowledgeThrough(index: Int) = sink.acknowledgeThrough(index)

    override fun checkpointThrough(index: Int) = sink.checkpointThrough(index)

    override fun close() = cancelProducer()

    fun cancelProducer() {
        if (!terminal.compareAndSet(false, true)) return
        parser.abort()
        assembly.abort()
        // A failure to close the source is swallowed so that the reservation is still released.
        runCatching { source.close() }
        reservation.close()
    }

    fun producerCompleted() {
        if (!terminal.compareAndSet(false, true)) return
        runCatching { source.close() }
        reservation.close()
    }

    fun abortSource() {
        cancelProducer()
        // This runs even if the handle was already terminal, in which case cancelProducer returned
        // early.
        assembly.abort()
    }

    fun signalFragment() {
        // The compare-and-set loop gives each concurrent caller its own increment, so no fragment
        // signal is lost.
        while (true) {
            val current = fragmentRevision.value
            if (fragmentRevision.compareAndSet(current, current + 1)) return
        }
    }
    @Throws(IOException::class)
    fun finishProducer() = parser.close()

    @Throws(IOException::class)
    fun completedSenderFile(): File = assembly.completedFile()
}
