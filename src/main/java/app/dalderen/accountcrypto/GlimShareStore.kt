/*
 * The share window's store, shared with the module "GlimSystemShare": the account context the app publishes, the
 * avatars, and per owner the share jobs (job.json, source-N.json, wire-N.json; one JSON format for read and
 * readPart), retained media-v2 inputs and media-v2 attempts. Files live in the app's no-backup folder.
 */
package app.dalderen.accountcrypto

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Every path goes through ownerDir, so an owner that is not 64 lowercase hex characters throws
 * IllegalArgumentException before any file is touched.
 */
class GlimShareStore(context: Context) {
  private val root = File(context.noBackupFilesDir, "glim-share")

  private fun ownerDir(owner: String): File {
    // Only hex characters pass, so an owner always names one folder directly under root.
    require(owner.matches(Regex("[a-f0-9]{64}")))
    return File(root, owner)
  }

  private fun jobDir(owner: String, job: String): File {
    // A job is 32 lowercase hex characters and lives at owner/jobs/job.
    require(job.matches(Regex("[a-f0-9]{32}")))
    return File(File(ownerDir(owner), "jobs"), job)
  }

  private fun file(owner: String, job: String, name: String): File {
    // N runs from 0 to 999 with no leading zero. "source-12.json" passes; "source-012.json" and
    // "wire-1000.json" throw.
    require(name == "job.json" || name.matches(Regex("(source|wire)-(0|[1-9][0-9]{0,2})\\.json")))
    return File(jobDir(owner, job), name)
  }

  /**
   * A missing file gives null; a file that is present but holds bad JSON throws JSONException.
   */
  private fun load(file: File): JSONObject? = if (file.isFile) JSONObject(file.readText()) else null

  // Written beside the target and renamed over it, so a reader never sees half a file.
  private fun save(file: File, text: String) {
    // The parent folders are created on the first write, and check throws IllegalStateException if
    // that fails. A failed rename also throws and leaves the ".tmp" file behind.
    check(file.parentFile!!.isDirectory || file.parentFile!!.mkdirs())
    val temp = File(file.parentFile, file.name + ".tmp")
    temp.writeText(text)
    check(temp.renameTo(file))
  }

  /**
   * Lowercase hex SHA-256, always 64 characters. It turns source refs and "fileId:targetId" pairs
   * into fixed file names, whatever characters those values contain.
   */
  private fun key(value: String) =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  fun context(): JSONObject = checkNotNull(load(File(root, "context.json"))) { "SHARE_CONTEXT_MISSING" }

  /**
   * The context is returned only when its "owner" is the caller's. Otherwise it throws
   * "SHARE_OWNER_CHANGED", so work for one owner stops once another owner is published.
   */
  fun owner(owner: String): JSONObject = context().also { check(it.getString("owner") == owner) { "SHARE_OWNER_CHANGED" } }

  fun setContext(raw: String?) {
    if (raw == null) {
      // A null clears only the published context; the owner folders stay.
      File(root, "context.json").delete()
      return
    }
    val value = JSONObject(raw)
    // The owner is checked before saving, so a context with a malformed owner throws and the old
    // file stays.
    ownerDir(value.getString("owner"))
    save(File(root, "context.json"), value.toString())
  }

  /**
   * Parsing first means only a valid JSON object replaces the file.
   */
  fun setAvatars(owner: String, avatars: String) = save(File(ownerDir(owner), "avatars.json"), JSONObject(avatars).toString())

  /**
   * Null when there is no avatars file or no entry for the target's id.
   */
  fun avatar(owner: String, target: JSONObject): Any? = load(File(ownerDir(owner), "avatars.json"))?.opt(target.getString("id"))

  fun jobs(owner: String): Collection<JSONObject> =
    File(ownerDir(owner), "jobs").listFiles().orEmpty().sortedBy { it.name }.mapNotNull { load(File(it, "job.json")) }

  fun read(owner: String, job: String, name: String): JSONObject? = load(file(owner, job, name))

  fun write(owner: String, job: String, name: String, value: JSONObject) = save(file(owner, job, name), value.toString())

  fun readPart(owner: String, job: String, name: String, active: () -> Unit): JSONObject? {
    // active runs before the read and again after it, so an exception from either call stops the
    // read or throws its result away.
    active()
    return read(owner, job, name).also { active() }
  }

  fun writePart(owner: String, job: String, name: String, value: JSONObject, active: () -> Unit) {
    // active runs only before the write; if it throws, nothing is written.
    active()
    write(owner, job, name, value)
  }

  fun remove(owner: String, job: String) {
    jobDir(owner, job).deleteRecursively()
  }

  private fun inputs(owner: String) = File(ownerDir(owner), "media-v2-inputs")

  // The staged file moves out of the window's staging folder, so it outlives the window.
  fun retainMediaV2Input(owner: String, id: String, staged: File, staging: File): File {
    // Paths are compared in canonical form, so a staged path that resolves to some other folder is
    // refused.
    require(id.matches(Regex("[a-f0-9]{32}")) && staged.canonicalFile.parentFile == staging.canonicalFile)
    val target = File(inputs(owner), id)
    check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
    // If the move fails, check throws and the staged file stays where it was.
    check(staged.renameTo(target))
    return target
  }

  fun bindMediaV2Input(owner: String, sourceRef: String, id: String) =
    save(File(inputs(owner), "source-" + key(sourceRef)), id)

  fun removeUnboundMediaV2Input(owner: String, id: String) {
    // Every binding is read. The input is deleted only when no binding still names this id.
    val bound = inputs(owner).listFiles().orEmpty().any { it.name.startsWith("source-") && it.readText() == id }
    if (!bound) File(inputs(owner), id).delete()
  }

  fun removeMediaV2Input(owner: String, sourceRef: String) {
    val binding = File(inputs(owner), "source-" + key(sourceRef))
    // The bound input is deleted before its binding; with no binding, only the no-op delete runs.
    if (binding.isFile) File(inputs(owner), binding.readText()).delete()
    binding.delete()
  }

  private fun attempt(owner: String, fileId: String, targetId: String) =
    File(File(ownerDir(owner), "media-v2-attempts"), key("$fileId:$targetId") + ".json")

  fun readMediaV2Attempt(owner: String, fileId: String, targetId: String): JSONObject? = load(attempt(owner, fileId, targetId))

  fun writeMediaV2Attempt(owner: String, fileId: String, targetId: String, value: JSONObject) =
    save(attempt(owner, fileId, targetId), value.toString())

  fun removeMediaV2Attempt(owner: String, fileId: String, targetId: String) {
    attempt(owner, fileId, targetId).delete()
  }

  companion object {
    private const val PART_BYTES = 262_144L

    // One part per 262,144 bytes (the last holds the rest); a file has 1 to 400 parts.
    fun fileParts(file: JSONObject): Int {
      val bytes = file.getLong("bytes")
      // This is ceiling division. 262,145 bytes gives (262,145 + 262,143) / 262,144 = 2 parts. 0
      // bytes gives 0 and fails require, and so does anything above 400 × 262,144 = 104,857,600
      // bytes.
      val parts = (bytes + PART_BYTES - 1) / PART_BYTES
      require(parts in 1..400)
      return parts.toInt()
    }

    /**
     * 100 shl 20 is 104,857,600 bytes, the same as the 400-part cap in fileParts; other kinds get
     * 20,971,520. A missing kind counts as not video.
     */
    fun fileMaxBytes(file: JSONObject): Long = if (file.optString("kind") == "video") 100L shl 20 else 20L shl 20

    /**
     * Video sources may be up to 2,147,483,648 bytes and other kinds up to 20,971,520.
     */
    fun sourceMaxBytes(file: JSONObject): Long = if (file.optString("kind") == "video") 2_048L shl 20 else 20L shl 20
  }
}
