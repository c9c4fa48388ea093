/*
 * Shows a call launched from a notification and turns the user's taps into call actions. Each
 * intent goes through AndroidRuntimeState.takeCallLaunch, which gives the call's session and
 * owner; every later lookup reads the call for that session from AndroidRuntimeState. The buttons
 * do not change the call themselves: they queue actions there. A "changed" event either redraws
 * the screen or closes it once the call is gone, and a one-second tick redraws while the screen is
 * resumed so the elapsed time moves. render picks one of two layouts: CallScreen for ringing and
 * audio calls, or GlimCallVideoScreen once a video call is answered.
 */
package app.dalderen.androidruntime

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.PathParser

/**
 * The call screen a call notification opens: answer, mute, camera, audio route, hang up and a way
 * into the app. Answered video calls show GlimCallVideoScreen.
 */
class GlimCallActivity : Activity() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * begin is called before the microphone request and consume when its result comes in, both with
   * the owner and session of the call that asked.
   */
  private val permissions = CallPermissionRequest()
  /**
   * Stays empty until a launch intent has given a call; launch uses that to tell a first launch
   * from a repeated one.
   */
  private var session = ""
  private var owner = ""
  /**
   * Text for the notice line: nextRoute sets it to an error message or clears it, and a refused
   * microphone sets it to microphoneNotice.
   */
  private var message = ""
  private var unsubscribe: (() -> Unit)? = null
  private lateinit var screen: CallScreen
  private lateinit var answer: IconButton
  private lateinit var mute: IconButton
  private lateinit var camera: IconButton
  private lateinit var route: IconButton
  private lateinit var hangup: IconButton
  private lateinit var video: GlimCallVideoScreen
  /**
   * Runs only while resumed: onResume starts it and onPause and onDestroy remove it. It redraws
   * every second so the elapsed time moves forward.
   */
  private val tick = object : Runnable {
    override fun run() {
      render()
      handler.postDelayed(this, 1_000)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Done before any view is built, so the window can show over the lock screen and wake the
    // display.
    showOverLockScreen(this)
    AndroidRuntimeState.context(this)
    screen = CallScreen(this)
    answer = IconButton(this, "answer") { answer() }
    mute = IconButton(this, "mic") { mute() }
    camera = IconButton(this, "video") { camera() }
    route = IconButton(this, "speaker") { nextRoute() }
    hangup = IconButton(this, "hangup") { hangUp() }
    screen.open.setOnClickListener { openApp() }
    listOf(mute, camera, route, hangup, answer).forEach(screen::addButton)
    // The video screen gets the same handlers as the audio buttons, so both layouts queue the same
    // actions.
    video = GlimCallVideoScreen(this, ::mute, ::camera, ::nextRoute, ::hangUp, ::openApp)
    val root = FrameLayout(this)
    root.addView(screen)
    root.addView(video)
    root.setOnApplyWindowInsetsListener { _, insets ->
      val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
      // Padding is the system bar and cutout insets plus the same 16/72/16/24 dp base that
      // CallScreen sets in its init, and it replaces that padding.
      screen.setPadding(bars.left + screen.dp(16), bars.top + screen.dp(72), bars.right + screen.dp(16), bars.bottom + screen.dp(24))
      // The video screen applies the same insets itself.
      video.dispatchApplyWindowInsets(insets)
    }
    setContentView(root)
    // With no call on the first launch the activity closes before it subscribes, so no listener is
    // left behind for a screen that never showed.
    if (!launch(intent)) {
      finish()
      return
    }
    unsubscribe = AndroidRuntimeState.listen { event, _ -> onStateChanged(event) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stored so that getIntent returns the newest intent.
    setIntent(intent)
    // The result is ignored here: an intent with no call keeps the current session on screen.
    launch(intent)
  }

  override fun onResume() {
    super.onResume()
    // The flag is true only between onResume and onPause.
    AndroidRuntimeState.callScreen = true
    video.resume()
    // Calling run directly draws at once and schedules the next tick.
    tick.run()
  }

  override fun onPause() {
    handler.removeCallbacks(tick)
    video.pause()
    AndroidRuntimeState.callScreen = false
    super.onPause()
  }

  override fun onDestroy() {
    unsubscribe?.invoke()
    unsubscribe = null
    handler.removeCallbacks(tick)
    // Guards against a destroy that comes before onCreate assigned the video screen.
    if (::video.isInitialized) video.release()
    super.onDestroy()
  }

  // Takes the notification action this screen was opened with; an answer action answers at once.
  private fun launch(intent: Intent): Boolean {
    // With no call in the intent, this returns whether a session is already held: false on a first
    // create, so the activity finishes, and true on a later intent.
    val (action, call) = AndroidRuntimeState.takeCallLaunch(intent) ?: return session.isNotEmpty()
    session = call.session
    owner = action["owner"] as? String ?: ""
    if (action["kind"] == "answer") answer()
    render()
    return true
  }

  /**
   * Null when the session has no valid call or the call was dismissed, and every handler then
   * returns early.
   */
  private fun current() = AndroidRuntimeState.validCall(session)?.takeIf { !it.dismissed }

  private fun answer() {
    val call = current() ?: return
    // Only an incoming call that is still ringing can be answered, so repeated taps while it is
    // answering do nothing.
    if (!call.incoming || call.answered || call.answering) return
    // Answering needs the microphone; the request remembers which call asked for it.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      permissions.begin(owner, session)
      requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE)
      return
    }
    AndroidRuntimeState.queueCallAction("answer", session)
  }

  override fun onRequestPermissionsResult(requestCode: Int, names: Array<out String>, results: IntArray) {
    super.onRequestPermissionsResult(requestCode, names, results)
    if (requestCode != MICROPHONE || !permissions.consume(owner, session)) return
    // After a grant, answer runs again and now passes the permission check; a refusal shows the
    // microphone notice instead.
    if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) answer()
    else message = microphoneNotice()
    render()
  }

  private fun mute() = AndroidRuntimeState.queueCallAction("mute", session)

  /**
   * The flag asks for the camera to go on when it is not "on" now. Without a current call the
   * value is null, which is not "on", so the flag is true.
   */
  private fun camera() = AndroidRuntimeState.queueCallAction("camera", session, current()?.presentation?.camera != "on")

  private fun hangUp() {
    // With no current call the screen just closes.
    val call = current() ?: return finish()
    val ringing = call.incoming && !call.answered && !call.answering
    // A call that is still ringing is declined. Any other call is ended, including outgoing calls
    // and calls that are being answered.
    AndroidRuntimeState.queueCallAction(if (ringing) "decline" else "end", session)
    finish()
  }

  // Moves the call audio to the next available output.
  private fun nextRoute() {
    message = runCatching {
      val audio = AndroidRuntimeState.audio(this)
      val outputs = audio.outputs()
      val ids = (outputs["devices"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("id") as? String }
      // The next output comes after the selected one and wraps around. With ids [a, b, c] and b
      // selected, index 1+1 picks c; with c selected, (2+1)%3 picks a; with a selection missing
      // from the list, indexOf gives -1, so 0 picks a.
      if (ids.isNotEmpty()) audio.select(ids[(ids.indexOf(outputs["selected"]) + 1) % ids.size])
      ""
    }.getOrElse { it.message.orEmpty() }
    render()
  }

  private fun openApp() {
    // A failure to send the intent is swallowed, and the screen closes either way.
    runCatching { AndroidRuntimeState.callAppIntent(this, session)?.send() }
    finish()
  }

  private fun onStateChanged(event: String) {
    if (event != "changed") return
    // A call that disappears or is dismissed closes the screen. Events other than "changed" are
    // ignored.
    if (current() == null) finish() else render()
  }

  private fun render() {
    // With no call nothing is drawn; the next "changed" event closes the screen.
    val call = current() ?: return
    val ringing = call.incoming && !call.answered && !call.answering
    // Answering is checked before ringing. An outgoing call that is not yet answered shows its
    // label, or a default text when the label is blank.
    val phase = when {
      call.answering -> AndroidRuntimeState.language("Соединяем…", "Connecting…")
      ringing -> AndroidRuntimeState.language("Входящий звонок", "Incoming call")
      !call.answered -> call.presentation.label.ifBlank { AndroidRuntimeState.language("Звонок в Glim", "Glim call") }
      else -> AndroidRuntimeState.language("Идёт разговор", "Call in progress")
    }
    val elapsed = elapsed(call)
    // Ringing video calls still use the audio layout; the video layout appears only once the call
    // is answered.
    val showVideo = call.video && call.answered
    video.visibility = if (showVideo) View.VISIBLE else View.GONE
    screen.visibility = if (showVideo) View.GONE else View.VISIBLE
    if (showVideo) {
      video.update(call, AndroidRuntimeState.callVideoContext(), phase, elapsed, call.presentation.route, message)
      return
    }
    // The status shows the elapsed time once the call is answered and the phase before that,
    // followed by the route; show drops blank parts.
    screen.show(call, listOf(if (call.answered) elapsed else phase, call.presentation.route), message)
    answer.visibility = if (ringing) View.VISIBLE else View.GONE
    answer.label = AndroidRuntimeState.language("Ответить", "Answer")
    mute.kind = if (call.presentation.muted) "micOff" else "mic"
    mute.isSelected = call.presentation.muted
    mute.label = AndroidRuntimeState.language("Микрофон", "Microphone")
    camera.visibility = if (call.video) View.VISIBLE else View.GONE
    camera.kind = if (call.presentation.camera == "on") "video" else "videoOff"
    camera.label = AndroidRuntimeState.language("Видео", "Video")
    route.label = AndroidRuntimeState.language("Динамик", "Speaker")
    // The route button is highlighted only when the selected output is "speaker"; if reading the
    // outputs fails, it is not highlighted.
    route.isSelected = runCatching { AndroidRuntimeState.audio(this).outputs()["selected"] == "speaker" }.getOrDefault(false)
    // Mute, camera and route stay disabled until the call is answered.
    listOf(mute, camera, route).forEach { it.isEnabled = call.answered }
    hangup.label = if (ringing) AndroidRuntimeState.language("Отклонить", "Decline")
    else AndroidRuntimeState.language("Завершить", "End call")
    // kind is a plain var with no setter, so changing it does not redraw the button; invalidate
    // forces the redraw.
    listOf(answer, mute, camera, route, hangup).forEach { it.invalidate() }
  }

  /**
   * A button painting a filled circle with an icon over its label: "answer" is green, "hangup" red,
   * a selected one light.
   */
  class IconButton(context: Context, var kind: String, click: () -> Unit) : TextView(context) {
    var label: String
      get() = text.toString()
      set(value) {
        text = value
        contentDescription = value
      }
    private val painter = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
      setTextColor(Color.WHITE)
      textSize = 12f
      gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      setOnClickListener { click() }
    }

    override fun onDraw(canvas: Canvas) {
      val density = resources.displayMetrics.density
      // The circle is 60 dp wide, or 84% of the view's width when that is smaller. Its centre sits
      // 33 dp from the top, and the bottom-aligned label sits under it.
      val side = minOf(60 * density, width * 0.84f)
      val centreX = width / 2f
      val centreY = 33 * density
      painter.style = Paint.Style.FILL
      painter.color = when {
        kind == "hangup" -> 0xFFF04464.toInt()
        kind == "answer" -> 0xFF34C759.toInt()
        isSelected -> 0xE6FFFFFF.toInt()
        else -> 0x9923262F.toInt()
      }
      // Disabled buttons draw their circle and icon at alpha 110 out of 255.
      painter.alpha = if (isEnabled) 255 else 110
      canvas.drawCircle(centreX, centreY, side / 2, painter)
      // Icon paths use a 24-unit box, and the scale sizes the icon to 45% of the circle's
      // diameter. Example: a 60 dp circle at density 2 is 120 px, so the scale is 120 × 0.45 / 24
      // = 2.25 and the icon is 54 px wide.
      val scale = side * 0.45f / 24f
      canvas.save()
      canvas.translate(centreX - 12 * scale, centreY - 12 * scale)
      canvas.scale(scale, scale)
      // The answer icon is the hang-up receiver turned upright.
      if (kind == "answer") canvas.rotate(180f, 12f, 12f)
      painter.style = Paint.Style.STROKE
      // A selected button has a light fill, so its icon is drawn in black; hangup keeps white.
      painter.color = if (isSelected && kind != "hangup") Color.BLACK else Color.WHITE
      painter.strokeWidth = 1.8f
      painter.strokeCap = Paint.Cap.ROUND
      painter.strokeJoin = Paint.Join.ROUND
      canvas.drawPath(PathParser.createPathFromPathData(GlimCallVideoScreen.icon(if (kind == "answer") "hangup" else kind)), painter)
      canvas.restore()
      // The superclass draws last, so the label text lies over the circle.
      super.onDraw(canvas)
    }
  }

  /** The audio call layout shared with the incoming screen: backdrop, photo, name, status and a row of buttons. */
  internal class CallScreen(activity: Activity) : LinearLayout(activity) {
    private val photo = ImageView(activity)
    private val title = TextView(activity).apply {
      setTextColor(Color.WHITE)
      textSize = 26f
      setTypeface(typeface, Typeface.BOLD)
      gravity = Gravity.CENTER
      maxLines = 2
    }
    private val status = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER }
    private val notice = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 15f; gravity = Gravity.CENTER }
    private val buttons = LinearLayout(activity).apply { gravity = Gravity.CENTER }
    val open = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 15f; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(12)) }
    /**
     * The last photo string decoded, so the bitmap is decoded again only when the photo changes.
     */
    private var shownPhoto = ""

    init {
      orientation = VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      background = CallBackdrop()
      // GlimCallActivity's insets listener replaces this padding; GlimIncomingActivity keeps it.
      setPadding(dp(16), dp(72), dp(16), dp(24))
      photo.clipToOutline = true
      photo.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x33FFFFFF) }
      photo.scaleType = ImageView.ScaleType.CENTER_CROP
      addView(photo, LayoutParams(dp(112), dp(112)))
      addView(title, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
      addView(status, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
      // This spacer has weight 1, so it pushes the notice, the buttons and the link to the bottom.
      addView(View(activity), LayoutParams(0, 0, 1f))
      addView(notice, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      addView(buttons, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      addView(open, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Each button gets an equal share of the row's width and is 98 dp tall.
     */
    fun addButton(button: View) = buttons.addView(button, LayoutParams(0, dp(98), 1f))

    fun show(call: NativeRuntimeCall, parts: List<String>, message: String) {
      val colors = call.presentation.colors
      title.text = call.name
      status.text = parts.filter { it.isNotBlank() }.joinToString(" · ")
      notice.text = message
      notice.visibility = if (message.isBlank()) GONE else VISIBLE
      colors["text"]?.let { listOf(title, status, open).forEach { view -> view.setTextColor(Color.parseColor(it)) } }
      open.text = AndroidRuntimeState.language("Перейти в Glim", "Go to Glim")
      // The photo arrives as base64 (optionally as a data URI); an unreadable one leaves the circle empty.
      if (call.presentation.photo != shownPhoto) {
        shownPhoto = call.presentation.photo
        photo.setImageBitmap(runCatching {
          // When there is no "base64," marker, substringAfter returns the whole string, so plain
          // base64 also decodes. Bad base64 or bytes that are not an image give a null bitmap.
          val bytes = Base64.decode(shownPhoto.substringAfter("base64,"), Base64.DEFAULT)
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull())
      }
    }

    /**
     * Scales by the display density and rounds down to whole pixels.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
  }

  companion object {
    /**
     * Matched in onRequestPermissionsResult; GlimIncomingActivity uses a different code.
     */
    private const val MICROPHONE = 18_760

    internal fun showOverLockScreen(activity: Activity) {
      activity.setShowWhenLocked(true)
      activity.setTurnScreenOn(true)
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    internal fun microphoneNotice() = AndroidRuntimeState.language(
      "Разрешите доступ к микрофону для ответа на звонок.",
      "Allow microphone access to answer the call.",
    )

    // Elapsed time since the call started, as m:ss or h:mm:ss; blank before it connects.
    private fun elapsed(call: NativeRuntimeCall): String {
      val millis = when {
        // The wall-clock start time is used first. Without it, connectedAtUptime is measured
        // against elapsedRealtime.
        call.presentation.startedAt > 0 -> System.currentTimeMillis() - call.presentation.startedAt
        call.connectedAtUptime > 0 -> SystemClock.elapsedRealtime() - call.connectedAtUptime
        else -> return ""
      }
      // Negative spans count as 0. Examples: 65 s gives "1:05", and 3,725 s gives "1:02:05".
      val seconds = maxOf(0L, millis / 1_000)
      return if (seconds >= 3_600) "%d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60)
      else "%d:%02d".format(seconds / 60, seconds % 60)
    }
  }
}
