/*
 * Draws a bitmap image as an SVG node. draw turns source into a URI and checks the memory cache. A
 * cached bitmap is drawn at once through drawImage. Otherwise the loading flag is set and a fetch
 * is started with an A_2 callback bound to this view. drawImage, getPath and computeRect all
 * derive one rectangle from position, size and the bitmap's own dimensions, and use it for the
 * destination, the clip and the client rect.
 */
package com.horcrux.svg

import N7.M6_2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri

import com.facebook.react.uimanager.ThemedReactContext

import java.util.concurrent.atomic.AtomicBoolean

class SvgImageView(context: ThemedReactContext) : RenderableView(context) {
    @kotlin.jvm.JvmField
    var width: Q_2? = null
    @kotlin.jvm.JvmField
    var height: Q_2? = null
    @kotlin.jvm.JvmField
    var source: String? = null

    @kotlin.jvm.JvmField
    var bitmapWidth = 0
    @kotlin.jvm.JvmField
    var bitmapHeight = 0
    @kotlin.jvm.JvmField
    var align: String? = null
    @kotlin.jvm.JvmField
    var meetOrSlice = 0
    @kotlin.jvm.JvmField
    var positionX: Q_2? = null
    @kotlin.jvm.JvmField
    var positionY: Q_2? = null

    /**
     * draw sets this to true before an uncached fetch and never clears it itself; while it is
     * true, draw returns at once.
     */
    @kotlin.jvm.JvmField
    val loading = AtomicBoolean(false)

    override fun draw(canvas: Canvas?, paint: Paint?, opacity: Float) {
        if (loading.get()) {
            // a load is already in progress
            return
        }

        val respool = p4.a_2.a()
        val source = this.source

        // A source with a scheme is used as parsed; a scheme-less source, or a parse that throws
        // NullPointerException, is resolved by D6.b_2.b with the context instead.
        val uri: Uri = try {
            val parsedUri = Uri.parse(source)
            if (parsedUri.scheme != null) {
                parsedUri
            } else {
                D6.b_2.b(mContext, source)
            }
        } catch (e: NullPointerException) {
            D6.b_2.b(mContext, source)
        }

        val imageRequest = f5.e_2.d(uri).a()
        val cacheKey = respool.h.b(imageRequest, null)

        // This reference is fetched only to test presence; the finally hands it to f4.b_2.v even
        // when the test throws.
        val inMemoryCachedImage = respool.f.get(cacheKey)
        val isInMemoryCached = try {
            f4.b_2.O(inMemoryCachedImage)
        } finally {
            f4.b_2.v(inMemoryCachedImage)
        }


        if (isInMemoryCached) {
            // in memory cache, reuse cached bitmap
            val opacity = opacity * mOpacity

            val dataSource = respool.a(imageRequest, mContext, f5.c_2.BITMAP_MEMORY_CACHE, null, null)
            try {
                // A null result, an image that is not a5.d_2 or a null bitmap ends the draw
                // without drawing; result and dataSource are still closed by their finally blocks.
                val result = dataSource.a() as f4.b_2<*>? ?: return
                try {
                    val cachedImage = result.x() as a5.c_2?

                    if (cachedImage !is a5.d_2) {
                        return
                    }
                    val bitmap = (cachedImage as a5.g_2).Z ?: return
                    // opacity here already includes mOpacity, e.g. 0.8 times 0.5 gives 0.4.
                    drawImage(canvas, paint, bitmap, opacity)
                } catch (e: Exception) {
                    throw IllegalStateException(e)
                } finally {
                    result.close()
                }
            } catch (e: Exception) {
                throw IllegalStateException(e)
            } finally {
                dataSource.close()
            }

        } else {
            // not in memory cache: mark as loading and fetch asynchronously
            loading.set(true)

            val dataSource = respool.a(imageRequest, mContext, null, null, null)

            dataSource.l(A_2(this), Z3.e_2.c())

        }
    }

    override fun getPath(canvas: Canvas?, paint: Paint?): Path {
        // Rebuilt on every call, so the path follows the current position, size and bitmap
        // dimensions.
        mPath = Path().apply {
            val rect = computeRect()
            addRect(rect, Path.Direction.CW)
        }
        return mPath!!
    }

    fun drawImage(canvas: Canvas?, paint: Paint?, bitmap: Bitmap, opacity: Float) {
        // The first bitmap drawn fills in the dimensions while either one is zero; computeRect
        // falls back on them.
        if (bitmapHeight == 0 || bitmapWidth == 0) {
            bitmapWidth = bitmap.width
            bitmapHeight = bitmap.height
        }

        val viewBox = computeRect()
        val vbRect = RectF(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
        val transform =
            M6_2.a(vbRect, viewBox, align, meetOrSlice)
        // vbRect starts as the bitmap's own bounds and is rewritten in place to its destination
        // inside viewBox.
        transform.mapRect(vbRect)

        // Drawing is clipped to this node's rectangle first, then to its clip path if one exists.
        canvas!!.clipPath(getPath(canvas, paint))

        val clip = getClipPath(canvas, paint)
        if (clip != null) {
            canvas.clipPath(clip)
        }

        val paint = Paint()
        // e.g. opacity 0.4 gives alpha 102.
        paint.alpha = (opacity * 255).toInt()
        canvas.drawBitmap(bitmap, null, vbRect, paint)

        mCTM.mapRect(vbRect)
        setClientRect(vbRect)
    }

    fun computeRect(): RectF {
        val x = relativeOnWidth(positionX)
        val y = relativeOnHeight(positionY)
        var w = relativeOnWidth(width)
        var h = relativeOnHeight(height)

        // Fall back to the bitmap's scaled size when no size is set
        if (w == 0.0) {
            // e.g. with w at 0.0, bitmapWidth 200 and mScale 2 give w = 400.
            w = (bitmapWidth * mScale).toDouble()
        }

        if (h == 0.0) {
            h = (bitmapHeight * mScale).toDouble()
        }

        return RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat())
    }
}
