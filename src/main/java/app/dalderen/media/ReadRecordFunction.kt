/*
 * Adapts the spool handle's readRecord to a plain function type.
 */
package app.dalderen.media

class ReadRecordFunction(private val handle: GlimMediaV2ClearSpoolHandle) : (GlimSpoolRecord) -> ByteArray {
    override fun invoke(record: GlimSpoolRecord): ByteArray = handle.readRecord(record)
}
