package ui.clipping

import android.view.View

class LayoutClipListener : View.OnLayoutChangeListener {
  var clippingView: ClippingViewGroup? = null

  override fun onLayoutChange(
    v: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    // Does nothing while clippingView is unset or clipping is off; the == true check covers both
    // cases.
    if (clippingView?.removeClippedSubviews == true) {
      // Re-evaluate the clip status of the view whose layout changed
      clippingView?.updateSubviewClipStatus(v)
    }
  }
}
