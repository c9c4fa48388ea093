/*
 * Supplies Media3 with exactly one fragmented MP4 muxer that writes to a fixed output stream. The
 * create method ignores its path argument. Each muxer it builds is wrapped before being returned,
 * and the supported sample MIME types are taken from an InAppFragmentedMp4Muxer factory set to the
 * same fragment duration.
 */
package app.dalderen.media

import androidx.media3.muxer.FragmentedMp4Muxer
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.MuxerException
import androidx.media3.transformer.InAppFragmentedMp4Muxer

import com.google.common.collect.ImmutableList

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

class GlimSegmentedMuxerFactory(
    private val output: OutputStream,
    private val fragmentDurationMs: Long = GlimSegmentedMediaLimits.DEFAULT_FRAGMENT_DURATION_MS,
) : Muxer.Factory {
    /**
     * compareAndSet lets only one create call succeed, even when calls race. Every later call gets
     * a MuxerException, because all muxers would share the single output stream.
     */
    private val created = AtomicBoolean(false)
    private val supported = InAppFragmentedMp4Muxer.Factory(fragmentDurationMs)

    init {
        // Fragment durations from 500 ms up to MAX_FRAGMENT_DURATION_MS inclusive are accepted.
        require(
            fragmentDurationMs in GlimSegmentedMediaLimits.MIN_FRAGMENT_DURATION_MS until
                GlimSegmentedMediaLimits.MAX_FRAGMENT_DURATION_MS + 1,
        ) { "fragment-duration" }
    }

    @Throws(MuxerException::class)
    override fun create(path: String): Muxer {
        if (!created.compareAndSet(false, true)) {
            throw MuxerException(
                "Segmented muxer factory is one-shot",
                IllegalStateException("muxer-already-created"),
            )
        }
        return GlimMetadataSafeFragmentedMuxer(
            FragmentedMp4Muxer.Builder(output).setFragmentDurationMs(fragmentDurationMs).build(),
        )
    }

    override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> =
        supported.getSupportedSampleMimeTypes(trackType)

    /**
     * Tells the caller that negative timestamps cannot be written through an edit list.
     */
    override fun supportsWritingNegativeTimestampsInEditList(): Boolean = false

}
