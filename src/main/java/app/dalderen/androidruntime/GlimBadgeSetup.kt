package app.dalderen.androidruntime

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

/**
 * The badge prompt: once per owner, while the app is in front, offers the app's notification
 * settings when its unread badges (notification dots) are off. It holds the accessory slot of
 * GlimFullScreenSetup, so the two prompts never show together; a shown prompt announces "setup"
 * when it goes away.
 */
internal class GlimBadgeSetup(
    private val activity: () -> Activity?,
    private val resumed: () -> Boolean,
) {
    private var prompt: Prompt? = null

    fun request(owner: String, texts: Map<String, String>): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper() || prompt != null ||
            !Regex("[a-f0-9]{64}").matches(owner)) return false
        val host = runCatching { activity() }.getOrNull() ?: return false
        if (!safe(host, owner) || badges(host) ||
            host.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(HANDLED, null) == owner) return false
        // The same texts as the full-screen prompt, each present, non-blank and within its limit.
        for ((key, limit) in mapOf("title" to 300, "message" to 3000, "allow" to 80, "later" to 80, "error" to 500)) {
            if (texts[key].isNullOrBlank() || (texts[key]?.length ?: 0) > limit) return false
        }
        val pending = Prompt(host, owner, texts.toMap())
        if (!GlimFullScreenSetup.claimAccessoryPrompt(pending)) return false
        prompt = pending
        return try {
            val dialog = AlertDialog.Builder(host)
                .setTitle(texts.getValue("title"))
                .setMessage(texts.getValue("message"))
                .setPositiveButton(texts.getValue("allow")) { _, _ -> choose(pending, true) }
                .setNegativeButton(texts.getValue("later")) { _, _ -> choose(pending, false) }
                .create()
            pending.dialog = dialog
            dialog.setOnCancelListener { choose(pending, false) }
            dialog.setOnDismissListener { retire(pending) }
            // A change of owner or server, or a wake while the prompt shows, checks it again.
            pending.unsubscribe = AndroidRuntimeState.listen { event, _ ->
                if ((event == "changed" || event == "wake") && (!safe(host, owner) || badges(host))) dismiss(pending)
            }
            dialog.show()
            pending.shown = dialog.isShowing
            if (!pending.shown) dismiss(pending)
            pending.shown
        } catch (error: Exception) {
            dismiss(pending)
            false
        }
    }

    fun cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { cancel() }
            return
        }
        prompt?.let(::dismiss)
    }

    // Either answer is remembered for the owner, so the prompt is not offered again.
    private fun choose(pending: Prompt, open: Boolean) {
        if (prompt != pending) return
        pending.host.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(HANDLED, pending.owner).apply()
        dismiss(pending)
        if (!open || !safe(pending.host, pending.owner)) return
        try {
            pending.host.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pending.host.packageName))
        } catch (error: Exception) {
            Toast.makeText(pending.host, pending.texts.getValue("error"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismiss(pending: Prompt) {
        runCatching { pending.dialog?.dismiss() }
        retire(pending)
    }

    private fun retire(pending: Prompt) {
        pending.unsubscribe?.invoke()
        pending.unsubscribe = null
        GlimFullScreenSetup.releaseAccessoryPrompt(pending)
        if (prompt != pending) return
        prompt = null
        if (pending.shown) AndroidRuntimeState.emit("setup", emptyMap())
    }

    private fun safe(host: Activity, owner: String) =
        activity() == host && resumed() && !host.isFinishing && !host.isDestroyed &&
            AndroidRuntimeState.config?.owner == owner && AndroidRuntimeState.notificationsAllowed(host) &&
            !AndroidRuntimeState.signingUpdateBlocked()

    // Badges show when the system's notification dots are on and the message channel may show one.
    private fun badges(host: Activity) = runCatching {
        Settings.Secure.getInt(host.contentResolver, "notification_badging", 1) == 1 &&
            (host.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .getNotificationChannel(AndroidRuntimeState.MESSAGE_CHANNEL)?.canShowBadge() != false
    }.getOrDefault(true)

    class Prompt(val host: Activity, val owner: String, val texts: Map<String, String>) {
        var shown = false
        var dialog: AlertDialog? = null
        var unsubscribe: (() -> Unit)? = null
    }

    companion object {
        private const val PREFS = "glim-badge-setup"
        private const val HANDLED = "handled-owner"
    }
}
