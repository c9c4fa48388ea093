/*
 * Prepares a preview of a URI into a destination through SvoiMediaPreview, with a check callback.
 */
package app.dalderen.media

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

suspend fun SvoiMediaModule.preparePreview(
    uri: String,
    video: Boolean,
    destination: String,
    job: SvoiPreviewCancellation.Job,
): Any? {
    // Captured here because the callback cannot read coroutineContext itself, so each check tests
    // this call's coroutine.
    val coroutine = coroutineContext
    return SvoiMediaPreview.prepare(
        context = appContext.reactContext
            ?: throw IllegalStateException("No application context"),
        uri = uri,
        video = video,
        destination = destination,
    ) {
        coroutine.ensureActive()
        previewCancellation.active(job)
        if (previewClosed) throw IllegalStateException("Preview module closed")
    }
}
