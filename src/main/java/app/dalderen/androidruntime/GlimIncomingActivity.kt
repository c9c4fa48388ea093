/*
 * Shows a ringing incoming call and offers decline, answer, or a way into the app. onCreate takes
 * the call from the launch intent and subscribes to "changed" events. Each event runs
 * onStateChanged, which redraws the screen while the call still rings and closes it otherwise.
 * Answering first makes sure the microphone is granted. It then sends the answer intent to
 * GlimCallActivity, which does the answering, and this screen closes. Declining queues the action
 * straight into AndroidRuntimeState.
 */
package app.dalderen.androidruntime

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

/**
 * The ringing screen a full-screen call notification opens over the lock screen: answer, decline
 * or go to the app. Answering hands over to GlimCallActivity.
 */
class GlimIncomingActivity : Activity() {
  /**
   * begin is called before the microphone request and consume when its result comes in, both with
   * this screen's owner and session.
   */
  private val permissions = CallPermissionRequest()
  private var session = ""
  private var owner = ""
  /**
   * Stays empty until the microphone is refused; it then holds the notice drawn under the status.
   */
  private var message = ""
  private var unsubscribe: (() -> Unit)? = null
  private lateinit var screen: GlimCallActivity.CallScreen

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    GlimCallActivity.showOverLockScreen(this)
    AndroidRuntimeState.context(this)
    screen = GlimCallActivity.CallScreen(this)
    // Decline is added first, so it sits left of answer in the row.
    screen.addButton(GlimCallActivity.IconButton(this, "hangup") { decline() }.apply {
      label = AndroidRuntimeState.language("Отклонить", "Decline")
    })
    screen.addButton(GlimCallActivity.IconButton(this, "answer") { answer() }.apply {
      label = AndroidRuntimeState.language("Ответить", "Answer")
    })
    screen.open.setOnClickListener(::handleOpenClick)
    setContentView(screen)
    // With no call in the launch intent the screen closes before it subscribes to anything.
    val (action, call) = AndroidRuntimeState.takeCallLaunch(intent) ?: return finish()
    session = call.session
    owner = action["owner"] as? String ?: ""
    // The listener is in place before the first draw, so no state change is missed.
    unsubscribe = AndroidRuntimeState.listen { event, _ -> if (event == "changed") onStateChanged() }
    // The first draw can close the screen at once if the call has already stopped ringing.
    onStateChanged()
  }

  override fun onDestroy() {
    unsubscribe?.invoke()
    unsubscribe = null
    super.onDestroy()
  }

  // The call stays here only while it rings; answered elsewhere, ended or expired closes the screen.
  private fun ringing() = AndroidRuntimeState.validCall(session)
    ?.takeIf { it.incoming && !it.dismissed && !it.answered && !it.answering }

  private fun onStateChanged() {
    // Any change re-checks the call, so a call answered elsewhere, ended or expired closes the
    // screen here.
    val call = ringing() ?: return finish()
    val kind = AndroidRuntimeState.language(if (call.video) "Видеозвонок" else "Аудиозвонок", if (call.video) "Video call" else "Voice call")
    screen.show(call, listOf(kind, AndroidRuntimeState.language("Входящий звонок", "Incoming call")), message)
    screen.open.text = AndroidRuntimeState.language("Открыть Glim", "Open Glim")
  }

  private fun answer() {
    // The check runs again before asking for the microphone, so a call that stopped ringing closes
    // the screen instead.
    ringing() ?: return finish()
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      permissions.begin(owner, session)
      requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE)
      return
    }
    // The call screen takes the answer action and answers there.
    runCatching { AndroidRuntimeState.answerIntent(this, session)?.send() }
    finish()
  }

  override fun onRequestPermissionsResult(requestCode: Int, names: Array<out String>, results: IntArray) {
    super.onRequestPermissionsResult(requestCode, names, results)
    if (requestCode != MICROPHONE || !permissions.consume(owner, session)) return
    // After a grant, answer runs again, now passes the permission check, and hands the call over;
    // a refusal redraws with the microphone notice.
    if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) return answer()
    message = GlimCallActivity.microphoneNotice()
    onStateChanged()
  }

  private fun decline() {
    // The decline is queued only while the call rings; the screen closes either way.
    if (ringing() != null) AndroidRuntimeState.queueCallAction("decline", session)
    finish()
  }

  private fun handleOpenClick(view: View) {
    // A failure to send the intent is swallowed, and the screen closes either way.
    runCatching { AndroidRuntimeState.callAppIntent(this, session)?.send() }
    finish()
  }

  companion object {
    /**
     * Differs from GlimCallActivity's 18_760.
     */
    private const val MICROPHONE = 18_761
  }
}
