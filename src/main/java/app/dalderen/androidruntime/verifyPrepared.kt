/*
 * Checks the prepared file against the plan's final value through verifyFile.
 */
package app.dalderen.androidruntime

internal fun SigningUpdateController.verifyPrepared(plan: SigningUpdatePlan) {
    verifyFile(prepared, plan.final)
}
