/* Stand-in for react-native-webrtc's video view (here under the app's package name): a plain view group that keeps the
 * stream URL, object fit, mirroring and z-order it is given; no WebRTC renderer runs here. */
package com.gardalor.WebRTCModule

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactContext

open class WebRTCView(context: ReactContext) : FrameLayout(context) {
  var streamURL: String? = null
  var objectFit = "contain"
  var mirror = false
  var zOrder = 0
}
