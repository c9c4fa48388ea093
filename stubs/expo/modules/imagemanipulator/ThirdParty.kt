/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.imagemanipulator

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ImageManipulatorModule : Module() {
  override fun definition() = ModuleDefinition { Name("ImageManipulator") }
}
