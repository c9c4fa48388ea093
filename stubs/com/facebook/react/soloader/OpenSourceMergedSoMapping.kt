/* Stand-in for React Native's merged native-library mapping (react-android); no native library loads here. */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
