/*
 * Receives the Transformer outcome for one job, records it, and then hands the job back to the
 * coordinator with finish. A success counts only if the output codecs match the source facts and
 * the produced byte count fits the plan. Any failed check is stored as the job's terminal error
 * and cancels the producer, and an export error is handled the same way.
 */
package app.dalderen.media

import android.media.MediaFormat
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer
import java.io.IOException

class EncodeCompletionListener(
    private val job: GlimMediaV2ProducerCoordinator.Job,
    private val encodeHandle: GlimSegmentedExportHandle,
    private val coordinator: GlimMediaV2ProducerCoordinator,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        val audioMime = exportResult.audioMimeType
        // A job already marked finished is ignored, so a late callback can neither replace its
        // error nor call finish again.
        if (job.finished) return
        runCatching {
            // Video must be AVC. If the source has audio, the output audio must be AAC; without
            // source audio there must be no audio track.
            if (!(exportResult.videoMimeType == MediaFormat.MIMETYPE_VIDEO_AVC && (!job.facts.hasAudio || audioMime == MediaFormat.MIMETYPE_AUDIO_AAC) && (job.facts.hasAudio || audioMime == null))) throw IOException("media-v2-codec")
            encodeHandle.finishProducer()
            // This size check runs after finishProducer, so an empty or oversized output is
            // cancelled even after being finished.
            GlimMediaV2PreparationPolicy.requireOutputBytes(encodeHandle.snapshot().producedBytes, encodeHandle.admissionPlan.bitrate.wireMaximumBytes)
        }.onFailure { job.terminalError = it; encodeHandle.cancelProducer() }
        coordinator.finish(job)
    }

    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
        if (job.finished) return
        // The export exception is kept as the cause of the terminal error.
        job.terminalError = IOException("media-v2-encode", exportException)
        encodeHandle.cancelProducer()
        coordinator.finish(job)
    }

    override fun onFallbackApplied(composition: Composition, originalTransformationRequest: TransformationRequest, fallbackTransformationRequest: TransformationRequest) = Unit
}
