/*
 * Build-time constants: an enabled flag and an expected server id string.
 */
package app.dalderen.androidruntime

object GlimServiceEndpointBuildConfig {
    const val enabled = true
    const val expectedServerId = "EXPECTED_SERVER_ID"
}
