/*
 * A GlEffect that applies the Presentation transformation through a DefaultShaderProgram, wrapped
 * in a delegating program that asks a SvoiFrameGate about each frame's timestamp. Kept frames are
 * queued to the wrapped shader. Other frames are reported back to the input listener at once as
 * processed, with readiness for another frame. The gate is reset at the end of each input stream
 * and on flush, and the reported duration is left unchanged.
 */
package app.dalderen.media

import android.content.Context
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.effect.GlShaderProgram
import androidx.media3.effect.Presentation
import com.google.common.collect.ImmutableList
import androidx.media3.effect.DefaultShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlMatrixTransformation

/** Applies a [Presentation] through a shader program that only processes frames its gate keeps. */
class SvoiChatFrameScale(
    private val scale: Presentation,
) : GlEffect {
    override fun getDurationAfterEffectApplied(durationUs: Long) = durationUs

    override fun toGlShaderProgram(
        context: Context,
        useHdr: Boolean,
    ): GlShaderProgram {
        val shader = DefaultShaderProgram.create(
            context,
            ImmutableList.of<GlMatrixTransformation>(scale),
            ImmutableList.of(),
            useHdr,
        )
        // Frames the gate drops are handed straight back upstream.
        return object : GlShaderProgram by shader {
            // Set by setInputListener, which must run before any frame is queued; otherwise
            // reading this lateinit field throws.
            private lateinit var upstream: GlShaderProgram.InputListener
            // Each shader program built by this effect gets its own gate.
            private val gate = SvoiFrameGate()

            override fun setInputListener(listener: GlShaderProgram.InputListener) {
                upstream = listener
                // The wrapped shader reports the frames it processes to the same upstream
                // listener.
                shader.setInputListener(listener)
            }

            override fun queueInputFrame(
                provider: GlObjectsProvider,
                texture: GlTextureInfo,
                timeUs: Long,
            ) {
                if (gate.keep(timeUs)) {
                    shader.queueInputFrame(provider, texture, timeUs)
                } else {
                    // Releasing the texture and signalling readiness keeps upstream from stalling
                    // on a frame that never reaches the shader.
                    upstream.onInputFrameProcessed(texture)
                    upstream.onReadyToAcceptInputFrame()
                }
            }

            override fun signalEndOfCurrentInputStream() {
                // Reset before forwarding, so the next stream starts from a fresh gate state.
                gate.reset()
                shader.signalEndOfCurrentInputStream()
            }

            override fun flush() {
                gate.reset()
                shader.flush()
            }
        }
    }

    /**
     * Never reported as a no-op, even when the size would not change, so the gate always stays in
     * the pipeline.
     */
    override fun isNoOp(inputWidth: Int, inputHeight: Int) = false
}
