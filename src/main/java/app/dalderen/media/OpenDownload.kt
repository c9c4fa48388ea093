/*
 * Opens a download on the media wire between the from and end bounds.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.openDownload(
    requestId: String,
    origin: String,
    path: String,
    headers: Map<String, String>,
    transferId: String,
    from: Int,
    end: Int,
) {
    // Each time the wire invokes this callback, an onMediaV2DownloadActivity event carrying only
    // the request id is sent.
    mediaV2().wire.openDownload(requestId, origin, path, headers, transferId, from, end) {
        sendEvent("onMediaV2DownloadActivity", mapOf("requestId" to requestId))
    }
}
