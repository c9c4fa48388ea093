/*
 * Builds a prepare step that fails with INSTALL_IN_PROGRESS while a sessionId is already recorded.
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.CoroutineScope

internal fun SigningUpdateController.prepareStep1(): suspend CoroutineScope.() -> Unit = { updateRequire(this@prepareStep1.sessionId == null, "INSTALL_IN_PROGRESS") }
