/*
 * Clears the controller's session if it was released; otherwise restores its id and operation and
 * marks it as installing. The state is published in both cases.
 */
package app.dalderen.androidruntime

internal fun applyRecoveredSession(
    released: Boolean,
    controller: SigningUpdateController,
    id: Int,
    op: String,
) {
    if (released) {
        controller.clearSession()
    } else {
        controller.sessionId = id
        controller.operation = op
        controller.sessionRecovered = true
        controller.phase = "installing"
        controller.errorCode = "INSTALL_IN_PROGRESS"
    }
    controller.publish()
}
