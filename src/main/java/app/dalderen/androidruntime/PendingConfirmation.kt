/*
 * Calls idleActivity on the controller, then returns its confirmation value.
 */
package app.dalderen.androidruntime

fun pendingConfirmation(controller: SigningUpdateController,) =
    controller.also { it.idleActivity() }.confirmation
