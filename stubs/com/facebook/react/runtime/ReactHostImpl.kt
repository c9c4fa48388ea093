/* Stand-in for React Native's bridgeless host (react-android). start() builds the React context, asks each package of
 * the delegate for its native modules and tells the instance listeners; no JS engine runs here: the bundle loader is
 * only resolved, and the start command plays the JS side. */
package com.facebook.react.runtime

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.TaskInterface
import java.util.concurrent.CopyOnWriteArrayList

interface ReactHostDelegate {
  val jsMainModulePath: String
  val jsBundleLoader: JSBundleLoader
  val reactPackages: List<ReactPackage>
  val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder
  fun handleInstanceException(error: Exception)
}

class ReactHostImpl(
    private val context: Context,
    private val delegate: ReactHostDelegate,
    val componentFactory: ComponentFactory,
    val allowPackagerServerAccess: Boolean,
    val useDevSupport: Boolean,
) : ReactHost {
  private val listeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
  private var task: TaskInterface<Void>? = null

  override var currentReactContext: ReactContext? = null
    private set

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  /**
   * Everything here runs on the calling thread while the lock is held, so the returned task is
   * already finished; React Native's host starts in the background and completes its task later.
   */
  @Synchronized
  override fun start(): TaskInterface<Void> {
    task?.let { return it }
    val started = TaskInterface<Void>()
    task = started
    try {
      delegate.jsBundleLoader
      val reactContext = ReactApplicationContext(context.applicationContext ?: context)
      currentReactContext = reactContext
      for (reactPackage in delegate.reactPackages) {
        reactContext.nativeModules.addAll(reactPackage.createNativeModules(reactContext))
      }
      reactContext.active = true
      for (listener in listeners) {
        listener.onReactContextInitialized(reactContext)
      }
      started.complete(null)
    } catch (error: Exception) {
      started.complete(error)
      delegate.handleInstanceException(error)
    }
    return started
  }
}
