/*
 * Writes named reception stages to the Android log at info level and passes each one to an
 * optional diagnostic recorder. A fixed allow-list filters the stages, so any mark with an unknown
 * name is dropped without a trace. A recorder can be attached at any time, and a later attach
 * replaces the earlier one.
 */
package app.dalderen.androidruntime

import android.util.Log

internal object ReceptionTrace {
  // Only these stages are logged and forwarded to the diagnostic recorder.
  private val stages = setOf(
    "headless-cancelled", "js-next-read-start", "js-next-read-done",
    "js-access-start", "js-access-done", "js-client-start", "js-client-done",
    "js-privacy-start", "js-privacy-done", "js-removals-start", "js-removals-done",
    "js-reconcile-start", "js-reconcile-done", "js-blocks-start", "js-blocks-done",
    "js-blocks-save-start", "js-blocks-save-done", "js-contacts-start", "js-contacts-done",
    "js-dialogs-start", "js-dialogs-done", "js-answer-reserve-start", "js-answer-reserve-done",
    "js-answer-prepare-start", "js-answer-prepare-done", "js-answer-send-start", "js-answer-send-done",
    "js-rtc-remote-start", "js-rtc-remote-done", "js-rtc-microphone-start", "js-rtc-microphone-done",
    "js-rtc-camera-start", "js-rtc-camera-done", "js-rtc-local-start", "js-rtc-local-done",
    "js-rtc-ice-checking", "js-rtc-ice-connected", "js-rtc-connected", "js-rtc-route-start",
    "js-rtc-route-done", "js-presence-start", "js-presence-done", "js-caller-history-start", "js-caller-history-done", "js-caller-history-failed", "js-poll-failed", "js-poll-unauthorized", "js-wake",
    "js-poll-start", "js-poll-done", "js-delivery", "js-report-call",
    "js-pump-start", "js-pump-done", "js-ring-prepare", "js-ring-ready",
    "js-call-active", "js-refresh-start", "js-refresh-done", "js-inbox-start",
    "js-inbox-done", "headless-start", "headless-finish", "headless-failed",
    "js-headless-start", "js-headless-done", "ws-received", "ws-ready",
    "ws-personal", "ws-groups", "ws-failed", "ws-closed", "wake-emit",
    "wake-listener-failed", "module-ready", "module-close",
    "activity-resumed", "activity-paused", "camera-activity-ready",
    "fgs-ready", "fgs-failed", "audio-start", "audio-stop",
    "audio-background-rejected", "call-reported", "call-answering",
    "call-connected", "call-finished", "notification-refresh-failed",
    "task-removed",
    "push-received", "push-rejected", "push-high", "push-normal",
    "push-downgraded", "push-expired", "push-native-start",
    "push-native-finish", "push-js-start", "push-js-done", "push-restore-done",
    "push-call-retry", "push-call-drained", "push-call-deadline",
    "push-call-failed", "push-fgs-failed", "push-task-failed",
    "message-start", "message-foreground", "message-disabled",
    "message-prepared", "message-failed", "message-native-skipped",
    "message-native-posted",
  )
  /**
   * Volatile, so a recorder attached on one thread is seen by mark calls on other threads. It
   * stays null until attachDiagnosticRecorder runs, and until then marks are only logged.
   */
  @Volatile private var diagnosticRecorder: ((String) -> Unit)? = null

  internal fun attachDiagnosticRecorder(recorder: (String) -> Unit) {
    diagnosticRecorder = recorder
  }

  fun mark(stage: String, listeners: Int? = null) {
    if (stage !in stages) return
    // A listener count outside 0 to 1,000 drops the whole mark, not just the count. For example,
    // mark("ws-ready", 1001) neither logs nor records anything.
    if (listeners != null && listeners !in 0..1_000) return
    // With a count, the message reads "ws-ready listeners=3"; without one, it is just the stage
    // name. The recorder only ever receives the bare stage.
    Log.i("GlimReception", listeners?.let { "$stage listeners=$it" } ?: stage)
    // Recorder failures are ignored.
    runCatching {
      // The recorder runs synchronously on the caller's thread after the log line, so a slow
      // recorder delays the caller.
      diagnosticRecorder?.invoke(stage)
    }
  }
}
