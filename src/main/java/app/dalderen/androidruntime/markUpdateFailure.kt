/*
 * Copies the failure's code into errorCode; phase becomes error only when claimed.
 */
package app.dalderen.androidruntime

import kotlin.jvm.internal.Ref

internal fun SigningUpdateController.markUpdateFailure(claimed: Ref.BooleanRef, failure: SigningUpdateFailure) {
    if (claimed.element) phase = "error"
    errorCode = failure.code
}
