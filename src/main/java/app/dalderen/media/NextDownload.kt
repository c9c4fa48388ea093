/*
 * Forwards a request id to the media wire's nextDownload and returns its result.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.nextDownload(requestId: String) =
    mediaV2().wire.nextDownload(requestId)
