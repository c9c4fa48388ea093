/*
 * Holds a snapshot of an installed package's signing details and flattens it into a string-keyed
 * map; certificate is never put in the map.
 */
package app.dalderen.androidruntime

import java.security.cert.X509Certificate

data class InstalledSigningState(
    val stage: String,
    val sdk: Int,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val current: List<String>,
    val history: List<String>,
    val certificate: X509Certificate? = null,
    val reason: String? = null
) {
    fun map(): Map<String, Any> {
        val map = mutableMapOf<String, Any>(
            "stage" to stage,
            "sdk" to sdk,
            "packageName" to packageName,
            "versionCode" to versionCode,
            "versionName" to versionName,
            "currentCertificateSha256" to current,
            "historyCertificateSha256" to history,
        )
        // reason is added only when non-null, so consumers see no "reason" key instead of a null
        // value.
        reason?.let { map.put("reason", it) }
        return map
    }
}
