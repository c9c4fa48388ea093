package app.dalderen.accountcrypto

import android.app.Activity
import android.net.Uri
import android.util.Base64
import app.dalderen.securemessaging.GlimSecureShareGateway
import app.dalderen.securemessaging.GlimShareOrdinaryRecovery
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class GlimShareActivity : Activity() {
    private var inputPrepared = false
    private lateinit var staging: File
    private lateinit var store: GlimShareStore
    private var owner = ""
    private val uploadRuns = GlimShareUploadRun()
    private val uploadLease = ThreadLocal<GlimShareUploadRun.Lease>()
    private val files: MutableMap<String, File> = LinkedHashMap()
    private val directVideoUris: MutableMap<String, Uri> = LinkedHashMap()
    private val descriptors = JSONArray()

    // Dispatches share operations by name: checks the upload state, validates each request's keys
    // and arguments, and routes the call to the store, the media bridge or the secure gateway.
    private fun perform(op: String, args: JSONObject): Any? {
        // While an upload run exists, a thread holding no lease may only call context, avatar,
        // thumbnail, endUploadParts or a mediaV2 operation. Anything else fails with
        // SHARE_UPLOAD_BUSY. The lease is thread-local, so holding it on one thread does not admit
        // calls from another.
        if (uploadRuns.hasRun() && uploadLease.get() == null && op !in listOf("context", "avatar", "thumbnail", "endUploadParts") && !op.startsWith("mediaV2")) {
            throw IllegalStateException("SHARE_UPLOAD_BUSY")
        }
        val obj = store.owner(owner)
        var secure: GlimSecureShareGateway? = null
        // Opens the secure gateway on first use; it is closed when the operation ends.
        fun gateway(): GlimSecureShareGateway =
            secure ?: GlimSecureShareGateway(this, obj).also { secure = it }
        // The finally block closes the gateway only if some branch opened it, and it does so
        // whether the branch returned or threw.
        return try {
            when (op) {
                "context" -> JSONObject()
                    .put("parallelUploadParts", 1)
                    .put("mediaV2", true)
                    .put("maxFiles", 4)
                    .put("maxRecipients", 10)
                    .put("owner", owner)
                    .put("instance", mediaV2Instance(obj))
                    .put("contacts", obj.optJSONArray("contacts") ?: JSONArray())
                    .put("groups", obj.optJSONArray("groups") ?: JSONArray())
                    .put("language", obj.optString("language", "ru"))
                    .put("theme", obj.optJSONObject("theme") ?: JSONObject())
                    .put("dark", obj.optBoolean("dark"))
                "avatar" -> try { store.avatar(owner, args.getJSONObject("target")) } catch (_: Throwable) { null } finally { active() }
                "thumbnail" -> thumbnail(args.getString("file"))
                "input" -> inputSnapshot()
                "persist" -> {
                    val job = args.getJSONObject("job")
                    val id = job.getString("id")
                    require(job.getString("owner") == owner)
                    // Version 3 jobs are checked by the gateway. Any other version falls back to
                    // checking the job's legacy target.
                    if (job.optInt("v") == 3) gateway().validateJob(job)
                    else legacyTarget(job.getJSONObject("target"), gateway())
                    val descriptor = job.optJSONObject("file")
                    val parts = descriptor?.let { GlimShareStore.fileParts(it) }
                    val input = descriptor?.optString("id")?.let { files[it] }
                    if (input != null && descriptor != null) {
                        if (!inputPrepared) throw IllegalStateException("SHARE_INPUT_NOT_PREPARED")
                        // The caller's descriptor is not trusted on its own. It must match the one
                        // recorded for the same id on id, kind, mime, name, digest and bytes. The
                        // file on disk must also still have that byte length.
                        val trusted = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }.firstOrNull { it.optString("id") == descriptor.getString("id") } ?: throw IllegalStateException("UNKNOWN_SHARE_FILE")
                        require(listOf("id", "kind", "mime", "name", "digest").all { descriptor.opt(it) == trusted.opt(it) } && descriptor.getLong("bytes") == trusted.getLong("bytes") && input.length() == descriptor.getLong("bytes"))
                        // Parts are copied only while job.json is absent. Because job.json is
                        // written after the copy, its presence means the copy finished. A persist
                        // retried after a partial copy rewrites every part.
                        if (store.read(owner, id, "job.json") == null) RandomAccessFile(input, "r").use { source ->
                            val buffer = ByteArray(262_144)
                            try { for (index in 0 until requireNotNull(parts)) {
                                active()
                                // Each part is at most 262,144 bytes, and the last one holds the
                                // remainder. For a 600,000-byte file the reads are 262,144,
                                // 262,144 and 75,712 bytes.
                                val read = minOf(262_144L, maxOf(0L, input.length() - source.filePointer)).toInt()
                                source.readFully(buffer, 0, read)
                                store.writePart(owner, id, "source-$index.json", JSONObject().put("base64", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)), { _, _ -> active() })
                            }
                            // The parts must cover the whole file exactly, so a part count that is
                            // too small fails here.
                            require(source.filePointer == descriptor.getLong("bytes"))
                            } finally { buffer.fill(0) }
                        }
                    }
                    store.write(owner, id, "job.json", job)
                    null
                }
                "uploadParts" -> uploadParts(args, obj, gateway())
                "beginUploadParts" -> {
                    // The key set must match exactly, so an extra or missing key is rejected.
                    require(args.keys().asSequence().toSet() == setOf("job"))
                    val id = args.getString("job")
                    val job = personalUploadJob(id)
                    // An explicit false is required. A job with no complete key fails as well.
                    require(job.opt("complete") == false)
                    uploadRuns.begin(id, GlimShareStore.fileParts(job.getJSONObject("file")))
                }
                "endUploadParts" -> {
                    require(args.keys().asSequence().toSet() == setOf("run", "job", "cancel"))
                    val run = args.get("run"); val cancel = args.get("cancel")
                    // get returns the raw value, so a run sent as a string or a cancel sent as
                    // "true" is rejected.
                    require(run is Int && run > 0 && cancel is Boolean)
                    uploadRuns.end(run, args.getString("job"), cancel)
                    null
                }
                "secureStatus" -> gateway().status(args.getJSONObject("target"))
                "secureAck" -> { gateway().acknowledge(args.getJSONObject("target"), args.getString("queueId")); null }
                "secureAdvanceCursor" -> gateway().advance(args.getJSONObject("target"), args.getLong("expected"), args.getLong("through"))
                "secureExecute" -> gateway().execute(args.getJSONObject("target"), args.getLong("revision"), args.getJSONObject("command"), args.optJSONObject("delivery"))
                "securePending" -> gateway().pending(args.getJSONObject("target"))
                "random" -> { val n = args.getInt("bytes"); require(n == 16 || n == 32); val bytes = ByteArray(n); SecureRandom().nextBytes(bytes); hex(bytes) }
                "digestHex" -> { val value = args.getString("hex"); require(value.length <= 1_400_000 && value.length % 2 == 0 && value.matches(Regex("[a-f0-9]+"))); MessageDigest.getInstance("SHA-256").digest(value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).let(::hex) }
                "prepareInput" -> prepareInput(args)
                "request" -> request(args, obj, { path, target, media -> gateway().authorizeRequest(path, target, media) })
                "readPart" -> {
                    val id = args.getString("file"); val source = requireNotNull(files[id]); val descriptor = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }.firstOrNull { it.optString("id") == id } ?: throw IllegalStateException("UNKNOWN_SHARE_FILE")
                    // The index must fall inside the recorded part count. The file length must
                    // still equal the recorded size.
                    val index = args.getInt("index"); require(index >= 0 && index < GlimShareStore.fileParts(descriptor) && source.length() == descriptor.getLong("bytes"))
                    // The offset is computed as a Long because index * 262,144 overflows Int past
                    // index 8191. The final part may be shorter than 262,144 bytes.
                    RandomAccessFile(source, "r").use { file -> file.seek(index.toLong() * 262_144); val buffer = ByteArray(minOf(262_144L, maxOf(0L, source.length() - file.filePointer)).toInt()); file.readFully(buffer); Base64.encodeToString(buffer, Base64.NO_WRAP) }
                }
                "seal" -> {
                    val options = args.getJSONObject("options"); val value = args.get("value"); val bridge = gateway()
                    if (options.has("secureJob")) {
                        // A secureJob frame and a peer seal cannot be combined.
                        require(!options.has("peer"))
                        bridge.validateMediaFrame(value, store.read(owner, options.getString("secureJob"), "job.json") ?: throw IllegalStateException("UNKNOWN_SECURE_JOB"), options.getString("key"))
                    }
                    // A peer equal to the owner means the value must carry the owner's own group
                    // capsule. Any other peer is checked as a legacy peer.
                    if (options.has("peer")) options.getString("peer").let { peerAccountId -> if (peerAccountId == owner) bridge.assertLegacyGroup(requireNotNull(GlimShareOrdinaryRecovery.ownGroupCapsule(value, owner))) else bridge.assertLegacyPeer(peerAccountId) }
                    (value as? JSONObject)?.optString("groupId")?.takeIf { it.isNotEmpty() }?.let(bridge::assertLegacyGroup)
                    val raw = GlimShareWireJson.encode(value) { _, _ -> active() }
                    // Peer seals use the account's secretKey together with the peer id. All other
                    // seals use the key from the options.
                    JSONObject(sealWire(raw, if (options.has("peer")) obj.getString("secretKey") else options.getString("key"), if (options.has("peer")) options.getString("peer") else null))
                }
                "part" -> {
                    val id = args.getString("job"); val index = args.getInt("index")
                    val job = store.read(owner, id, "job.json") ?: throw IllegalStateException("UNKNOWN_SHARE_JOB")
                    if (job.optInt("v") == 3) gateway().validateJob(job) else legacyTarget(job.getJSONObject("target"), gateway())
                    val file = job.optJSONObject("file") ?: throw IllegalArgumentException("Required value was null.")
                    require(index >= 0 && index < GlimShareStore.fileParts(file))
                    val name = "wire-$index.json"
                    // When a value is supplied it is stored first, so the read below returns the
                    // stored copy.
                    args.optJSONObject("value")?.let { store.writePart(owner, id, name, it, { _, _ -> active() }) }
                    store.readPart(owner, id, name, { _, _ ->
                        active()
                    })
                }
                "mediaV2CreateSource" -> {
                    require(args.keys().asSequence().toSet() == setOf("file", "options"))
                    val descriptor = args.getJSONObject("file")
                    val id = descriptor.getString("id")
                    val selected = directVideoUris[id] ?: throw IllegalStateException("UNKNOWN_SHARE_VIDEO")
                    val trusted = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }.firstOrNull { it.optString("id") == id } ?: throw IllegalStateException("UNKNOWN_SHARE_VIDEO")
                    // Only mediaV2 version 2 videos qualify, and the caller's descriptor must
                    // agree with the recorded one.
                    require(trusted.optInt("mediaV2") == 2 && descriptor.optInt("mediaV2") == 2 &&
                        descriptor.getString("kind") == "video" && descriptor.getString("mime") == trusted.getString("mime") &&
                        descriptor.getString("name") == trusted.getString("name") && descriptor.getLong("bytes") == trusted.getLong("bytes") &&
                        descriptor.optBoolean("hd") == trusted.optBoolean("hd"))
                    var sourceRef: String? = null
                    var retained = false
                    try {
                        // A staged file is moved into the store so it outlives the share input.
                        val sourceForBridge = if (selected.scheme == "file") {
                            val staged = File(requireNotNull(selected.path))
                            // Canonical paths resolve symlinks and "..". Only a file sitting
                            // directly in the staging directory is retained, and any other URI is
                            // passed through unchanged.
                            if (staged.canonicalFile.parentFile == staging.canonicalFile) {
                                Uri.fromFile(store.retainMediaV2Input(owner, id, staged, staging)).also {
                                    // Later calls for this id now resolve to the retained copy
                                    // rather than the staged path.
                                    directVideoUris[id] = it
                                    retained = true
                                }
                            } else selected
                        } else selected
                        val bridge = getMediaV2()
                        val created = bridge.createSource(
                            sourceForBridge.toString(),
                            mediaV2ProducerOptions(descriptor, args.getJSONObject("options")),
                        )
                        // The bridge may return either sourceRef or producerRef.
                        val createdRef = created["sourceRef"] as? String ?: created["producerRef"] as? String
                        sourceRef = createdRef
                        if (retained) {
                            // The retained input is bound only once a source reference exists.
                            store.bindMediaV2Input(owner, requireNotNull(createdRef), id)
                        }
                        jsonObject(created)
                    } catch (failure: Throwable) {
                        // On failure, an already created source is aborted and a retained input
                        // that was never bound is removed. Cleanup errors are ignored so that the
                        // original failure is the one rethrown.
                        sourceRef?.let { runCatching { getMediaV2().abortSource(it) } }
                        if (retained) runCatching { store.removeUnboundMediaV2Input(owner, id) }
                        throw failure
                    }
                }
                "mediaV2StartEncoding" -> {
                    require(args.keys().asSequence().toSet() == setOf("sourceRef"))
                    getMediaV2().also { it.startEncoding(args.getString("sourceRef")) }.let { null }
                }
                "mediaV2AcknowledgeDelivery" -> {
                    require(args.keys().asSequence().toSet() == setOf("deliveryRef", "index", "sealedRef"))
                    // sealedRef must be 1 to 4096 characters long and must not contain NUL, CR or
                    // LF.
                    val sealed = args.getString("sealedRef").apply { require(length in 1..4096 && none { it == '\u0000' || it == '\r' || it == '\n' }) }
                    getMediaV2().acknowledgeDelivery(args.getString("deliveryRef"), args.getInt("index"), sealed).let { null }
                }
                "mediaV2PauseDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef")); getMediaV2().also { it.pauseDelivery(args.getString("deliveryRef")) }.let { null } }
                "mediaV2ResumeProducer" -> { require(args.keys().asSequence().toSet() == setOf("transferId")); getMediaV2().resumeProducer(args.getString("transferId")).let(::jsonObject) }
                "mediaV2ReleaseDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef", "keepForResume")); getMediaV2().releaseDelivery(args.getString("deliveryRef"), args.getBoolean("keepForResume")).let { null } }
                "mediaV2ReleaseKey" -> { require(args.keys().asSequence().toSet() == setOf("handle", "keepForResume")); getMediaV2().releaseKey(args.getString("handle"), args.getBoolean("keepForResume")).let { null } }
                "mediaV2InstallSenderKey" -> { require(args.keys().asSequence().toSet() == setOf("transferId", "keyHex")); getMediaV2().installSenderKey(args.getString("transferId"), args.getString("keyHex")) }
                "mediaV2ReopenSenderKey" -> { require(args.keys().asSequence().toSet() == setOf("transferId")); getMediaV2().reopenSenderKey(args.getString("transferId")) }
                "mediaV2CreateDelivery" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef", "transferId", "cryptoHandle")); getMediaV2().createDelivery(args.getString("sourceRef"), args.getString("transferId"), args.getString("cryptoHandle")) }
                "mediaV2CommitSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); val sourceRef = args.getString("sourceRef"); getMediaV2().commitSource(sourceRef); store.removeMediaV2Input(owner, sourceRef).let { null } }
                "mediaV2ReleaseSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); getMediaV2().releaseSource(args.getString("sourceRef")).let { null } }
                "mediaV2CancelSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); getMediaV2().cancelSource(args.getString("sourceRef")).let { null } }
                "mediaV2CancelRequest" -> { require(args.keys().asSequence().toSet() == setOf("requestId")); getMediaV2().cancelRequest(args.getString("requestId")).let { null } }
                "mediaV2AbortSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); val sourceRef = args.getString("sourceRef"); getMediaV2().abortSource(sourceRef); store.removeMediaV2Input(owner, sourceRef).let { null } }
                "mediaV2NextDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef")); jsonObject(getMediaV2().nextDelivery(args.getString("deliveryRef"))) }
                "mediaV2CancelDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef")); getMediaV2().cancelDelivery(args.getString("deliveryRef")).let { null } }
                "mediaV2ReadAttempt" -> { require(args.keys().asSequence().toSet() == setOf("fileId", "targetId")); store.readMediaV2Attempt(owner, args.getString("fileId"), args.getString("targetId")) ?: JSONObject.NULL }
                "mediaV2WriteAttempt" -> { require(args.keys().asSequence().toSet() == setOf("fileId", "targetId", "value")); store.writeMediaV2Attempt(owner, args.getString("fileId"), args.getString("targetId"), args.getJSONObject("value")).let { null } }
                "mediaV2RemoveAttempt" -> { require(args.keys().asSequence().toSet() == setOf("fileId", "targetId")); store.removeMediaV2Attempt(owner, args.getString("fileId"), args.getString("targetId")).let { null } }
                "mediaV2UploadBatch" -> {
                    require(args.keys().asSequence().toSet() == setOf("requestId", "path", "target", "transferId", "segments"))
                    val target = args.getJSONObject("target"); val path = args.getString("path")
                    // The legacy segments path is allowed only for peer targets. Any other path
                    // must be the v3 segments endpoint and must be authorized by the gateway.
                    if (path == "/api/media-v2/segments") { require(target.getString("kind") == "peer"); legacyTarget(target, gateway()) }
                    else { require(path.startsWith("/api/secure-messaging/v3/media-v2/segments?")); gateway().authorizeRequest(path, target, null) }
                    // The account URL must be https and must carry no user info, query or
                    // fragment.
                    val url0 = URL(obj.getString("url")); require(url0.protocol == "https" && url0.userInfo == null && url0.query == null && url0.ref == null)
                    // Only the scheme, host and port are passed on, with any trailing slash
                    // removed.
                    val origin = url0.serverOrigin().toExternalForm().removeSuffix("/")
                    val instance = mediaV2Instance(obj)
                    val headers = mapOf("Authorization" to "Bearer"+" "+obj.getString("token"), "X-Svoi-Client" to "android", "X-Svoi-Instance" to instance, "Content-Type" to "application/vnd.glim.media-v2-segments-v1") + GlimServiceEndpointPolicy.headers(url0.toExternalForm())
                    val segments0 = args.getJSONArray("segments")
                    val segments = (0 until segments0.length()).map { jsonMap(segments0.getJSONObject(it)) }
                    jsonObject(getMediaV2().upload(args.getString("requestId"), origin, path, headers, args.getString("transferId"), segments))
                }
                else -> throw IllegalArgumentException("Invalid share operation")
            }
        } finally { secure?.close() }
    }

}
