/*
 * Sends each named operation to one of five executors. Any name that does not match goes to the
 * serial one.
 */
package app.dalderen.accountcrypto

import java.util.concurrent.Executor

class GlimShareWorkQueues(
    private val serial: Executor,
    private val mediaUpload: Executor,
    private val mediaControl: Executor,
    private val input: Executor,
    private val avatar: Executor
) {
    enum class Lane { SERIAL, MEDIA_UPLOAD, MEDIA_CONTROL, INPUT, AVATAR }

    /**
     * Matching is exact and case-sensitive, so names differing only in case fall through to
     * SERIAL.
     */
    fun lane(operation: String): Lane = when (operation) {
        "mediaV2UploadBatch" -> Lane.MEDIA_UPLOAD
        "mediaV2CancelRequest" -> Lane.MEDIA_CONTROL
        "input" -> Lane.INPUT
        "avatar" -> Lane.AVATAR
        else -> Lane.SERIAL
    }

    fun execute(operation: String, task: Runnable) {
        when (lane(operation)) {
            Lane.SERIAL -> serial
            Lane.MEDIA_UPLOAD -> mediaUpload
            Lane.MEDIA_CONTROL -> mediaControl
            Lane.INPUT -> input
            Lane.AVATAR -> avatar
        }.execute(task)
    }
}
