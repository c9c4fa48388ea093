/*
 * When accessibility turns off, passes each direct child of the clipping view to
 * SubviewClipHelper.update, and turning it on does nothing here.
 */
package ui.clipping

import android.view.accessibility.AccessibilityManager
import androidx.core.view.forEach
import views.SubviewClipHelper

class AccessibilityClipListener(private val clippingView: ClippingViewGroup) : AccessibilityManager.AccessibilityStateChangeListener {
  override fun onAccessibilityStateChanged(enabled: Boolean) {
    if (!enabled) {
      clippingView.forEach { child ->
        SubviewClipHelper.update(child)
      }
    }
  }
}
