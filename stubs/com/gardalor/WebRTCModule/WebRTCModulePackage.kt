/* Stand-in for react-native-webrtc's React package (here under the app's package name): a bare package. */
package com.gardalor.WebRTCModule

import com.facebook.react.ReactPackage

class WebRTCModulePackage : ReactPackage
