/*
 * Wraps one deferred call as a Runnable: the integer kind picks which static entry point runs, and
 * target and argument are cast to the types that branch expects.
 */
package app.dalderen.androidruntime

import android.content.Intent
import android.view.View
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.Promise
import kotlin.jvm.internal.Ref

/** Posted task; [kind] selects which target is run with [target] and [argument]. */
class DispatchRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
  /**
   * Builds kind 1, storing the payload as target and the key as argument, which matches the
   * emitEventLater branch.
   */
  constructor(key: String, payload: Map<String, Any?>) : this(1, payload, key)

  @Suppress("UNCHECKED_CAST")
  override fun run() {
    // The casts are unchecked, and any kind outside 0 to 5 falls through to the intent handler.
    when (kind) {
      0 -> AndroidReceptionWork.runPosted(target as AndroidReceptionWork, argument as String)
      1 -> AndroidRuntimeState.emitEventLater(argument as String, target as Map<String, Any?>)
      2 -> AndroidRuntimeState.resolvePromiseLater(target as Ref.ObjectRef<*>, argument as Promise)
      3 -> GlimCallVideoScreen.onViewPosted(target as GlimCallVideoScreen, argument as View)
      4 ->
          GlimPushRegistrationWorker.runWithReactContext(
              target as GlimPushRegistrationWorker,
              argument as ReactContext,
          )
      5 -> GlimReceptionWorker.runWithReactContext(target as GlimReceptionWorker, argument as ReactContext)
      else -> SigningUpdateController.handleIntent(target as SigningUpdateController, argument as Intent)
    }
  }
}
