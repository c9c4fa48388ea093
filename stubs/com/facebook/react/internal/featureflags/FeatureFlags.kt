/* Stand-in for React Native's feature flags (react-android): the override chosen at start is kept. */
package com.facebook.react.internal.featureflags

interface ReactNativeFeatureFlagsProvider

open class ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android : ReactNativeFeatureFlagsProvider
open class ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android : ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android()
open class ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android : ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()

object ReactNativeFeatureFlagsCxxInterop {
  @JvmStatic var provider: ReactNativeFeatureFlagsProvider? = null
    private set

  @JvmStatic fun override(provider: ReactNativeFeatureFlagsProvider) {
    this.provider = provider
  }
}
