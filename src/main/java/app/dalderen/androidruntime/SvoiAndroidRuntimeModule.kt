package app.dalderen.androidruntime

import android.content.Context
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The app's Android runtime for JS: the live connection and its service, push reception and its headless tasks,
 * message notifications and reception diagnostics. Runtime state changes on the main thread.
 */
class SvoiAndroidRuntimeModule : Module() {
  private var unlisten: (() -> Unit)? = null
  private var receptionWork: AndroidReceptionWork? = null
  private var unbindReception: (() -> Unit)? = null

  internal fun context(): Context = AndroidRuntimeState.context(requireNotNull(appContext.reactContext))

  @Suppress("UNCHECKED_CAST")
  private fun values(map: Map<String, Any?>) = map.filterValues { it != null } as Map<String, Any>

  override fun definition() = ModuleDefinition {
    Name("SvoiAndroidRuntime")
    Events("changed", "wake", "callAction", "notificationOpen", "recordingAudioLost", "setup", "receptionCancelled")

    OnCreate {
      val reactContext = appContext.reactContext ?: return@OnCreate
      GlimReceptionDiagnosticStore.initialize(reactContext)
      AndroidRuntimeState.context(reactContext)
      unlisten = AndroidRuntimeState.listen(EventSender(this@SvoiAndroidRuntimeModule))
      AndroidRuntimeState.bindVideoContext(reactContext)
      val work = AndroidReceptionWork(reactContext, ReceptionCancelledSender(this@SvoiAndroidRuntimeModule))
      receptionWork = work
      unbindReception = AndroidRuntimeState.bindReceptionWork(RequestAction(work), CancelAction(work))
      ReceptionTrace.mark("module-ready")
    }

    OnDestroy {
      unbindReception?.invoke()
      unbindReception = null
      receptionWork?.close()
      receptionWork = null
      unlisten?.invoke()
      unlisten = null
      AndroidRuntimeState.unbindVideoContext(appContext.reactContext)
      ReceptionTrace.mark("module-close")
    }

    OnActivityEntersForeground {
      AndroidRuntimeState.foregroundActivity(appContext.currentActivity)
      ReceptionTrace.mark("activity-resumed")
    }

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
    AsyncFunction("completeReceptionWork") { workId: String -> receptionWork?.complete(workId) ?: Unit }
    AsyncFunction("trace") { stage: String -> ReceptionTrace.mark(stage) }

    // Push: the token, registration and reception work and their headless tasks.
    AsyncFunction("getToken") { promise: Promise ->
      FirebaseInstallations.getInstance().id.addOnCompleteListener { installation ->
        if (installation.isSuccessful) {
          FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenListener(promise, installation.result))
        } else {
          TokenListener<String>(promise, "").onComplete(installation)
        }
      }
    }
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
    AsyncFunction("bindReceptionConfiguration") { workId: String, config: Map<String, Any?> ->
      AndroidRuntimeState.start(context(), values(config) + ("receptionWorkId" to workId))
      Unit
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("notifyCallPreview") { workId: String, data: Map<String, Any?> ->
      GlimReceptionWorker.notifyCallPreview(context(), workId, data)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("completeReception") { workId: String, success: Boolean -> GlimReceptionWorker.complete(workId, success) }
    AsyncFunction("pushWorkAuthorized") { -> GlimPushWorkService.authorizedUntil > System.currentTimeMillis() }
    AsyncFunction("completePushWork") { ticket: String -> GlimPushWorkService.complete(ticket) }

    // Message notifications and reception diagnostics.
    AsyncFunction("notifyMessage") { data: Map<String, Any?> -> AndroidRuntimeState.notifyMessage(context(), values(data)) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("notifyMissedCall") { data: Map<String, Any?> -> AndroidRuntimeState.notifyMissedCall(context(), values(data)) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("clearMessage") { key: String -> AndroidRuntimeState.clearMessage(context(), key) }.runOnQueue(Queues.MAIN)
    AsyncFunction("clearReadMessages") { owner: String, events: List<String> ->
      AndroidRuntimeState.clearReadMessages(context(), owner, events)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("messageAlertSnapshot") { -> AndroidRuntimeState.messageAlertSnapshot(context()) }.runOnQueue(Queues.MAIN)
    AsyncFunction("exportReceptionDiagnostics") { -> GlimReceptionDiagnosticStore.export(context()) }
    AsyncFunction("clearReceptionDiagnostics") { -> GlimReceptionDiagnosticStore.clear(context()) }
  }
}
