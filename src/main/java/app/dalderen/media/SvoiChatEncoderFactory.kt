/*
 * Wraps encoder factories. Audio creation and both needs-encoding queries go to unchanged, while
 * video creation tries each factory in videoAttempts in order. A failure moves on to the next
 * factory only if canRetry accepts it and it was not the last attempt; otherwise it propagates.
 * The secondary constructor builds a two-step chain that ends with unchanged, and assertActive
 * runs before every attempt.
 */
package app.dalderen.media

import android.media.metrics.LogSessionId
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Codec
import androidx.media3.transformer.ExportException

/** Tries each video encoder factory in order, moving on after retryable failures. */
@UnstableApi
class SvoiChatEncoderFactory internal constructor(
    private val videoAttempts: List<Codec.EncoderFactory>,
    private val unchanged: Codec.EncoderFactory,
    private val assertActive: () -> Unit,
) : Codec.EncoderFactory {
    init {
        // At least one attempt is required; an empty list would skip the loop entirely.
        require(videoAttempts.isNotEmpty())
    }

    constructor(
        first: Codec.EncoderFactory,
        unchanged: Codec.EncoderFactory,
        assertActive: () -> Unit,
    ) : this(
        videoAttempts = listOf(first, unchanged),
        unchanged = unchanged,
        assertActive = assertActive,
    )

    /**
     * Retries only for error codes 4001 or 4003 (encoder init/format), and only for a video encoder or no codec info.
     */
    private fun canRetry(error: ExportException) =
        (error.errorCode == 4001 || error.errorCode == 4003) &&
            error.codecInfo.let {
                // Missing codec info counts as retryable, while info for a decoder, or for a
                // non-video codec, does not.
                it == null || it.isVideo && !it.isDecoder
            }

    override fun audioNeedsEncoding() = unchanged.audioNeedsEncoding()
    override fun videoNeedsEncoding() = unchanged.videoNeedsEncoding()

    override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        assertActive()
        return unchanged.createForAudioEncoding(format, logSessionId)
    }

    override fun createForVideoEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        var lastError: ExportException? = null
        videoAttempts.forEachIndexed { index, it ->
            assertActive()
            try {
                return it.createForVideoEncoding(format, logSessionId)
            } catch (error: ExportException) {
                // With two attempts, a 4001 from the first moves on to the second, and any error
                // from the second is rethrown as is.
                if (index == videoAttempts.lastIndex || !canRetry(error)) throw error
                lastError = error
            }
        }
        throw checkNotNull(lastError)
    }
}
