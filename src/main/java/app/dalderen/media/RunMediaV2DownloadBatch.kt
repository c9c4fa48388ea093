package app.dalderen.media

import kotlinx.coroutines.withContext

// Unpacks the positional arguments and runs the download block on the media v2 download dispatcher.
suspend fun SvoiMediaModule.runMediaV2DownloadBatch(vararg args: Any?) {
    val first: String = args[0] as String
    val second: String = args[1] as String
    val third: String = args[2] as String
    val fourth: Map<*, *> = args[3] as Map<*, *>
    val fifth: String = args[4] as String
    // Any Number is accepted; toInt drops fractions (2.9 becomes 2) and wraps out-of-range Longs.
    val sixth: Int = (args[5] as Number).toInt()
    val seventh: Int = (args[6] as Number).toInt()
    withContext(mediaV2DownloadDispatcher) { mediaV2DownloadBlock43(first, second, third, fourth, fifth, sixth, seventh) }
}
