/*
 * Returns the media receiver's snapshot for one transfer handle.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.receiverSnapshot(handle: String) =
    mediaV2().receiver.snapshot(handle)
