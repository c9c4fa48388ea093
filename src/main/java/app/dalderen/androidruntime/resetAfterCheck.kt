/*
 * Calls idleActivity and then abandonForExplicitRetry once a check is done.
 */
package app.dalderen.androidruntime

internal fun SigningUpdateController.resetAfterCheck() {
    idleActivity()
    abandonForExplicitRetry()
}
