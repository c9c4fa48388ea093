/*
 * Paints an opaque call-screen background: a solid base colour with three soft radial colour
 * fields layered over it. onBoundsChange builds the gradients for the current size and draw
 * replays them over the base, so only the base shows until non-empty bounds have been set.
 */
package app.dalderen.androidruntime

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class CallBackdrop : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var gradients = emptyList<Shader>()

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun draw(canvas: Canvas) {
        paint.shader = null
        // Assigning color also resets the paint's alpha, so the value from setAlpha is saved and
        // restored.
        val savedAlpha = paint.alpha
        paint.color = Color.parseColor("#293951")
        paint.alpha = savedAlpha
        canvas.drawRect(bounds, paint)
        for (gradient in gradients) {
            paint.shader = gradient
            canvas.drawRect(bounds, paint)
        }
        paint.shader = null
    }

    override fun setAlpha(value: Int) {
        paint.alpha = value
    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    public override fun onBoundsChange(bounds: Rect) {
        // A unit radial gradient stretched to the given size and moved to (left, top).
        fun field(
            left: Float,
            top: Float,
            width: Float,
            height: Float,
            color: Int,
        ): Shader {
            val radius = 1f
            // The gradient is defined with unit radius at the origin. The local matrix scales it
            // to width by height, then moves its centre to (left, top); field(width, 0.6h, 0.9w,
            // 0.7h) is an ellipse centred on the right edge. CLAMP leaves everything past the
            // radius transparent.
            return RadialGradient(0f, 0f, radius, intArrayOf(color, Color.TRANSPARENT), null, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(
                    Matrix().apply {
                        setScale(width / radius, height / radius)
                        postTranslate(left, top)
                    },
                )
            }
        }

        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Zero or negative bounds keep the previous gradients unchanged.
        if (width <= 0f || height <= 0f) return
        gradients = listOf(
            field(0f, 0f, width, height * 0.8f, Color.parseColor("#477baa")),
            field(width, height * 0.6f, width * 0.9f, height * 0.7f, Color.parseColor("#d9965d8d")),
            field(width * 0.1f, height, width * 0.9f, height * 0.6f, Color.parseColor("#b39b7852")),
        )
    }
}
