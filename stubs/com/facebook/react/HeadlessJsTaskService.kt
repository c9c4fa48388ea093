/* Stand-in for React Native's HeadlessJsTaskService (react-android): a service that runs headless JS tasks in the
 * React context of the application's host, holding a partial wake lock meanwhile. */
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

/**
 * Keeps React Native's wake lock and listener cleanup, but nothing in this stub starts a task.
 */
abstract class HeadlessJsTaskService : Service(), HeadlessJsTaskEventListener {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onHeadlessJsTaskStart(taskId: Int) = Unit

  /**
   * Does nothing here, unlike React Native's service, which stops itself once no task is active.
   */
  override fun onHeadlessJsTaskFinish(taskId: Int) = Unit

  override fun onDestroy() {
    super.onDestroy()
    runCatching { reactContext }.getOrNull()?.let { HeadlessJsTaskContext.getInstance(it).removeTaskEventListener(this) }
    wakeLock?.release()
  }

  protected val reactNativeHost: ReactNativeHost
    get() = (application as ReactApplication).reactNativeHost

  protected val reactHost: ReactHost?
    get() = (application as ReactApplication).reactHost

  protected val reactContext: ReactContext?
    get() = if (ReactNativeFeatureFlags.enableBridgelessArchitecture()) {
      checkNotNull(reactHost) { "ReactHost is not initialized in New Architecture" }.currentReactContext
    } else {
      reactNativeHost.reactInstanceManager.currentReactContext
    }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.name).apply {
        setReferenceCounted(false)
        acquire()
      }
    }
  }
}
