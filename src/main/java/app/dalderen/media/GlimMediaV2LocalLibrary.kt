/*
 * All public methods are synchronized on the library instance. open creates a session, or resumes
 * it when the manifest is the same. appendFiles checks each segment and appends its bytes to the
 * media file, then adds its row. rows() checks every row against the media bytes again on each
 * call and cuts off a torn tail, so finalize, playable and verifiedReceiveRows see only whole
 * segments. finalize checks the segment count, length and digest, then atomically moves the media
 * file into `saved` and deletes the session. playable copies a verified prefix into the playback
 * cache.
 */
package app.dalderen.media

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Local copies of media v2 transfers: a receive session (`sessions/receive-<transfer>/`: the canonical manifest, the
 * decrypted segments appended to `media.partial.mp4`, one row per segment in `rows`), finalized files in
 * `saved/<direction>-<transfer>-<digest>-<bytes>.mp4`, and playable prefixes in the playback cache.
 */
class GlimMediaV2LocalLibrary(root: File, playbackCacheRoot: File) {
  /**
   * Each root is resolved to its canonical path and created if missing.
   */
  private val saved = directory(File(root, "saved"))
  private val sessions = directory(File(root, "sessions"))
  private val playback = directory(playbackCacheRoot)

  @Synchronized
  fun open(direction: GlimMediaV2LocalDirection, transferId: String, manifest: ByteArray) {
    // session() throws IllegalArgumentException unless the transfer id is 32 lowercase hex
    // characters.
    val session = session(direction, transferId)
    val stored = File(session, MANIFEST)
    if (stored.isFile) {
      // The same manifest resumes the session; another one starts it over.
      if (stored.readBytes().contentEquals(manifest)) return
      discard(direction, transferId)
    }
    // mkdirs returns false when the directory already exists, so only a real failure throws.
    if (!session.mkdirs() && !session.isDirectory) throw IOException("media-v2-library-session")
    // The manifest is written last; existingSession treats its presence as an existing session, so
    // an open cut short before that point is not taken as a session.
    File(session, MEDIA).writeBytes(ByteArray(0))
    File(session, ROWS).writeText("")
    File(session, MANIFEST).writeBytes(manifest)
  }

  @Synchronized
  fun appendFiles(
    direction: GlimMediaV2LocalDirection,
    transferId: String,
    segments: List<GlimMediaV2OpenedSegment>,
  ): List<GlimMediaV2LocalSegment> {
    val session = existingSession(direction, transferId)
    val rows = rows(session).toMutableList()
    return segments.map { segment ->
      // A segment appended before (a batch taken again after a restart) must be the same one.
      rows.getOrNull(segment.index)?.let {
        if (it.clearDigest != segment.clearDigest) throw IOException("media-v2-library-segment")
        return@map it
      }
      val expectedKind = if (segment.index == 0) GlimMediaSegmentKind.INIT else GlimMediaSegmentKind.MEDIA
      // Indices must follow on with no gaps, starting with INIT at 0: with 3 rows stored, index 5
      // fails here, as does MEDIA at index 0.
      if (segment.index != rows.size || segment.kind != expectedKind) throw IOException("media-v2-library-order")
      val clear = segment.file.readBytes()
      if (clear.size.toLong() != segment.clearBytes || sha256(clear) != segment.clearDigest) {
        throw IOException("media-v2-library-segment")
      }
      // The media bytes are synced before their row is written; if the process stops in between,
      // rows() later cuts off the unlisted bytes.
      FileOutputStream(File(session, MEDIA), true).use { it.write(clear); it.fd.sync() }
      val row = GlimMediaV2LocalSegment(
        segment.index, segment.kind, segment.clearBytes, segment.clearDigest,
        sha256("$transferId/${segment.index}/${segment.clearDigest}".toByteArray()),
      )
      FileOutputStream(File(session, ROWS), true).use {
        // Five space-separated fields, in the order rows() parses them.
        it.write("${row.index} ${row.kind} ${row.clearBytes} ${row.clearDigest} ${row.localRef}\n".toByteArray())
        it.fd.sync()
      }
      rows += row
      row
    }
  }

  @Synchronized
  fun finalize(
    direction: GlimMediaV2LocalDirection,
    transferId: String,
    segments: Int,
    bytes: Long,
    digest: String,
  ): Map<String, Any?> {
    val target = savedFile(direction, transferId, digest, bytes)
    val session = session(direction, transferId)
    // A repeat call after a successful finalize finds no session and returns the saved file if its
    // length still matches.
    if (!session.isDirectory && target.isFile && target.length() == bytes) return savedResult(target, bytes, digest)
    // rows() runs before the length check, so a torn tail is cut off before the media length is
    // compared.
    val rows = rows(existingSession(direction, transferId))
    val media = File(session, MEDIA)
    if (rows.size != segments || media.length() != bytes || sha256(media.readBytes()) != digest) {
      throw IOException("media-v2-final")
    }
    // ATOMIC_MOVE throws AtomicMoveNotSupportedException if the move cannot be done atomically;
    // the session is deleted only after the move succeeds.
    Files.move(media.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    session.deleteRecursively()
    return savedResult(target, bytes, digest)
  }

  /** A playable file of the first [contiguous] received segments (the init segment and whole fragments), or null. */
  @Synchronized
  fun playable(transferId: String, contiguous: Int): String? {
    val session = session(GlimMediaV2LocalDirection.RECEIVE, transferId)
    // At least 2 segments are needed: the init segment plus one whole fragment.
    if (!session.isDirectory || contiguous < 2) return null
    val rows = rows(session)
    if (rows.size < contiguous) return null
    // Rows start at offset 0 with no gaps, so the prefix is the first `length` bytes; for an init
    // of 1000 bytes and a fragment of 5000, contiguous 2 reads 6000 bytes.
    val length = rows.take(contiguous).sumOf { it.clearBytes }
    val prefix = ByteArray(length.toInt())
    RandomAccessFile(File(session, MEDIA), "r").use { it.readFully(prefix) }
    // The name includes the prefix digest and count, so the same prefix reuses an existing cache
    // file.
    val file = File(playback, "playable-receive-$transferId-${sha256(prefix)}-$contiguous.mp4")
    if (!file.isFile) {
      // The data is written under a hidden temporary name and then moved, so the final name only
      // ever refers to a whole file.
      val partial = File(playback, ".${file.name}.partial")
      partial.writeBytes(prefix)
      Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
    return Uri.fromFile(file).toString()
  }

  @Synchronized
  fun discard(direction: GlimMediaV2LocalDirection, transferId: String) {
    // A missing session is not an error here.
    session(direction, transferId).deleteRecursively()
  }

  /** The received segments whose bytes in the partial file still match their rows, in order. */
  @Synchronized
  fun verifiedReceiveRows(transferId: String): List<GlimMediaV2LocalSegment> {
    val session = session(GlimMediaV2LocalDirection.RECEIVE, transferId)
    return if (session.isDirectory) rows(session) else emptyList()
  }

  @Synchronized
  fun resource(
    transferId: String,
    direction: GlimMediaV2LocalDirection,
    digest: String,
    bytes: Long,
  ): Map<String, Any?> {
    // Sizes are limited to 1 to 104,857,600 bytes (100 MiB).
    require(DIGEST.matches(digest) && bytes in 1..104_857_600L) { "media-v2-resource" }
    val file = savedFile(direction, transferId, digest, bytes)
    // A saved file whose length differs is reported as unavailable rather than as an error.
    if (!file.isFile || file.length() != bytes) return mapOf("available" to false)
    return mapOf("available" to true) + savedResult(file, bytes, digest)
  }

  private fun savedResult(file: File, bytes: Long, digest: String) =
    mapOf("uri" to Uri.fromFile(file).toString(), "bytes" to bytes.toDouble(), "digest" to digest)

  private fun savedFile(direction: GlimMediaV2LocalDirection, transferId: String, digest: String, bytes: Long): File {
    require(TRANSFER.matches(transferId) && DIGEST.matches(digest) && bytes >= 1) { "media-v2-library" }
    return File(saved, "${direction.wire}-$transferId-$digest-$bytes.mp4")
  }

  private fun session(direction: GlimMediaV2LocalDirection, transferId: String): File {
    require(TRANSFER.matches(transferId)) { "media-v2-library" }
    return File(sessions, "${direction.wire}-$transferId")
  }

  private fun existingSession(direction: GlimMediaV2LocalDirection, transferId: String): File =
    session(direction, transferId).takeIf { File(it, MANIFEST).isFile } ?: throw IOException("media-v2-library-session")

  /**
   * The rows whose bytes verify, in order; a row left without its bytes or bytes left without their row (a write cut
   * short) are dropped, so the session continues from the last whole segment.
   */
  private fun rows(session: File): List<GlimMediaV2LocalSegment> {
    val media = File(session, MEDIA)
    val result = ArrayList<GlimMediaV2LocalSegment>()
    var offset = 0L
    // Opened read-write because the media file may be truncated below.
    RandomAccessFile(media, "rw").use { file ->
      for (line in File(session, ROWS).readLines()) {
        val parts = line.split(' ')
        // A line without exactly five fields stops the scan, and every later row is dropped.
        if (parts.size != 5) break
        val row = GlimMediaV2LocalSegment(
          parts[0].toInt(), GlimMediaSegmentKind.valueOf(parts[1]), parts[2].toLong(), parts[3], parts[4],
        )
        // A row must have the next index and must lie within the media file's current length.
        if (row.index != result.size || offset + row.clearBytes > file.length()) break
        val clear = ByteArray(row.clearBytes.toInt())
        file.seek(offset)
        file.readFully(clear)
        if (sha256(clear) != row.clearDigest) break
        offset += row.clearBytes
        result += row
      }
      // Bytes past the last verified row are cut off, for example media that was appended before
      // its row was written.
      if (file.length() > offset) file.setLength(offset)
    }
    // The rows file is rewritten only when some lines were dropped, so that it matches the
    // verified list.
    if (result.size != File(session, ROWS).readLines().size) {
      File(session, ROWS).writeText(result.joinToString("") {
        "${it.index} ${it.kind} ${it.clearBytes} ${it.clearDigest} ${it.localRef}\n"
      })
    }
    return result
  }

  /**
   * Gives lowercase hex, the same form that DIGEST accepts.
   */
  private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHexLocal()

  private companion object {
    const val MANIFEST = "manifest.json"
    const val MEDIA = "media.partial.mp4"
    const val ROWS = "rows"
    val TRANSFER = Regex("[a-f0-9]{32}")
    val DIGEST = Regex("[a-f0-9]{64}")

    fun directory(file: File): File = file.canonicalFile.also {
      if (!it.isDirectory && !it.mkdirs()) throw IOException("media-v2-library-root")
    }
  }
}

/**
 * Each byte becomes two lowercase hex characters, high nibble first: 0x3C gives "3c".
 */
private fun ByteArray.toHexLocal(): String =
    buildString(size * 2) { this@toHexLocal.forEach { byte -> append("0123456789abcdef"[(byte.toInt() shr 4) and 15]); append("0123456789abcdef"[byte.toInt() and 15]) } }
