package app.dalderen.messenger

import B1.u_2
import D3.C_2
import D9.h
import F5.c_2
import F5.f_2
import He.b_2
import L7.u4_2
import L7.v4_2
import L7.w4_2
import app.dalderen.androidruntime.GlimNetworkingPackage
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.gardalor.WebRTCModule.WebRTCModulePackage
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Collections
import n5.k_2
import n5.p_2
import Va.d_2

class MainApplication : Application(), k_2 {

  /**
   * Built on first access of reactHost; the host is also stored in w4_2.a, and a stored host is
   * reused instead of being rebuilt.
   */
  private val reactHostDelegate: Lazy<ReactHost> = lazy {
    val context = applicationContext
    val packages = ArrayList<p_2>(
        Arrays.asList<p_2>(
            m6.a_2(), h(0), C9.k_2(0), b_2(), K9.a_2(),
            C9.k_2(2), C9.k_2(1), SvgPackage(), WebRTCModulePackage(), h(1),
        )
    )
    // Index 0 places this package ahead of every listed package.
    packages.add(0, GlimNetworkingPackage())
    if (w4_2.a == null) {
      val hostHandlers = ArrayList<Any?>()
      for (expoPackage in v4_2.a() as Iterable<d_2>) {
        expoPackage.a()
        // Adding EMPTY_LIST leaves hostHandlers empty, so neither iterator check below throws.
        hostHandlers.addAll(Collections.EMPTY_LIST)
      }
      val contextReference = WeakReference(context)
      val delegate = K9.d_2(
          contextReference, packages, ".expo/.virtual-metro-entry", "index.android.bundle", hostHandlers)
      val componentFactory = ComponentFactory()
      // Registration happens before the host is built, because the factory is passed to its
      // constructor.
      DefaultComponentsRegistry.register(componentFactory)
      val handlerIterator = hostHandlers.iterator()
      if (handlerIterator.hasNext()) {
        throw u_2.h(handlerIterator)
      }
      val reactHostImpl = ReactHostImpl(context, delegate, componentFactory)
      val listenerIterator = hostHandlers.iterator()
      if (listenerIterator.hasNext()) {
        throw u_2.h(listenerIterator)
      }
      reactHostImpl.r.add(K9.e_2(hostHandlers))
      w4_2.a = reactHostImpl
    }
    w4_2.a as ReactHost
  }

  /**
   * Always throws; reactHost is the only supported entry point.
   */
  override val reactNativeHost: ReactNativeHost
    get() {
      throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")
    }

  override val reactHost: ReactHost
    get() = reactHostDelegate.value

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // u4_2.a holds the listener list, built once on first need and shared with onCreate.
    var lifecycleListeners: Iterable<*>? = u4_2.a
    if (lifecycleListeners == null) {
      val listeners = ArrayList<Any?>()
      for (expoPackage in v4_2.a() as Iterable<d_2>) {
        expoPackage.b()
        listeners.addAll(Collections.EMPTY_LIST)
      }
      u4_2.a = listeners
      lifecycleListeners = listeners
    }
    // A non-empty listener list throws here.
    val iterator = lifecycleListeners.iterator()
    if (iterator.hasNext()) {
      throw u_2.h(iterator)
    }
  }

  override fun onCreate() {
    super.onCreate()

    val releaseLevel = try {
      // "stable".uppercase() is "STABLE"; the catch covers a name with no matching constant.
      q5.a_2.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      q5.a_2.STABLE
    }
    u5.a_2.a = releaseLevel

    try {
      // The mapping is set under SoLoader's class lock and before init, so init sees it.
      synchronized(SoLoader::class.java) {
        SoLoader.o = OpenSourceMergedSoMapping
      }
      SoLoader.init(this, 0)
    } catch (e: IOException) {
      // IOException becomes unchecked, so startup fails instead of running without native
      // libraries.
      throw RuntimeException(e)
    }

    // Set up feature flags; the accessor must be present before overriding
    when (u5.a_2.a.ordinal) {
      0 -> {
        val flags = F5.e_2()
        // A wrong accessor type throws ClassCastException before the override runs.
        F5.a_2.a as c_2
        ReactNativeFeatureFlagsCxxInterop.override(flags)
      }
      1 -> {
        val flags = F5.d_2()
        F5.a_2.a as c_2
        ReactNativeFeatureFlagsCxxInterop.override(flags)
      }
      2 -> {
        val flags = f_2()
        F5.a_2.a as c_2
        ReactNativeFeatureFlagsCxxInterop.override(flags)
      }
      else -> throw C_2(0)
    }
    // Set only after an override has succeeded.
    u5.a_2.b = true

    u5.c_2.a()
    // Runs after the flag override, so it follows the chosen flag set.
    setEdgeToEdgeFeatureFlagOn()

    var lifecycleListeners: Iterable<*>? = u4_2.a
    if (lifecycleListeners == null) {
      val listeners = ArrayList<Any?>()
      for (expoPackage in v4_2.a() as Iterable<d_2>) {
        expoPackage.b()
        listeners.addAll(Collections.EMPTY_LIST)
      }
      u4_2.a = listeners
      lifecycleListeners = listeners
    }
    val iterator = lifecycleListeners.iterator()
    if (iterator.hasNext()) {
      throw u_2.h(iterator)
    }
  }
}
