/*
 * Verifies a signed update manifest and turns it into a SigningUpdatePlan. The checks run in this
 * order: envelope size, a pinned signer certificate with at least a 4096-bit RSA key, an exact
 * envelope schema, strict base64 for the payload and signature, and a SHA256withRSA signature over
 * the raw payload bytes. Only then is the payload parsed, held to exact keys and fixed identity
 * values, built into artifacts and checked by SigningUpdateRules.plan against now. Rejections
 * carry codes such as MANIFEST_SCHEMA or MANIFEST_SIGNATURE.
 */
package app.dalderen.androidruntime

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import org.json.JSONObject

object SigningUpdateManifest {
    fun verify(
        envelope: ByteArray,
        certificate: X509Certificate,
        now: Long,
    ): SigningUpdatePlan {
        // An empty envelope is rejected, as is one of 32769 bytes or more.
        updateRequire(envelope.size in 1..32768, "MANIFEST_SIZE")
        val publicKey = certificate.publicKey
        // The signer is pinned by the SHA-256 of the certificate's DER encoding, as lowercase hex.
        val trustedDigest = signingDigest(certificate.encoded)
        // A matching digest alone is not enough: a certificate with the right digest but an EC key
        // or a 2048-bit RSA key still fails.
        val trustedCertificate =
            trustedDigest == "50d9b0096ed82751e910d1a4e2dc6731946aac6844174e0bcd3565cb3ef70851" &&
                publicKey is RSAPublicKey &&
                publicKey.modulus.bitLength() >= 4096
        updateRequire(trustedCertificate, "UNTRUSTED_SIGNER")

        val envelopeJson = json(envelope)
        keys(envelopeJson, setOf("format", "payload", "signature"))
        updateRequire(number(envelopeJson, "format") == 1L, "MANIFEST_SCHEMA")
        // The signature is checked over these decoded bytes before they are ever parsed as JSON.
        val payload = decode(text(envelopeJson, "payload"))
        val signature = decode(text(envelopeJson, "signature"))
        // Any exception from the signature engine, such as one caused by malformed signature
        // bytes, counts as not verified.
        val verified =
            try {
                val verifier = Signature.getInstance("SHA256withRSA")
                verifier.initVerify(certificate.publicKey)
                verifier.update(payload)
                verifier.verify(signature)
            } catch (_: Exception) {
                false
            }
        updateRequire(verified, "MANIFEST_SIGNATURE")

        val payloadJson = json(payload)
        keys(payloadJson, setOf("format", "migrationId", "applicationId", "minimumSdk", "issuedAt", "expiresAt", "transition", "final"))
        // The values must match exactly; for example, minimumSdk 29 fails even though it is higher
        // than 28.
        updateRequire(
            number(payloadJson, "format") == 1L &&
                text(payloadJson, "migrationId") == "glim-android-signing-v1" &&
                text(payloadJson, "applicationId") == "app.dalderen.messenger" &&
                number(payloadJson, "minimumSdk") == 28L,
            "MANIFEST_IDENTITY",
        )
        // getJSONObject throws for a missing or non-object value, which is mapped to
        // MANIFEST_SCHEMA, while SigningUpdateFailure codes from artifact pass through unchanged.
        val plan =
            try {
                SigningUpdatePlan(
                    number(payloadJson, "issuedAt"),
                    number(payloadJson, "expiresAt"),
                    artifact(payloadJson.getJSONObject("transition")),
                    artifact(payloadJson.getJSONObject("final")),
                )
            } catch (failure: SigningUpdateFailure) {
                throw failure
            } catch (_: Exception) {
                throw SigningUpdateFailure("MANIFEST_SCHEMA")
            }
        SigningUpdateRules.plan(plan, now)
        return plan
    }

    private fun json(bytes: ByteArray): JSONObject =
        boundedSigningJson(
            utf8(bytes),
            "MANIFEST_SCHEMA",
        )

    private fun decode(value: String): ByteArray {
        // Only the standard alphabet with at most two trailing '=' is accepted, so whitespace and
        // the URL-safe characters '-' and '_' are rejected before decoding.
        updateRequire(Regex("[A-Za-z0-9+/]*={0,2}").matches(value), "MANIFEST_BASE64")
        val decoded =
            try {
                Base64.decode(value, Base64.NO_WRAP)
            } catch (_: Exception) {
                throw SigningUpdateFailure("MANIFEST_BASE64")
            }
        // The re-encoding must reproduce the input exactly, so non-canonical forms fail: "QQ"
        // decodes to "A", but "A" encodes as "QQ==".
        updateRequire(Base64.encodeToString(decoded, Base64.NO_WRAP) == value, "MANIFEST_BASE64")
        return decoded
    }

    private fun utf8(bytes: ByteArray): String =
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being silently replaced.
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            throw SigningUpdateFailure("MANIFEST_UTF8")
        }

    private fun keys(
        value: JSONObject,
        expected: Set<String>,
    ) {
        // Key order does not matter, but one missing or one extra key fails the check.
        updateRequire(value.keys().asSequence().toSet() == expected, "MANIFEST_SCHEMA")
    }

    private fun text(
        value: JSONObject,
        key: String,
    ): String {
        val candidate = value.opt(key)
        // Numbers and null are rejected rather than converted to text.
        updateRequire(candidate is String, "MANIFEST_SCHEMA")
        return candidate as String
    }

    private fun number(
        value: JSONObject,
        key: String,
    ): Long {
        val candidate = value.opt(key)
        // Only whole numbers that parse as Int or Long are accepted, so 1.0, which parses as a
        // Double, and "1", which parses as a String, both fail.
        updateRequire(candidate is Int || candidate is Long, "MANIFEST_SCHEMA")
        return (candidate as Number).toLong()
    }

    private fun artifact(value: JSONObject): SigningUpdateArtifact {
        keys(value, setOf("versionCode", "versionName", "file", "bytes", "sha256"))
        return SigningUpdateArtifact(
            number(value, "versionCode"),
            text(value, "versionName"),
            text(value, "file"),
            number(value, "bytes"),
            text(value, "sha256"),
        )
    }
}

/**
 * Each byte becomes two lowercase hex digits (0x0a becomes "0a"), so a SHA-256 digest always gives
 * 64 characters.
 */
fun signingDigest(bytes: ByteArray): String =
    MessageDigest
        .getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
