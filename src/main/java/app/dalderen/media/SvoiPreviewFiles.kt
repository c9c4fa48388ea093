/*
 * Decides whether a preview may read a given input file and write a given output file, using fixed
 * directory roots and strict name patterns. allowed handles image previews and allowedMediaV2Video
 * handles video clips. Both return false on a mismatch, and canonicalFile can throw IOException.
 */
package app.dalderen.media

import java.io.File
import java.io.IOException

object SvoiPreviewFiles {
  // The source is either a cache copy beside the output or a stored local media file paired with a message preview output.
  @Throws(IOException::class)
  fun allowed(input: File, output: File, cache: File, documents: File): Boolean {
    val storeRoot = File(documents, "glim-local-media-v1").canonicalFile
    // The prefix test uses input.path exactly as passed. The trailing separator stops a sibling
    // directory such as glim-local-media-v1x from matching. The rest of the path must be three
    // 64-hex directories followed by media-<32 hex>.<extension>.
    val stored =
      input.path.startsWith("$storeRoot${File.separator}") &&
        input.relativeTo(storeRoot).path
          .matches(Regex("[a-f0-9]{64}/[a-f0-9]{64}/[a-f0-9]{64}/media-[a-f0-9]{32}\\.[a-z0-9]{1,8}"))
    val previewOutput =
      output.path.startsWith("$cache${File.separator}") &&
        output.parentFile?.name?.matches(Regex("glim-message-[0-9]{13}-[a-z0-9]+")) == true
    // A picker copy only has to sit inside the cache and share the output's directory; the output
    // name is still checked below.
    val copiedPickerSource = input.path.startsWith("$cache${File.separator}") && input.parentFile == output.parentFile
    // && binds tighter than ||, so this reads as copiedPickerSource || (stored && previewOutput).
    return (copiedPickerSource || stored && previewOutput) && input != output &&
      output.name.matches(Regex("glim-preview-[a-z0-9]+\\.(?:png|jpg)"))
  }

  // Accepts saved or playback clips and partial receive sessions, paired with a message preview JPEG output.
  @Throws(IOException::class)
  fun allowedMediaV2Video(input: File, output: File, cache: File, noBackup: File): Boolean {
    val saved = File(noBackup, "glim-media-v2-v1/library").canonicalFile
    val savedRoot = File(saved, "saved").canonicalFile
    val sessionRoot = File(saved, "sessions").canonicalFile
    val playbackRoot = File(cache, "glim-media-v2-playback-v1").canonicalFile
    // Requiring the direct parent to equal the root rejects files nested in subfolders of saved.
    val savedClip = input.parentFile == savedRoot &&
      input.name.matches(
        Regex(
          "(?:send|receive)-[a-f0-9]{32}-[a-f0-9]{64}-[1-9][0-9]*\\.mp4",
        ),
      )
    val playbackClip = input.parentFile == playbackRoot &&
      input.name.matches(
        Regex(
          "playable-(?:send|receive)-[a-f0-9]{32}-[a-f0-9]{64}-[1-9][0-9]*\\.mp4",
        ),
      )
    // The file must sit exactly at sessions/receive-<32 hex>/media.partial.mp4.
    val activeReceiveSession = input.parentFile?.parentFile == sessionRoot &&
      input.parentFile?.name?.matches(Regex("receive-[a-f0-9]{32}")) == true &&
      input.name == "media.partial.mp4"
    // Only JPEG output is accepted here, while allowed also takes PNG.
    val previewOutput = output.path.startsWith("$cache${File.separator}") &&
      output.parentFile?.name?.matches(Regex("glim-message-[0-9]{13}-[a-z0-9]+")) == true &&
      output.name.matches(Regex("glim-preview-[a-z0-9]+\\.jpg"))
    return (savedClip || playbackClip || activeReceiveSession) && previewOutput && input != output
  }
}
