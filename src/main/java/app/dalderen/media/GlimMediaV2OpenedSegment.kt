/*
 * Pairs an opened segment file with its index, kind, clear size and digest.
 */
package app.dalderen.media

import java.io.File

data class GlimMediaV2OpenedSegment(
  val file: File,
  val index: Int,
  val kind: GlimMediaSegmentKind,
  val clearBytes: Long,
  val clearDigest: String
)
