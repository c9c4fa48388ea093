/*
 * Receives JSON messages posted by the page script in a WebView and dispatches them to
 * GlimShareActivity, echoing each message's integer id in the reply. The generation ties a bridge
 * to one window instance, and every op is checked against windowState.accepts(generation), so a
 * page from an older window is ignored. finish and cancel close the share, uiReady runs the
 * readiness handshake on the UI thread, and uploadPartsParallel claims a lease from uploadRuns and
 * runs on uploadWorker. Every other op runs on workQueues keyed by its name, with operationPage
 * set for the duration of the call.
 */
package app.dalderen.accountcrypto

import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.ProtocolException
import org.json.JSONObject

class ShowPageBridge(
    private val activity: GlimShareActivity,
    private val generation: Int,
    private val view: WebView,
) {
    /**
     * Android calls JavascriptInterface methods on a WebView background thread rather than the UI
     * thread, so any view access here goes through runOnUiThread.
     */
    @JavascriptInterface
    fun postMessage(raw: String) {
        // Oversized payloads, unparsable JSON and a missing or non-integer id are all dropped
        // without any reply, because a reply needs the id.
        if (raw.length > 2_200_000) return
        val msg = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return
        }
        val id = try {
            msg.getInt("id")
        } catch (_: Exception) {
            return
        }
        val op = msg.optString("op")
        // Closing the share sends no reply to the page.
        if (op == "finish" || op == "cancel") {
            if (activity.windowState.accepts(generation)) activity.closeShare()
            return
        }
        if (op == "uiReady") {
            val args = msg.optJSONObject("args")
            activity.runOnUiThread {
                if (!activity.alive || activity.web !== view || !activity.windowState.accepts(generation)) return@runOnUiThread
                // The handshake accepts only args exactly equal to {"v":1}: {"v":1,"x":2} fails
                // the length check and {"v":1.0} fails the Int check, and both are answered with
                // SHARE_WINDOW_NOT_READY.
                val uiContract = if (args != null &&
                    args.length() == 1 &&
                    args.opt("v") is Int &&
                    args.optInt("v") == 1
                ) {
                    null
                } else {
                    "SHARE_WINDOW_NOT_READY"
                }
                if (uiContract != null) {
                    activity.reply(view, generation, id, error = uiContract)
                } else {
                    acknowledge(activity, view, generation, id, 0)
                }
            }
            return
        }
        if (op != "uploadPartsParallel") {
            // Other ops may be queued before the window is ready; runOperation decides which of
            // them are allowed to run.
            if (!activity.alive || !activity.windowState.accepts(generation)) return
            activity.workQueues.execute(op) { runOperation(activity, generation, op, msg, view, id) }
            return
        }
        // Parallel uploads additionally require the window to be ready, and a refused request gets
        // no reply.
        if (!activity.alive || !activity.windowState.accepts(generation) || !activity.windowState.ready) return
        val args = msg.optJSONObject("args") ?: JSONObject()
        val lease = try {
            // args must have exactly the keys run, job and indices, with run a positive Int and
            // one or two Int indices; any failure here, including claim throwing, becomes
            // SHARE_UPLOAD_REJECTED.
            require(args.keys().asSequence().toSet() == setOf("run", "job", "indices"))
            val run = args.get("run")
            require(run is Int && run > 0)
            val indexArray = args.getJSONArray("indices")
            require(indexArray.length() in 1..2)
            val indices = (0 until indexArray.length()).map {
                val value = indexArray.get(it)
                require(value is Int)
                value
            }
            activity.uploadRuns.claim(run, args.getString("job"), indices)
        } catch (_: Throwable) {
            activity.reply(view, generation, id, error = "SHARE_UPLOAD_REJECTED")
            return
        }
        // If the worker refuses the task, runUploadParts never runs, so the lease is failed and
        // closed here instead.
        try {
            activity.uploadWorker.execute { runUploadParts(activity, generation, lease, args, view, id) }
        } catch (_: Throwable) {
            lease.fail()
            lease.close()
            activity.reply(view, generation, id, error = "SHARE_UPLOAD_REJECTED")
        }
    }

    // Retries on the next animation frames until the web view and its host have a size.
    private fun acknowledge(activity: GlimShareActivity, view: WebView, generation: Int, id: Int, attempt: Int) {
        if (!activity.alive || activity.web !== view || !activity.windowState.accepts(generation)) return
        val webReady = view.isAttachedToWindow && view.width > 0 && view.height > 0
        // markReady is last in the && chain, so it is attempted only once both the web view and
        // the host have a positive size.
        if (webReady && activity.host.width > 0 && activity.host.height > 0 && activity.windowState.markReady(generation)) {
            activity.stopStartupWatchdog()
            activity.nativePanel.visibility = View.GONE
            activity.reply(view, generation, id)
        } else if (attempt < 3) {
            activity.sizeWindow()
            view.requestLayout()
            activity.host.postOnAnimation { acknowledge(activity, view, generation, id, attempt + 1) }
        } else {
            // Attempts 0, 1 and 2 reschedule, so the fourth unsized check, at attempt 3, gives up
            // and fails this window generation.
            activity.reply(view, generation, id, error = "SHARE_WINDOW_NOT_READY")
            activity.failWindow(generation)
        }
    }

    companion object {
        private fun runOperation(activity: GlimShareActivity, generation: Int, op: String, msg: JSONObject, view: WebView, id: Int) {
            // The outer finally removes operationPage however the operation ends, including when
            // reply itself throws.
            activity.operationPage.set(generation)
            try {
                try {
                    activity.active()
                    // Before readiness, only context, input, avatar and thumbnail may run, and
                    // input also needs inputReady without inputFailed; a failed check goes to the
                    // catch and is reported like any other error.
                    check(activity.windowState.ready || op in listOf("context", "input", "avatar", "thumbnail"))
                    if (op == "input") check(activity.inputReady && !activity.inputFailed)
                    val args = msg.optJSONObject("args") ?: JSONObject()
                    val value = activity.perform(op, args)
                    activity.reply(view, generation, id, value, null)
                } catch (failure: Throwable) {
                    // The error text is chosen in order: a media V2 token, which is also logged;
                    // then the message of an audience or recover failure, or of the one matching
                    // ProtocolException; otherwise a generic message, so other exception text
                    // never reaches the page.
                    val token = mediaV2ShareBridgeToken(op, failure)
                    token?.let { Log.w("GlimShareMediaV2", it) }
                    val fallback = token
                        ?: if (
                            failure is GlimShareAudienceFailure ||
                            failure is GlimShareRecoverFailure ||
                            failure is ProtocolException &&
                            failure.message == "Для отправки видео больше 20 МБ требуется обновление сервера Glim."
                        ) {
                            failure.message
                        } else {
                            "Не удалось отправить. Проверьте подключение или снова откройте Glim."
                        }
                    activity.reply(view, generation, id, null, fallback)
                }
            } finally {
                activity.operationPage.remove()
            }
        }

        private fun runUploadParts(activity: GlimShareActivity, generation: Int, lease: GlimShareUploadRun.Lease, msg: JSONObject, view: WebView, id: Int) {
            activity.operationPage.set(generation)
            // Both per-call values are removed and the lease is closed on the success path and on
            // the failure path.
            activity.uploadLease.set(lease)
            var result: Any? = null
            try {
                activity.active()
                val binaryRequest = JSONObject()
                    .put("job", msg.getString("job"))
                    .put("indices", msg.getJSONArray("indices"))
                    .put("binary", true)
                // The request is reissued as uploadParts with binary set to true and the same job
                // and indices; the acknowledgment is then checked against those indices, and
                // active is checked again afterwards.
                result = activity.perform("uploadParts", binaryRequest)
                activity.validateUploadAcknowledgment(result, msg.getJSONArray("indices"))
                activity.active()
            } catch (failure: Throwable) {
                try {
                    // The finally block ensures cleanup and close run even if fail throws; the
                    // reply then carries any result already received along with the error.
                    lease.fail()
                } finally {
                    activity.uploadLease.remove()
                    activity.operationPage.remove()
                    lease.close()
                }
                activity.reply(view, generation, id, result, "Не удалось отправить. Проверьте подключение и повторите.")
                return
            }
            activity.uploadLease.remove()
            activity.operationPage.remove()
            lease.close()
            activity.reply(view, generation, id, result, null)
        }
    }
}
