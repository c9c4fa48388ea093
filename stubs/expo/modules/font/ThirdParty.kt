/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.font

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class FontLoaderModule : Module() {
  override fun definition() = ModuleDefinition { Name("FontLoader") }
}

class FontUtilsModule : Module() {
  override fun definition() = ModuleDefinition { Name("FontUtils") }
}
