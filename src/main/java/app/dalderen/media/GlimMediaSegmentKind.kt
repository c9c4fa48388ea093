/*
 * INIT carries ftyp plus moov; MEDIA carries moof plus mdat.
 */
package app.dalderen.media

enum class GlimMediaSegmentKind { INIT, MEDIA }
