/*
 * Handles incoming push data messages and token refreshes. Each message first records diagnostics:
 * effective and original priority, sent age and device idle state. It then checks the envelope
 * (version, kind, session format and expiry) and marks a trace outcome. A valid high-priority
 * message starts GlimPushWorkService, falling back to GlimReceptionWorker if that start throws.
 * Other valid messages enqueue the worker and emit a wake event for their topic.
 */
package app.dalderen.androidruntime

import android.content.Intent
import android.os.PowerManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap
import kotlin.ranges.coerceIn

public class GlimFirebaseService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val currentTimeMillis = System.currentTimeMillis()
    // Age is clamped to 0..one day, so a sent time ahead of the local clock gives 0; a missing
    // sent time (0) gives -1.
    val sentAge = if (message.sentTime > 0L)
      (currentTimeMillis - message.sentTime).coerceIn(0L, 24L * 60L * 60L * 1000L) else -1L
    val idle = runCatching { (getSystemService(POWER_SERVICE) as PowerManager).isDeviceIdleMode }.getOrDefault(false)
    GlimReceptionDiagnosticStore.received(this, message.originalPriority, message.priority, sentAge, idle)
    android.util.Log.w("GlimPush", "received original=${message.originalPriority} effective=${message.priority} ageMs=$sentAge idle=$idle")
    val data = HashMap(message.data)
    val session = data["session"]
    if (session == null) {
      ReceptionTrace.mark("push-rejected")
      return
    }
    val expiresAt = data["expiresAt"]?.toLongOrNull()
    if (expiresAt == null) {
      ReceptionTrace.mark("push-rejected")
      return
    }
    if (data["v"] != "1" || data["kind"] !in listOf("call", "message", "group")
      || !Regex("[a-f0-9]{32}").matches(session) || expiresAt > currentTimeMillis + 60_000) {
      ReceptionTrace.mark("push-rejected")
      android.util.Log.w("GlimPush", "rejected-envelope")
      return
    }
    // Past or current expiry is traced separately from a malformed envelope.
    if (expiresAt <= currentTimeMillis) {
      ReceptionTrace.mark("push-expired")
      return
    }
    ReceptionTrace.mark("push-received")
    ReceptionTrace.mark(
      when {
        message.priority == RemoteMessage.PRIORITY_HIGH -> "push-high"
        // Sent as high priority but delivered at a lower one.
        message.originalPriority == RemoteMessage.PRIORITY_HIGH -> "push-downgraded"
        else -> "push-normal"
      },
    )
    if (message.priority == RemoteMessage.PRIORITY_HIGH) {
      runCatching { startForegroundService(Intent(this, GlimPushWorkService::class.java)
        .putExtra("session", session).putExtra("expiresAt", expiresAt).putExtra("kind", data["kind"])) }
        .onFailure {
          ReceptionTrace.mark("push-fgs-failed")
          android.util.Log.w("GlimPush", "service-start-failed ${it.javaClass.simpleName}")
          runCatching {
            GlimReceptionWorker.enqueue(this, session, checkNotNull(data["kind"]), expiresAt)
          }.onFailure { ReceptionTrace.mark("push-task-failed") }
        }
      // The high-priority path returns here and emits no wake event.
      return
    }
    runCatching { GlimReceptionWorker.enqueue(this, session, data["kind"]!!, expiresAt) }
      .onFailure {
        ReceptionTrace.mark("push-task-failed")
        android.util.Log.w("GlimPush", "reception-job-unavailable ${it.javaClass.simpleName}")
      }
    // Any kind other than "group" (call or message) maps to "personal".
    val topic = if (data["kind"] == "group") "groups" else "personal"
    AndroidRuntimeState.emit("wake", mapOf("topic" to topic))
  }

  override fun onNewToken(token: String) {
    runCatching { GlimPushRegistrationWorker.enqueue(this) }
      .onFailure { android.util.Log.w("GlimPush", "token-job-unavailable ${it.javaClass.simpleName}") }
    AndroidRuntimeState.emit("wake", mapOf("topic" to "push-token"))
  }
}
