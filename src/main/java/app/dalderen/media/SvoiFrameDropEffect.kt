package app.dalderen.media

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/** Drops frames so the video GL path outputs at most 24 frames per second. */
@UnstableApi
class SvoiFrameDropEffect : GlEffect {
    /**
     * Dropping frames leaves the stream duration unchanged.
     */
    override fun getDurationAfterEffectApplied(durationUs: Long): Long = durationUs

    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = false

    /**
     * Each call builds a new program with its own fresh gate.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        SvoiFrameDropShaderProgram()
}
