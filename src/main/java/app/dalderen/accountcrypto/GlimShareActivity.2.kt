package app.dalderen.accountcrypto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.dalderen.securemessaging.GlimSecureShareGateway
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION")
internal class GlimShareActivity : Activity() {
  @Volatile internal var inputFailed = false
  @Volatile internal var inputReady = false
  @Volatile private var inputStarted = false
  private lateinit var staging: File
  private var owner = ""
  internal val windowState = GlimShareWindowState()
  @Volatile internal var alive = false
  private val inputWorker: ExecutorService = Executors.newSingleThreadExecutor()
  private val files: MutableMap<String, File> = mutableMapOf()
  private val directVideoUris: MutableMap<String, Uri> = mutableMapOf()
  private val descriptors = JSONArray()
  private var sharedText = ""

  private fun jsonObject(value: Any?): Any? = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply {
      for ((key, item) in value) {
        // Map keys that are not strings fail the require.
        require(key is String)
        put(key, jsonObject(item))
      }
    }
    is List<*> -> JSONArray().apply {
      for (item in value) {
        put(jsonObject(item))
      }
    }
    else -> value
  }

  private fun jsonValue(value: Any?): Any? = when (value) {
    // Maps JSONObject.NULL back to null, so jsonObject and this function round-trip.
    JSONObject.NULL -> null
    is JSONObject -> jsonMap(value)
    is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
    else -> value
  }

  /**
   * Only "peer" and "group" are valid kinds. A group without a members array is checked by its id
   * alone.
   */
  private fun legacyTarget(target: JSONObject, gateway: GlimSecureShareGateway) {
    val kind = target.getString("kind")
    if (kind == "peer") {
      gateway.assertLegacyPeer(target.getString("id"))
      return
    }
    check(kind == "group") { "INVALID_SHARE_TARGET" }
    gateway.assertLegacyGroup(target.getString("id"))
    val members = target.optJSONArray("members") ?: return
    for (index in 0 until members.length()) {
      val publicKey = members.getJSONObject(index).getString("publicKey")
      // The owner's own key is not checked as a peer.
      if (publicKey != owner) {
        gateway.assertLegacyPeer(publicKey)
      }
    }
  }

  private fun loadInput() {
    if (!alive || !windowState.accepts(windowState.generation)) return
    showPage()
    // The worker starts at most once, but the page is shown on every accepted call.
    if (inputStarted) return
    inputStarted = true
    inputWorker.execute {
      try {
        require(intent.action == "android.intent.action.SEND" || intent.action == "android.intent.action.SEND_MULTIPLE")
        sharedText = intent.getCharSequenceExtra("android.intent.extra.TEXT")?.toString()?.take(4000) ?: ""
        val streams: List<Uri> = if (intent.action == "android.intent.action.SEND_MULTIPLE") {
          intent.getParcelableArrayListExtra<Uri>("android.intent.extra.STREAM") ?: emptyList()
        } else {
          listOfNotNull(intent.getParcelableExtra<Uri>("android.intent.extra.STREAM"))
        }
        val uris = streams.toMutableList()
        intent.data?.let { data ->
          val link = GlimSharedLinks.webURL(data.toString())
          if (link != null) {
            sharedText = GlimSharedLinks.append(sharedText, link)
          } else if (streams.isEmpty() && data.scheme == "content") {
            uris.add(data)
          }
        }
        intent.clipData?.let { clip ->
          require(clip.itemCount <= 4)
          for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            val uri = item.uri
            val link = uri?.toString()?.let { GlimSharedLinks.webURL(it) }
            if (link != null) {
              sharedText = GlimSharedLinks.append(sharedText, link)
            } else if (streams.isEmpty() && uri != null && uri.scheme == "content") {
              uris.add(uri)
            }
            // Clip text is used only if no text has been collected yet.
            if (sharedText.isEmpty()) {
              item.text?.toString()?.let { sharedText = GlimSharedLinks.append(sharedText, it.take(4000)) }
            }
          }
        }
        require(uris.distinct().size <= 4)
        // Bytes admitted in total and bytes copied into staging files.
        var total = 0L
        var staged = 0L
        // Duplicate URIs are imported once.
        for (uri in uris.distinct()) {
          active()
          val link = GlimSharedLinks.webURL(uri.toString())
          if (link != null) {
            sharedText = GlimSharedLinks.append(sharedText, link)
            continue
          }
          // Only content URIs that come with a read grant are accepted.
          require(uri.scheme == "content" && intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
          val mime = contentResolver.getType(uri) ?: "application/octet-stream"
          val kind = when {
            Regex("image/(jpeg|png|gif|webp|heic|heif|avif)").matches(mime) -> "image"
            Regex("video/(mp4|quicktime|webm|ogg)").matches(mime) -> "video"
            else -> "file"
          }
          val started = if (kind == "video") SystemClock.elapsedRealtime() else 0L
          // Every item draws on one 2 GiB budget (2147483648 bytes). After admitting 1.5 GiB, only
          // 512 MiB remains for everything that follows.
          val remaining = 2147483648L - total
          require(remaining > 0L) { "Общий размер выбранных файлов слишком велик." }
          // Video may take the whole remaining budget. Other kinds are also capped by the
          // per-source maximum and by what is left of the 2 GiB staging allowance.
          var limit = if (kind == "video") {
            remaining
          } else {
            minOf(
              GlimShareStore.sourceMaxBytes(JSONObject().put("kind", kind).put("mime", mime)),
              minOf(maxOf(0L, 2147483648L - staged), remaining),
            )
          }
          var name = "file"
          var size = -1L
          contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
              val nameIndex = cursor.getColumnIndex("_display_name")
              name = (if (nameIndex >= 0) cursor.getString(nameIndex) else null) ?: "file"
              val sizeIndex = cursor.getColumnIndex("_size")
              if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                size = cursor.getLong(sizeIndex)
                // A declared size over the limit fails before any byte is copied. An unknown size
                // stays -1 and is checked only while copying.
                require(size in 0L..limit)
              }
            }
          }
          // Control characters and path separators become '_'. The name is cut to 180 characters,
          // and an empty result becomes "file".
          val safeName = name.map { if (it < ' ' || it == '/' || it == '\\') '_' else it }
            .joinToString("")
            .take(180)
            .ifEmpty { "file" }
          val id = UUID.randomUUID().toString().replace("-", "")
          val direct = if (kind == "video") retainDirectVideo(uri, id, safeName, mime, limit) else null
          if (direct != null) {
            val bytes = direct.getLong("bytes")
            require(bytes in 1L..remaining)
            total += bytes
            descriptors.put(direct)
            Log.i(
              "GlimShareImport",
              "mode=direct bytes=$bytes admissionMs=${SystemClock.elapsedRealtime() - started}",
            )
            continue
          }
          // If the video was not retained directly, it is copied instead, and the copy may use the
          // full remaining budget.
          if (kind == "video") {
            limit = remaining
          }
          require(limit > 0L && size <= limit) { "Общий размер выбранных файлов слишком велик." }
          val file = File(staging, id)
          val digest = MessageDigest.getInstance("SHA-256")
          val copyStarted = if (kind == "video") SystemClock.elapsedRealtime() else 0L
          var copied = 0L
          var syncMs = 0L
          try {
            contentResolver.openInputStream(uri).use { input ->
              val stream = requireNotNull(input)
              RandomAccessFile(file, "rw").use { output ->
                output.setLength(0L)
                // With a known size, staging space is reserved up front. Otherwise the reservation
                // grows as copied bytes pass it.
                var reserved = if (size > 0L) reserveStaging(output, 0L, size, limit) else 0L
                val buffer = ByteArray(262144)
                try {
                  while (true) {
                    active()
                    val count = stream.read(buffer)
                    if (count < 0) break
                    copied += count.toLong()
                    require(copied <= limit) { "Общий размер выбранных файлов слишком велик." }
                    if (copied > reserved) {
                      reserved = reserveStaging(output, reserved, copied, limit)
                    }
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                  }
                  // Trims any reserved space beyond the bytes actually read.
                  output.setLength(copied)
                  val syncStarted = SystemClock.elapsedRealtime()
                  // The file is flushed to storage before its descriptor is published.
                  output.fd.sync()
                  syncMs = SystemClock.elapsedRealtime() - syncStarted
                } finally {
                  // Clears shared content from the buffer even when the copy fails.
                  buffer.fill(0)
                }
              }
            }
          } catch (e: Throwable) {
            // Removes the partial file on any failure, including cancellation raised by active(),
            // and then rethrows.
            file.delete()
            throw e
          }
          // Empty sources are rejected.
          require(copied in 1L..remaining)
          total += copied
          if (kind == "video") {
            Log.i(
              "GlimShareImport",
              "mode=copy bytes=$copied totalMs=${SystemClock.elapsedRealtime() - started}" +
                " copyAndDigestMs=${SystemClock.elapsedRealtime() - copyStarted - syncMs} syncMs=$syncMs",
            )
          }
          // Small non-video files may be link shortcuts that become shared text.
          val shortcut = if (kind != "video" && copied <= 65536L) {
            GlimSharedLinks.shortcut(file.readText(), safeName, mime)
          } else {
            null
          }
          if (shortcut != null) {
            check(file.delete())
            sharedText = GlimSharedLinks.append(sharedText, shortcut)
            continue
          }
          staged += copied
          files[id] = file
          val descriptor = JSONObject()
            .put("id", id)
            .put("name", safeName)
            .put("mime", mime)
            .put("kind", kind)
            .put("bytes", copied)
            .put("digest", hex(digest.digest()))
          if (kind == "video") {
            directVideoUris[id] = Uri.fromFile(file)
            descriptor.put("mediaV2", 2).put("restartDurable", true)
          }
          descriptors.put(descriptor)
        }
        active()
        inputReady = true
      } catch (_: Throwable) {
        // Any failure, including a failed require, marks the whole input as failed.
        inputFailed = true
        error()
      }
    }
  }

  companion object
}
