/*
 * Build-time switch and expected server id used by the endpoint policy.
 */
package app.dalderen.accountcrypto

object GlimServiceEndpointBuildConfig {
  const val enabled = true
  const val expectedServerId: String = "52eca449-bb40-43a8-8af2-f2d64ba4df99"
}
