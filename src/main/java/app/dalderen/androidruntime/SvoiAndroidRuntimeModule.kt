/*
 * Exposes the app's native runtime to JS as the "SvoiAndroidRuntime" module: each async function
 * forwards to shared runtime state, push workers, audio, pickers or setup prompts, and most run on
 * the main queue. OnCreate builds the listener and reception work and keeps their unbind calls;
 * OnDestroy calls and clears them. Calls that need a context fail once the React context is gone.
 */
package app.dalderen.androidruntime

import android.content.Context
import com.facebook.react.common.LifecycleState
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.coroutineScope

/**
 * The app's Android runtime for JS: the live connection and its service, push reception and its headless tasks,
 * message notifications and reception diagnostics. Runtime state changes on the main thread.
 */
class SvoiAndroidRuntimeModule : Module() {
  /**
   * Unbind call returned by AndroidRuntimeState.listen, kept until OnDestroy.
   */
  private var unlisten: (() -> Unit)? = null
  /**
   * Null before OnCreate, when OnCreate found no React context, and after OnDestroy.
   */
  private var receptionWork: AndroidReceptionWork? = null
  private var unbindReception: (() -> Unit)? = null
  private val gallery = AndroidGalleryPicker()
  /**
   * Evaluated at each call, so it reflects the lifecycle state at that moment.
   */
  private val resumed = { appContext.reactContext?.lifecycleState == LifecycleState.RESUMED }
  /**
   * Both setups receive suppliers rather than values, so the current activity and resumed state
   * are read when they are used.
   */
  private val fullScreen = GlimFullScreenSetup({ appContext.currentActivity }, resumed)
  private val badge = GlimBadgeSetup({ appContext.currentActivity }, resumed)

  /**
   * requireNotNull throws when the React context is absent, so every function that calls this
   * rejects in that case.
   */
  internal fun context(): Context = AndroidRuntimeState.context(requireNotNull(appContext.reactContext))

  /**
   * Null entries are dropped so the cast holds; for example {"a": 1, "b": null} becomes {"a": 1}.
   */
  @Suppress("UNCHECKED_CAST")
  private fun values(map: Map<String, Any?>) = map.filterValues { it != null } as Map<String, Any>

  override fun definition() = ModuleDefinition {
    Name("SvoiAndroidRuntime")
    // Only these names can be emitted to JS listeners.
    Events("changed", "wake", "callAction", "notificationOpen", "recordingAudioLost", "setup", "receptionCancelled")

    OnCreate {
      // Without a React context nothing is bound, and the later ?. calls in OnDestroy do nothing.
      val reactContext = appContext.reactContext ?: return@OnCreate
      GlimReceptionDiagnosticStore.initialize(reactContext)
      AndroidRuntimeState.context(reactContext)
      unlisten = AndroidRuntimeState.listen(EventSender(this@SvoiAndroidRuntimeModule))
      AndroidRuntimeState.bindVideoContext(reactContext)
      val work = AndroidReceptionWork(reactContext, ReceptionCancelledSender(this@SvoiAndroidRuntimeModule))
      receptionWork = work
      // The request and cancel actions both wrap the same work; the returned unbind call is kept
      // for OnDestroy.
      unbindReception = AndroidRuntimeState.bindReceptionWork(RequestAction(work), CancelAction(work))
      ReceptionTrace.mark("module-ready")
    }

    // Undoes OnCreate, unbinding reception before closing its work. Each field is nulled, so a
    // second destroy repeats only the calls that are not guarded by a null check.
    OnDestroy {
      unbindReception?.invoke()
      unbindReception = null
      receptionWork?.close()
      receptionWork = null
      unlisten?.invoke()
      unlisten = null
      // Takes the context as it is now, which may be null.
      AndroidRuntimeState.unbindVideoContext(appContext.reactContext)
      gallery.close()
      fullScreen.cancel()
      badge.cancel()
      ReceptionTrace.mark("module-close")
    }

    OnActivityEntersForeground {
      AndroidRuntimeState.foregroundActivity(appContext.currentActivity)
      ReceptionTrace.mark("activity-resumed")
    }

    // Each activity result is passed with its request code to the gallery picker.
    OnActivityResult { activity, result ->
      gallery.result(activity, result.requestCode, result.resultCode, result.data)
    }

    // Paired with the foreground hook above; both leave a trace mark.
    OnActivityEntersBackground {
      AndroidRuntimeState.setBackground()
      ReceptionTrace.mark("activity-paused")
    }

    // The live connection.
    AsyncFunction("start") { config: Map<String, Any?>, promise: Promise ->
      AndroidRuntimeState.awaitService(AndroidRuntimeState.start(context(), values(config)), promise)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("stop") { -> StopRunnable(context()).run() }.runOnQueue(Queues.MAIN)
    AsyncFunction("status") { -> AndroidRuntimeState.status(context()) }.runOnQueue(Queues.MAIN)
    AsyncFunction("setPushOnly") { enabled: Boolean -> AndroidRuntimeState.setPushOnly(enabled) }.runOnQueue(Queues.MAIN)
    AsyncFunction("signalReceptionAllowed") { -> AndroidRuntimeState.signalReceptionAllowed() }.runOnQueue(Queues.MAIN)
    // Returns Unit when no reception work is bound.
    AsyncFunction("completeReceptionWork") { workId: String -> receptionWork?.complete(workId) ?: Unit }
    AsyncFunction("trace") { stage: String -> ReceptionTrace.mark(stage) }

    // Push: the token, registration and reception work and their headless tasks.
    AsyncFunction("getToken") { promise: Promise ->
      FirebaseInstallations.getInstance().id.addOnCompleteListener { installation ->
        if (installation.isSuccessful) {
          // The token is requested only after the installation id succeeds, and that id is carried
          // to the listener.
          FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenListener(promise, installation.result))
        } else {
          // A failed installation task goes to the same listener with an empty id, so JS receives
          // the outcome through one path.
          TokenListener<String>(promise, "").onComplete(installation)
        }
      }
    }
    // Resolves with null once the deletion completes.
    AsyncFunction("deleteToken") { promise: Promise ->
      FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(ResolveNullListener(promise))
    }
    AsyncFunction("enqueuePushRegistration") { -> GlimPushRegistrationWorker.enqueue(context()) }
    AsyncFunction("cancelPushRegistration") { -> GlimPushRegistrationWorker.cancel(context()) }
    AsyncFunction("allowPushRegistration") { workId: String -> GlimPushRegistrationWorker.allowed(workId) }
    AsyncFunction("completePushRegistration") { workId: String, success: Boolean ->
      GlimPushRegistrationWorker.complete(workId, success)
    }
    AsyncFunction("allowReception") { workId: String -> GlimReceptionWorker.allowed(workId) }
    // The work id is added last, so it replaces any "receptionWorkId" already in config.
    AsyncFunction("bindReceptionConfiguration") { workId: String, config: Map<String, Any?> ->
      AndroidRuntimeState.start(context(), values(config) + ("receptionWorkId" to workId))
      // The start result is discarded, so JS receives no value.
      Unit
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("notifyCallPreview") { workId: String, data: Map<String, Any?> ->
      GlimReceptionWorker.notifyCallPreview(context(), workId, data)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("completeReception") { workId: String, success: Boolean -> GlimReceptionWorker.complete(workId, success) }
    // True only while the authorization time, in epoch milliseconds, is still in the future.
    AsyncFunction("pushWorkAuthorized") { -> GlimPushWorkService.authorizedUntil > System.currentTimeMillis() }
    AsyncFunction("completePushWork") { ticket: String -> GlimPushWorkService.complete(ticket) }

    // Message notifications and reception diagnostics.
    AsyncFunction("notifyMessage") { data: Map<String, Any?> -> AndroidRuntimeState.notifyMessage(context(), values(data)) }
      .runOnQueue(Queues.MAIN)
    // reportCall and reportOutgoingCall differ only in the final argument, true or false.
    AsyncFunction("notifyMissedCall") { data: Map<String, Any?> -> AndroidRuntimeState.notifyMissedCall(context(), values(data)) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("clearMessage") { key: String -> AndroidRuntimeState.clearMessage(context(), key) }.runOnQueue(Queues.MAIN)
    // Both the owner and the list of events are passed through as given.
    AsyncFunction("clearReadMessages") { owner: String, events: List<String> ->
      AndroidRuntimeState.clearReadMessages(context(), owner, events)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("messageAlertSnapshot") { -> AndroidRuntimeState.messageAlertSnapshot(context()) }.runOnQueue(Queues.MAIN)
    // The diagnostics functions run off the main queue.
    AsyncFunction("exportReceptionDiagnostics") { -> GlimReceptionDiagnosticStore.export(context()) }
    AsyncFunction("clearReceptionDiagnostics") { -> GlimReceptionDiagnosticStore.clear(context()) }

    // Calls: the call notification and its screens, and the actions they queue for JS.
    AsyncFunction("reportCall") { data: Map<String, Any?> -> AndroidRuntimeState.reportCall(context(), values(data), true) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("reportOutgoingCall") { data: Map<String, Any?> -> AndroidRuntimeState.reportCall(context(), values(data), false) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("presentCall") { session: String, data: Map<String, Any?> -> AndroidRuntimeState.presentCall(session, values(data)) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("answeringCall") { session: String -> AndroidRuntimeState.answeringCall(context(), session) }.runOnQueue(Queues.MAIN)
    AsyncFunction("connectedCall") { session: String -> AndroidRuntimeState.connectedCall(context(), session) }.runOnQueue(Queues.MAIN)
    AsyncFunction("callConnectedSound") { session: String, enabled: Boolean ->
      AndroidRuntimeState.callConnectedSound(context(), session, enabled)
    }.runOnQueue(Queues.MAIN)
    // The action kind is always "camera"; the flag is its value.
    AsyncFunction("queueCallAction") { session: String, cameraEnabled: Boolean ->
      AndroidRuntimeState.queueCallAction("camera", session, cameraEnabled)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("finishCall") { session: String -> AndroidRuntimeState.finishCall(session) }.runOnQueue(Queues.MAIN)
    AsyncFunction("silenceIncoming") { session: String -> AndroidRuntimeState.silenceIncoming(session) }.runOnQueue(Queues.MAIN)
    AsyncFunction("incomingSilenced") { -> AndroidRuntimeState.incomingSilenced() }.runOnQueue(Queues.MAIN)
    AsyncFunction("microphone") { active: Boolean -> AndroidRuntimeState.microphone(active) }.runOnQueue(Queues.MAIN)
    AsyncFunction("callVisibility") { -> AndroidRuntimeState.callVisibility() }.runOnQueue(Queues.MAIN)
    AsyncFunction("consumeAction") { -> AndroidRuntimeState.consumeAction() }.runOnQueue(Queues.MAIN)

    // Audio: ringing, outputs, alerts and the recording focus.
    AsyncFunction("ring") { kind: String, uri: String, sound: Boolean, vibration: Boolean, preferred: String ->
      AndroidRuntimeState.audio(context()).ring(kind, uri, sound, vibration, preferred)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("stopRinging") { -> AndroidRuntimeState.audio(context()).stopRinging() }.runOnQueue(Queues.MAIN)
    // Ringtone choice is handled by GlimCallRingtone directly, not on the main queue.
    AsyncFunction("configureRingtone") { name: String -> GlimCallRingtone.configure(context(), name) }
    AsyncFunction("selectedRingtone") { -> GlimCallRingtone.selected(context()) }
    AsyncFunction("outputs") { -> AndroidRuntimeState.audio(context()).outputs() }.runOnQueue(Queues.MAIN)
    AsyncFunction("select") { id: String -> AndroidRuntimeState.audio(context()).select(id) }.runOnQueue(Queues.MAIN)
    AsyncFunction("beginAudio") { preferred: String -> AndroidRuntimeState.audio(context()).beginAudio(preferred) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("endAudio") { -> AndroidRuntimeState.audio(context()).endAudio() }.runOnQueue(Queues.MAIN)
    AsyncFunction("playAlert") { uri: String -> AndroidRuntimeState.audio(context()).playAlert(uri) }.runOnQueue(Queues.MAIN)
    AsyncFunction("playSentAlert") { uri: String -> AndroidRuntimeState.audio(context()).playSentAlert(uri) }.runOnQueue(Queues.MAIN)
    // The matcher is built from the current message alert call each time an alert plays.
    AsyncFunction("playMessageAlert") { uri: String, kind: String ->
      AndroidRuntimeState.audio(context()).playMessageAlert(uri, kind, MessageAlertMatcher(AndroidRuntimeState.messageAlertCall()))
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("stopAlert") { -> AndroidRuntimeState.audio(context()).stopAlert() }.runOnQueue(Queues.MAIN)
    // Recording focus goes through shared state, which also handles end and interrupt by owner.
    AsyncFunction("beginRecordingAudio") { owner: String -> AndroidRuntimeState.beginRecordingAudio(context(), owner) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("endRecordingAudio") { owner: String -> AndroidRuntimeState.endRecordingAudio(owner) }.runOnQueue(Queues.MAIN)
    AsyncFunction("interruptRecordingAudio") { -> AndroidRuntimeState.interruptRecordingAudio() }.runOnQueue(Queues.MAIN)

    // Pickers and picked files.
    AsyncFunction("openGallery") { count: Int, colors: Map<String, String>, promise: Promise ->
      val activity = appContext.currentActivity
      // Rejects at once with "GALLERY_OPEN" when there is no current activity.
      if (activity == null) promise.reject("GALLERY_OPEN", "Не удалось открыть галерею.", null)
      else gallery.open(activity, count, colors, promise)
    }.runOnQueue(Queues.MAIN)
    // The arguments are passed in declared order in an array, inside a coroutine scope and off the
    // main queue.
    AsyncFunction("pickFile") Coroutine { uri: String, name: String, maxBytes: Int ->
      coroutineScope { Lambda81Coroutine4(this@SvoiAndroidRuntimeModule).invoke(this, arrayOf(uri, name, maxBytes)) }
    }
    AsyncFunction("measureStream") Coroutine { uri: String, limit: Double ->
      coroutineScope { Lambda81Coroutine7(this@SvoiAndroidRuntimeModule).invoke(this, arrayOf(uri, limit)) }
    }
    // Same packing for the five video arguments, in their declared order.
    AsyncFunction("readPickedVideo") Coroutine { uri: String, fileName: String, maxSizeBytes: Double, requireLocalFile: Boolean,
      tempLimitBytes: Double ->
      coroutineScope {
        Lambda81Coroutine13(this@SvoiAndroidRuntimeModule).invoke(this, arrayOf(uri, fileName, maxSizeBytes, requireLocalFile, tempLimitBytes))
      }
    }

    // Setup prompts: the full-screen intent grant and the badge prompt.
    AsyncFunction("requestFullScreenSetup") { owner: String, texts: Map<String, String> -> fullScreen.request(owner, texts) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("requestBadgeSetup") { owner: String, texts: Map<String, String> -> badge.request(owner, texts) }
      .runOnQueue(Queues.MAIN)
  }
}
