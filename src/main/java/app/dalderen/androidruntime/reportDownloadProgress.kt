/*
 * Sets progress to count over maximum (50 of 200 gives 0.25), bumps revision, then notifies the
 * listener.
 */
package app.dalderen.androidruntime

import kotlin.jvm.internal.Ref

internal fun SigningUpdateController.reportDownloadProgress(count: Ref.LongRef, maximum: Long) {
    progress = count.element.toDouble() / maximum.toDouble()
    revision += 1L
    listener?.invoke(fields(inspector.installed()))
}
