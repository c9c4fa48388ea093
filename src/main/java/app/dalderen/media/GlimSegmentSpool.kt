/*
 * Keeps a per-session spool of encrypted media segments in one append-only data file, with an
 * encrypted journal that lists each segment's offset, sealed and clear sizes and SHA-256, plus the
 * producer's state. A producer calls append with an INIT segment and then MEDIA segments, and
 * finishes with complete or cancelProducer. Every eighth append and each of those state changes
 * runs checkpoint: it syncs the data file and then replaces the journal by an atomic rename, so a
 * crash can only leave unrecorded bytes after the last recorded segment. recover decrypts and
 * decodes the journal, cuts that tail and re-verifies every segment before returning a spool, and
 * the discard functions rename the session directory to a tombstone before deleting it.
 */
package app.dalderen.media

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.CopyOption
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/** Crash-safe encrypted segment spool with a separate atomic transaction file. */
class GlimSegmentSpool private constructor(
    private val directory: File,
    private val cipher: GlimSegmentCipher,
    private val durability: GlimDirectoryDurability,
    private val fileDurability: GlimFileDurability,
    private var journal: Journal,
) {
    /**
     * Index of the last record covered by the most recent journal write, or -1 when there are
     * none; a new or recovered journal already reflects all its records, so it starts at their
     * last index.
     */
    private var checkpointedThrough = journal.records.lastIndex

    fun sessionDirectoryForTests(): File = directory

    /**
     * The digest arrays are copied, so callers cannot change the journal through the snapshot.
     */
    @Synchronized
    fun snapshot(): GlimSpoolSnapshot = snapshotOf(journal)

    /** Marks records through [index] as acknowledged and returns the clear bytes newly acknowledged. */
    @Synchronized
    fun acknowledgeThrough(index: Int): Long {
        // Only an existing record can be acknowledged; a bad index throws
        // IllegalArgumentException.
        require(index in journal.records.indices) { "spool-ack" }
        // Acknowledgement only moves forward: repeating or lowering it reclaims nothing.
        if (index <= journal.acknowledgedThrough) return 0L
        // Sums the clear sizes of the records between the old mark and index; with
        // acknowledgedThrough 2 and index 4, that is records 3 and 4.
        val newlyReclaimed = journal.records
            .filter { it.index in (journal.acknowledgedThrough + 1).. index }
            .sumOf { it.clearBytes }
        // Held in memory only; it reaches disk with the next journal write.
        journal.acknowledgedThrough = index
        return newlyReclaimed
    }

    @Synchronized
    fun read(record: GlimSpoolRecord): ByteArray {
        // Reads through the journal's own record, so the caller's offset and sizes are never used.
        val canonical = journal.records.getOrNull(record.index)
            ?: throw GlimSpoolCorruptException("spool-record-index")
        // The caller's record must name the same file and digest as the stored one; the digests
        // are compared with MessageDigest.isEqual.
        require(canonical.fileName == record.fileName && MessageDigest.isEqual(canonical.sha256, record.sha256)) {
            throw GlimSpoolCorruptException("spool-record-identity")
        }
        return readAndVerify(canonical)
    }

    @Synchronized
    fun checkpointThrough(index: Int) {
        // Any index at or below checkpointedThrough returns without writing; otherwise the whole
        // journal is written, covering every record and not just those through index.
        require(index in journal.records.indices) { "spool-checkpoint" }
        if (index <= checkpointedThrough) return
        checkpoint()
    }

    @Synchronized
    fun append(kind: GlimMediaSegmentKind, bytes: ByteArray, expectedSha256: ByteArray): GlimSpoolRecord {
        // Appends are accepted only while PRODUCING, so they stop after completion, cancellation
        // or recovery.
        check(journal.state == GlimSpoolState.PRODUCING) { "spool-not-producing" }
        require(bytes.isNotEmpty() && bytes.size <= GlimSegmentedMediaLimits.MAX_SEGMENT_BYTES) { "segment-size" }
        // The record cap is reported as an IOException, not as an argument error.
        if (journal.records.size >= MAX_RECORDS) throw IOException("spool-segment-count")
        // The first segment must be INIT and every later one MEDIA; decodeJournal and validateAll
        // check the same order.
        if (journal.records.isEmpty()) {
            require(kind == GlimMediaSegmentKind.INIT) { "segment-order" }
        } else {
            require(kind == GlimMediaSegmentKind.MEDIA) { "segment-order" }
        }
        val actualHash = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The hash is checked before anything is encrypted or written, so a mismatch leaves the
        // spool unchanged.
        require(MessageDigest.isEqual(actualHash, expectedSha256)) { "segment-digest" }
        val data = safeChild(DATA_NAME)
        // The new segment starts where the last one ends; a last record at offset 100 with 60
        // sealed bytes gives offset 160.
        val offset = journal.records.lastOrNull()?.let { it.offset + it.sealedBytes } ?: 0L
        // Bytes past the last recorded segment would shift every later offset, so the data file
        // must end exactly there; a missing file is created by the append below.
        if (data.exists()) require(data.length() == offset) { throw GlimSpoolCorruptException("spool-data-tail") }
        // decrypt in readAndVerify must be given this same label, built from the session id and
        // file name.
        val label = segmentLabel(journal.sessionId, DATA_NAME)
        val sealed = cipher.encrypt(label, bytes)
        // Written as a subtraction so that producedBytes plus the segment size cannot overflow
        // before the comparison.
        if (journal.producedBytes > journal.outputMaximumBytes - bytes.size) throw IOException("spool-output-limit")
        // Keep 64 MiB of free space beyond the sealed segment.
        if (directory.usableSpace < sealed.size + 64L * 1024L * 1024L) throw IOException("spool-space")
        // Opened in append mode, so the sealed bytes land at offset.
        FileOutputStream(data, true).use { it.write(sealed) }
        val record = GlimSpoolRecord(
            index = journal.records.size,
            kind = kind,
            clearBytes = bytes.size.toLong(),
            sha256 = actualHash.copyOf(),
            fileName = DATA_NAME,
            offset = offset,
            sealedBytes = sealed.size.toLong(),
        )
        // The record is added before checkpoint, because checkpoint compares the data file length
        // with the last record's end.
        journal.records.add(record)
        journal.producedBytes += bytes.size
        try {
            // Only every eighth record triggers a journal write; segments appended in between are
            // dropped by truncateUncommittedTail if the process dies first.
            if (journal.records.size % CHECKPOINT_RECORDS == 0) checkpoint()
        } catch (exception: Exception) {
            // Undoes the in-memory record and byte count so that memory, journal and data file
            // agree again.
            journal.records.removeAt(journal.records.lastIndex)
            journal.producedBytes -= bytes.size
            // Best-effort rollback of the appended bytes.
            runCatching { java.io.RandomAccessFile(data, "rw").use { it.setLength(offset) } }
            throw exception
        }
        // Returns a copy, so the caller cannot alter the stored digest.
        return record.copy(sha256 = record.sha256.copyOf())
    }

    @Synchronized
    fun complete(totalBytes: Long, sha256: ByteArray) {
        check(journal.state == GlimSpoolState.PRODUCING) { "spool-not-producing" }
        // Completion needs INIT plus at least one MEDIA segment, and a total that equals the sum
        // of the appended clear sizes; the 32-byte digest is only stored here and is compared in
        // validateAll on recovery.
        require(
            journal.records.size >= 2 &&
                journal.records.first().kind == GlimMediaSegmentKind.INIT &&
                totalBytes == journal.producedBytes &&
                sha256.size == 32,
        ) { "spool-completion" }
        // The new state and digest are set before checkpoint so that the journal is written with
        // them; both are restored if the write fails.
        journal.state = GlimSpoolState.PRODUCER_DONE
        journal.finalSha256 = sha256.copyOf()
        try {
            checkpoint()
        } catch (exception: Exception) {
            journal.state = GlimSpoolState.PRODUCING
            journal.finalSha256 = null
            throw exception
        }
    }

    @Synchronized
    fun cancelProducer() {
        // Does nothing outside PRODUCING, so it cannot undo a completion or a recovery.
        if (journal.state != GlimSpoolState.PRODUCING) return
        journal.state = GlimSpoolState.PRODUCER_CANCELLED
        try {
            checkpoint()
        } catch (exception: Exception) {
            // Restores PRODUCING so that memory matches the journal still on disk.
            journal.state = GlimSpoolState.PRODUCING
            throw exception
        }
    }

    private fun checkpoint() {
        val data = safeChild(DATA_NAME)
        // The data file must end exactly at the last record and is synced before the journal
        // rename, so a durable journal never lists bytes that are not on disk.
        if (journal.records.isNotEmpty()) {
            require(
                data.isFile && data.length() ==
                    journal.records.last().let { it.offset + it.sealedBytes },
            ) { throw GlimSpoolCorruptException("spool-data-tail") }
            fileDurability.sync(data)
        }
        persistJournal()
        checkpointedThrough = journal.records.lastIndex
    }

    /**
     * Used by recover: decrypts every record in order, checks INIT then MEDIA, and hashes the
     * concatenated clear bytes. A PRODUCER_DONE journal must carry a final digest that equals this
     * hash, and any other state must carry none.
     */
    private fun validateAll() {
        var expectedKind = GlimMediaSegmentKind.INIT
        val totalDigest = MessageDigest.getInstance("SHA-256")
        for (record in journal.records) {
            require(record.kind == expectedKind) { throw GlimSpoolCorruptException("spool-record-order") }
            expectedKind = GlimMediaSegmentKind.MEDIA
            totalDigest.update(readAndVerify(record))
        }
        if (journal.state == GlimSpoolState.PRODUCER_DONE) {
            val final = journal.finalSha256 ?: throw GlimSpoolCorruptException("spool-final-digest")
            require(journal.records.size >= 2 && MessageDigest.isEqual(totalDigest.digest(), final)) {
                throw GlimSpoolCorruptException("spool-total-digest")
            }
        } else {
            require(journal.finalSha256 == null) { throw GlimSpoolCorruptException("spool-final-state") }
        }
    }

    private fun readAndVerify(record: GlimSpoolRecord): ByteArray {
        val file = safeChild(record.fileName)
        // The offset plus sealed size must fit in the file; the check is written as a subtraction
        // so it cannot overflow, and the Int bound allows the array allocation below.
        require(
            file.isFile &&
                record.sealedBytes in 1L..1_048_688L &&
                record.offset <= file.length() - record.sealedBytes &&
                record.sealedBytes <= Int.MAX_VALUE,
        ) { throw GlimSpoolCorruptException("spool-sealed-size") }
        val sealed = ByteArray(record.sealedBytes.toInt())
        // Reads exactly the record's sealed range at its recorded offset.
        java.io.RandomAccessFile(file, "r").use {
            it.seek(record.offset)
            it.readFully(sealed)
        }
        val clear = try {
            cipher.decrypt(segmentLabel(journal.sessionId, record.fileName), sealed)
        } catch (exception: Exception) {
            throw GlimSpoolCorruptException("spool-segment-authentication", exception)
        }
        val actual = MessageDigest.getInstance("SHA-256").digest(clear)
        // Both the clear length and the SHA-256 must match the journal before the bytes are
        // returned.
        require(clear.size.toLong() == record.clearBytes && MessageDigest.isEqual(actual, record.sha256)) {
            throw GlimSpoolCorruptException("spool-segment-digest")
        }
        return clear
    }

    /**
     * Encodes the whole journal, encrypts it under the session's journal label and replaces the
     * file atomically.
     */
    private fun persistJournal() {
        val clear = encodeJournal(journal)
        val sealed = cipher.encrypt(journalLabel(journal.sessionId), clear)
        writeAtomic(safeChild(JOURNAL_NAME), sealed, replace = true)
    }

    /**
     * Writes to a dot-prefixed temporary name with a random 32-hex suffix, syncs it, renames it
     * over target and then syncs the directory so that the rename itself is durable.
     */
    private fun writeAtomic(target: File, bytes: ByteArray, replace: Boolean) {
        val temporary = safeChild(".${target.name}.${UUID.randomUUID().toString().replace("-", "")}.tmp")
        try {
            FileOutputStream(temporary).use { it.write(bytes) }
            fileDurability.sync(temporary)
            // With replace false, an existing target is refused instead of being overwritten.
            if (!replace && target.exists()) throw IOException("segment-immutable")
            try {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    *buildList<CopyOption> {
                        add(StandardCopyOption.ATOMIC_MOVE)
                        if (replace) add(StandardCopyOption.REPLACE_EXISTING)
                    }.toTypedArray(),
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain move when the file system cannot rename atomically.
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    *(if (replace) arrayOf<CopyOption>(StandardCopyOption.REPLACE_EXISTING) else emptyArray<CopyOption>()),
                )
            }
            durability.sync(directory)
        } finally {
            // After a successful move the temporary name no longer exists; after a failure this
            // removes the partial file.
            temporary.delete()
        }
    }

    /**
     * Resolves the name canonically and requires its parent to be the session directory, so names
     * with separators or "..", and symbolic links that resolve elsewhere, are rejected.
     */
    private fun safeChild(name: String): File {
        val candidate = File(directory, name).canonicalFile
        require(candidate.parentFile == directory.canonicalFile) { throw GlimSpoolCorruptException("spool-path") }
        return candidate
    }

    /**
     * Run by recover: the data file may be longer than the journal describes, because of appends
     * after the last checkpoint or a failed rollback. A last record at offset 160 with 60 sealed
     * bytes trims the file to 220, while a shorter file, or a missing file when records exist, is
     * corruption.
     */
    private fun truncateUncommittedTail() {
        val data = safeChild(DATA_NAME)
        val expected = journal.records.lastOrNull()?.let { it.offset + it.sealedBytes } ?: 0L
        if (!data.exists()) {
            require(expected == 0L) { throw GlimSpoolCorruptException("spool-data") }
            return
        }
        require(data.isFile && data.length() >= expected) { throw GlimSpoolCorruptException("spool-data") }
        if (data.length() == expected) return
        java.io.RandomAccessFile(data, "rw").use { it.setLength(expected) }
    }

    /**
     * The field order must match decodeJournal exactly: the digest length is written as 0 or 32
     * before the digest, and the record kind as 1 for INIT or 2 for MEDIA.
     */
    private fun encodeJournal(value: Journal): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use {
            it.writeInt(MAGIC)
            it.writeInt(VERSION)
            it.writeUTF(value.sessionId)
            it.writeLong(value.sourceBytes)
            it.writeLong(value.outputMaximumBytes)
            it.writeLong(value.reservedBytes)
            it.writeByte(value.state.code)
            it.writeInt(value.acknowledgedThrough)
            it.writeLong(value.producedBytes)
            val finalDigest = value.finalSha256
            it.writeByte(finalDigest?.size ?: 0)
            if (finalDigest != null) it.write(finalDigest)
            it.writeInt(value.records.size)
            for (record in value.records) {
                it.writeInt(record.index)
                it.writeByte(if (record.kind == GlimMediaSegmentKind.INIT) 1 else 2)
                it.writeLong(record.clearBytes)
                it.write(record.sha256)
                it.writeUTF(record.fileName)
                it.writeLong(record.offset)
                it.writeLong(record.sealedBytes)
            }
        }
        return output.toByteArray()
    }

    /**
     * Builds the snapshot with copies of every digest array.
     */
    private fun snapshotOf(value: Journal): GlimSpoolSnapshot = GlimSpoolSnapshot(
        sessionId = value.sessionId,
        sourceBytes = value.sourceBytes,
        outputMaximumBytes = value.outputMaximumBytes,
        reservedBytes = value.reservedBytes,
        state = value.state,
        acknowledgedThrough = value.acknowledgedThrough,
        producedBytes = value.producedBytes,
        finalSha256 = value.finalSha256?.copyOf(),
        records = value.records.map { it.copy(sha256 = it.sha256.copyOf()) },
    )

    /**
     * Mutable in-memory journal; acknowledgedThrough is -1 while nothing is acknowledged, and
     * finalSha256 is set only in PRODUCER_DONE.
     */
    data class Journal(
        val sessionId: String,
        val sourceBytes: Long,
        val outputMaximumBytes: Long,
        val reservedBytes: Long,
        var state: GlimSpoolState,
        var acknowledgedThrough: Int,
        var producedBytes: Long,
        var finalSha256: ByteArray?,
        val records: MutableList<GlimSpoolRecord>,
    )

    companion object {
        private const val JOURNAL_NAME = "journal.gse"
        private const val DATA_NAME = "segments.gse"
        private const val MAGIC = 0x4753_4A31
        private const val VERSION = 2
        // Upper bound on the sealed journal size that recover will read.
        private const val MAX_JOURNAL_BYTES = 4L * 1024L * 1024L
        private const val MAX_RECORDS = 4096
        // Number of records between the journal writes that append triggers.
        private const val CHECKPOINT_RECORDS = 8
        // Session ids are exactly 32 lowercase hex characters, which keeps them usable as one
        // directory name.
        private val SESSION = Regex("[a-f0-9]{32}")
        // Matches the temporary names writeAtomic makes for the journal, so finishDiscard may
        // delete leftovers of an interrupted journal write.
        private val DISCARD_TEMPORARY =
            Regex("\\.journal\\.gse\\.[a-f0-9]{32}\\.tmp")

        // Creates root if it is missing and returns its canonical form, which the parent checks in
        // this class compare against.
        private fun canonicalDirectory(root: File): File {
            if (!root.exists()) require(root.mkdirs()) { throw IOException("spool-root") }
            return root.canonicalFile.also {
                require(it.isDirectory) { throw IOException("spool-root") }
            }
        }

        fun create(
            root: File,
            sessionId: String,
            sourceBytes: Long,
            reservedBytes: Long,
            cipher: GlimSegmentCipher,
            durability: GlimDirectoryDurability = GlimDirectoryDurability.NONE,
            outputMaximumBytes: Long = 100L * 1024L * 1024L,
            fileDurability: GlimFileDurability = GlimFileDurability.FSYNC,
        ): GlimSegmentSpool {
            // Its result is unused: GlimSegmentedMediaLimits.sourceBytes is called only for its
            // check on sourceBytes.
            require(sessionId.matches(SESSION)) { "session-id" }
            GlimSegmentedMediaLimits.sourceBytes(sourceBytes)
            // The default output maximum equals the upper bound here, and the reservation must
            // cover what GlimSegmentedMediaLimits.requiredSpoolBytes asks for that maximum.
            require(
                outputMaximumBytes in 1L..104_857_600L &&
                    reservedBytes >= GlimSegmentedMediaLimits.requiredSpoolBytes(outputMaximumBytes),
            ) { "reservation" }
            val canonicalRoot = canonicalDirectory(root)
            val created = File(canonicalRoot, sessionId)
            // The session directory must be new; mkdir also fails if another caller created it
            // first.
            require(!created.exists() && created.mkdir()) { throw IllegalArgumentException("session-exists") }
            // Rejects a session directory whose canonical path leaves the root.
            require(created.canonicalFile.parentFile == canonicalRoot) { throw IllegalArgumentException("session-path") }
            // Syncs the root so the new directory entry survives a crash before the first journal
            // is written.
            durability.sync(canonicalRoot)
            return GlimSegmentSpool(
                created,
                cipher,
                durability,
                fileDurability,
                Journal(
                    sessionId,
                    sourceBytes,
                    outputMaximumBytes,
                    reservedBytes,
                    GlimSpoolState.PRODUCING,
                    -1,
                    0L,
                    null,
                    mutableListOf(),
                ),
            ).also { it.persistJournal() }
        }

        // Verification runs in this order: bounded read of the journal, decryption under this
        // session's label, decoding, session check, cutting the data tail, and re-verification of
        // every segment. Leftover temporary files are then deleted, and a journal still in
        // PRODUCING is rewritten as RECOVERED, so append no longer accepts segments and
        // cancelProducer does nothing.
        fun recover(
            root: File,
            sessionId: String,
            cipher: GlimSegmentCipher,
            durability: GlimDirectoryDurability = GlimDirectoryDurability.NONE,
            fileDurability: GlimFileDurability = GlimFileDurability.FSYNC,
        ): GlimSegmentSpool {
            require(sessionId.matches(SESSION)) { "session-id" }
            val canonicalRoot = canonicalDirectory(root)
            val candidate = File(canonicalRoot, sessionId).canonicalFile
            require(candidate.parentFile == canonicalRoot && candidate.isDirectory) { throw GlimSpoolCorruptException("spool-directory") }
            val journalFile = File(candidate, JOURNAL_NAME)
            val sealed = readBounded(journalFile, MAX_JOURNAL_BYTES)
            val decrypted = try {
                cipher.decrypt(journalLabel(sessionId), sealed)
            } catch (exception: Exception) {
                throw GlimSpoolCorruptException("spool-journal-authentication", exception)
            }
            val journal = decodeJournal(decrypted)
            // The stored session id must match the one asked for, in addition to the label used to
            // decrypt.
            require(journal.sessionId == sessionId) { throw GlimSpoolCorruptException("spool-session") }
            val spool = GlimSegmentSpool(candidate, cipher, durability, fileDurability, journal)
            spool.truncateUncommittedTail()
            spool.validateAll()
            candidate.listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach { it.delete() }
            if (spool.journal.state == GlimSpoolState.PRODUCING) {
                spool.journal.state = GlimSpoolState.RECOVERED
                spool.persistJournal()
            }
            return spool
        }

        /**
         * Removes a session only after recovering and verifying it as completed,
         * then commits deletion with one directory rename.
         */
        fun discardCompleted(
            root: File,
            sessionId: String,
            cipher: GlimSegmentCipher,
            durability: GlimDirectoryDurability = GlimDirectoryDurability.NONE,
            fileDurability: GlimFileDurability = GlimFileDurability.FSYNC,
        ) {
            require(sessionId.matches(SESSION)) { "session-id" }
            val canonicalRoot = canonicalDirectory(root)
            val source = File(canonicalRoot, sessionId).canonicalFile
            // The tombstone is a dot-prefixed sibling of the session directory, named ".discard-"
            // plus the session id.
            val tombstone = discardDirectory(canonicalRoot, sessionId)
            if (source.exists()) {
                // An existing tombstone at this point means an earlier discard did not finish, so
                // the path check fails instead of merging the two.
                require(source.parentFile == canonicalRoot && source.isDirectory && !tombstone.exists()) {
                    throw GlimSpoolCorruptException("spool-discard-path")
                }
                // Fully recovers and verifies the session first; recover itself rewrites a
                // PRODUCING journal as RECOVERED before the state check below rejects it.
                val recovered = recover(canonicalRoot, sessionId, cipher, durability, fileDurability)
                val snapshot = recovered.snapshot()
                if (snapshot.state != GlimSpoolState.PRODUCER_DONE) {
                    throw GlimSpoolCorruptException("spool-discard-incomplete")
                }
                try {
                    // The one atomic rename commits the discard; from then on the session id no
                    // longer resolves to a directory.
                    Files.move(source.toPath(), tombstone.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } catch (exception: Exception) {
                    throw IOException("spool-discard-rename", exception)
                }
                durability.sync(canonicalRoot)
            }
            // Also runs when the source is already gone, so a tombstone left by an interrupted
            // earlier discard is still deleted.
            finishDiscard(canonicalRoot, tombstone, durability)
        }

        /** Removes a session in any state through the same rename-then-delete commit as [discardCompleted]. */
        fun discard(
            root: File,
            sessionId: String,
            durability: GlimDirectoryDurability = GlimDirectoryDurability.NONE,
        ) {
            // Unlike discardCompleted this needs no cipher and verifies no contents before the
            // rename.
            require(sessionId.matches(SESSION)) { "session-id" }
            val canonicalRoot = canonicalDirectory(root)
            val source = File(canonicalRoot, sessionId).canonicalFile
            val tombstone = discardDirectory(canonicalRoot, sessionId)
            if (source.exists()) {
                require(source.parentFile == canonicalRoot && source.isDirectory && !tombstone.exists()) {
                    throw GlimSpoolCorruptException("spool-discard-path")
                }
                try {
                    Files.move(source.toPath(), tombstone.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } catch (exception: Exception) {
                    throw IOException("spool-discard-rename", exception)
                }
                durability.sync(canonicalRoot)
            }
            finishDiscard(canonicalRoot, tombstone, durability)
        }

        // The tombstone must resolve directly under root, so a symbolic link cannot send it
        // elsewhere.
        private fun discardDirectory(root: File, sessionId: String): File =
            File(root, ".discard-$sessionId").canonicalFile.also {
                require(it.parentFile == root) { throw GlimSpoolCorruptException("spool-discard-path") }
            }

        private fun finishDiscard(
            root: File,
            tombstone: File,
            durability: GlimDirectoryDurability,
        ) {
            // Having no tombstone means there is nothing left to delete.
            if (!tombstone.exists()) return
            require(
                tombstone.parentFile == root && tombstone.isDirectory &&
                    !Files.isSymbolicLink(tombstone.toPath()),
            ) {
                throw GlimSpoolCorruptException("spool-discard-path")
            }
            // Only the journal, the data file and journal temporary files are deleted; any other
            // entry, a symbolic link or a failed delete stops with an exception and leaves the
            // rest in place for a later call.
            val children = tombstone.listFiles() ?: throw IOException("spool-discard-list")
            for (child in children) {
                val knownTransaction = child.name == JOURNAL_NAME || child.name == DATA_NAME
                require(
                    (knownTransaction || DISCARD_TEMPORARY.matches(child.name)) &&
                        child.isFile && !Files.isSymbolicLink(child.toPath()) &&
                        child.delete(),
                ) { throw GlimSpoolCorruptException("spool-discard-entry") }
            }
            // The directory is deleted only after all its entries are gone, and the root is then
            // synced to make the deletion durable.
            require(tombstone.delete()) { throw IOException("spool-discard-directory") }
            durability.sync(root)
        }

        // Reads the fields in encodeJournal's order and checks each one. Records must be
        // contiguous: each index equals its position, the file is DATA_NAME, and each offset is
        // the running sum of earlier sealed sizes, so sealed sizes 60 and 80 give offsets 0 and 60
        // and a next offset of 140.
        private fun decodeJournal(bytes: ByteArray): Journal {
            return try {
                DataInputStream(ByteArrayInputStream(bytes)).use {
                require(it.readInt() == MAGIC && it.readInt() == VERSION) { throw GlimSpoolCorruptException("spool-format") }
                val sessionId = it.readUTF()
                require(sessionId.matches(SESSION)) { throw GlimSpoolCorruptException("spool-session") }
                val sourceBytes = it.readLong()
                GlimSegmentedMediaLimits.sourceBytes(sourceBytes)
                val outputMaximum = it.readLong()
                require(outputMaximum in 1L..104_857_600L) {
                    throw GlimSpoolCorruptException("spool-output-limit")
                }
                val reserved = it.readLong()
                require(reserved >= GlimSegmentedMediaLimits.requiredSpoolBytes(outputMaximum)) {
                    throw GlimSpoolCorruptException("spool-reservation")
                }
                val state = GlimSpoolState.from(it.readUnsignedByte())
                val acknowledged = it.readInt()
                val produced = it.readLong()
                val finalDigestLength = it.readUnsignedByte()
                // Only 0 (no digest) or 32 bytes is accepted for the final digest length.
                val final = when (finalDigestLength) {
                    0 -> null
                    32 -> ByteArray(32).also { digest -> it.readFully(digest) }
                    else -> throw GlimSpoolCorruptException("spool-final-digest")
                }
                val count = it.readInt()
                require(count in 0..MAX_RECORDS) { throw GlimSpoolCorruptException("spool-record-count") }
                val records = ArrayList<GlimSpoolRecord>(count)
                var expectedOffset = 0L
                repeat(count) { expectedIndex ->
                    val index = it.readInt()
                    val kind = when (it.readUnsignedByte()) {
                        1 -> GlimMediaSegmentKind.INIT
                        2 -> GlimMediaSegmentKind.MEDIA
                        else -> throw GlimSpoolCorruptException("spool-record-kind")
                    }
                    val clear = it.readLong()
                    val sha = ByteArray(32).also { digest -> it.readFully(digest) }
                    val file = it.readUTF()
                    val offset = it.readLong()
                    val sealed = it.readLong()
                    require(
                        index == expectedIndex &&
                            clear in 1L..1_048_560L &&
                            file == DATA_NAME &&
                            offset >= 0L &&
                            sealed > 0L &&
                            offset == expectedOffset,
                    ) { throw GlimSpoolCorruptException("spool-record") }
                    expectedOffset += sealed
                    records += GlimSpoolRecord(index, kind, clear, sha, file, offset, sealed)
                }
                // Rejects trailing bytes, a produced total that differs from the sum of clear
                // sizes, and an acknowledgement outside -1 through count minus 1.
                require(
                    it.available() == 0 &&
                        produced == records.sumOf { record -> record.clearBytes } &&
                        acknowledged in -1 until count,
                ) { throw GlimSpoolCorruptException("spool-journal") }
                Journal(sessionId, sourceBytes, outputMaximum, reserved, state, acknowledged, produced, final, records)
                }
            } catch (exception: GlimSpoolCorruptException) {
                throw exception
            } catch (exception: Exception) {
                throw GlimSpoolCorruptException("spool-journal", exception)
            }
        }

        // The journal and segment labels use different prefixes and both include the session id.
        private fun journalLabel(sessionId: String): ByteArray =
            "glim-segmented-journal-v1/$sessionId".toByteArray(Charsets.UTF_8)

        private fun segmentLabel(sessionId: String, fileName: String): ByteArray =
            "glim-segmented-record-v1/$sessionId/$fileName".toByteArray(Charsets.UTF_8)

        // Reads the whole file into an array of its length at the time of the check; early end of
        // stream means it shrank (spool-file-short), and a byte after the end means it grew
        // (spool-file-long).
        private fun readBounded(file: File, maximum: Long): ByteArray {
            val length = file.length()
            require(
                file.isFile &&
                    length in 1..maximum &&
                    length <= Int.MAX_VALUE,
            ) { throw GlimSpoolCorruptException("spool-file-size") }
            val output = ByteArray(length.toInt())
            file.inputStream().use {
                var offset = 0
                while (offset < output.size) {
                    val read = it.read(output, offset, output.size - offset)
                    require(read >= 0) { throw GlimSpoolCorruptException("spool-file-short") }
                    offset += read
                }
                require(it.read() == -1) { throw GlimSpoolCorruptException("spool-file-long") }
            }
            return output
        }
    }
}
