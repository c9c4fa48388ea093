/* Stand-in for React Native's host lifecycle state (react-android). */
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
