/*
 * Hands a batch reference and its expected integers to the media receiver's accept step.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.acceptBatch(
    handle: String,
    batchRef: String,
    expected: List<Int>,
) = mediaV2().receiver.accept(handle, batchRef, expected)
