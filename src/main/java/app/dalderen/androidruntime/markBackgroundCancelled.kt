/*
 * Records a background cancellation; phase becomes error only when claimed is true.
 */
package app.dalderen.androidruntime

import kotlin.jvm.internal.Ref

internal fun SigningUpdateController.markBackgroundCancelled(claimed: Ref.BooleanRef) {
    if (claimed.element) phase = "error"
    errorCode = "BACKGROUND_CANCELLED"
}
