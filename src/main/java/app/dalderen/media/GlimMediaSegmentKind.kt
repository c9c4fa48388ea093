package app.dalderen.media

/**
 * INIT joins ftyp and moov; MEDIA joins one moof and mdat.
 */
internal enum class GlimMediaSegmentKind { INIT, MEDIA }
