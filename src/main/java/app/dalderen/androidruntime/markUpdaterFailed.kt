/*
 * Sets errorCode to UPDATER_FAILED; phase becomes error only when claimed is true.
 */
package app.dalderen.androidruntime

import kotlin.jvm.internal.Ref

internal fun SigningUpdateController.markUpdaterFailed(claimed: Ref.BooleanRef) {
    if (claimed.element) phase = "error"
    errorCode = "UPDATER_FAILED"
}
