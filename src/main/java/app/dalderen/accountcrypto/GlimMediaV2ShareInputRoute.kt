/*
 * Two routes a shared media input can take.
 */
package app.dalderen.accountcrypto

internal enum class GlimMediaV2ShareInputRoute {
  DIRECT_PROVIDER,
  DURABLE_COPY,
}
