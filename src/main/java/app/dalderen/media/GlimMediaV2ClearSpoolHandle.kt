/*
 * A spool session that gives snapshots and record bytes, and moves its checkpoint and
 * acknowledgement up to an index.
 */
package app.dalderen.media

import java.io.Closeable

interface GlimMediaV2ClearSpoolHandle : Closeable {
    val sessionId: String
    fun snapshot(): GlimSpoolSnapshot
    fun readRecord(record: GlimSpoolRecord): ByteArray
    fun checkpointThrough(index: Int)
    fun acknowledgeThrough(index: Int)
}
