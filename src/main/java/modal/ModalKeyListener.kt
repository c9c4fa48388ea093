/*
 * Forwards key releases from a modal dialog: back and escape run the stored back action, and any
 * other key goes to the current activity's onKeyUp.
 */
package modal

import android.content.DialogInterface
import android.view.KeyEvent
import com.facebook.react.bridge.ReactContext

class ModalKeyListener(
  val backAction: ModalBackKeyAction,
  val host: SecureStoreSupplier,
) : DialogInterface.OnKeyListener {

  override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
    // Key-down events fall through and return false, leaving them unhandled.
    if (event.action == KeyEvent.ACTION_UP) {
      if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
        backAction()
        return true
      }
      val activity = (host.context as ReactContext).currentActivity
      if (activity != null) {
        return activity.onKeyUp(keyCode, event)
      }
    }
    return false
  }
}
