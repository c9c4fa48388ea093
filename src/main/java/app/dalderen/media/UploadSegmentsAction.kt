/*
 * Uploads a transfer's segments through the wire layer and returns its result map. Cancellation is
 * rethrown as is. Any other exception becomes a single coded upload error whose message ends with
 * a token from mediaV2UploadFailureToken.
 */
package app.dalderen.media

import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

suspend fun uploadSegmentsAction(
  module: SvoiMediaModule,
  requestId: String,
  origin: String,
  path: String,
  headers: Map<String, String>,
  transferId: String,
  segments: List<Map<String, Any>>,
  queuedAtNanos: Long,
): Map<String, Any?> {
  return try {
    module.mediaV2().wire.upload(requestId, origin, path, headers, transferId, segments, queuedAtNanos)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // A failure caused by cancellation surfaces as cancellation, not as an upload error.
    coroutineContext.ensureActive()
    throw CodedException(
      "ERR_GLIM_MEDIA_V2_UPLOAD",
      "GLIM_APP_MEDIA_V2_UPLOAD_V1:" + mediaV2UploadFailureToken(e),
      null,
    )
  }
}
