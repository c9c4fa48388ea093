/*
 * Holds metadata for one locally stored segment and flattens it into a string-keyed map for a
 * bridge.
 */
package app.dalderen.media

data class GlimMediaV2LocalSegment(
  val index: Int,
  val kind: GlimMediaSegmentKind,
  val clearBytes: Long,
  val clearDigest: String,
  val localRef: String
) {
  fun bridge(): Map<String, Any?> = mapOf(
    "index" to index,
    "kind" to if (kind == GlimMediaSegmentKind.INIT) "init" else "media",
    "clearBytes" to clearBytes.toDouble(),
    "clearDigest" to clearDigest,
    "localRef" to localRef
  )
}
