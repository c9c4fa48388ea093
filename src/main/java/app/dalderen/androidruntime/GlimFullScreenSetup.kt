/*
 * Offers a dialog on API 34 and later that leads the user to the system setting for full-screen
 * intents, unless the permission is granted, the offer was already handled for this installation,
 * or it was shown earlier in this process. request builds a Prompt, shows an AlertDialog and
 * subscribes to AndroidRuntimeState events. Button, cancel and dismiss callbacks all end in
 * dismiss and retire, which release the subscription, the instance prompt and the shared showing
 * slot. safe and current are rechecked before each step. Shared preferences keep the handled state
 * for each installation.
 */
package app.dalderen.androidruntime

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast

/**
 * activity and resumed are read on every check, so a prompt stays valid only while that same
 * activity instance is current and resumed.
 */
internal class GlimFullScreenSetup(
    private val activity: () -> Activity?,
    private val resumed: () -> Boolean,
) {
    /**
     * The prompt this instance owns, or null when none is pending or shown.
     */
    private var prompt: Prompt? = null

    /**
     * Returns true only when the dialog is actually on screen. owner must be 64 lowercase hex
     * characters and must match the current config's owner.
     */
    fun request(owner: String, texts: Map<String, String>): Boolean {
        return if (!onMain() || Build.VERSION.SDK_INT < 34 ||
            showing != null || accessoryPrompt != null ||
            !Regex("[a-f0-9]{64}").matches(owner)) {
            false
        } else {
            // A throwing activity supplier counts as no activity.
            val host = runCatching { activity() }.getOrNull() ?: return false
            val scope = AndroidRuntimeState.config
            if (!safe(host, owner, scope)) {
                false
            } else {
                val installation = installation(host) ?: return false
                val granted = granted(host) ?: return false
                // observe must run before offeredThisProcess is read, because it resets that flag
                // when the installation changes or the permission was granted.
                val handled = observe(host, installation, granted) ?: return false
                if (granted || handled || offeredThisProcess) {
                    false
                } else {
                    // Every text must be present, non-blank and within its length limit.
                    for ((key, limit) in mapOf("title" to 300, "message" to 3000,
                        "allow" to 80, "later" to 80, "error" to 500)) {
                        if (texts[key].isNullOrBlank() || (texts[key]?.length ?: 0) > limit) {
                            return false
                        }
                    }
                    // scope is non-null here because safe returned true, and safe requires scope
                    // != null.
                    val pending =
                        Prompt(host, owner, scope!!, installation, texts.toMap())
                    try {
                        val item =
                            AlertDialog.Builder(host)
                                .setTitle(texts.getValue("title"))
                                .setMessage(texts.getValue("message"))
                                .setPositiveButton(texts.getValue(
                                    "allow")) { _, _ -> choose(pending, true) }
                                .setNegativeButton(texts.getValue(
                                    "later")) { _, _ -> choose(pending, false) }
                                .create()
                        // Ownership is recorded before listeners are attached, so an immediate
                        // cancel or dismiss callback finds prompt == pending.
                        pending.dialog = item
                        prompt = pending
                        showing = this
                        item.setOnCancelListener { cancelChoice(pending) }
                        item.setOnDismissListener { retire(pending) }
                        // Config changes and wake events revalidate the open prompt.
                        pending.unsubscribe =
                            AndroidRuntimeState.listen { event, _ ->
                                if (event == "changed" || event == "wake") {
                                    validate(pending)
                                }
                            }
                        // Conditions are checked again because building the dialog and subscribing
                        // take time and can run callbacks.
                        if (!safe(host, owner, scope) || !current(pending)) {
                            dismiss(pending)
                            false
                        } else {
                            item.show()
                            // If show lost ownership or the dialog did not appear, the prompt is
                            // cleaned up and false is returned.
                            if (prompt != pending || !item.isShowing) {
                                dismiss(pending)
                                false
                            } else {
                                // shown lets retire emit "setup", and offeredThisProcess blocks
                                // further offers until observe resets it.
                                pending.shown = true
                                offeredThisProcess = true
                                true
                            }
                        }
                    } catch (e: Exception) {
                        dismiss(pending)
                        false
                    }
                }
            }
        }
    }

    /**
     * Safe to call from any thread; off the main thread it reposts itself to the main looper.
     */
    fun cancel() {
        if (!onMain()) {
            Handler(Looper.getMainLooper()).post { cancel() }
            return
        }
        prompt?.let(this::dismiss)
    }

    private fun onMain() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Handles both buttons. A stale or unsafe click only closes the prompt. Otherwise the choice
     * is stored as handled and the dialog closes. For allow, settings open only if the permission
     * is still denied and safe passes with changing = true, which skips the focus check because
     * the dialog was just closed.
     */
    private fun choose(pending: Prompt, open: Boolean) {
        if (prompt != pending || showing != this || !safe(pending.host, pending.owner,
                pending.scope, pending.dialog) || !current(pending)) {
            dismiss(pending)
            return
        }
        val granted = granted(pending.host) ?: return dismiss(pending)
        // Preference failures are ignored so that the dialog still closes.
        runCatching { remember(pending, granted) }
        dismiss(pending)
        if (!open || granted || !safe(pending.host, pending.owner, pending.scope, changing = true) ||
            !current(pending)) {
            return
        }
        try {
            // If no activity handles this intent, the supplied error text is shown as a toast.
            pending.host.startActivity(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                Uri.parse("package:${pending.host.packageName}")))
        } catch (e: Exception) {
            if (safe(pending.host, pending.owner, pending.scope, changing = true)) {
                Toast.makeText(pending.host, pending.texts.getValue("error"),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Back or outside-touch cancel is stored as handled, like later, but never opens settings.
     */
    private fun cancelChoice(
        pending: Prompt) {
        if (prompt != pending || showing != this || !safe(pending.host, pending.owner, pending.scope, changing = true) || !current(pending)) {
            dismiss(pending)
            return
        }
        val granted =
            granted(pending.host) ?: return dismiss(pending)
        runCatching { remember(pending, granted) }
        dismiss(pending)
    }

    /**
     * owned is captured before prompt is cleared so that retire can still emit "setup".
     */
    private fun dismiss(pending: Prompt) {
        val owned = prompt == pending
        pending.unsubscribe?.invoke()
        pending.unsubscribe = null
        if (owned) {
            prompt = null
        }
        // The dismiss listener calls retire again later, but it then sees prompt already cleared
        // and wasOwned false, so "setup" is not emitted a second time.
        runCatching { pending.dialog?.dismiss() }
        retire(pending, owned)
    }

    /**
     * Emits "setup" only for a prompt that was owned and actually shown. The dismiss listener
     * calls this with wasOwned = false.
     */
    private fun retire(pending: Prompt,
        wasOwned: Boolean = false) {
        val owned = prompt == pending || wasOwned
        pending.unsubscribe?.invoke()
        pending.unsubscribe = null
        if (prompt == pending) {
            prompt = null
        }
        // showing is released only by the instance holding it, and only once it has no prompt
        // left.
        if (showing == this && prompt == null) {
            showing = null
        }
        if (owned && pending.shown) {
            AndroidRuntimeState.emit("setup", emptyMap())
        }
    }

    /**
     * changing is true when the dialog is hidden, so focus is not required then. A granted result
     * refreshes the stored state and closes the prompt, a null result also closes it, and only a
     * definite false keeps it open.
     */
    private fun validate(pending: Prompt) {
        if (prompt != pending) {
            return
        }
        val changing = pending.dialog?.isShowing == false
        if (!safe(pending.host, pending.owner, pending.scope, pending.dialog,
                changing) || !current(pending)) {
            dismiss(pending)
            return
        }
        val granted = granted(pending.host)
        if (granted == true) {
            observe(pending.host, pending.installation, true)
        }
        if (granted != false) {
            dismiss(pending)
        }
    }

    /**
     * Requires the main thread, API 34 or later, the same resumed live activity of one fixed
     * class, an interactive unlocked device, a config that is still current and whose owner
     * matches, allowed notifications, no signing-update block, and window focus on the activity or
     * the showing dialog unless changing is set. Any exception yields false.
     */
    private fun safe(
        host: Activity,
        owner: String,
        scope: BackgroundConfig?,
        dialog: AlertDialog? = null,
        changing: Boolean = false,
    ) =
        runCatching {
            val power = host.getSystemService(Context.POWER_SERVICE) as PowerManager
            val keys = host.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            (onMain() && Build.VERSION.SDK_INT >= 34 &&
                activity() == host && host.javaClass.name == "app.dalderen.messenger.MainActivity" &&
                resumed() && !host.isFinishing &&
                !host.isDestroyed && power.isInteractive && !keys.isKeyguardLocked &&
                !keys.isDeviceLocked && scope != null &&
                scope.owner == owner &&
                AndroidRuntimeState.config == scope &&
                AndroidRuntimeState.notificationsAllowed(host) &&
                !AndroidRuntimeState.signingUpdateBlocked() &&
                (changing || host.hasWindowFocus() ||
                    dialog?.takeIf(AlertDialog::isShowing)?.window?.decorView?.hasWindowFocus() ==
                    true))
        }
            .getOrDefault(false)

    /**
     * Detects an app update while the prompt is pending. A failed lookup gives null and never
     * matches.
     */
    private fun current(pending: Prompt) =
        installation(pending.host) == pending.installation

    /**
     * null means the query threw, and callers stop on it.
     */
    private fun granted(host: Activity) =
        runCatching { (host.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .canUseFullScreenIntent() }
            .getOrNull()

    // Identifies the installed build by its version code and last update time.
    private fun installation(host: Activity) =
        runCatching {
            @Suppress("DEPRECATION")
            host.packageManager.getPackageInfo(host.packageName, 0).let { info ->
                val code = info.longVersionCode
                // Version code 42 updated at 5000 gives "42:5000"; a zero in either field gives
                // null, and request then returns false.
                if (code > 0 && info.lastUpdateTime > 0) {
                    "$code:${info.lastUpdateTime}"
                } else {
                    null
                }
            }
        }
            .getOrNull()

    // Syncs the stored state with the current installation and permission; the handled flag
    // only survives while the installation is unchanged and the permission stays denied.
    private fun observe(host: Activity, installation: String, granted: Boolean) =
        runCatching {
            val old = host.applicationContext.getSharedPreferences(PREFS, 0)
            val stored = old.getString(INSTALLATION, null)
            val allow = old.getBoolean(GRANTED, false)
            val stale = old.getBoolean(HANDLED, false)
            // With stored "42:5000", granted and allow false and stale true, this is true. After
            // an update to "43:6000" it becomes false, so the offer can show again.
            val handled = stored == installation && !granted && !allow && stale
            // Writes only when a stored value differs.
            if (stored != installation || allow != granted || stale != handled) {
                old
                    .edit()
                    .putString(INSTALLATION, installation)
                    .putBoolean(GRANTED, granted)
                    .putBoolean(HANDLED, handled)
                    .apply()
            }
            // A new installation, or a permission that is or was granted, clears the per-process
            // flag so that a later denial can be offered again.
            if (offeredInstallation != installation || granted || allow) {
                offeredInstallation = installation
                offeredThisProcess = false
            }
            handled
        }
            .getOrNull()

    /**
     * Marks the offer handled only when the permission is still denied and observe succeeded.
     */
    private fun remember(pending: Prompt, granted: Boolean) {
        if (observe(pending.host, pending.installation, granted) == null || granted) {
            return
        }
        pending.host
            .applicationContext
            .getSharedPreferences(PREFS, 0)
            .edit()
            .putBoolean(HANDLED, true)
            .apply()
    }

    /**
     * The activity, owner, config and installation that the offer was validated against; every
     * later check compares against these.
     */
    class Prompt(
        val host: Activity,
        val owner: String,
        val scope: BackgroundConfig,
        val installation: String,
        val texts: Map<String, String>,
    ) {
        var shown = false
        var dialog: AlertDialog? = null
        var unsubscribe: (() -> Unit)? = null
    }

    companion object {
        private const val PREFS = "glim-full-screen-setup"
        private const val INSTALLATION = "installation-v2"
        private const val GRANTED = "granted-v2"
        private const val HANDLED = "handled-v2"
        /**
         * Shared across instances, so at most one of this prompt or the accessory prompt is up at
         * a time.
         */
        private var showing: GlimFullScreenSetup? = null
        private var offeredInstallation: String? = null
        private var offeredThisProcess = false
        private var accessoryPrompt: Any? = null

        /**
         * Another prompt claims the slot with a token; this fails off the main thread or while
         * either slot is taken.
         */
        internal fun claimAccessoryPrompt(token: Any): Boolean {
            if (Looper.myLooper() != Looper.getMainLooper() || showing != null ||
                accessoryPrompt != null) {
                return false
            }
            accessoryPrompt = token
            return true
        }

        internal fun releaseAccessoryPrompt(token: Any) {
            // Only the token that claimed the slot can release it, compared by identity.
            if (accessoryPrompt === token) {
                accessoryPrompt = null
            }
        }
    }
}
