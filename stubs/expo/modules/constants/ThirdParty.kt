/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.constants

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.services.Service

class ConstantsModule : Module() {
  override fun definition() = ModuleDefinition { Name("Constants") }
}

class ConstantsService : Service
