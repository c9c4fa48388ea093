/*
 * Captures a spool's session totals, state, acknowledgement point and segment records, from which
 * the still-unacknowledged records can be selected.
 */
package app.dalderen.media

data class GlimSpoolSnapshot(
    val sessionId: String,
    val sourceBytes: Long,
    val outputMaximumBytes: Long,
    val reservedBytes: Long,
    val state: GlimSpoolState,
    val acknowledgedThrough: Int,
    val producedBytes: Long,
    val finalSha256: ByteArray?,
    val records: List<GlimSpoolRecord>,
) {
    /**
     * Keeps records whose index is above acknowledgedThrough; for example, acknowledgedThrough 2
     * over indexes 0 to 4 yields 3 and 4.
     */
    fun pendingRecords(): List<GlimSpoolRecord> =
        records.filter { record -> record.index > acknowledgedThrough }
}
