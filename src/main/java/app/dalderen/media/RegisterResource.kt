/*
 * Registers a transfer resource with the media runtime.
 */
package app.dalderen.media

/**
 * toLong drops the fraction of bytes, so 1.9 is registered as 1.
 */
suspend fun SvoiMediaModule.registerResource(
    transferId: String,
    direction: String,
    digest: String,
    bytes: Double,
) = mediaV2().resource(transferId, direction, digest, bytes.toLong())
