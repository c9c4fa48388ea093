/*
 * Wraps a GlimMlsCore as a byte-array function that forwards each call to execute.
 */
package app.dalderen.securemessaging

private class GlimSecureStoreExecuteReference(val receiver: GlimMlsCore) : (ByteArray) -> ByteArray {
    override operator fun invoke(p1: ByteArray) = receiver.execute(p1)
}
