/*
 * Holds AES keys in memory under random handles and turns segments into AES-GCM wire records kept
 * in memory under random reference tokens. A record is created in one of two ways: seal encrypts
 * checked clear bytes, and registerDownloaded stores received ciphertext. Sealed records in a
 * durability group stay unavailable to wire until ensureDurable has run their group's barrier
 * callback. open decrypts a record into a new file in a caller-given directory, and acknowledge or
 * releaseKey drop records and zero their bytes. The key and reference maps are guarded by this
 * instance's monitor. Each reference is tied to one key handle and transfer, and that transfer is
 * bound into the GCM associated data.
 */
package app.dalderen.media

import android.system.Os
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * randomBytes must return exactly the requested length, because seal and token reject any other
 * size; both hooks can be replaced, for example in tests.
 */
class GlimMediaV2SegmentCrypto(
    root: File,
    private val randomBytes: (Int) -> ByteArray = { size -> ByteArray(size).also(SecureRandom()::nextBytes) },
    private val privatePermissions: (File, Boolean) -> Unit = { file, directory ->
        Os.chmod(file.path, if (directory) 448 else 384)
    },
) {
    // The root is canonicalized and created if it is missing, and construction fails if it is not
    // a directory.
    private val directory = root.canonicalFile.also {
        if (!it.exists() && !it.mkdirs()) throw IOException("media-v2-crypto-root")
        if (!it.isDirectory) throw IOException("media-v2-crypto-root")
        privatePermissions(it, true)
    }
    // Maps each handle, 64 hex characters from token, to its transfer and key.
    private val keys = mutableMapOf<String, KeyEntry>()
    // Maps each reference token to its record; each handle may own at most MAX_REFS_PER_HANDLE of
    // them.
    private val refs = LinkedHashMap<String, RefEntry>()

    // transferId must be 32 lowercase hex characters and not all '0'. SecretKeySpec keeps its own
    // copy of the key, so the local copy is zeroed right away and the caller's array is left
    // unchanged.
    fun installKey(transferId: String, rawKey: ByteArray): String = synchronized(this) {
        require(validTransfer(transferId)) { "media-v2-transfer" }
        require(rawKey.size == 32) { "media-v2-key" }
        val handle = token(keys::containsKey)
        val copy = rawKey.copyOf()
        try {
            keys[handle] = KeyEntry(transferId, SecretKeySpec(copy, "AES"))
        } finally {
            copy.fill(0)
        }
        handle
    }

    // Frees every record the handle owns and zeroes its wire bytes; an unknown handle changes
    // nothing.
    fun releaseKey(handle: String) {
        synchronized(this) {
            keys.remove(handle)
            val released = refs.filterValues { it.keyHandle == handle }.onEach { refs.remove(it.key) }
            released.values.forEach { it.wire.fill(0) }
        }
    }

    fun seal(
        transferId: String,
        handle: String,
        index: Int,
        kind: GlimMediaSegmentKind,
        clear: ByteArray,
        clearDigest: String,
        durabilityGroup: String? = null,
        durabilityBarrier: ((Int) -> Unit)? = null,
    ): GlimMediaV2SealedSegment {
        val key = key(handle, transferId)
        // The group and the barrier must be passed together or both left out, and the group must
        // be 32 hex characters.
        require((durabilityGroup == null) == (durabilityBarrier == null) &&
            (durabilityGroup == null || durabilityGroup.matches(HEX32))) { "media-v2-durability" }
        require(validSegment(index, kind) && clear.isNotEmpty() && clear.size <= MAX_CLEAR_BYTES &&
            clearDigest.matches(HEX64)) { "media-v2-segment" }
        require(MessageDigest.getInstance("SHA-256").digest(clear).toHex() == clearDigest) {
            "media-v2-digest"
        }
        // The GCM IV is the first 12 of the 24 nonce bytes, while all 24 go into the associated
        // data and the wire prefix.
        val nonce = randomBytes(NONCE_BYTES)
        require(nonce.size == NONCE_BYTES) { "media-v2-random" }
        val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(
                Cipher.ENCRYPT_MODE,
                key.key,
                GCMParameterSpec(TAG_BYTES * Byte.SIZE_BITS, nonce.copyOfRange(0, 12)),
            )
            updateAAD(aad(transferId, index, kind, nonce))
            doFinal(clear)
        }
        // Ciphertext is clear plus the 16-byte tag, so the largest clear input of 1048560 gives
        // 1048576, which equals MAX_WIRE_BYTES.
        if (encrypted.size !in TAG_BYTES..MAX_WIRE_BYTES) throw IOException("media-v2-wire-limit")
        // Each probe takes the lock on its own, so a token that was free here is checked again
        // when it is inserted below.
        val reference = token { synchronized(this) { refs.containsKey(it) } }
        // Wire layout: the 24-byte nonce followed by the ciphertext with its tag.
        val wire = ByteArray(NONCE_BYTES + encrypted.size).also {
            nonce.copyInto(it, 0)
            encrypted.copyInto(it, NONCE_BYTES)
        }
        // An entry with no durability group is durable at once, and wireBytes excludes the 24-byte
        // nonce.
        val entry = RefEntry(
            keyHandle = handle,
            transferId = transferId,
            index = index,
            kind = kind,
            clearBytes = clear.size.toLong(),
            clearDigest = clearDigest,
            wireBytes = encrypted.size.toLong(),
            durabilityGroup = durabilityGroup,
            durabilityBarrier = durabilityBarrier,
            durable = durabilityGroup == null,
            wire = wire,
        )
        synchronized(this) {
            // The lock was not held during encryption, so this checks that the handle still maps
            // to the same key entry and has not been released or replaced. It also enforces the
            // limit of 24 records per handle and catches a reference taken in the meantime, and
            // the new wire copy is zeroed on any of these failures.
            if (keys[handle] != key ||
                refs.count { it.value.keyHandle == handle } >= MAX_REFS_PER_HANDLE ||
                refs.putIfAbsent(reference, entry) != null
            ) {
                wire.fill(0)
                throw IOException("media-v2-handle")
            }
        }
        nonce.fill(0)
        encrypted.fill(0)
        return GlimMediaV2SealedSegment(
            reference, transferId, index, kind, clear.size.toLong(),
            entry.wireBytes, clearDigest,
        )
    }

    fun registerDownloaded(
        transferId: String,
        handle: String,
        index: Int,
        nonce: ByteArray,
        ciphertext: ByteArray,
    ): String {
        key(handle, transferId)
        // The kind is derived from the index, index 0 being INIT; there is no clear digest, so
        // open checks only the size.
        val kind = if (index == 0) GlimMediaSegmentKind.INIT else GlimMediaSegmentKind.MEDIA
        require(validSegment(index, kind) && nonce.size == NONCE_BYTES &&
            ciphertext.size in TAG_BYTES..MAX_WIRE_BYTES) { "media-v2-wire" }
        val reference = token { synchronized(this) { refs.containsKey(it) } }
        val wire = ByteArray(nonce.size + ciphertext.size).also {
            nonce.copyInto(it, 0)
            ciphertext.copyInto(it, NONCE_BYTES)
        }
        val entry = RefEntry(
            keyHandle = handle,
            transferId = transferId,
            index = index,
            kind = kind,
            clearBytes = (ciphertext.size - TAG_BYTES).toLong(),
            clearDigest = null,
            wireBytes = ciphertext.size.toLong(),
            durabilityGroup = null,
            durabilityBarrier = null,
            durable = true,
            wire = wire,
        )
        synchronized(this) {
            if (!keys.containsKey(handle) || refs.count { it.value.keyHandle == handle } >=
                MAX_REFS_PER_HANDLE || refs.putIfAbsent(reference, entry) != null
            ) {
                wire.fill(0)
                throw IOException("media-v2-handle")
            }
        }
        return reference
    }

    // Takes 1 to 8 distinct references. Non-durable entries are grouped by durability group, and
    // each group's callback receives the highest index in the batch for that group. For example,
    // indexes 3 and 5 in one group give a single callback(5), after which every entry of that
    // group with index 5 or less is marked durable, including entries outside the batch.
    fun ensureDurable(references: List<String>) {
        require(references.size in 1..8 && references.distinct().size == references.size) {
            "media-v2-batch"
        }

        // The callback comes from the last member of the group in batch order.
        data class Barrier(val group: String, val index: Int, val callback: (Int) -> Unit)

        // A missing reference throws here, before any callback runs.
        val (entries, barriers) = synchronized(this) {
            val found = references.map { reference ->
                reference to (refs[reference] ?: throw IOException("media-v2-reference"))
            }
            found to found.map { it.second }.filterNot { it.durable }.groupBy { entry ->
                entry.durabilityGroup ?: throw IOException("media-v2-durability")
            }.map { (group, members) ->
                Barrier(
                    group,
                    members.maxOf { it.index },
                    members.last().durabilityBarrier ?: throw IOException("media-v2-durability"),
                )
            }
        }
        // Barrier callbacks run outside the lock.
        barriers.forEach { it.callback(it.index) }
        synchronized(this) {
            // Identity comparison detects a record that was acknowledged, released or replaced
            // while the callbacks ran.
            if (entries.any { (reference, entry) -> refs[reference] !== entry }) {
                throw IOException("media-v2-reference")
            }
            barriers.forEach { barrier ->
                refs.values.filter {
                    it.durabilityGroup == barrier.group && it.index <= barrier.index
                }.forEach { it.durable = true }
            }
            if (entries.any { !it.second.durable }) throw IOException("media-v2-not-durable")
        }
    }

    // Only durable records are handed out; the nonce and ciphertext are fresh copies, and the
    // stored record stays in place until acknowledge.
    fun wire(reference: String): GlimMediaV2WireSegment {
        val entry = synchronized(this) { refs[reference] ?: throw IOException("media-v2-reference") }
        if (!entry.durable) throw IOException("media-v2-not-durable")
        val wire = synchronized(this) { entry.wire.copyOf() }
        if (wire.size.toLong() != NONCE_BYTES.toLong() + entry.wireBytes) throw IOException("media-v2-file")
        val nonce = wire.copyOfRange(0, NONCE_BYTES)
        val encrypted = wire.copyOfRange(NONCE_BYTES, wire.size)
        wire.fill(0)
        return GlimMediaV2WireSegment(entry.index, nonce, encrypted)
    }

    // The handle must both belong to the record's transfer and be the handle that created the
    // record. A wrong key, transfer, index, kind or nonce makes GCM authentication fail, which
    // surfaces as "media-v2-authentication".
    fun open(reference: String, handle: String, parent: File): GlimMediaV2OpenedSegment {
        val entry = synchronized(this) { refs[reference] ?: throw IOException("media-v2-reference") }
        val key = key(handle, entry.transferId)
        if (entry.keyHandle != handle) throw IOException("media-v2-reference")
        val output = parent.canonicalFile
        if (!output.isDirectory) throw IOException("media-v2-output")
        val wire = synchronized(this) { entry.wire.copyOf() }
        if (wire.size.toLong() != NONCE_BYTES.toLong() + entry.wireBytes) throw IOException("media-v2-file")
        val nonce = wire.copyOfRange(0, NONCE_BYTES)
        val encrypted = wire.copyOfRange(NONCE_BYTES, wire.size)
        val clear = try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(
                    Cipher.DECRYPT_MODE,
                    key.key,
                    GCMParameterSpec(
                        TAG_BYTES * Byte.SIZE_BITS,
                        nonce.copyOfRange(0, 12),
                    ),
                )
                updateAAD(aad(entry.transferId, entry.index, entry.kind, nonce))
                doFinal(encrypted)
            }
        } catch (error: AEADBadTagException) {
            throw IOException("media-v2-authentication", error)
        } finally {
            wire.fill(0)
            nonce.fill(0)
            encrypted.fill(0)
        }
        try {
            // The size is always checked, but the digest only when the record came from seal.
            if (clear.size.toLong() != entry.clearBytes) throw IOException("media-v2-clear-size")
            val digest = MessageDigest.getInstance("SHA-256").digest(clear).toHex()
            if (entry.clearDigest != null && digest != entry.clearDigest) {
                throw IOException("media-v2-clear-digest")
            }
            // For example, index 7 gives "opened-000007-media.m4s" and index 0 gives
            // "opened-000000-init.m4s"; an existing file is never overwritten.
            val opened = File(
                output,
                "opened-${entry.index.toString().padStart(6, '0')}-" +
                    "${if (entry.index == 0) "init" else "media"}.m4s",
            ).canonicalFile
            if (opened.parentFile != output || opened.exists()) throw IOException("media-v2-output")
            opened.outputStream().use { it.write(clear) }
            privatePermissions(opened, false)
            return GlimMediaV2OpenedSegment(
                opened,
                entry.index,
                entry.kind,
                entry.clearBytes,
                digest,
            )
        } finally {
            // The decrypted bytes are zeroed even when writing fails; the record itself stays
            // until acknowledged.
            clear.fill(0)
        }
    }

    // Removes the record and zeroes its bytes; an unknown reference throws.
    fun acknowledge(reference: String) {
        synchronized(this) {
            (refs.remove(reference) ?: throw IOException("media-v2-reference")).also { it.wire.fill(0) }
        }
    }

    // Fails with "media-v2-handle" both when the handle is unknown and when it belongs to another
    // transfer.
    private fun key(handle: String, transfer: String): KeyEntry = synchronized(this) {
        keys[handle]?.takeIf { it.transferId == transfer } ?: throw IOException("media-v2-handle")
    }

    // Tries up to 8 times with 32 random bytes, which give a 64-character hex token, and throws if
    // every try is already in use.
    private fun token(exists: (String) -> Boolean): String {
        repeat(8) {
            val random = randomBytes(32)
            require(random.size == 32) { "media-v2-random" }
            val token = random.toHex()
            random.fill(0)
            if (!exists(token)) return token
        }
        throw IOException("media-v2-random")
    }

    private fun readBounded(file: File, expected: Long, maximum: Int): ByteArray {
        if (!file.isFile || file.length() != expected || expected !in 1L..maximum) {
            throw IOException("media-v2-file")
        }
        val size = expected.toInt()
        val bytes = ByteArray(size)
        FileInputStream(file).use { stream ->
            var offset = 0
            while (offset < size) {
                val read = stream.read(bytes, offset, size - offset)
                if (read < 0) throw IOException("media-v2-file")
                offset += read
            }
            // The file must end exactly at the expected length.
            if (stream.read() != -1) throw IOException("media-v2-file")
        }
        return bytes
    }

    private fun safeChild(name: String): File {
        val child = File(directory, name).canonicalFile
        if (child.parentFile != directory) throw IOException("media-v2-path")
        return child
    }

    // Writes to a temporary sibling file, then moves it over the target.
    private fun writeAtomic(target: File, vararg chunks: ByteArray) {
        val partial = safeChild(".${target.name}.${UUID.randomUUID().toString().replace("-", "")}.partial")
        try {
            FileOutputStream(partial).use { stream ->
                chunks.forEach { stream.write(it) }
                stream.fd.sync()
            }
            privatePermissions(partial, false)
            try {
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (error: AtomicMoveNotSupportedException) {
                Files.move(partial.toPath(), target.toPath())
            }
        } finally {
            partial.delete()
        }
    }

    // Binds a key to one transfer, so key() refuses to use it for any other transfer.
    internal data class KeyEntry(val transferId: String, val key: SecretKeySpec)
    // wire holds the 24-byte nonce followed by the ciphertext. durable is volatile because wire()
    // reads it outside the lock.
    internal data class RefEntry(
        val keyHandle: String,
        val transferId: String,
        val index: Int,
        val kind: GlimMediaSegmentKind,
        val clearBytes: Long,
        val clearDigest: String?,
        val wireBytes: Long,
        val durabilityGroup: String?,
        val durabilityBarrier: ((Int) -> Unit)?,
        @Volatile var durable: Boolean,
        val wire: ByteArray,
    )

    internal companion object {
        /**
         * MAX_CLEAR_BYTES plus TAG_BYTES equals MAX_WIRE_BYTES, which is 1048576.
         */
        const val MAX_CLEAR_BYTES = 1048560
        const val NONCE_BYTES = 24
        const val TAG_BYTES = 16
        const val MAX_WIRE_BYTES = 1 shl 20
        const val MAX_REFS_PER_HANDLE = 24
        private val HEX32 = Regex("[a-f0-9]{32}")
        private val HEX64 = Regex("[a-f0-9]{64}")
    }

    // The layout is a 25-byte label ending in NUL, the transfer as ASCII, the index as 4
    // big-endian bytes, one kind byte (0 for INIT, 1 otherwise) and the 24-byte nonce. A
    // 32-character transfer gives 86 bytes.
    private fun aad(
        transfer: String,
        index: Int,
        kind: GlimMediaSegmentKind,
        nonce: ByteArray,
    ): ByteArray = (
        "glim-media-v2-segment-v1\u0000".toByteArray(StandardCharsets.UTF_8) +
            transfer.toByteArray(StandardCharsets.US_ASCII) +
            ByteBuffer.allocate(5).putInt(index).put(
                (if (kind == GlimMediaSegmentKind.INIT) 0 else 1).toByte(),
            ).array() + nonce
    )

    private fun validTransfer(value: String): Boolean =
        value.matches(HEX32) && value.any { it != '0' }

    // Indexes run from 0 to 4095; index 0 must be INIT and every other index MEDIA.
    private fun validSegment(index: Int, kind: GlimMediaSegmentKind): Boolean =
        index in 0 until 4096 &&
            kind == if (index == 0) GlimMediaSegmentKind.INIT else GlimMediaSegmentKind.MEDIA

}


/**
 * Writes the high nibble, then the low one; for example, byte -85 (0xab) becomes "ab".
 */
fun ByteArray.toHex(): String =
  buildString(size * 2) {
    for (byte in this@toHex) {
      append("0123456789abcdef"[byte.toInt() and 0xff ushr 4])
      append("0123456789abcdef"[byte.toInt() and 0x0f])
    }
  }
