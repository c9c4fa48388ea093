/*
 * Hands a transfer ID and hex key to installSenderKey, returning its result.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.installKey(transferId: String, keyHex: String): Any? {
    val runtime = mediaV2()
    return runtime.installSenderKey(transferId, keyHex)
}
