/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.location

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LocationModule : Module() {
  override fun definition() = ModuleDefinition { Name("Location") }
}
