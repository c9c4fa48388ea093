/*
 * Manages segmented media exports under a no-backup directory, and checks which local files may
 * serve as sources. Admission checks the caller's limits, builds a plan and reserves storage. It
 * then creates an encrypted spool and a cleartext assembly file, both keyed by one random session
 * id, and wires a sink that feeds each muxer segment to both before waking the export handle.
 * Later calls use the same session id to recover, reopen or discard what admission left on disk.
 */
package app.dalderen.media

import android.content.Context

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID

class GlimSegmentedMediaEngine(private val context: Context) {
    /**
     * Every session's spool files and its ".clear-<sessionId>.partial" assembly file live directly
     * in this directory, so the session id is the only thing separating sessions.
     */
    private val root = File(context.noBackupFilesDir, "glim-segmented-media-v1")
    /**
     * Lazy, so the cipher is only built when admission, recovery or completed-discard first needs
     * it; construction and plain discard never touch it.
     */
    private val cipher: GlimSegmentCipher by lazy { GlimAndroidSegmentSecurity.cipher() }

    /**
     * Runs on each construction; listFiles gives null when the directory does not exist yet, and
     * the safe calls then skip the cleanup.
     */
    init {
        // Only leftover cleartext assembly files are removed here; encrypted upload spools remain.
        root.listFiles()
            ?.filter { it.isFile && it.name.startsWith(".clear-") && it.name.endsWith(".partial") }
            ?.forEach { it.delete() }
    }

    fun open(rawUri: String, inputMaximumBytes: Long = GlimSegmentedMediaLimits.MAX_SOURCE_BYTES): GlimSegmentedSource =
        GlimSegmentedSourceOpener.open(context, rawUri, inputMaximumBytes)

    fun admit(
        rawUri: String,
        durationMs: Long,
        inputMaximumBytes: Long = GlimSegmentedMediaLimits.MAX_SOURCE_BYTES,
        outputMaximumBytes: Long = GlimSegmentedMediaLimits.DEFAULT_OUTPUT_BYTES,
        requestedVideoBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_VIDEO_BITRATE,
        requestedAudioBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_AUDIO_BITRATE,
    ): GlimSegmentedExportHandle {
        // Reject invalid caller limits before opening the source.
        require(8L * 1024 * 1024 <=
            outputMaximumBytes &&
            outputMaximumBytes <
            GlimSegmentedMediaLimits.DEFAULT_OUTPUT_BYTES + 1) { "output-limit" }
        // The opened source passes to the other overload, which closes it if admission fails.
        return admit(
            open(rawUri, inputMaximumBytes),
            durationMs,
            outputMaximumBytes,
            requestedVideoBitrate,
            requestedAudioBitrate,
        )
    }

    /**
     * Takes ownership of the source. On success the returned handle holds it together with the
     * spooler, assembly and reservation. On any Exception everything set up so far is released and
     * the failure is rethrown.
     */
    fun admit(
        source: GlimSegmentedSource,
        durationMs: Long,
        outputMaximumBytes: Long = GlimSegmentedMediaLimits.DEFAULT_OUTPUT_BYTES,
        requestedVideoBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_VIDEO_BITRATE,
        requestedAudioBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_AUDIO_BITRATE,
    ): GlimSegmentedExportHandle {
        // These start null so the catch block can tell how far setup got and undo only that much.
        var admissionSessionId: String? = null
        var assembly: GlimSenderAssembly? = null
        var reservations: Closeable? = null
        try {
            // Accepted range is 8 MiB to 100 MiB inclusive: 8388608 passes, 104857601 fails with
            // IllegalArgumentException.
            require(8L * 1024 * 1024 <=
                outputMaximumBytes &&
                outputMaximumBytes <
                GlimSegmentedMediaLimits.DEFAULT_OUTPUT_BYTES + 1) { "output-limit" }
            val plan = GlimSegmentedAdmissionPlan.create(
                sourceBytes = source.sizeBytes,
                durationMs = durationMs,
                wireMaximumBytes = outputMaximumBytes,
                requestedVideoBitrate = requestedVideoBitrate,
                requestedAudioBitrate = requestedAudioBitrate,
            )
            // A 32-character hex id without dashes, used in every file name for this session.
            val sessionId = UUID.randomUUID().toString().replace("-", "")
            val requiredSpoolBytes = GlimSegmentedMediaLimits.requiredSpoolBytes(outputMaximumBytes)
            // The reservation covers the spool budget plus one more output-sized copy for the
            // cleartext assembly. For 100 MiB output: 109051904 + 104857600 = 213909504 bytes.
            // addExact throws ArithmeticException on overflow, which the catch block handles like
            // any other failure.
            reservations = GlimSegmentedStorageReservations.acquire(
                root,
                sessionId,
                Math.addExact(requiredSpoolBytes, outputMaximumBytes),
            )
            val spool = GlimSegmentSpool.create(
                root,
                sessionId,
                source.sizeBytes,
                requiredSpoolBytes,
                cipher,
                GlimAndroidSegmentSecurity.directoryDurability,
                outputMaximumBytes,
            )
            // The spool exists from here on, so later failures must discard it.
            admissionSessionId = sessionId
            val backpressure = GlimSegmentBackpressure(outputMaximumBytes)
            val spooler = GlimSpoolingSegmentSink(spool, backpressure)
            // The name matches the ".clear-" prefix and ".partial" suffix that init deletes, so a
            // file left behind after a crash is removed on the next construction.
            val clearFile = File(root, ".clear-$sessionId.partial")
            val clearAssembly = GlimSenderAssembly(clearFile, outputMaximumBytes)
            assembly = clearAssembly
            // The sink below is created before the handle it notifies. A callback arriving before
            // the handle is assigned would throw UninitializedPropertyAccessException.
            lateinit var handle: GlimSegmentedExportHandle
            // Each segment goes first to the cleartext assembly, then to the encrypted spool, and
            // only then wakes the handle. On any failure the assembly is aborted and the error is
            // rethrown to the stream, while the spool is left for the handle or discard to deal
            // with.
            val lifecycleSink = object : GlimMediaSegmentSink {
                override fun onSegment(
                    kind: GlimMediaSegmentKind,
                    bytes: ByteArray,
                    sha256: ByteArray,
                ) {
                    try {
                        clearAssembly.append(kind, bytes, sha256)
                        spooler.onSegment(kind, bytes, sha256)
                        handle.signalFragment()
                    } catch (throwable: Throwable) {
                        clearAssembly.abort()
                        throw throwable
                    }
                }

                // producerCompleted runs before the final signal, so a waiter woken by that signal
                // already sees the producer as finished.
                override fun onComplete(totalBytes: Long, sha256: ByteArray) {
                    try {
                        clearAssembly.finish(totalBytes, sha256)
                        spooler.onComplete(totalBytes, sha256)
                        handle.producerCompleted()
                        handle.signalFragment()
                    } catch (throwable: Throwable) {
                        clearAssembly.abort()
                        throw throwable
                    }
                }

                // The finally block wakes the handle even when cancelling the spooler throws, so a
                // waiter is never left blocked.
                override fun onCancelled() {
                    clearAssembly.abort()
                    try {
                        spooler.onCancelled()
                    } finally {
                        handle.signalFragment()
                    }
                }
            }
            // Muxer output written to this stream comes back as segment callbacks on the sink
            // above.
            val stream = GlimFragmentedMp4OutputStream(lifecycleSink)
            val factory = GlimSegmentedMuxerFactory(stream, plan.fragments.fragmentDurationMs)
            // The muxer factory's create ignores its path argument, so this name only has to be
            // unique per session.
            val presentationPath =
                File(root, "$sessionId.ignore").path
            handle = GlimSegmentedExportHandle(
                sessionId,
                source,
                plan,
                factory,
                presentationPath,
                stream,
                spooler,
                clearAssembly,
                reservations,
            )
            return handle
        } catch (failure: Exception) {
            runCatching { assembly?.abort() }
            admissionSessionId?.let {
                runCatching {
                    GlimSegmentSpool.discard(root, it, GlimAndroidSegmentSecurity.directoryDurability)
                }
            }
            runCatching { source.close() }
            reservations?.let { runCatching { it.close() } }
            throw failure
        }
    }

    /**
     * Rebuilds the spool of an earlier session from disk, using the same cipher that wrote it.
     */
    fun recoverUpload(sessionId: String): GlimSegmentSpool =
        GlimSegmentSpool.recover(
            root,
            sessionId,
            cipher,
            GlimAndroidSegmentSecurity.directoryDurability,
        )

    /**
     * Removes both the spool and the cleartext assembly; deleteIfExists makes an absent assembly
     * file a no-op.
     */
    fun discard(sessionId: String) {
        GlimSegmentSpool.discard(root, sessionId, GlimAndroidSegmentSecurity.directoryDurability)
        Files.deleteIfExists(File(root, ".clear-$sessionId.partial").toPath())
    }

    fun discardCompleted(sessionId: String) {
        GlimSegmentSpool.discardCompleted(
            root,
            sessionId,
            cipher,
            GlimAndroidSegmentSecurity.directoryDurability,
        )
    }

    /**
     * Only a spool whose producer reached PRODUCER_DONE can be reopened; anything else throws
     * IOException.
     */
    fun reopenCompleted(sessionId: String): GlimMediaV2ClearSpoolHandle {
        val recovered = recoverUpload(sessionId)
        val producerDone = recovered.snapshot().state == GlimSpoolState.PRODUCER_DONE
        if (!producerDone) throw IOException("media-v2-resume-incomplete")
        return object : GlimMediaV2ClearSpoolHandle {
            override val sessionId: String = sessionId
            override fun snapshot(): GlimSpoolSnapshot = recovered.snapshot()
            override fun checkpointThrough(index: Int) = recovered.checkpointThrough(index)
            override fun acknowledgeThrough(index: Int) { recovered.acknowledgeThrough(index) }
            override fun readRecord(record: GlimSpoolRecord): ByteArray = recovered.read(record)
            // close does nothing, so closing this handle leaves the recovered spool untouched.
            override fun close() = Unit
        }
    }
}

/**
 * Accepts only readable files below the cache root, or below the system-share media inputs
 * directory in the expected layout, with no symbolic link among the path components.
 */
fun mediaV2AllowedLocalSource(raw: File, cacheRoot: File, noBackupRoot: File): Boolean {
    // Raw "." or ".." components are rejected before canonicalization, so "cache/../cache/x" fails
    // even though its canonical form lies inside the cache root.
    if (raw.toPath().any { it.toString() == "." || it.toString() == ".." }) return false
    val file = raw.canonicalFile
    if (!file.isFile || !file.canRead()) return false
    // Appending the separator makes the check a true directory prefix, so a sibling such as
    // "cache2/x" does not pass as lying below "cache".
    val cacheAllowed =
        file.path.startsWith(cacheRoot.canonicalFile.path + File.separator) &&
            mediaV2NoSymlinkDescendant(cacheRoot, raw)
    if (cacheAllowed) return true
    val systemRoot = File(noBackupRoot.canonicalFile, "glim-system-share/media-v2-inputs").canonicalFile
    // Canonicalizing can follow links out of the no-backup root, so the resolved system root must
    // still sit below it.
    if (!systemRoot.path.startsWith(noBackupRoot.canonicalFile.path + File.separator)) return false
    // Below the system root the relative path must be exactly 64 hex characters, a slash, 32 hex
    // characters, and "/source".
    return file.path.startsWith(systemRoot.path + File.separator) &&
        file.path.substringAfter(systemRoot.path + File.separator).matches(
            Regex("[a-f0-9]{64}/[a-f0-9]{32}/source"),
        ) &&
        mediaV2NoSymlinkDescendant(noBackupRoot, raw)
}

// True when raw lies below root and no path component below root is a symbolic link.
private fun mediaV2NoSymlinkDescendant(root: File, raw: File): Boolean {
    val absolute = raw.absoluteFile.path
    // Both the absolute and the canonical form of root are tried, because raw's absolute path may
    // start with either. The first form that is a prefix decides the result, and a null result
    // (neither form matched) compares unequal to true.
    return listOf(root.absoluteFile, root.canonicalFile).firstNotNullOfOrNull { exact ->
        if (!absolute.startsWith(exact.path + File.separator)) return@firstNotNullOfOrNull null
        var current = exact
        absolute.substringAfter(exact.path + File.separator)
            .split(File.separatorChar)
            .all { component ->
                current = File(current, component)
                // Paths are checked cumulatively from root downward, and isSymbolicLink does not
                // follow links, so a linked directory at any depth fails the whole check.
                !java.nio.file.Files.isSymbolicLink(current.toPath())
            }
    } == true
}
