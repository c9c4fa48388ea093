/*
 * Routes permission calls for the image picker: modes 0 and 1 make camera permission calls, while
 * mode 2 and any other mode pass the media library permission list to g or h respectively.
 */
package app.imagepicker

import expo.modules.imagepicker.ImagePickerModule
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise

class PermissionRequestFunction(
  private val module: ImagePickerModule,
  private val mode: Int
) : (Array<Any>, Promise) -> Unit {
  override fun invoke(args: Array<Any>, promise: Promise) {
    when (mode) {
      0 -> Permissions.i(module.appContext.permissions, promise, "android.permission.CAMERA")
      1 -> Permissions.e(module.appContext.permissions, promise, "android.permission.CAMERA")
      2 -> {
        // A missing permissions object throws Bb.d_2; args[0] must be a Boolean that chooses the
        // permission list, which is then spread as varargs.
        val permissions = module.appContext.permissions ?: throw Bb.d_2()
        permissions.g(
          module.createPermissionsDecorator(promise),
          *module.getMediaLibraryPermissions(args[0] as Boolean)
        )
      }
      else -> {
        val permissions = module.appContext.permissions ?: throw Bb.d_2()
        permissions.h(
          module.createPermissionsDecorator(promise),
          *module.getMediaLibraryPermissions(args[0] as Boolean)
        )
      }
    }
  }
}
