/*
 * Turns a failed media-sharing operation (its operation name plus the thrown Throwable) into a
 * short diagnostic token built only from a fixed vocabulary of atoms. mediaV2ShareBridgeToken
 * tries the terminal path first and otherwise falls back to mediaV2ShareFailureToken. That
 * function maps the operation to a phase, walks the cause chain and classifies the failure by
 * upload token, ExportException error code, exception type or IOException message. For "next"
 * failures with export codes 1000 or 1001, mediaV2ShareUnexpectedToken adds the cause's class, its
 * stack-frame family and a known call site or a hashed stack fingerprint. Terminal tokens are
 * re-checked against regex allowlists, so a signature outside the known atoms collapses to
 * "other".
 */
package app.dalderen.accountcrypto

import android.media.MediaCodec
import android.system.ErrnoException
import android.system.OsConstants
import androidx.media3.transformer.ExportException
import app.dalderen.media.GlimMediaV2TerminalProducerFailure
import app.dalderen.media.mediaV2UploadFailureToken
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * Entry point that yields a terminal token when one applies, else a plain failure token; returns
 * null only when the operation name is not one of the known media operations.
 */
internal fun mediaV2ShareBridgeToken(
    operation: String,
    failure: Throwable,
): String? {
    // A terminal token exists only for "mediaV2NextDelivery" failing with
    // GlimMediaV2TerminalProducerFailure, so every other case falls through.
    mediaV2ShareTerminalToken(operation, failure)?.let { return it }
    val bridged =
        if (failure is GlimMediaV2TerminalProducerFailure) {
            // The wrapper is replaced by its cause so the classification describes the underlying
            // error; a wrapper without a cause is classified as itself.
            failure.cause ?: failure
        } else {
            failure
        }
    return mediaV2ShareFailureToken(operation, bridged)
}

/**
 * Builds "GLIM_SHARE_UPLOAD_V1:<class>" for the upload phase and
 * "GLIM_SHARE_MEDIA_V2_V1:<phase>:<class>" for the other phases, unless the "next" phase yields
 * the more detailed V3 token first.
 */
internal fun mediaV2ShareFailureToken(
    operation: String,
    failure: Throwable,
): String? {
    // Several operations share a phase: both sender-key operations map to "key", and resume maps
    // to "delivery". An unrecognised operation returns null here, before any chain walk.
    val phase =
        when (operation) {
            "mediaV2CreateSource" -> "source"
            "mediaV2CreateDelivery" -> "delivery"
            "mediaV2StartEncoding" -> "start"
            "mediaV2NextDelivery" -> "next"
            "mediaV2AcknowledgeDelivery" -> "ack"
            "mediaV2CommitSource" -> "commit"
            "mediaV2UploadBatch" -> "upload"
            "mediaV2InstallSenderKey" -> "key"
            "mediaV2ReopenSenderKey" -> "key"
            "mediaV2ResumeProducer" -> "delivery"
            else -> return null
        }
    // Walk the cause chain, stopping after eight links or at a repeated cause.
    val causalChain = ArrayList<Throwable>(8)
    var current: Throwable? = failure
    // Links deeper than eight are never inspected, so an error buried further down the chain does
    // not affect the class.
    while (current != null && causalChain.size < 8) {
        val link = current
        // Identity comparison, not equals, detects the cycle; a chain a -> b -> a stops after two
        // entries instead of looping.
        if (causalChain.any { it === link }) {
            break
        }
        causalChain.add(link)
        current = link.cause
    }
    // Takes the first link whose upload token is something other than "local"; if every link gives
    // "local" or null, the result is "local".
    if (phase == "upload") {
        val uploadClass =
            causalChain.firstNotNullOfOrNull { candidate ->
                mediaV2UploadFailureToken(candidate).takeUnless { it == "local" }
            } ?: "local"
        return "GLIM_SHARE_UPLOAD_V1:$uploadClass"
    }
    // Only the outermost ExportException in the chain is used for the export code and the
    // unexpected-token split.
    val exportFailures = causalChain.filterIsInstance<ExportException>()
    val producerFailure = exportFailures.firstOrNull()
    // Only the "next" phase tries the detailed token, and that token is non-null only for error
    // codes 1000 and 1001, so other codes fall through to "export-<code>".
    if (producerFailure != null && phase == "next") {
        // The cause passed on is the link right after the ExportException: for [IOException,
        // ExportException, CodecException] the depth is 1 and the cause is the CodecException. If
        // the ExportException is the last link, the cause is null.
        val failureDepth =
            causalChain.indexOfFirst { candidate -> candidate === producerFailure }
        mediaV2ShareUnexpectedToken(
            operation = phase,
            code = producerFailure.errorCode,
            cause = causalChain.drop(failureDepth + 1).firstOrNull(),
        )?.let { return it }
    }
    // Allowlist of export error codes that may appear verbatim; for example 2001 gives
    // "export-2001", while any code outside the set gives plain "export".
    val trustedProducerErrorCodes =
        setOf(1000, 1001, 2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 3001, 3002, 3003, 4001, 4002, 4003, 5001, 6001, 7001, 7002, 7003)
    // Without an ExportException, the first chain link matching a known type wins, so an outer
    // link beats an inner one. Only if none match is the outermost failure's exact IOException
    // message compared with the fixed message list. After that, the outermost failure's type
    // decides between io, input, state and other.
    val localClass =
        if (producerFailure == null) {
            causalChain.firstNotNullOfOrNull { candidate ->
                when (candidate) {
                    is FileNotFoundException -> "file"
                    is SocketTimeoutException -> "timeout"
                    is CancellationException -> "cancelled"
                    is GeneralSecurityException -> "crypto"
                    is SecurityException -> "access"
                    is OutOfMemoryError -> "memory"
                    is ErrnoException ->
                        when (candidate.errno) {
                            // A full disk (ENOSPC) is reported as storage, separately from generic
                            // errno failures, which become "io".
                            OsConstants.ENOSPC -> "storage"
                            // Both permission errnos share the "access" class with
                            // SecurityException.
                            OsConstants.EACCES,
                            OsConstants.EPERM,
                            -> "access"
                            else -> "io"
                        }
                    else -> null
                }
            } ?: when ((failure as? IOException)?.message) {
                "media-v2-authentication",
                "media-v2-crypto-root",
                "media-v2-key",
                -> "crypto"
                "media-v2-cancelled",
                "media-v2-closed",
                -> "cancelled"
                "media-v2-timeout",
                -> "timeout"
                "media-v2-output",
                "media-v2-durability",
                -> "storage"
                "media-v2-output-budget",
                "media-v2-wire-limit",
                -> "budget"
                "media-v2-encode",
                -> "encode"
                "media-v2-frame",
                "media-v2-segment",
                -> "segment"
                "media-v2-policy",
                "media-v2-bitrate",
                -> "policy"
                "media-v2-file",
                -> "file"
                "media-v2-codec",
                -> "codec"
                "media-v2-source",
                "media-v2-source-seekable",
                -> "source"
                else ->
                    if (failure is IOException) "io"
                    else when (failure) {
                        is IllegalArgumentException -> "input"
                        is IllegalStateException -> "state"
                        else -> "other"
                    }
            }
        } else {
            // Only reached when an ExportException was found and no detailed token was returned.
            producerFailure.errorCode
                .takeIf { it in trustedProducerErrorCodes }
                ?.let { "export-$it" } ?: "export"
        }
    // Example: a delivery failure whose chain holds a SocketTimeoutException gives
    // "GLIM_SHARE_MEDIA_V2_V1:delivery:timeout".
    return "GLIM_SHARE_MEDIA_V2_V1:$phase:$localClass"
}

/**
 * Returns null unless the operation is "next" and the code is 1000 or 1001; otherwise the token
 * joins five atoms: code, cause class, frame family and site.
 */
internal fun mediaV2ShareUnexpectedToken(
    operation: String,
    code: Int,
    cause: Throwable?,
): String? {
    if (
        operation != "next" ||
        code !in setOf(1000, 1001)
    ) {
        return null
    }
    // Subtypes must come before their supertypes. MediaCodec.CodecException is an
    // IllegalStateException, and FileNotFoundException falls under "io". A null cause matches no
    // branch and gives "other".
    val causeClass =
        when (cause) {
            is MediaCodec.CodecException -> "codec"
            is SecurityException -> "security"
            is IllegalArgumentException -> "argument"
            is IllegalStateException -> "state"
            is NullPointerException -> "null"
            is IndexOutOfBoundsException -> "bounds"
            is ClassCastException -> "cast"
            is UnsupportedOperationException -> "unsupported"
            is IOException -> "io"
            is RuntimeException -> "runtime"
            is Exception -> "checked"
            else -> "other"
        }
    // Component family of the first recognised frame among the top 32.
    val frameFamily =
        cause
            ?.stackTrace
            ?.asSequence()
            ?.take(32)
            ?.mapNotNull { frame ->
                val className = frame.className
                // The specific media3 package prefixes are checked before the bare
                // "androidx.media3." prefix, which otherwise would swallow them; a frame matching
                // none is skipped.
                when {
                    className.startsWith("app.dalderen.media.") -> "glim"
                    className.startsWith("androidx.media3.transformer.") -> "transformer"
                    className.startsWith("androidx.media3.exoplayer.") -> "exoplayer"
                    className.startsWith("androidx.media3.effect.") -> "effect"
                    className.startsWith("androidx.media3.muxer.") -> "muxer"
                    className.startsWith("androidx.media3.extractor.") -> "extractor"
                    className.startsWith("androidx.media3.datasource.") -> "source"
                    className.startsWith("androidx.media3.common.") -> "common"
                    className.startsWith("androidx.media3.") -> "media3"
                    className.startsWith("android.media.") ||
                        className.startsWith("android.opengl.") -> "platform"
                    else -> null
                }
            }
            ?.firstOrNull() ?: "other"
    // Prefers the first named site among the top 32 frames. Otherwise it uses the hashed
    // fingerprints; "no-line" here is reached only when the cause is null, because the fingerprint
    // function returns "no-line" itself when no usable frames exist.
    val trustedSite =
        cause
            ?.stackTrace
            ?.asSequence()
            ?.take(32)
            ?.mapNotNull { frame ->
                mediaV2ShareUnexpectedSite(frame.className, frame.methodName)
            }
            ?.firstOrNull()
            ?: mediaV2ShareStackFingerprints(cause)
            ?: "no-line"
    // Example: "GLIM_SHARE_MEDIA_V2_V3:next:1001:state:transformer:muxer-sample" for an
    // IllegalStateException thrown in MuxerWrapper.writeSample.
    return "GLIM_SHARE_MEDIA_V2_V3:$operation:$code:$causeClass:$frameFamily:$trustedSite"
}

/**
 * Matches an exact class and method pair against a fixed table. Nested classes use the JVM "$"
 * binary name, as stack frames report them, and "<init>" stands for a constructor. Unknown pairs
 * return null.
 */
internal fun mediaV2ShareUnexpectedSite(
    owner: String,
    method: String,
): String? {
    return when (owner) {
        "androidx.media3.transformer.SequenceAssetLoader" ->
            when (method) {
                "addOnMediaItemChangedListener" -> "sequence-track"
                "onDurationUs" -> "sequence-duration"
                "onTrackAdded" -> "sequence-track"
                else -> null
            }
        "androidx.media3.transformer.ExoAssetLoaderVideoRenderer" ->
            if (method == "feedConsumerFromDecoder") "video-render" else null
        "androidx.media3.transformer.ExoAssetLoaderAudioRenderer" ->
            if (method == "feedConsumerFromDecoder") "audio-render" else null
        "androidx.media3.transformer.ExoPlayerAssetLoader" ->
            if (method == "start") "asset-loader" else null
        "androidx.media3.transformer.ExoPlayerAssetLoader\$PlayerListener" ->
            if (method == "onPlayerError") "asset-loader" else null
        "androidx.media3.transformer.DefaultAudioMixer\$SourceInfo",
        "androidx.media3.transformer.DefaultAudioMixer",
        ->
            when (method) {
                "configure",
                "discardTo",
                "mixTo",
                "setEndTimeUs",
                -> "audio-mixer"
                else -> null
            }
        "androidx.media3.transformer.AudioGraphInput",
        "androidx.media3.transformer.AudioGraph",
        ->
            when (method) {
                "<init>",
                "onMediaItemChanged",
                "registerInput",
                -> "audio-format"
                else -> null
            }
        "androidx.media3.transformer.MuxerWrapper" ->
            when (method) {
                "addTrackFormat",
                "getTrackFormat",
                -> "muxer-track"
                "endTrack",
                "writeSample",
                -> "muxer-sample"
                else -> null
            }
        "androidx.media3.transformer.TransformerInternal\$SequenceAssetLoaderListener" ->
            when (method) {
                "createEncodedSampleExporter",
                "shouldTranscode",
                -> "transcode-flags"
                "createDecodedSampleExporter",
                "onDurationUs",
                "onOutputFormat",
                "onTrackAdded",
                -> "transformer-core"
                else -> null
            }
        "androidx.media3.transformer.TransformerInternal" ->
            when (method) {
                "drainExportersInternal",
                "registerSampleExporterInternal",
                "startInternal",
                -> "transformer-core"
                else -> null
            }
        "androidx.media3.transformer.VideoSampleExporter" ->
            if (method == "<init>") "video-export" else null
        "androidx.media3.transformer.VideoSampleExporter\$EncoderWrapper" ->
            when (method) {
                "<init>",
                "getSurfaceInfo",
                -> "video-export"
                else -> null
            }
        "androidx.media3.transformer.VideoSampleExporter\$VideoGraphInput" ->
            when (method) {
                "getInputTypeForMimeType",
                "onMediaItemChanged",
                -> "video-export"
                else -> null
            }
        "androidx.media3.transformer.DefaultEncoderFactory" ->
            if (method == "createForVideoEncoding") {
                "encoder-format"
            } else {
                null
            }
        "androidx.media3.transformer.DefaultDecoderFactory" ->
            when (method) {
                "createForVideoDecoding",
                "createCodecForMediaFormat",
                -> "decoder-select"
                else -> null
            }
        "androidx.media3.transformer.DefaultCodec" ->
            when (method) {
                "convertToFormat",
                "getOutputBufferInfo",
                "getOutputFormat",
                "maybeDequeueOutputBuffer",
                -> "codec-output"
                else -> null
            }
        else -> null
    }
}

/**
 * Keeps frames that have a real line number and lie outside the Java, Android, Dalvik and Kotlin
 * runtime packages, then hashes the first three. With two such frames, the result ends in a
 * zero-padded third slot.
 */
private fun mediaV2ShareStackFingerprints(cause: Throwable?): String? {
    val stackTrace = cause?.stackTrace ?: return null
    val frames =
        stackTrace
            .filter { frame ->
                frame.lineNumber > 0 &&
                    listOf("java.", "javax.", "android.", "dalvik.", "sun.", "kotlin.")
                        .none { prefix -> frame.className.startsWith(prefix) }
            }
            .take(3)
    // Returning "no-line" rather than null stops the caller's fallback chain at this function.
    if (frames.isEmpty()) {
        return "no-line"
    }
    // Always three slots; missing frames are padded with zeros.
    return "fp-" + (0..2).joinToString("-") { index ->
        frames.getOrNull(index)?.let { frame -> mediaV2ShareStackFingerprint(frame) }
            ?: "0000000000000000"
    }
}

/**
 * Hashes "class#method:line" with SHA-256 and keeps the first 8 bytes as 16 lowercase hex
 * characters, so the same frame always gives the same fingerprint.
 */
internal fun mediaV2ShareStackFingerprint(frame: StackTraceElement): String {
    val digest =
        MessageDigest.getInstance("SHA-256")
            .digest("${frame.className}#${frame.methodName}:${frame.lineNumber}".toByteArray(Charsets.UTF_8))
    return buildString(16) {
        for (index in 0 until 8) {
            // Masking undoes the sign extension of Byte.toInt; byte -1 becomes 255 and is written
            // as "ff".
            val value = digest[index].toInt() and 0xff
            append("0123456789abcdef"[value ushr 4])
            append("0123456789abcdef"[value and 0xf])
        }
    }
}

/**
 * Runs only for "mediaV2NextDelivery" failing with GlimMediaV2TerminalProducerFailure, and
 * classifies the wrapper's cause, or the wrapper itself when the cause is null.
 */
internal fun mediaV2ShareTerminalToken(
    operation: String,
    failure: Throwable,
): String? {
    if (operation != "mediaV2NextDelivery") {
        return null
    }
    val producerFailure = failure as? GlimMediaV2TerminalProducerFailure ?: return null
    val diagnostic =
        mediaV2ShareFailureToken(
            operation = operation,
            failure = producerFailure.cause ?: producerFailure,
        ) ?: return null
    return mediaV2ShareTerminalTokenFromDiagnostic(diagnostic)
}

/**
 * Strips the "next" prefix of any of the three diagnostic versions and sorts the remainder into a
 * TERMINAL_V2 or TERMINAL_V1 token; a diagnostic from another phase gives "other".
 */
internal fun mediaV2ShareTerminalTokenFromDiagnostic(diagnostic: String): String {
    val signature =
        when {
            diagnostic.startsWith("GLIM_SHARE_MEDIA_V2_V1:next:") ->
                diagnostic.substringAfter("GLIM_SHARE_MEDIA_V2_V1:next:")
            diagnostic.startsWith("GLIM_SHARE_MEDIA_V2_V3:next:") ->
                diagnostic.substringAfter("GLIM_SHARE_MEDIA_V2_V3:next:")
            diagnostic.startsWith("GLIM_SHARE_MEDIA_V2_V2:next:") ->
                diagnostic.substringAfter("GLIM_SHARE_MEDIA_V2_V2:next:")
            else -> "other"
        }
    // Pattern.matches must match the whole signature. A four-atom signature such as
    // "1001:state:transformer:muxer-sample", or one ending in three 16-hex fingerprints, is taken
    // as TERMINAL_V2.
    val v2Atoms = "(?:1000|1001):(?:codec|security|argument|state|null|bounds|cast|unsupported|io|runtime|checked|other):(?:glim|transformer|exoplayer|effect|muxer|extractor|source|common|media3|platform|other):(?:codec-output|video-render|audio-render|audio-format|audio-mixer|video-export|encoder-format|decoder-select|muxer-track|muxer-sample|sequence-duration|sequence-track|transcode-flags|transformer-core|asset-loader|fp-[0-9a-f]{16}(?:-[0-9a-f]{16}){2}|no-line|other)"
    if (Pattern.matches(v2Atoms, signature)) {
        return "GLIM_SHARE_MEDIA_V2_TERMINAL_V2:next:$signature"
    }
    // Accepts a three-atom code:class:family signature, an allowlisted export code, bare "export"
    // or a single local class; anything else, including an unknown export code, is reported as
    // "other".
    val v1Atoms = "(?:1000|1001):(?:codec|security|argument|state|null|bounds|cast|unsupported|io|runtime|checked|other):(?:glim|transformer|exoplayer|effect|muxer|extractor|source|common|media3|platform|other)|export-(?:1000|1001|200[0-8]|300[1-3]|400[1-3]|5001|6001|700[1-3])|export|storage|access|io|file|timeout|crypto|memory|policy|budget|source|encode|segment|codec|input|state|cancelled|other"
    return "GLIM_SHARE_MEDIA_V2_TERMINAL_V1:next:" +
        if (Pattern.matches(v1Atoms, signature)) signature else "other"
}
