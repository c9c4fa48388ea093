/*
 * Runs mediaV2DownloadBlock44 on mediaV2DownloadDispatcher with the String first argument,
 * returning its result.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.runMediaV2Fetch(vararg args: Any?): Any? {
    val value: String = args[0] as String
    return withContext(mediaV2DownloadDispatcher) { mediaV2DownloadBlock44(value) }
}
