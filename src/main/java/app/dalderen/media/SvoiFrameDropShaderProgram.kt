/*
 * Passes each GL input frame on unchanged or discards it, as decided by a SvoiFrameGate from its
 * presentation time. A dropped frame is reported as processed and the program asks for the next
 * frame at once, so upstream never waits on a frame that never reaches output. Flush, end of
 * stream and release all clear the gate, so the next stream starts from a fresh time origin.
 */
package app.dalderen.media

import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.PassthroughShaderProgram

/** Forwards frames kept by SvoiFrameGate and hands dropped frames straight back to the input listener. */
@UnstableApi
class SvoiFrameDropShaderProgram : PassthroughShaderProgram() {
    private val gate = SvoiFrameGate()

    override fun queueInputFrame(
        glObjectsProvider: GlObjectsProvider,
        inputTexture: GlTextureInfo,
        presentationTimeUs: Long
    ) {
        if (gate.keep(presentationTimeUs)) {
            super.queueInputFrame(glObjectsProvider, inputTexture, presentationTimeUs)
        } else {
            // Both callbacks are needed: the first hands the texture back to its producer, the
            // second signals room for another input frame.
            inputListener.onInputFrameProcessed(inputTexture)
            inputListener.onReadyToAcceptInputFrame()
        }
    }

    override fun flush() {
        gate.reset()
        super.flush()
    }

    override fun signalEndOfCurrentInputStream() {
        gate.reset()
        super.signalEndOfCurrentInputStream()
    }

    override fun release() {
        gate.reset()
        super.release()
    }
}
