/* Stand-in for React Native's LifecycleState (react-android): where the host activity is in its lifecycle. */
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
