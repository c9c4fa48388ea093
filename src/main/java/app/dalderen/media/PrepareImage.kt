package app.dalderen.media

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

suspend fun SvoiMediaModule.prepareImage(id: String, uri: String, options: Map<String, Any?>): Any? {
    // Captured here so the callback can throw CancellationException once this coroutine is
    // cancelled.
    val context = coroutineContext
    // The preparer calls back to check whether the calling coroutine is still active.
    return imagePreparer.prepare(appContext.reactContext ?: throw IllegalStateException("No application context"), id, uri, options) { context.ensureActive() }
}
