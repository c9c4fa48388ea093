package app.dalderen.media

internal enum class GlimMediaV2SourceRole {
  APP,
  SYSTEM_SHARE,
}
