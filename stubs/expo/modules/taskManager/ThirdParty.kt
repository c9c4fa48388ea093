/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.taskManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.core.BasePackage

class TaskManagerModule : Module() {
  override fun definition() = ModuleDefinition { Name("TaskManager") }
}

class TaskManagerPackage : BasePackage()
