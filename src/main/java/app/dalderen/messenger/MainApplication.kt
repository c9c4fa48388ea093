/*
 * Sets up the React Native new-architecture runtime for the process. onCreate fixes the release
 * level, initializes SoLoader, applies the matching feature-flag overrides and enables Fabric
 * before Expo lifecycle listeners hear onCreate. The ReactHost is assembled on first reactHost
 * access, with Expo host handlers notified around its creation. The lifecycle listeners and the
 * host are each kept in a static Expo holder, so every path after the first reuses them.
 */
package app.dalderen.messenger

import app.dalderen.androidruntime.GlimNetworkingPackage
import app.dalderen.reactnative.BundleLoaderHolder
import app.dalderen.reactnative.ContextInitListener
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultSoLoader
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.gardalor.WebRTCModule.WebRTCModulePackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoReactHostFactory
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.ReactNativeHostHandler
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access of reactHost; the host is also stored in ExpoReactHostFactory.reactHost,
   * and a stored host is reused instead of being rebuilt.
   */
  private val reactHostDelegate: Lazy<ReactHost> = lazy {
    val context = applicationContext
    // The recovered list also held six autolinked community packages under merged names that
    // keep no identity; they are left out here.
    val packages = ArrayList<ReactPackage>(
        Arrays.asList<ReactPackage>(
            MainReactPackage(), ExpoModulesPackage(), SvgPackage(), WebRTCModulePackage(),
        )
    )
    // Inserted at index 0, so GlimNetworkingPackage precedes MainReactPackage in the list the host
    // loads from.
    packages.add(0, GlimNetworkingPackage())
    if (ExpoReactHostFactory.reactHost == null) {
      val hostHandlers = ArrayList<ReactNativeHostHandler>()
      // Handlers come from every Expo package and are gathered before the host exists so they can
      // receive both creation callbacks below.
      for (expoPackage in ExpoModulesPackage.packageList) {
        hostHandlers.addAll(expoPackage.createReactNativeHostHandlers(context))
      }
      // The delegate gets the context only through this weak reference.
      val contextReference = WeakReference(context)
      val delegate = BundleLoaderHolder(
          contextReference, packages, ".expo/.virtual-metro-entry", "index.android.bundle", hostHandlers)
      val componentFactory = ComponentFactory()
      // Registered before ReactHostImpl receives the factory.
      DefaultComponentsRegistry.register(componentFactory)
      // Order matters for handlers: onWillCreateReactInstance runs before the host is built,
      // onDidCreateReactHost after, with the new host.
      hostHandlers.forEach { it.onWillCreateReactInstance(delegate.useDevSupport) }
      val reactHostImpl = ReactHostImpl(context, delegate, componentFactory, true, delegate.useDevSupport)
      hostHandlers.forEach { it.onDidCreateReactHost(context, reactHostImpl) }
      // Attached before the host is stored in ExpoReactHostFactory, with the same handler list.
      reactHostImpl.addReactInstanceEventListener(ContextInitListener(hostHandlers))
      ExpoReactHostFactory.reactHost = reactHostImpl
    }
    ExpoReactHostFactory.reactHost as ReactHost
  }

  override val reactNativeHost: ReactNativeHost
    get() {
      // Always throws: callers must go through reactHost.
      throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")
    }

  override val reactHost: ReactHost
    get() = reactHostDelegate.value

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // ApplicationLifecycleDispatcher.listeners holds the listener list, built once on first need
    // and shared with onCreate.
    var lifecycleListeners: Iterable<ApplicationLifecycleListener>? = ApplicationLifecycleDispatcher.listeners
    if (lifecycleListeners == null) {
      val listeners = ArrayList<ApplicationLifecycleListener>()
      for (expoPackage in ExpoModulesPackage.packageList) {
        listeners.addAll(expoPackage.createApplicationLifecycleListeners(this))
      }
      ApplicationLifecycleDispatcher.listeners = listeners
      lifecycleListeners = listeners
    }
    // Forwarded after super, to every listener in list order.
    lifecycleListeners.forEach { it.onConfigurationChanged(newConfig) }
  }

  override fun onCreate() {
    super.onCreate()

    val releaseLevel = try {
      // "stable".uppercase() is "STABLE", and the fallback is also STABLE, so the level always
      // ends up STABLE.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel

    try {
      // Must precede the native feature-flag override and library loads below; an IOException
      // becomes an unchecked RuntimeException, which ends startup.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      throw RuntimeException(e)
    }

    // Set up feature flags for the chosen release level
    when (DefaultNewArchitectureEntryPoint.releaseLevel.ordinal) {
      // Branches key on the enum ordinal, so they follow ReleaseLevel's declaration order rather
      // than its names; any ordinal past 2 throws.
      0 -> {
        val flags = ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android()
        ReactNativeFeatureFlagsCxxInterop.override(flags)
      }
      1 -> {
        val flags = ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()
        ReactNativeFeatureFlagsCxxInterop.override(flags)
      }
      2 -> {
        val flags = ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android()
        ReactNativeFeatureFlagsCxxInterop.override(flags)
      }
      else -> throw NoWhenBranchMatchedException()
    }
    // MainActivity reads this flag when it builds its activity delegate.
    DefaultNewArchitectureEntryPoint.fabricEnabled = true

    DefaultSoLoader.maybeLoadSoLibrary()
    setEdgeToEdgeFeatureFlagOn()

    // Same build-once check as in onConfigurationChanged; listeners here are created with this
    // Application and hear onCreate only after the native setup above.
    var lifecycleListeners: Iterable<ApplicationLifecycleListener>? = ApplicationLifecycleDispatcher.listeners
    if (lifecycleListeners == null) {
      val listeners = ArrayList<ApplicationLifecycleListener>()
      for (expoPackage in ExpoModulesPackage.packageList) {
        listeners.addAll(expoPackage.createApplicationLifecycleListeners(this))
      }
      ApplicationLifecycleDispatcher.listeners = listeners
      lifecycleListeners = listeners
    }
    lifecycleListeners.forEach { it.onCreate(this) }
  }
}
