/*
 * Builds a full-screen native call screen: remote video fills the frame, a rounded local preview
 * sits at the top right, and a heading and a footer of four hand-drawn round buttons lie over
 * both. Callers push call state through update again and again; video views are only attached
 * between resume and pause, and any other update just refreshes text and controls. Each update
 * reuses a video view until its stream id, React context or mirroring changes. Taps toggle the
 * overlays with a fade, and the window-insets listener shifts them clear of system bars and
 * cutouts.
 */
package app.dalderen.androidruntime

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.PathParser
import app.dalderen.androidruntime.AppStrings as R

import com.facebook.react.bridge.ReactContext
import com.gardalor.WebRTCModule.GlimCallVideoView

/**
 * Each callback runs on a click of its button: onMute, onCamera, onSpeaker and onEnd on the round
 * controls, and onOpenApp on the top-right image button.
 */
internal class GlimCallVideoScreen(
    private val activity: Activity,
    private val onMute: () -> Unit,
    private val onCamera: () -> Unit,
    private val onSpeaker: () -> Unit,
    private val onEnd: () -> Unit,
    private val onOpenApp: () -> Unit,
) : FrameLayout(activity) {
    private val remote = FrameLayout(activity)
    private val local = FrameLayout(activity)
    private val heading = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
    private val footer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
    private val title = TextView(activity).apply { setTextColor(android.graphics.Color.WHITE); textSize = 26f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; maxLines = 2 }
    private val status = TextView(activity).apply { setTextColor(android.graphics.Color.WHITE); textSize = 16f; gravity = Gravity.CENTER }
    private val error = TextView(activity).apply { setTextColor(android.graphics.Color.WHITE); textSize = 15f; gravity = Gravity.CENTER; setPadding(dp(20), dp(8), dp(20), dp(8)) }
    private val open = ImageButton(activity).apply {
        setImageResource(R.drawable.glim_call_open)
        scaleType = ImageView.ScaleType.CENTER
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        setOnClickListener { onOpenApp() }
    }
    private val mic = Control("mic", onMute)
    private val camera = Control("video", onCamera)
    private val speaker = Control("speaker", onSpeaker)
    private val end = Control("hangup", onEnd)
    private var remoteView: GlimCallVideoView? = null
    private var localView: GlimCallVideoView? = null
    /**
     * Compared by identity in update, so a new ReactContext rebuilds both video views.
     */
    private var contextIdentity: ReactContext? = null
    /**
     * Stream ids of the views now attached, with "" for none; update compares them with the call's
     * ids to decide whether to rebuild.
     */
    private var remoteStream = ""
    private var localStream = ""
    private var mirrored = true
    private var controlsVisible = true
    private var resumed = false
    private var lastError = ""

    init {
        setBackgroundColor(android.graphics.Color.BLACK)
        addView(remote, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the remote container and before the overlays, so this gradient draws over
        // the video and under the text and buttons.
        addView(View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x65000000, 0, 0, 0x8A000000.toInt()),
            )
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        heading.setPadding(dp(16), dp(64), dp(16), dp(12))
        heading.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        heading.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) })
        addView(heading, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(open, LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END).apply { topMargin = dp(12); rightMargin = dp(8) })
        // The 126dp top margin places the preview below the heading; clipToOutline clips the video
        // to the rounded background.
        addView(local, LayoutParams(dp(104), dp(152), Gravity.TOP or Gravity.END).apply { topMargin = dp(126); rightMargin = dp(16) })
        local.elevation = dp(4).toFloat()
        local.background = GradientDrawable().apply { setColor(android.graphics.Color.BLACK); cornerRadius = dp(18).toFloat(); setStroke(dp(1), 0x80FFFFFF.toInt()) }
        local.clipToOutline = true
        footer.addView(error, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val playcol = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(10), dp(8), dp(12))
            background = GradientDrawable().apply {
                setColor(0x703C414A)
                cornerRadius = dp(38).toFloat()
            }
        }
        // Zero width with weight 1 splits the row evenly, so each of the four buttons gets a
        // quarter.
        listOf(mic, camera, speaker, end).forEach { button ->
            playcol.addView(button, LinearLayout.LayoutParams(0, dp(98), 1f))
        }
        footer.addView(
            playcol,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(16)
                rightMargin = dp(16)
                bottomMargin = dp(18)
            },
        )
        addView(footer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Tapping the screen or either video shows or hides the overlay controls.
        val toggleControls = OnClickListener { setControls(!controlsVisible) }
        setOnClickListener(toggleControls)
        remote.setOnClickListener(toggleControls)
        local.setOnClickListener(toggleControls)
        // Insets as top, bottom, left, right.
        setOnApplyWindowInsetsListener { _, insets ->
            val top = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(android.view.WindowInsets.Type.systemBars() or android.view.WindowInsets.Type.displayCutout())
                    .let { intArrayOf(it.top, it.bottom, it.left, it.right) }
            } else {
                // Below API 30 the same four values come from the deprecated system-window
                // getters.
                @Suppress("DEPRECATION")
                intArrayOf(insets.systemWindowInsetTop, insets.systemWindowInsetBottom, insets.systemWindowInsetLeft, insets.systemWindowInsetRight)
            }
            heading.translationY = top[0].toFloat()
            open.translationY = top[0].toFloat()
            local.translationY = top[0].toFloat()
            footer.translationY = -top[1].toFloat()
            heading.setPadding(dp(65) + top[2], dp(18), dp(65) + top[3], dp(12))
            footer.setPadding(top[2], 0, top[3], 0)
            // Returned unconsumed, so the insets still reach child views.
            insets
        }
    }

    /**
     * Status shows elapsed time once the call is answered, and the phase before that, then the
     * audio route, with blanks dropped. An answered call at "01:23" on "Speaker" shows "01:23 ·
     * Speaker", and an unanswered "Calling" with a blank route shows just "Calling".
     */
    fun update(call: NativeRuntimeCall, context: ReactContext?, phase: String, elapsed: String, audioRoute: String, message: String) {
        title.text = call.name
        status.text = listOf(if (call.answered) elapsed else phase, audioRoute)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        error.text = message
        error.visibility = if (message.isBlank()) GONE else VISIBLE
        // Only a new non-blank message forces the controls back on, so repeating the same message
        // does not undo the user hiding them.
        if (message.isNotBlank() && message != lastError) setControls(true)
        lastError = message
        open.contentDescription = AndroidRuntimeState.language("Перейти в Glim", "Go to Glim")
        mic.label = AndroidRuntimeState.language(if (call.presentation.muted) "Выключен" else "Микрофон", if (call.presentation.muted) "Muted" else "Microphone")
        mic.kind = if (call.presentation.muted) "micOff" else "mic"
        mic.isSelected = call.presentation.muted
        camera.label = AndroidRuntimeState.language(if (call.presentation.camera == "on") "Видео" else "Без видео", if (call.presentation.camera == "on") "Video" else "Video off")
        camera.kind = if (call.presentation.camera == "on") "video" else "videoOff"
        // The camera stays disabled until the call is answered and while its state is "starting".
        camera.isEnabled = call.answered && call.presentation.camera != "starting"
        speaker.label = AndroidRuntimeState.language("Динамик", "Speaker")
        // Any exception from the audio query leaves the speaker unselected.
        speaker.isSelected = runCatching { AndroidRuntimeState.audio(activity).outputs()["selected"] == "speaker" }.getOrDefault(false)
        end.label = AndroidRuntimeState.language("Завершить", "End call")
        mic.isEnabled = call.answered
        speaker.isEnabled = call.answered
        // label and kind are plain fields that onDraw reads, so every button is redrawn after they
        // change.
        listOf(mic, camera, speaker, end).forEach {
            it.contentDescription = it.label
            it.invalidate()
        }
        // Without resume or a context, the video is torn down and only the text and buttons above
        // are refreshed.
        if (!resumed || context == null) {
            detachVideo()
            return
        }
        // detachVideo also clears both stream ids, so both views below are rebuilt for the new
        // context.
        if (contextIdentity !== context) {
            detachVideo()
            contextIdentity = context
        }
        val nextRemote = call.presentation.remoteStream
        // The local preview only gets a stream while the camera is "on"; any other state gives "",
        // which removes the preview.
        val nextLocal = call.presentation.localStream.takeIf { call.presentation.camera == "on" }.orEmpty()
        val nextMirrored = call.presentation.cameraFacing == "user"
        // A repeated update with the same id keeps the existing view instead of recreating it.
        if (remoteStream != nextRemote) {
            remote.removeAllViews()
            remoteView = null
            remoteStream = nextRemote
            if (nextRemote.isNotEmpty()) {
                runCatching {
                    val view = GlimCallVideoView(context, nextRemote, false, false)
                    remoteView = view
                    remote.addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }.onFailure { remoteStream = "" }
            }
        }
        // Mirroring is fixed when the view is built, so a change of camera facing, for example
        // from "user" to another value, also rebuilds the preview.
        if (localStream != nextLocal || mirrored != nextMirrored) {
            local.removeAllViews()
            localView = null
            localStream = nextLocal
            mirrored = nextMirrored
            if (nextLocal.isNotEmpty()) {
                runCatching {
                    val view = GlimCallVideoView(context, nextLocal, nextMirrored, true)
                    localView = view
                    local.addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }.onFailure { localStream = "" }
            }
        }
        local.visibility = if (localView == null) GONE else VISIBLE
    }

    /**
     * Repeat calls do nothing; the first one requests insets again so the overlay offsets are
     * reapplied.
     */
    fun resume() { if (!resumed) { resumed = true; requestApplyInsets() } }

    /**
     * Cancels the running fades along with dropping the video.
     */
    fun pause() {
        resumed = false
        detachVideo()
        heading.animate().cancel()
        footer.animate().cancel()
        open.animate().cancel()
    }

    fun release() { pause() }
    /**
     * Clearing lastError lets the next error, even the same text, show the controls again.
     */
    fun reset() { pause(); lastError = ""; setControls(true) }

    /**
     * Clearing the ids as well as the views makes the next resumed update build fresh views.
     */
    private fun detachVideo() {
        remote.removeAllViews()
        local.removeAllViews()
        remoteView = null
        localView = null
        remoteStream = ""
        localStream = ""
        contextIdentity = null
        local.visibility = GONE
    }

    /**
     * Truncates; at a density of 2.75, dp(11) is 30 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Hiding fades the overlays to alpha 0 over 180ms and then sets INVISIBLE only if they are
     * still hidden, so showing them again during the fade is not undone. Turning off clickable
     * lets taps on faded buttons fall through to the screen's toggle listener.
     */
    private fun setControls(visible: Boolean) {
        controlsVisible = visible
        listOf(heading, footer, open).forEach { view ->
            view.animate().cancel()
            if (visible) {
                view.visibility = VISIBLE
                view.animate().alpha(1f).setDuration(180).start()
            } else {
                view.animate().alpha(0f).setDuration(180).withEndAction { if (!controlsVisible) view.visibility = INVISIBLE }.start()
            }
        }
        listOf(mic, camera, speaker, end, open).forEach { it.isClickable = visible }
    }

    /**
     * Draws its own circle, icon and label in onDraw over a removed background. kind picks the
     * icon, and "hangup" also fixes the circle colour.
     */
    inner class Control(var kind: String, action: () -> Unit) : Button(activity) {
        var label = ""
        private val painter = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        init {
            background = null
            isAllCaps = false
            setPadding(0, 0, 0, 0)
            minHeight = 0
            minWidth = 0
            setOnClickListener { action() }
        }

        public override fun onDraw(canvas: android.graphics.Canvas) {
            // With a width of 90px at density 1, side is min(60, 75.6) = 60px. The circle centre
            // sits 33dp down and the label baseline 83dp down, inside the 98dp row height.
            val side = minOf(dp(60).toFloat(), width * 0.84f)
            val centreX = width / 2f
            val centreY = dp(33).toFloat()
            painter.style = android.graphics.Paint.Style.FILL
            painter.color = when {
                kind == "hangup" -> 0xFFF04464.toInt()
                isSelected -> 0xE6FFFFFF.toInt()
                else -> 0x9923262F.toInt()
            }
            canvas.drawCircle(centreX, centreY, side / 2, painter)
            // The path is parsed again on every draw.
            val path = PathParser.createPathFromPathData(icon(kind))
            // Scales the 24-unit icon box to 45% of the circle: with side 60 that is 27px at scale
            // 1.125, and shifting by 12 × scale centres it.
            val iconScale = side * 0.45f / 24f
            canvas.save()
            canvas.translate(centreX - 12 * iconScale, centreY - 12 * iconScale)
            canvas.scale(iconScale, iconScale)
            painter.style = android.graphics.Paint.Style.STROKE
            // Selected buttons other than hangup switch to a black icon on their selected fill.
            painter.color = if (isSelected && kind != "hangup") android.graphics.Color.BLACK else android.graphics.Color.WHITE
            painter.strokeWidth = 1.8f
            painter.strokeCap = android.graphics.Paint.Cap.ROUND
            painter.strokeJoin = android.graphics.Paint.Join.ROUND
            canvas.drawPath(path, painter)
            canvas.restore()
            painter.style = android.graphics.Paint.Style.FILL
            painter.color = android.graphics.Color.WHITE
            painter.textSize = dp(11).toFloat()
            painter.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            painter.textAlign = android.graphics.Paint.Align.CENTER
            canvas.drawText(label, centreX, dp(83).toFloat(), painter)
        }
    }

    companion object {
        // SVG path data of the icon, drawn in a 24x24 box.
        internal fun icon(kind: String) = when (kind) {
            "hangup" -> "M3 15.5v-3a2 2 0 0 1 1.2-1.8 19.5 19.5 0 0 1 15.6 0 2 2 0 0 1 1.2 1.8v3a1 1 0 0 1-1.3.9l-3.5-1.2a1 1 0 0 1-.7-.9v-1.8a15 15 0 0 0-7 0v1.8a1 1 0 0 1-.7.9l-3.5 1.2a1 1 0 0 1-1.3-.9Z"
            "micOff" -> "m3 3 18 18M9 9v3a3 3 0 0 0 5 2m1-5V6a3 3 0 0 0-5-2M6 11v1a6 6 0 0 0 10 4m2-4v-1M12 18v3m-3 0h6"
            "mic" -> "M9 6a3 3 0 0 1 6 0v6a3 3 0 0 1-6 0V6Zm-3 5v1a6 6 0 0 0 12 0v-1M12 18v3m-3 0h6"
            "video" -> "M3 6h12v12H3V6Zm12 4 6-4v12l-6-4"
            "videoOff" -> "m3 3 18 18M3 6h5m7 4 6-4v12l-3-2M3 6v12h12v-3"
            else -> "M11 4 6 8H3v8h3l5 4V4Zm4 4a6 6 0 0 1 0 8m3-11a10 10 0 0 1 0 14"
        }
    }
}
