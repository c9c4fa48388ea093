/*
 * Starts a download of the listed indices for a transfer through the media wire, keyed by the
 * request id.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.startDownload(
    requestId: String,
    origin: String,
    path: String,
    headers: Map<String, String>,
    transferId: String,
    indices: List<Int>,
) = mediaV2().wire.download(requestId, origin, path, headers, transferId, indices)
