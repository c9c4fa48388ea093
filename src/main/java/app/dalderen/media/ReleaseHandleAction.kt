/*
 * Releases a media handle, passing keepForResume through unchanged to mediaV2.
 */
package app.dalderen.media

suspend fun releaseHandleAction(module: SvoiMediaModule, handle: String, keepForResume: Boolean) {
  module.mediaV2().release(handle, keepForResume)
}
