/*
 * Keeps one encrypted file per sender transfer in a private directory, so that a transfer can be
 * resumed later. installKey first stores a record that holds only a 32-byte key. bind then
 * attaches the session, plan, source URI and producer options, and refuses to change them once
 * they are set. reopen, reopenKey and terminalBindings load records back. Every write goes encode,
 * encrypt, synced partial file, rename and directory sync, and every read decrypts and strictly
 * decodes. All public methods are synchronized on the instance, and key copies used internally are
 * zeroed after use.
 */
package app.dalderen.media

import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/**
 * permissions and syncDirectory are constructor hooks. By default they chmod with different modes
 * for directories and files, and fsync the directory so that renames and deletes in it are
 * persisted.
 */
class GlimMediaV2SenderResumeRegistry(
    root: File,
    private val cipher: GlimSegmentCipher = GlimAndroidSegmentSecurity.cipher(),
    private val permissions: (File, Boolean) -> Unit = { directory, isDirectory ->
        Os.chmod(directory.path, if (isDirectory) 448 else 384)
    },
    private val syncDirectory: (File) -> Unit = { directory ->
        val descriptor = Os.open(directory.path, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    },
) {
    // The canonical path is stored so that the parentFile comparisons in file() and persist()
    // compare resolved paths.
    private val directory = root.canonicalFile

    init {
        // Construction aborts both when the directory cannot be created and when the path exists
        // but is not a directory.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("media-v2-resume-root")
        }
        if (!directory.isDirectory) {
            throw IOException("media-v2-resume-root")
        }
        permissions(directory, true)
        // Leftovers of interrupted writes.
        directory.listFiles()
            .orEmpty()
            .filter { it.name.endsWith(".partial") }
            .forEach(File::delete)
    }

    // bind needs an existing record, because read throws when the file is missing, so installKey
    // must run first. The first bind fills the empty fields. A repeat with identical values only
    // rewrites the file. Any differing value throws and leaves the file untouched.
    @Synchronized
    @Throws(IOException::class)
    fun bind(
        transferId: String,
        sessionId: String,
        plan: GlimMediaV2NativePlan,
        sourceUri: String,
        options: GlimMediaV2ProducerOptions,
    ) {
        require(validId(transferId) && validId(sessionId) && validId(plan.producerRef) && validSource(sourceUri)) {
            "media-v2-resume"
        }
        // read returns a fresh key array, which the finally block zeroes whether or not the bind
        // succeeds.
        val current = read(transferId)
        try {
            if (current.sessionId != null && (
                    current.sessionId != sessionId ||
                        current.plan != plan ||
                        current.sourceUri != sourceUri ||
                        current.options != options
                    )
            ) {
                throw IOException("media-v2-resume-binding")
            }
            // The key is copied because persist zeroes the key of the record it writes,
            // independently of current.key.
            val next = GlimMediaV2SenderResumeRecord(
                transferId = transferId,
                key = current.key.copyOf(),
                sessionId = sessionId,
                plan = plan,
                sourceUri = sourceUri,
                options = options,
            )
            persist(next)
        } finally {
            current.key.fill(0)
        }
    }

    // installKey returns without writing if a readable record already has the same key, and throws
    // if the key differs. If read fails for any reason, runCatching turns that into null and a new
    // unbound record replaces the file.
    @Synchronized
    fun installKey(transferId: String, rawKey: ByteArray) {
        // The all-zero key is rejected here, just as decode rejects it when reading.
        require(validId(transferId) && rawKey.size == 32 && rawKey.any { it != 0.toByte() }) { "media-v2-resume" }
        val current = runCatching { read(transferId) }.getOrNull()
        if (current != null) {
            try {
                // Array contents are compared, not array identity.
                if (!MessageDigest.isEqual(current.key, rawKey)) {
                    throw IOException("media-v2-resume-key")
                }
            } finally {
                current.key.fill(0)
            }
            return
        }
        // The key is copied because persist zeroes record.key, so the caller's rawKey stays
        // intact.
        persist(GlimMediaV2SenderResumeRecord(transferId, rawKey.copyOf(), null, null, null, null))
    }

    // reopen succeeds only for fully bound records. The returned key is not zeroed here, so the
    // caller holds it and must clear it.
    @Synchronized
    @Throws(IOException::class)
    fun reopen(transferId: String): GlimMediaV2SenderResumeRecord {
        val record = read(transferId)
        if (record.sessionId == null || record.plan == null || record.sourceUri == null || record.options == null) {
            record.key.fill(0)
            throw IOException("media-v2-resume-unbound")
        }
        return record
    }

    // reopenKey works for bound and unbound records alike. It returns the decoded key array itself
    // and discards the other fields.
    @Synchronized
    fun reopenKey(transferId: String): ByteArray = read(transferId).key

    @Synchronized
    fun delete(transferId: String) {
        // Invalid ids are ignored silently here, while the other methods reject them.
        if (!validId(transferId)) return
        val target = file(transferId)
        // A missing file is not an error, and the directory is synced in both cases.
        if (target.exists() && !target.delete()) throw IOException("media-v2-resume-delete")
        syncDirectory(directory)
    }

    @Synchronized
    fun terminalBindings(sourceRef: String): List<GlimMediaV2SenderTerminalBinding> {
        require(validId(sourceRef)) { "media-v2-resume" }
        // listFiles returns null when the directory cannot be listed.
        val files = directory.listFiles() ?: throw IOException("media-v2-resume-list")
        // Names are sorted so the result is ordered by transfer id. The pattern matches whole
        // names only, so dot-prefixed partial files are skipped.
        return files
            .map { it.name }
            .sorted()
            .mapNotNull { name -> Regex("sender-([a-f0-9]{32})\\.gmr").matchEntire(name)?.groupValues?.get(1) }
            .mapNotNull { transfer ->
                val record = read(transfer)
                try {
                    // Unbound records have no session and are left out.
                    val session = record.sessionId ?: return@mapNotNull null
                    if (record.plan?.producerRef != sourceRef) return@mapNotNull null
                    GlimMediaV2SenderTerminalBinding(transfer, session, sourceRef)
                } finally {
                    record.key.fill(0)
                }
            }
    }

    // read checks the size before allocating, allowing 1 to MAX_BYTES bytes. It reads exactly that
    // many bytes and then requires end of stream, so a file that grew after length() was taken is
    // rejected.
    private fun read(transferId: String): GlimMediaV2SenderResumeRecord {
        require(validId(transferId)) { "media-v2-resume" }
        val target = file(transferId)
        val size = target.length()
        if (!target.isFile || size !in 1..MAX_BYTES.toLong()) {
            throw IOException("media-v2-resume-missing")
        }
        val stored = ByteArray(size.toInt())
        target.inputStream().use { input ->
            var offset = 0
            while (offset < stored.size) {
                val read = input.read(stored, offset, stored.size - offset)
                if (read < 0) throw IOException("media-v2-resume-file")
                offset += read
            }
            if (input.read() != -1) throw IOException("media-v2-resume-file")
        }
        // The same label is built in persist. The ciphertext buffer is zeroed whether decryption
        // succeeds or throws.
        val clear = try {
            cipher.decrypt(label(transferId), stored)
        } finally {
            stored.fill(0)
        }
        return try {
            decode(clear, transferId)
        } finally {
            clear.fill(0)
        }
    }

    @Throws(IOException::class)
    private fun persist(record: GlimMediaV2SenderResumeRecord) {
        val clear = encode(record)
        val stored = try {
            cipher.encrypt(label(record.transferId), clear)
        } finally {
            clear.fill(0)
        }
        val target = file(record.transferId)
        // The leading dot keeps the name out of the terminalBindings pattern. The .partial suffix
        // lets the init block remove it after an interrupted write. The random part keeps
        // concurrent writers on separate files.
        val partial = File(directory, ".${target.name}.${UUID.randomUUID().toString().replace("-", "")}.partial").canonicalFile
        if (partial.parentFile != directory) {
            throw IOException("media-v2-resume-path")
        }
        try {
            partial.outputStream().use { output ->
                output.write(stored)
                // The data is flushed to storage before the rename, so the rename does not publish
                // unflushed bytes.
                output.fd.sync()
            }
            permissions(partial, false)
            try {
                // The atomic move swaps the target in one step. The fallback below is used when
                // the file system cannot do an atomic move.
                Files.move(
                    partial.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            syncDirectory(directory)
        } finally {
            stored.fill(0)
            // After a successful move the partial file no longer exists, so this delete only
            // matters on failure.
            partial.delete()
            record.key.fill(0)
        }
    }

    @Throws(IOException::class)
    private fun file(transferId: String): File {
        // Canonicalising and checking the parent directory ensures the record path stays inside
        // the directory.
        val file = File(directory, "sender-$transferId.gmr").canonicalFile
        if (file.parentFile != directory) throw IOException("media-v2-resume-path")
        return file
    }

    // The versioned prefix plus the transfer id gives each transfer's ciphertext its own label.
    private fun label(transferId: String): ByteArray =
        "glim-media-v2-sender-resume-v1/$transferId".toByteArray(Charsets.UTF_8)

    // The layout is magic, version, transfer id, the raw 32-byte key, then a bound flag followed
    // by the session, plan, source and options fields in a fixed order that decode reads back.
    @Throws(IOException::class)
    private fun encode(record: GlimMediaV2SenderResumeRecord): ByteArray =
        ByteArrayOutputStream().use { raw ->
            DataOutputStream(raw).use { out ->
                out.writeInt(MAGIC)
                out.writeInt(VERSION)
                out.writeUTF(record.transferId)
                out.write(record.key)
                val plan = record.plan
                val session = record.sessionId
                // The flag is true only when both the session and the plan are set. A record with
                // just one of them is written as unbound, and its other fields are dropped.
                out.writeBoolean(session != null && plan != null)
                if (session != null && plan != null) {
                    val source = record.sourceUri ?: throw IOException("media-v2-resume-format")
                    val options = record.options ?: throw IOException("media-v2-resume-format")
                    out.writeUTF(session)
                    out.writeUTF(plan.producerRef)
                    out.writeLong(plan.sourceBytes)
                    out.writeLong(plan.reservedBytes)
                    out.writeInt(plan.maxSegments)
                    out.writeUTF(plan.name)
                    out.writeLong(plan.durationMs)
                    out.writeInt(plan.width)
                    out.writeInt(plan.height)
                    out.writeUTF(plan.profile)
                    out.writeLong(plan.segmentDurationMs)
                    out.writeUTF(source)
                    out.writeUTF(options.name)
                    out.writeUTF(options.profile)
                    out.writeInt(options.maxEdge)
                    out.writeInt(options.maxShortEdge)
                    out.writeInt(options.videoBitrate)
                    out.writeInt(options.audioBitrate)
                }
            }
            raw.toByteArray()
        }

    // decode mirrors encode field by field, then validates the result.
    private fun decode(clear: ByteArray, transferId: String): GlimMediaV2SenderResumeRecord =
        try {
            DataInputStream(ByteArrayInputStream(clear)).use { input ->
                if (input.readInt() != MAGIC || input.readInt() != VERSION || input.readUTF() != transferId) {
                    throw IOException("media-v2-resume-format")
                }
                // readFully throws EOFException, which is an IOException, when fewer than 32 bytes
                // remain.
                val key = ByteArray(32).also(input::readFully)
                if (key.all { it == 0.toByte() }) throw IOException("media-v2-resume-key")
                val bound = input.readBoolean()
                val session = if (bound) input.readUTF() else null
                val plan = if (bound) {
                    GlimMediaV2NativePlan(
                        producerRef = input.readUTF(),
                        sourceBytes = input.readLong(),
                        reservedBytes = input.readLong(),
                        maxSegments = input.readInt(),
                        name = input.readUTF(),
                        durationMs = input.readLong(),
                        width = input.readInt(),
                        height = input.readInt(),
                        profile = input.readUTF(),
                        segmentDurationMs = input.readLong(),
                    )
                } else {
                    null
                }
                val source = if (bound) input.readUTF() else null
                val options = if (bound) {
                    GlimMediaV2ProducerOptions(
                        input.readUTF(),
                        input.readUTF(),
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                    )
                } else {
                    null
                }
                // A bound record must carry a complete and plausible session description.
                val valid = !bound || (
                    session != null &&
                        validId(session) &&
                        plan != null &&
                        validId(plan.producerRef) &&
                        plan.sourceBytes in 1L..2_147_483_648L &&
                        plan.reservedBytes in 1L..104_857_600L &&
                        plan.maxSegments in 2..4096 &&
                        !plan.name.isBlank() &&
                        plan.name.length <= 180 &&
                        plan.durationMs >= 1 &&
                        plan.width >= 2 &&
                        plan.height >= 2 &&
                        plan.profile in listOf("480p", "720p", "1080p") &&
                        plan.segmentDurationMs in 500L..9_223_372_036_854_775L &&
                        source != null &&
                        validSource(source) &&
                        options != null &&
                        runCatching { GlimMediaV2ProducerOptions.parse(options.bridge()) }.getOrNull() == options
                    )
                // Any unread byte means trailing data. The key is cleared before the rejection is
                // thrown.
                if (input.available() != 0 || !valid) {
                    key.fill(0)
                    throw IOException("media-v2-resume-format")
                }
                GlimMediaV2SenderResumeRecord(transferId, key, session, plan, source, options)
            }
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            throw IOException("media-v2-resume-format", error)
        }

    // A valid id is exactly 32 lowercase hex characters and not all zeros. For example, 32 '0'
    // characters fail, while one '1' followed by 31 zeros passes.
    private fun validId(value: String): Boolean =
        ID.matches(value) && value.any { it != '0' }

    // A source must be 1 to 4096 characters long, contain no characters below 0x20, and start with
    // the content or file scheme.
    private fun validSource(value: String): Boolean =
        value.length in 1..4096 &&
            value.all { it.code >= 0x20 } &&
            (value.startsWith("content://") || value.startsWith("file://"))

    companion object {
        private const val MAGIC = 0x474D5231
        private const val VERSION = 1
        // This caps the encrypted file at 16384 bytes, which read checks before allocating its
        // buffer.
        private const val MAX_BYTES = 16 * 1024
        private val ID = Regex("[a-f0-9]{32}")
    }
}
