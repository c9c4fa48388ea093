/*
 * Two-value tag that distinguishes an APP source from a SYSTEM_SHARE source.
 */
package app.dalderen.media

enum class GlimMediaV2SourceRole {
  APP,
  SYSTEM_SHARE,
}
