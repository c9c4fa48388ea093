/*
 * Implements many unrelated callback interfaces in one class, and the mode fixed at construction
 * picks what the branching methods do. onError logs for modes 15 and 16, apply_2 maps its input
 * for modes 3, 4, 6, 7, 9, 11, 12 and 18, and invoke acts for modes 19 and 21. Methods such as c,
 * get, createUIManager, onApplyWindowInsets and onRelease ignore mode entirely.
 */
package app.imagepicker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.GlShaderProgram

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerProvider
import com.facebook.react.views.debuggingoverlay.DebuggingOverlayManager

import java.io.Serializable

import javax.inject.Provider

import k1.X_2
import k1.Y_2

import org.webrtc.EglThread

import v1.u_2

import v8.y_2

/** Shared callback whose behaviour is selected by [mode]. */
class MultiCallback(private val mode: Int) : OnApplyWindowInsetsListener, Provider<Any>, UIManagerProvider, z8.d_2,
    EglThread.ReleaseMonitor, p.a_2, GlShaderProgram.ErrorListener, n1.s_2, n1.t_2, y_2, vb.f_2 {

    private fun ignoreError(error: VideoFrameProcessingException) {}

    override fun C(eventType: Serializable?, data: Any?) {

    }

    /**
     * Modes other than 15 and 16 swallow the exception silently.
     */
    override fun onError(error: VideoFrameProcessingException) {
        when (mode) {
            15 -> n1.e_2.f("BaseGlShaderProgram", "Exception caught by default BaseGlShaderProgram errorListener.", error)
            16 -> n1.e_2.f("DebugViewShaderProgram", "Exception caught by errorListener.", error)
            else -> {}
        }
    }

    override fun apply_2(o: Any?): Any? {
        return when (mode) {
            3 -> {
                // Rebuilds an m1.b_2 from the values stored in the bundle.
                val bundle = o as Bundle
                // Spans are restored only when text exists; the text is rewrapped as a
                // SpannableString so that setSpan can attach them in place.
                var text: CharSequence? = bundle.getCharSequence(m1.b_2.s)
                if (text != null) {
                    val spanBundles = bundle.getParcelableArrayList<Bundle>(m1.b_2.t)
                    if (spanBundles != null) {
                        val spannable = SpannableString.valueOf(text)
                        text = spannable
                        for (spanBundle in spanBundles) {
                            val start = spanBundle.getInt(m1.d_2.a)
                            val end = spanBundle.getInt(m1.d_2.b)
                            val flags = spanBundle.getInt(m1.d_2.c)
                            // A missing type reads as -1 and matches no branch, so that span is
                            // dropped; types 1, 2 and 4 also need the data bundle and its fields,
                            // or the !! throws.
                            val type = spanBundle.getInt(m1.d_2.d, -1)
                            val data = spanBundle.getBundle(m1.d_2.e)
                            when (type) {
                                1 -> spannable.setSpan(
                                    m1.g_2(data!!.getString(m1.g_2.c)!!, data.getInt(m1.g_2.d)),
                                    start, end, flags
                                )
                                2 -> spannable.setSpan(
                                    m1.h(data!!.getInt(m1.h.d), data.getInt(m1.h.e), data.getInt(m1.h.f)),
                                    start, end, flags
                                )
                                3 -> spannable.setSpan(m1.e_2(), start, end, flags)
                                4 -> spannable.setSpan(m1.i(data!!.getString(m1.i.b)!!), start, end, flags)
                            }
                        }
                    }
                }
                val textAlignment = bundle.getSerializable(m1.b_2.u) as Layout.Alignment?
                val multiRowAlignment = bundle.getSerializable(m1.b_2.v) as Layout.Alignment?
                var bitmap = bundle.getParcelable<Bitmap>(m1.b_2.w)
                // A bitmap wins over text: once one is found, text is cleared, so the result
                // carries a bitmap or text but not both.
                if (bitmap != null) {
                    text = null
                } else {
                    val bitmapBytes = bundle.getByteArray(m1.b_2.x)
                    if (bitmapBytes != null) {
                        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
                        text = null
                    }
                }
                val lineKey = m1.b_2.y
                val line: Float
                val lineType: Int
                // line and lineType are read only as a pair; if either key is missing, both get
                // the unset markers -3.4028235E38f and Int.MIN_VALUE.
                if (bundle.containsKey(lineKey) && bundle.containsKey(m1.b_2.z)) {
                    line = bundle.getFloat(lineKey)
                    lineType = bundle.getInt(m1.b_2.z)
                } else {
                    line = -3.4028235E38f
                    lineType = Int.MIN_VALUE
                }
                val lineAnchor = if (bundle.containsKey(m1.b_2.A)) bundle.getInt(m1.b_2.A) else Int.MIN_VALUE
                val position = if (bundle.containsKey(m1.b_2.B)) bundle.getFloat(m1.b_2.B) else -3.4028235E38f
                val positionAnchor = if (bundle.containsKey(m1.b_2.C)) bundle.getInt(m1.b_2.C) else Int.MIN_VALUE
                val textSize: Float
                val textSizeType: Int
                // Text size uses the same pairing; note that the constructor below takes
                // textSizeType before textSize.
                if (bundle.containsKey(m1.b_2.E) && bundle.containsKey(m1.b_2.D)) {
                    textSize = bundle.getFloat(m1.b_2.E)
                    textSizeType = bundle.getInt(m1.b_2.D)
                } else {
                    textSize = -3.4028235E38f
                    textSizeType = Int.MIN_VALUE
                }
                val size = if (bundle.containsKey(m1.b_2.F)) bundle.getFloat(m1.b_2.F) else -3.4028235E38f
                val bitmapHeight = if (bundle.containsKey(m1.b_2.G)) bundle.getFloat(m1.b_2.G) else -3.4028235E38f
                val hasWindowColor = bundle.containsKey(m1.b_2.H)
                val windowColor = if (hasWindowColor) bundle.getInt(m1.b_2.H) else -16777216
                // The flag only counts when a window color is also stored, so a true flag without
                // key H gives false.
                val windowColorSet = bundle.getBoolean(m1.b_2.I, false) && hasWindowColor
                val verticalType = if (bundle.containsKey(m1.b_2.J)) bundle.getInt(m1.b_2.J) else Int.MIN_VALUE
                // Unlike the fields above, shear and zIndex default to 0 rather than to an unset
                // marker.
                val shearDegrees = if (bundle.containsKey(m1.b_2.K)) bundle.getFloat(m1.b_2.K) else 0.0f
                val zIndex = if (bundle.containsKey(m1.b_2.L)) bundle.getInt(m1.b_2.L) else 0
                m1.b_2(
                    text, textAlignment, multiRowAlignment, bitmap, line, lineType, lineAnchor, position,
                    positionAnchor, textSizeType, textSize, size, bitmapHeight, windowColorSet, windowColor,
                    verticalType, shearDegrees, zIndex
                )
            }
            4 -> {
                // Mode 4 passes field b through, except that the single value -9223372036854775807
                // becomes 0; for example, 5000 stays 5000.
                val value = (o as o2.a_2).b
                if (value == -9223372036854775807L) 0L else value
            }
            6 -> true
            7 -> null
            // The result is true when any element equals Boolean true; the input must be a List or
            // the cast throws.
            9 -> (o as List<*>).contains(true)
            11 -> false
            12 -> false
            18 -> w1.e_2(o as app.tasks3.B_2)
            else -> null
        }
    }

    /**
     * Ignores mode: it always casts the listener to Y_2 and passes it the flags wrapped in X_2, so
     * a listener of another type throws ClassCastException.
     */
    override fun c(listener: Any?, flags: k1.q_2) {
        (listener as Y_2).N(X_2(flags))
    }

    override fun createUIManager(reactContext: ReactApplicationContext): UIManager? {
        return null
    }

    override fun get(): Any {
        return DebuggingOverlayManager()
    }

    override fun invoke(o: Any?) {
        // Mode 19 reports a player error built from fixed arguments and mode 21 calls z; any other
        // mode only casts to w1.b_2, which throws if the type is wrong.
        when (mode) {
            19 -> (o as Y_2).onPlayerError(v1.l_2(2, v1.C_2(1), 1003))
            21 -> (o as Y_2).z()
            else -> o as w1.b_2
        }
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // The view's margins are set to the insets for mask 647; the view's layout params must be
        // MarginLayoutParams or the cast throws.
        val statusAndNavigation = windowInsets.getInsets(647)
        val fullscreenLayoutMargins = view.layoutParams as ViewGroup.MarginLayoutParams
        fullscreenLayoutMargins.setMargins(
            statusAndNavigation.left,
            statusAndNavigation.top,
            statusAndNavigation.right,
            statusAndNavigation.bottom
        )
        // Reassigning the params, rather than only mutating them, makes the view apply the new
        // margins through setLayoutParams.
        view.layoutParams = fullscreenLayoutMargins
        return windowInsets
    }

    override fun onRelease(callbackEglThread: EglThread): Boolean {
        return EglThread.b(callbackEglThread)
    }

    /**
     * The source is ignored; mode 20 matches no branch, so onError does nothing, apply_2 returns
     * null and invoke only performs the w1.b_2 cast.
     */
    constructor(source: u_2) : this(20)
}
