package app.dalderen.accountcrypto

import android.app.Activity
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class GlimShareActivity : Activity() {
    @Volatile
    private var inputFailed = false
    private var inputPrepared = false
    @Volatile
    private var inputReady = false
    private var preparationOriginalIds: Set<String>? = null
    private var preparationSettings: JSONObject? = null
    private lateinit var staging: File
    private val files = mutableMapOf<String, File>()
    private val descriptors = JSONArray()
    private val inputLock = Any()
    private val preparedIds = mutableSetOf<String>()
    private val preparationReasons = mutableMapOf<String, String>()

    private fun prepareInput(request: JSONObject): JSONObject {
        check(inputReady && !inputFailed)
        active()
        val original = GlimShareMediaPolicy.originalIds(request, descriptors)
        // The first call fixes which ids are sent as HD originals. Every later call must name the
        // same set, even after preparation has finished, because this check runs before the early
        // return.
        val boundIds = preparationOriginalIds
        if (boundIds == null) {
            preparationOriginalIds = original
        } else {
            require(boundIds == original) { "Sharing quality is already fixed for this batch" }
        }
        if (inputPrepared) return inputSnapshot()
        // Only built once the first item actually needs a preparation profile.
        val snapshot by lazy { inputSnapshot() }
        for (index in 0 until descriptors.length()) {
            active()
            val descriptor = descriptors.getJSONObject(index)
            val id = descriptor.getString("id")
            // preparedIds survives an exception, so a later call resumes with the items not yet
            // handled.
            if (id in preparedIds) continue
            val kind = descriptor.getString("kind")
            val mime = descriptor.getString("mime")
            // These descriptors skip the file checks. Only the HD flag is recorded.
            if (descriptor.optInt("mediaV2") == 2) {
                descriptor.put("hd", id in original)
                preparationReasons[id] = "media-v2-direct"
                preparedIds += id
                continue
            }
            val source = requireNotNull(files[id])
            // The staged source must still match the byte count its descriptor declares.
            require(source.isFile && source.length() == descriptor.getLong("bytes"))
            if (id in original) {
                require(source.length() <= GlimShareStore.fileMaxBytes(descriptor)) { "Максимальный размер одного видео — 100 МБ." }
                preparationReasons[id] = "hd-original"
                preparedIds += id
                continue
            }
            if (
                GlimShareMediaPolicy.retainOriginalInput(kind, mime)
            ) {
                preparationReasons[id] =
                    when {
                        kind == "file" -> "file"
                        mime == "image/gif" -> "animation"
                        else -> "original-format"
                    }
                preparedIds += id
                continue
            }
            // The media policy is loaded at most once and then reused for the rest of the batch.
            val profile = (preparationSettings
                ?: loadShareMediaPolicy().also { preparationSettings = it })
            val policy = GlimShareMediaPolicy.select(snapshot, profile, kind, mime)
            if (policy == null) {
                require(source.length() <= GlimShareStore.fileMaxBytes(descriptor)) { "Максимальный размер одного видео — 100 МБ." }
                preparationReasons[id] = "original-policy"
                preparedIds += id
                continue
            }
            active()
            if (kind == "image" && getMediaPreparer().isAnimatedImage(
                    Uri.fromFile(source).toString(),
                    mime,
                    { active() }
                )
            ) {
                preparationReasons[id] = "animation"
                preparedIds += id
                continue
            }
            val maximum = policy.getLong("maxOutputBytes")
            // The prepared output has to fit into the 768 MiB total of the batch.
            require(maximum <= 805306368L - files.values.sumOf { it.length() }) { "Не удалось сжать файл. Файл не отправлен." }
            active()
            var videoOptions: Map<String, Any?>? = null
            if (kind == "video") {
                val metadata = getMediaPreparer().inspectChatVideo(
                    Uri.fromFile(source).toString(),
                    policy.getLong("maxInputBytes")
                )
                active()
                val plan = GlimShareMediaPolicy.chatVideoPlan(
                    policy,
                    mime,
                    source.length(),
                    metadata
                )
                if (!plan.compress) {
                    preparationReasons[id] = "profile-compliant"
                    preparedIds += id
                    continue
                }
                videoOptions = plan.options
            }
            val prepared: Map<String, Any?> =
                if (kind == "image") {
                    prepareImageForShare(
                        id,
                        Uri.fromFile(source).toString(),
                        GlimShareMediaPolicy.imageOptions(policy, mime)
                    )
                } else {
                    mapOf(
                        "uri" to runBlocking {
                            getMediaPreparer().chatVideo(
                                id,
                                Uri.fromFile(source).toString(),
                                requireNotNull(videoOptions),
                                { active() }
                            )
                        },
                        "mime" to "video/mp4",
                        "retainedOriginal" to false
                    )
                }
            val preparedUri = Uri.parse(prepared.getValue("uri") as String)
            require(preparedUri.scheme == "file")
            val prepUri = File(requireNotNull(preparedUri.path))
                .canonicalFile
            var replaced = false
            var prepared2: File? = null
            try {
                active()
                // Output must be non-empty and no larger than the policy's maxOutputBytes.
                require(prepUri.isFile && prepUri.length() in 1..maximum)
                // The canonical path resolves ".." and symlinks before the prefix test. The
                // trailing separator stops a sibling directory such as "cache2" from matching
                // "cache".
                require(prepUri.path.startsWith("${cacheDir.canonicalPath}${File.separator}"))
                if (prepUri != source.canonicalFile) {
                    val digest = MessageDigest.getInstance("SHA-256")
                    prepUri.inputStream().use {
                        val buffer = ByteArray(1 shl 18)
                        try {
                            while (true) {
                                active()
                                val count = it.read(buffer)
                                if (count == -1) break
                                digest.update(buffer, 0, count)
                            }
                        } finally {
                            // The 256 KiB read buffer is zeroed after hashing, including when a
                            // read or active() throws.
                            buffer.fill(0)
                        }
                    }
                    active()
                    val preparedDescriptor = JSONObject()
                        .put("id", id)
                        .put(
                            "name",
                            GlimShareMediaPolicy.preparedName(
                                descriptor.getString("name"),
                                kind
                            )
                        )
                        .put("mime", prepared.getValue("mime"))
                        .put("kind", kind)
                        .put("bytes", prepUri.length())
                        .put("digest", digest.digest().hex())
                    // The output is renamed into staging before the swap, so the prepared file
                    // lives beside the other batch files.
                    val prepared3 = File(staging, "$id-prepared")
                    check(prepUri.renameTo(prepared3))
                    prepared2 = prepared3
                    active()
                    // The file map and the descriptor list change together under inputLock. If the
                    // source cannot be deleted, both are restored and the throw leaves replaced
                    // false, so the finally block discards the staged output.
                    synchronized(inputLock) {
                        files[id] = prepared3
                        descriptors.put(index, preparedDescriptor)
                        if (!source.delete()) {
                            files[id] = source
                            descriptors.put(index, descriptor)
                            throw IllegalStateException("Could not replace prepared source")
                        }
                        replaced = true
                    }
                    preparedIds += id
                    preparationReasons[id] = "compressed"
                } else {
                    check(
                        prepUri == source.canonicalFile || prepUri.delete()
                    )
                    preparationReasons[id] =
                        if (prepared["width"] == 0) "animation" else "compact-original"
                    preparedIds += id
                }
            } finally {
                // The prepared output is removed unless it replaced the source or is the source
                // file itself. A staged copy left after a failed swap is removed too.
                if (!replaced && prepUri != source.canonicalFile) {
                    prepUri.delete()
                    prepared2?.delete()
                }
            }
        }
        active()
        // This is set only after every descriptor has been handled. Later calls then return the
        // snapshot without running the loop again.
        inputPrepared = true
        return inputSnapshot()
    }

    companion object
}
