/*
 * Asks the media receiver what is playable for a handle, given a contiguous count.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.playableFor(handle: String, contiguous: Int) =
    mediaV2().receiver.playable(handle, contiguous)
