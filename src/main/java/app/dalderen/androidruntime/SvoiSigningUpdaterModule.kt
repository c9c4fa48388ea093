/*
 * Exposes the signing updater to JavaScript as an Expo module named SvoiSigningUpdater. One
 * controller is created lazily from the application context. It is bound to two callbacks: one
 * resolves an activity from the current activity and whether React is resumed, and the other
 * re-emits controller events as updaterChanged. Creation is first tried in OnCreate and retried by
 * each async function until it succeeds. OnDestroy releases the binding and drops the controller.
 */
package app.dalderen.androidruntime

import android.app.Activity
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

internal class SvoiSigningUpdaterModule : Module() {
  private var updater: SigningUpdateController? = null
  private var releaseBinding: (() -> Unit)? = null

  /**
   * Returns the cached controller, or obtains and binds one, and throws IllegalStateException
   * while no React context exists.
   */
  private fun controller(): SigningUpdateController {
    if (updater != null) {
      return requireNotNull(updater)
    }

    val context =
        appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("No application context")
    val controller = SigningUpdateController.get(context)
    // The release function is kept so that OnDestroy can undo this binding.
    releaseBinding =
        controller.bind(
            { resolveActivity(this@SvoiSigningUpdaterModule) },
            { forwardUpdaterEvent(this@SvoiSigningUpdaterModule, it) },
        )
    updater = controller
    return controller
  }

  override fun definition() = ModuleDefinition {
    Name("SvoiSigningUpdater")
    Events("updaterChanged")
    OnCreate {
      try {
        controller()
      } catch (e: Exception) {
        // Set-up is tried again on the next call.
      }
    }
    OnActivityEntersBackground { updater?.background() }
    // Clearing updater makes the next call obtain and bind the controller again.
    OnDestroy {
      releaseBinding?.invoke()
      releaseBinding = null
      updater = null
    }

    AsyncFunction("getState") Coroutine { -> controller().getState() }
    AsyncFunction("getInstalledSigningState") Coroutine { -> controller().getInstalledSigningState() }
    AsyncFunction("check") Coroutine { -> controller().check() }
    AsyncFunction("prepare") Coroutine { -> controller().prepare() }
    AsyncFunction("install") Coroutine { -> controller().install() }
    AsyncFunction("openInstallPermission") Coroutine { -> controller().openInstallPermission() }
  }

  companion object {
    private fun resolveActivity(module: SvoiSigningUpdaterModule): Activity? {
      val owner = module.appContext.currentActivity
      val context = module.appContext.reactContext
      return resumedMainActivity(owner, context?.lifecycleState == LifecycleState.RESUMED)
    }

    private fun forwardUpdaterEvent(module: SvoiSigningUpdaterModule, event: Map<String, Any?>) {
      module.sendEvent("updaterChanged", event)
    }
  }
}
