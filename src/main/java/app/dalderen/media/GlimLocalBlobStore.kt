/*
 * Keeps string values on disk in one of three fixed namespace directories under a root, with one
 * file per key named by the SHA-256 of the key. Every public call goes through transaction, which
 * takes a process-wide monitor and an exclusive lock on the namespace's .lock file. It then clears
 * leftover temporary files once per directory and runs read, write or scanKeys. A write goes to a
 * fsynced temporary file that is checked, atomically moved over the record, and checked again.
 * Outside the stage namespace, removal writes an empty marker record instead of deleting, so
 * importValue will not bring a removed key back.
 */
package app.dalderen.media

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.UUID

/**
 * The constructor hooks default to owner-only POSIX permissions (rwx------ for directories,
 * rw------- for files) and to flushing a directory's entries by forcing a read channel opened on
 * it. Both hooks can be replaced when the store is constructed.
 */
class GlimLocalBlobStore(
    private val root: File,
    private val privatePermissions: (File, Boolean) ->
    Unit = { target, directory ->
        val permissions =
            if (directory)
                "rwx------"
            else
                "rw-------"
        Files.setPosixFilePermissions(
            target.toPath(),
            PosixFilePermissions.fromString(permissions)
        )
    },
    private val syncDirectory: (File) -> Unit = { directory ->
        FileChannel.open(
            directory.toPath(),
            StandardOpenOption.READ
        ).use { channel -> channel.force(true) }
    }
) {
    // Parsed fixed part of a record file. bytes is the stored value length and digest is the
    // SHA-256 of the value bytes; header has already checked both against the file length.
    data class Header(
        val key: String,
        val removed: Boolean,
        val bytes: Int,
        val digest: ByteArray
    )

    // Result of read. removed true marks a removal marker, and value is then null; value is also
    // null when read is told not to load it.
    data class Record(
        val removed: Boolean,
        val value: String?
    )

    // lock and cleanedDirectories live in the companion, so every instance in the process shares
    // one monitor and one record of which directory paths have had their temporary files cleared.
    companion object {
        private val magic = "GLIMBLB1".toByteArray(
            Charsets.US_ASCII
        )
        private val hexDigits = "0123456789abcdef"
        /**
         * 8 magic bytes + 1 flag byte + 4-byte key length + 8-byte value length + 32-byte digest =
         * 53.
         */
        private const val HEADER_BYTES = 53

        /**
         * 128 MiB, or 134,217,728. It bounds a value's UTF-16 length, its UTF-8 byte length and
         * the stored payload length.
         */
        const val MAX_RECORD_BYTES = 128 * 1024 * 1024
        const val MAX_KEY_BYTES = 4096
        private val lock = Any()
        /**
         * Keyed by path string and only touched inside synchronized(lock), so cleanup runs at most
         * once per directory path for the life of the process.
         */
        private val cleanedDirectories = mutableSetOf<String>()

        private val namespaces = setOf(
            "attachment",
            "voice",
            "stage"
        )
        /**
         * Matches exactly the names path produces: 64 lowercase hex digits of the key digest plus
         * .blob.
         */
        private val recordName =
            Regex("[a-f0-9]{64}[.]blob")
        /**
         * Matches the temporary names built in write: a dot, the target record name, and a
         * 36-character UUID.
         */
        private val temporaryName =
            Regex("[.][a-f0-9]{64}[.]blob[.]atom-[a-fA-F0-9-]{36}[.]tmp")

        private fun digest(
            bytes: ByteArray
        ): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Encodes each byte as two lowercase hex digits, high nibble first. For 0xAB the value is
         * 171; 171 ushr 4 = 10 gives 'a', and 171 and 15 = 11 gives 'b'.
         */
        private fun hex(bytes: ByteArray): String {
            val chars = CharArray(bytes.size * 2)
            for (index in bytes.indices) {
                val value = bytes[index].toInt() and 0xff
                chars[index * 2] = hexDigits[value ushr 4]
                chars[index * 2 + 1] = hexDigits[value and 0x0f]
            }
            return String(chars)
        }
    }

    fun setVerified(
        namespace: String,
        key: String,
        value: String,
        ticket: String
    ): Map<String, Any> {
        // Accepts only write- followed by 1 to 16 digits with no leading zero, such as write-42.
        // write-0 and write-042 are rejected before anything is stored.
        require(
            ticket.length <= 32 &&
                Regex("write-[1-9][0-9]{0,15}").matches(
                    ticket
                )
        ) { "LOCAL_BLOB_INVALID_INPUT" }
        set(namespace, key, value)
        // utf16Length is String.length, so an emoji counts as 2 even though it takes 4 UTF-8
        // bytes.
        return mapOf(
            "v" to 1,
            "namespace" to namespace,
            "key" to key,
            "ticket" to ticket,
            "utf16Length" to value.length
        )
    }

    fun importValue(
        namespace: String,
        key: String,
        value: String
    ): Map<String, String> {
        require(namespace != "stage") {
            "LOCAL_BLOB_STAGE_IMPORT_FORBIDDEN"
        }
        // Key and value are validated before transaction, so bad input fails without creating any
        // directory or lock file.
        textBytes(key, MAX_KEY_BYTES)
        val bytes = valueBytes(value)
        return transaction(namespace, true,
            emptyMap()
        ) { directory ->
            val current =
                read(path(directory, key), key)
            // Any existing record wins, including a removal marker, so an import never overwrites
            // or resurrects a key. The directory is still flushed before the existing state is
            // returned.
            if (current != null) {
                syncDirectory(directory)
                if (current.removed) {
                    mapOf("kind" to "removed")
                } else {
                    mapOf(
                        "kind" to "value",
                        "value" to current.value!!
                    )
                }
            } else {
                write(directory, key, bytes)
                mapOf("kind" to "value", "value" to value)
            }
        }
    }

    fun set(
        namespace: String,
        key: String,
        value: String
    ) {
        textBytes(key, MAX_KEY_BYTES)
        val bytes = valueBytes(value)
        // Unconditionally replaces any current value or removal marker. write first validates the
        // existing file, though, and fails if it is corrupt.
        transaction(namespace, true, Unit) { directory ->
            write(directory, key, bytes)
        }
    }

    fun getOrSetVerified(
        namespace: String,
        key: String,
        value: String,
        ticket: String
    ): Map<String, Any> {
        // Same ticket shape as setVerified but with the elect- prefix, for example elect-7.
        require(
            ticket.length <= 32 &&
                Regex("elect-[1-9][0-9]{0,15}").matches(
                    ticket
                )
        ) { "LOCAL_BLOB_INVALID_INPUT" }
        val resolved = getOrSet(
            namespace,
            key,
            value
        )
        // kind is decided by comparing content, so an existing value equal to the input is
        // reported as input. utf16Length is that of the returned value.
        return mapOf(
            "v" to 1,
            "namespace" to namespace,
            "key" to key,
            "ticket" to ticket,
            "utf16Length" to resolved.length
        ) + if (resolved == value) {
            mapOf("kind" to "input")
        } else {
            mapOf(
                "kind" to "existing",
                "value" to resolved
            )
        }
    }

    fun getOrSet(
        namespace: String,
        key: String,
        value: String
    ): String {
        textBytes(key, MAX_KEY_BYTES)
        val bytes = valueBytes(value)
        return transaction(namespace, true,
            ""
        ) { directory ->
            val current =
                read(path(directory, key), key)
            // Unlike importValue, this overwrites a removal marker with the new value; only a live
            // record is kept.
            val selected =
                if (current != null && !current.removed) {
                    syncDirectory(directory)
                    current.value!!
            } else {
                write(directory, key, bytes)
                value
            }
            selected
        }
    }

    fun get(
        namespace: String,
        key: String
    ): String? {
        textBytes(key, MAX_KEY_BYTES)
        // With create false, an absent root or namespace directory yields null without creating
        // anything. A removal marker also reads as null.
        return transaction(namespace, false,
            null
        ) { directory ->
            read(path(directory, key), key)?.value
        }
    }

    fun remove(
        namespace: String,
        key: String
    ) {
        textBytes(key, MAX_KEY_BYTES)
        transaction(namespace, true, Unit) { directory ->
            // Staged records are deleted outright instead of leaving a removal marker.
            if (namespace == "stage") {
                val file = path(directory, key)
                // read validates the file first, so a symbolic link, wrong key or corrupt record
                // throws instead of being deleted. A missing file passes without any delete.
                check(read(file, key) == null || file.delete()) { "LOCAL_BLOB_STAGE_REMOVE" }
                syncDirectory(directory)
            } else {
                // Other namespaces keep a removal marker with an empty payload. get and keys treat
                // it as absent, and importValue treats it as final.
                write(directory, key, null)
            }
        }
    }

    fun keys(
        namespace: String,
        prefix: String
    ): List<String> {
        // allowEmpty lets an empty prefix list every live key.
        textBytes(prefix, MAX_KEY_BYTES, true)
        return transaction(namespace, false,
            emptyList()
        ) { directory ->
            scanKeys(directory, prefix)
        }
    }

    fun removePrefix(
        namespace: String,
        prefix: String
    ) {
        textBytes(prefix, MAX_KEY_BYTES, true)
        // create false makes removal under a missing namespace a no-op. Otherwise root and its
        // parent are flushed before any change.
        transaction(namespace, false, Unit) { directory ->
            syncDirectory(root.parentFile!!)
            syncDirectory(root)
            // The key list is built completely before anything is changed, so the loop never
            // iterates a directory it is modifying.
            for (key in scanKeys(directory, prefix)) {
                if (namespace == "stage") {
                    val file = path(directory, key)
                    // Called only to validate the record before deletion; the result is discarded.
                    read(file, key)
                    check(file.delete()) { "LOCAL_BLOB_STAGE_REMOVE" }
                } else {
                    write(directory, key, null)
                }
            }
            // Marker writes flush the directory themselves. Stage deletions are flushed once at
            // the end, even when no key matched.
            if (namespace == "stage") {
                syncDirectory(directory)
            }
        }
    }

    // Resolves root/namespace and refuses symbolic links at each level; a missing level returns
    // null when create is false. Newly created directories get private permissions and their
    // parent is flushed. With create true, both root's parent and root are flushed again on every
    // call.
    private fun directory(
        namespace: String,
        create: Boolean
    ): File? {
        require(namespace in namespaces) { "LOCAL_BLOB_INVALID_NAMESPACE" }
        check(!Files.isSymbolicLink(root.toPath())) { "LOCAL_BLOB_INVALID_DIRECTORY" }
        if (!root.exists()) {
            if (!create) return null
            // A failed mkdir is tolerated if the directory exists anyway, for example when another
            // process created it meanwhile.
            check(root.mkdir() || root.isDirectory) { "LOCAL_BLOB_DIRECTORY_CREATE" }
            privatePermissions(root, true)
            syncDirectory(root.parentFile!!)
        }
        checkedDirectory(root)
        val namespaceDirectory = File(root, namespace)
        check(!Files.isSymbolicLink(namespaceDirectory.toPath())) {
            "LOCAL_BLOB_INVALID_DIRECTORY"
        }
        if (!namespaceDirectory.exists()) {
            if (!create) return null
            check(namespaceDirectory.mkdir() || namespaceDirectory.isDirectory) {
                "LOCAL_BLOB_DIRECTORY_CREATE"
            }
            privatePermissions(namespaceDirectory, true)
            syncDirectory(root)
        }
        checkedDirectory(namespaceDirectory)
        if (create) {
            syncDirectory(root.parentFile!!)
            syncDirectory(root)
        }
        return namespaceDirectory
    }

    private fun checkedDirectory(file: File) {
        check(!Files.isSymbolicLink(file.toPath()) && file.isDirectory) {
            "LOCAL_BLOB_INVALID_DIRECTORY"
        }
    }

    // For example, key "a" maps to the hex SHA-256 of its single UTF-8 byte plus .blob. textBytes
    // rejects keys that would not round-trip.
    private fun path(directory: File, key: String): File =
        File(directory, "${hex(digest(textBytes(key, MAX_KEY_BYTES)))}.blob")

    // Deletes temporary files left by writes that never finished. It runs while the .lock file
    // lock is held, so no write through this store can be in progress. Anything matching the
    // pattern that is not a regular file aborts the transaction.
    private fun cleanupTemps(
        directory: File
    ) {
        if (directory.path in cleanedDirectories) return
        val files = directory.listFiles()
            ?: throw IOException("LOCAL_BLOB_DIRECTORY_READ")
        var removedAny = false
        for (file in files) {
            if (temporaryName.matches(file.name)) {
                check(!Files.isSymbolicLink(file.toPath()) && file.isFile) {
                    "LOCAL_BLOB_INVALID_FILE"
                }
                check(file.delete()) { "LOCAL_BLOB_TEMP_CLEANUP" }
                removedAny = true
            }
        }
        // Flushes only when something was deleted. The path is marked done only after success, so
        // a failure retries on the next transaction.
        if (removedAny) syncDirectory(directory)
        cleanedDirectories.add(directory.path)
    }

    // The monitor serializes threads in this process, because FileChannel locks are held on behalf
    // of the whole JVM; the file lock serializes other processes using the same directory. When
    // the directory is absent and create is false, missing is returned without taking the file
    // lock.
    private fun <T> transaction(
        namespace: String,
        create: Boolean,
        missing: T,
        action: (File) -> T
    ): T {
        synchronized(lock) {
            val directory = directory(namespace, create)
                ?: return missing
            val lockFile = File(directory, ".lock")
            FileChannel.open(
                lockFile.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS
            ).use { channel ->
                privatePermissions(lockFile, false)
                // The return inside these inline use blocks still releases the lock and closes the
                // channel, whether action completes or throws.
                channel.lock().use {
                    cleanupTemps(directory)
                    return action(directory)
                }
            }
        }
    }

    // Checks the UTF-16 length first as a cheap bound, then the UTF-8 size; NUL is rejected. The
    // round trip rejects unpaired surrogates, which encode lossily. A key of 4,096 'é' characters
    // passes the first check but is 8,192 bytes and fails the second.
    private fun textBytes(
        value: String,
        maximum: Int,
        allowEmpty: Boolean = false
    ): ByteArray {
        require(
            (allowEmpty || value.isNotEmpty()) &&
                value.length <= maximum &&
                '\u0000' !in value
        ) { "LOCAL_BLOB_INVALID_INPUT" }
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(
            bytes.size <= maximum &&
                String(bytes, Charsets.UTF_8) == value
        ) { "LOCAL_BLOB_INVALID_INPUT" }
        return bytes
    }

    // Unlike keys, values may be empty and may contain NUL.
    private fun valueBytes(value: String): ByteArray {
        require(value.length <= MAX_RECORD_BYTES) {
            "LOCAL_BLOB_RECORD_TOO_LARGE"
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(
            bytes.size <= MAX_RECORD_BYTES &&
                String(bytes, Charsets.UTF_8) == value
        ) { "LOCAL_BLOB_INVALID_VALUE" }
        return bytes
    }

    private fun read(
        file: File,
        expectedKey: String,
        loadValue: Boolean = true
    ): Record? {
        // exists follows links, so a dangling symbolic link reports missing. The extra check keeps
        // that case from reading as an absent record.
        if (!file.exists()) {
            check(!Files.isSymbolicLink(file.toPath())) { "LOCAL_BLOB_INVALID_FILE" }
            return null
        }
        check(!Files.isSymbolicLink(file.toPath()) && file.isFile) {
            "LOCAL_BLOB_INVALID_FILE"
        }
        try {
            DataInputStream(FileInputStream(file)).use { input ->
                val header = header(input, file)
                // Rejects a file whose stored key differs from the requested key.
                check(header.key == expectedKey) {
                    "LOCAL_BLOB_WRONG_KEY"
                }
                // With loadValue false, only the header is checked; the payload is neither read
                // nor hashed.
                if (!loadValue) return Record(
                    header.removed,
                    null
                )
                val value = ByteArray(header.bytes)
                input.readFully(value)
                // The payload must end the file and match the stored SHA-256 before anything is
                // returned.
                check(
                    input.read() == -1 &&
                        digest(value).contentEquals(header.digest)
                ) { "LOCAL_BLOB_CORRUPT" }
                if (header.removed) return Record(true, null)
                val decoded = value.toString(Charsets.UTF_8)
                // Re-encoding must give back the same bytes, so malformed UTF-8 is reported as
                // corruption instead of being replaced silently.
                check(decoded.toByteArray(Charsets.UTF_8).contentEquals(value)) {
                    "LOCAL_BLOB_CORRUPT"
                }
                return Record(false, decoded)
            }
        } catch (e: EOFException) {
            // A truncated record counts as corruption.
            throw IOException("LOCAL_BLOB_CORRUPT", e)
        }
    }

    // Parses only headers, so payload digests are not checked here. Any misnamed, linked or
    // malformed record file aborts the whole listing. The file name must equal the hash of the
    // stored key, which ties each file to its key.
    private fun scanKeys(
        directory: File,
        prefix: String
    ): List<String> {
        val files = directory.listFiles()
            ?: throw IOException("LOCAL_BLOB_DIRECTORY_READ")
        return files
            .filter { recordName.matches(it.name) }
            .mapNotNull { file ->
                check(!Files.isSymbolicLink(file.toPath()) && file.isFile) {
                    "LOCAL_BLOB_INVALID_FILE"
                }
                DataInputStream(FileInputStream(file)).use { input ->
                    val header = header(input, file)
                    check(path(directory, header.key).name == file.name) {
                        "LOCAL_BLOB_WRONG_KEY"
                    }
                    header.key.takeIf {
                        !header.removed && it.startsWith(prefix)
                    }
                }
            }
            .sorted()
    }

    // Layout: magic, removed flag, key length, value length, SHA-256 of the value, key, value.
    private fun header(
        input: DataInputStream,
        file: File
    ): Header {
        val actualMagic = ByteArray(magic.size)
        input.readFully(actualMagic)
        check(actualMagic.contentEquals(magic)) { "LOCAL_BLOB_CORRUPT" }
        // The flag byte is 1 for a removal marker and 0 for a value. A marker must have a
        // zero-length payload.
        val version = input.readUnsignedByte()
        check(version in 0..1) { "LOCAL_BLOB_CORRUPT" }
        val keyBytes = input.readInt()
        val recordBytes = input.readLong()
        check(
            keyBytes in 1..MAX_KEY_BYTES &&
                recordBytes in 0..MAX_RECORD_BYTES &&
                (version == 0 || recordBytes == 0L)
        ) { "LOCAL_BLOB_CORRUPT" }
        val recordDigest = ByteArray(32)
        input.readFully(recordDigest)
        val keyBytesActual = ByteArray(keyBytes)
        input.readFully(keyBytesActual)
        val key = String(keyBytesActual, Charsets.UTF_8)
        // The file size must equal header plus key plus payload exactly, so one byte too many or
        // too few fails here. Key "a" with value "hi" needs 53 + 1 + 2 = 56 bytes.
        check(
            textBytes(key, MAX_KEY_BYTES).contentEquals(keyBytesActual) &&
                file.length() == HEADER_BYTES + keyBytes + recordBytes
        ) { "LOCAL_BLOB_CORRUPT" }
        // toInt is lossless because recordBytes is at most 128 MiB.
        return Header(key, version == 1, recordBytes.toInt(), recordDigest)
    }

    // Re-reads a written file and compares the header fields with what was meant to be written. It
    // then compares every payload byte, chunk by chunk through the caller's buffer, and requires
    // end of file afterwards.
    private fun verifyWrittenRecord(
        file: File,
        key: String,
        removed: Boolean,
        value: ByteArray,
        recordDigest: ByteArray,
        buffer: ByteArray
    ) {
        check(!Files.isSymbolicLink(file.toPath()) && file.isFile) {
            "LOCAL_BLOB_INVALID_FILE"
        }
        DataInputStream(FileInputStream(file)).use { input ->
            val stored = header(input, file)
            check(stored.key == key) { "LOCAL_BLOB_WRONG_KEY" }
            check(
                stored.removed == removed &&
                    stored.bytes == value.size &&
                    stored.digest.contentEquals(recordDigest)
            ) { "LOCAL_BLOB_VERIFY_FAILED" }
            // For an empty value the buffer has size 0 and the loop does not run.
            var offset = 0
            while (offset < value.size) {
                val count = minOf(
                    buffer.size,
                    value.size - offset
                )
                input.readFully(buffer, 0, count)
                for (index in 0 until count) {
                    check(buffer[index] == value[offset + index]) {
                        "LOCAL_BLOB_VERIFY_BYTES"
                    }
                }
                offset += count
            }
            check(input.read() == -1) { "LOCAL_BLOB_VERIFY_FAILED" }
        }
    }

    // Writes to a temporary file, verifies it, then atomically replaces the record.
    private fun write(
        directory: File,
        key: String,
        value: ByteArray?
    ) {
        val target = path(directory, key)
        // Validates any existing record first, including a dangling link. A write over a corrupt
        // or misplaced file therefore throws instead of replacing it.
        if (target.exists() || Files.isSymbolicLink(target.toPath())) {
            read(target, key)
        }
        val temporary = File(
            directory,
            ".${target.name}.atom-${UUID.randomUUID()}.tmp"
        )
        // createNewFile with a random UUID name refuses to reuse an existing file.
        check(temporary.createNewFile()) {
            "LOCAL_BLOB_TEMP_CREATE"
        }
        privatePermissions(temporary, false)
        var committed = false
        try {
            val keyBytes = textBytes(key, MAX_KEY_BYTES)
            val valueBytes = value ?: ByteArray(0)
            val valueDigest = digest(valueBytes)
            // The buffer is capped at 32 KiB and shared by both verifications.
            val verificationBuffer = ByteArray(minOf(valueBytes.size, 32_768))
            FileOutputStream(temporary).use { fileOutput ->
                val output = DataOutputStream(fileOutput)
                output.write(magic)
                // A removal marker sets the flag byte to 1 and stores an empty payload with the
                // digest of no bytes.
                output.writeByte(if (value == null) 1 else 0)
                output.writeInt(keyBytes.size)
                output.writeLong(valueBytes.size.toLong())
                output.write(valueDigest)
                output.write(keyBytes)
                output.write(valueBytes)
                output.flush()
                // fsync before the move, so the file's contents are on disk before it becomes the
                // record.
                fileOutput.fd.sync()
            }
            verifyWrittenRecord(
                temporary,
                key,
                value == null,
                valueBytes,
                valueDigest,
                verificationBuffer
            )
            // ATOMIC_MOVE replaces the record in one step, so readers see either the old record or
            // the new one.
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            // After the move the temporary name no longer exists, so the finally block must not
            // touch it. A failure in the later sync or check still throws, with the new record
            // already in place.
            committed = true
            syncDirectory(directory)
            verifyWrittenRecord(
                target,
                key,
                value == null,
                valueBytes,
                valueDigest,
                verificationBuffer
            )
        } finally {
            // On any failure before the move, the temporary file is removed. Files left by a crash
            // are cleared later by cleanupTemps.
            if (!committed && temporary.exists()) {
                temporary.delete()
            }
        }
    }
}
