/* Stand-in for React Native's feature flags (react-android): the override chosen at start is kept. */
package com.facebook.react.internal.featureflags

interface ReactNativeFeatureFlagsProvider {
  fun enableBridgelessArchitecture(): Boolean = false
}

open class ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android : ReactNativeFeatureFlagsProvider {
  override fun enableBridgelessArchitecture() = true
}
open class ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android : ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android()
open class ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android : ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()

/** The flags in force: the provider chosen at start. */
object ReactNativeFeatureFlags {
  @JvmStatic fun enableBridgelessArchitecture(): Boolean =
      ReactNativeFeatureFlagsCxxInterop.provider?.enableBridgelessArchitecture() ?: false
}

object ReactNativeFeatureFlagsCxxInterop {
  @JvmStatic var provider: ReactNativeFeatureFlagsProvider? = null
    private set

  @JvmStatic fun override(provider: ReactNativeFeatureFlagsProvider) {
    this.provider = provider
  }
}
