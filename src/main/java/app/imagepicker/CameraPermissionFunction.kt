/*
 * Adapts a camera permission call to a function over an argument array, with mode 0 calling
 * Permissions.i and any other mode calling Permissions.e.
 */
package app.imagepicker

import expo.modules.imagepicker.ImagePickerModule
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise

class CameraPermissionFunction(private val module: ImagePickerModule, private val mode: Int) :
  (Array<Any>) -> Unit {
  override fun invoke(args: Array<Any>) {
    // The first argument must be the Promise, and any further arguments are ignored.
    val promise = args[0] as Promise
    when (mode) {
      0 -> Permissions.i(module.appContext.permissions, promise, "android.permission.CAMERA")
      else -> Permissions.e(module.appContext.permissions, promise, "android.permission.CAMERA")
    }
  }
}
