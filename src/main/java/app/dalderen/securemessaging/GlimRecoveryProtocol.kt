/*
 * Checks the JSON records of a recovery flow that replaces a conversation invitation, and builds
 * the labelled byte strings and digests that tie them together. replacement and attempt check a
 * signed plan's exact key set, version and hex field lengths. replacementBytes serializes a
 * checked plan, and grant hashes those bytes with the plan's signature to match a response's
 * grant. guard, original, wire and checkpoint check queued sends, base64 payloads and results
 * against their guard, and genesisDigest hashes a conversation's starting policy. Each check
 * throws on the first failure, mostly IllegalArgumentException.
 */
package app.dalderen.securemessaging

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object GlimRecoveryProtocol {
    private const val version = 3
    private const val maxMembers = 100
    private const val maxAdministrators = 100L
    /**
     * Compared against the base64 text length in characters, so decoded payloads stay at or below
     * 1,572,864 bytes.
     */
    private const val maxWireBytes = 2_097_152

    fun replacement(v: JSONObject): JSONObject {
        exact(
            v,
            setOf(
                "v",
                "conversation",
                "account",
                "device",
                "id",
                "oldAnchor",
                "oldWireId",
                "oldWireDigest",
                "attempt",
                "policyDigest",
                "signature"
            )
        )
        // The comparison is against an Int, so a version parsed as 3.0 (a Double) or as a string
        // fails.
        require(v.get("v") == version)
        hex(v.get("conversation"), 64)
        hex(v.get("account"), 64)
        hex(v.get("device"), 32)
        hex(v.get("id"), 32)
        hex(v.get("oldAnchor"), 128)
        hex(v.get("oldWireId"), 32)
        hex(v.get("oldWireDigest"), 64)
        hex(v.get("policyDigest"), 64)
        hex(v.get("signature"), 128)
        attempt(v.getJSONObject("attempt"))
        // Ties the attempt to the anchor this plan replaces, so the two fields cannot disagree.
        require(v.getJSONObject("attempt").getString("replaces") == v.getString("oldAnchor"))
        return v
    }

    /**
     * Validates first, so bytes are only built from a checked plan. The signature is left out
     * here; grant appends it separately.
     */
    fun replacementBytes(v: JSONObject): ByteArray {
        replacement(v)
        val attempt = v.getJSONObject("attempt")
        return (
            "Glim secure messaging v3\ninvitation-replacement\n" +
                JSONArray()
                    .put(version)
                    .put(v.getString("conversation"))
                    .put(v.getString("account"))
                    .put(v.getString("device"))
                    .put(v.getString("id"))
                    .put(v.getString("oldAnchor"))
                    .put(v.getString("oldWireId"))
                    .put(v.getString("oldWireDigest"))
                    .put(
                        JSONArray()
                            .put(attempt.getLong("generation"))
                            .put(attempt.getString("id"))
                            .put(attempt.getString("replaces"))
                    )
                    .put(v.getString("policyDigest"))
            ).toByteArray()
    }

    fun attempt(v: JSONObject): JSONObject {
        exact(v, setOf("generation", "id", "replaces"))
        // Generation must be a whole number from 1 up to 2^53 - 1.
        number(v.get("generation"), 1L)
        hex(v.get("id"), 32)
        hex(v.get("replaces"), 128)
        return v
    }

    fun original(v: JSONObject): JSONObject {
        exact(v, setOf("op", "conversation", "id", "payload"), setOf("notify"))
        require(v.getString("op") == "send")
        hex(v.get("conversation"), 64)
        hex(v.get("id"), 32)
        // getString would coerce a number to text, so the type is checked before payload is read
        // as a string.
        require(v.get("payload") is String && (!v.has("notify") || v.get("notify") is Boolean))
        // Only proves the payload is canonical base64; the decoded bytes are zeroed at once and
        // never kept.
        wire(v.getString("payload")).fill(0)
        // A fresh object is returned, so notify is always present (defaulting to false) and no
        // other keys pass through.
        return JSONObject()
            .put("op", "send")
            .put("conversation", v.getString("conversation"))
            .put("id", v.getString("id"))
            .put("payload", v.getString("payload"))
            .put("notify", v.optBoolean("notify", false))
    }

    fun guard(v: JSONObject): JSONObject {
        exact(
            v,
            setOf("v", "kind", "operation", "oldQueueId", "oldWireDigest", "epoch", "policyDigest"),
            setOf("grant", "trust", "approvedPolicy")
        )
        require(v.get("v") == version && v.getString("kind") in setOf("application", "commit", "welcome"))
        hex(v.get("operation"), 32)
        hex(v.get("oldQueueId"), 64)
        hex(v.get("oldWireDigest"), 64)
        number(v.get("epoch"), 1L)
        hex(v.get("policyDigest"), 64)
        // Only welcome guards may carry grant or trust; approvedPolicy is allowed for every kind,
        // and none of the three is inspected here.
        if (v.getString("kind") != "welcome") {
            require(!v.has("grant") && !v.has("trust"))
        }
        return v
    }

    fun normalizedGuard(v: JSONObject): JSONObject {
        guard(v)
        // The string round trip makes a deep copy, so the caller's guard is left unchanged.
        val output = JSONObject(v.toString())
        // Forcing duplicate to false makes guards that differ only in that flag normalize the
        // same; nothing happens when grant is absent or not an object.
        output.optJSONObject("grant")?.put("duplicate", false)
        return output
    }

    fun wireHeader(v: JSONObject) {
        if (v.has("logicalId")) {
            // A logicalId is only allowed on application records; a missing kind makes getString
            // throw.
            require(v.getString("kind") == "application") { "INVALID_SECURE_WIRE" }
            hex(v.get("logicalId"), 32)
        }
        // Here attempt is a 32-character hex string, not the attempt object used elsewhere.
        if (v.has("attempt")) hex(v.get("attempt"), 32)
    }

    fun wireDigest(raw: String): String {
        val bytes = wire(raw)
        try {
            return hash(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    fun wire(raw: String): ByteArray {
        // The pattern allows only the standard alphabet, length a multiple of 4 and correct
        // padding, e.g. QQ== or QUI=.
        require(raw.isNotEmpty() && raw.length <= maxWireBytes && Regex("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?").matches(raw)) { "INVALID_SECURE_WIRE" }
        val decoded = Base64.decode(raw, Base64.NO_WRAP)
        // Re-encoding must reproduce the input exactly, so only one spelling of each byte sequence
        // passes, e.g. QQ== for the single byte 0x41.
        require(Base64.encodeToString(decoded, Base64.NO_WRAP) == raw) { "INVALID_SECURE_WIRE" }
        return decoded
    }

    fun checkpoint(output: JSONObject, guard: JSONObject, room: String) {
        if (output.getString("conversation") != room) {
            throw IllegalArgumentException("RECOVERY_CHECKPOINT_CHANGED")
        }
        // Both epochs go through number with a minimum of 1, so a missing, fractional or zero
        // epoch throws IllegalArgumentException.
        if (number(output.get("epoch"), 1L) != number(guard.get("epoch"), 1L)) {
            throw IllegalArgumentException("RECOVERY_CHECKPOINT_CHANGED")
        }
        // Only the output's digest is format-checked; the guard's value is compared as given.
        if (hex(output.get("policyDigest"), 64) != guard.getString("policyDigest")) {
            throw IllegalArgumentException("RECOVERY_CHECKPOINT_CHANGED")
        }
    }

    fun grant(plan: JSONObject, v: JSONObject) {
        replacement(plan)
        exact(
            v,
            setOf("ok", "room", "operation", "grant", "oldAnchor", "attempt", "policyDigest", "duplicate")
        )
        // ok must be the boolean true, not merely a truthy value.
        require(v.get("ok") == true && v.get("duplicate") is Boolean)
        require(v.getString("room") == plan.getString("conversation"))
        require(v.getString("operation") == plan.getString("id"))
        require(v.getString("oldAnchor") == plan.getString("oldAnchor"))
        require(v.getString("policyDigest") == plan.getString("policyDigest"))
        // Comparing canonical strings ignores key order inside the attempt objects.
        require(canonical(v.getJSONObject("attempt")) == canonical(plan.getJSONObject("attempt")))
        // replacement has already required 128 lowercase hex characters, so this always yields 64
        // bytes without parse errors.
        val signature = plan.getString("signature").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // SHA-256 over the NUL-terminated label, the replacement bytes and the raw signature, as
        // 64 hex characters.
        val expected = hash("Glim invitation replacement grant v3\u0000".toByteArray() + replacementBytes(plan) + signature)
        require(hex(v.get("grant"), 64) == expected) { "RECOVERY_GRANT_MISMATCH" }
    }

    fun genesisDigest(v: JSONObject): String {
        exact(v, setOf("v", "context", "policy", "creator", "signature"), setOf("attempt"))
        require(v.get("v") == version)
        val context = v.getJSONObject("context")
        val policy = v.getJSONObject("policy")
        val contextValue = JSONArray()
        when (context.getString("kind")) {
            "peer" -> {
                exact(context, setOf("kind", "accounts", "pairEpoch"))
                val accounts = context.getJSONArray("accounts")
                require(accounts.length() == 2)
                // Sorting the two accounts makes the digest independent of the order they are
                // listed in.
                contextValue.put("peer").put(JSONArray((0 until 2).map { hex(accounts.get(it), 64) }.sorted())).put(hex(context.get("pairEpoch"), 32))
            }
            "group" -> {
                exact(context, setOf("kind", "groupId"))
                contextValue.put("group").put(hex(context.get("groupId"), 32))
            }
            else -> error("INVALID_SECURE_GENESIS")
        }
        exact(policy, setOf("conversation", "revision", "members", "administrators"))
        val membersJson = policy.getJSONArray("members")
        require(membersJson.length() in 1..maxMembers)
        val members = (0 until membersJson.length()).map { index ->
            val member = membersJson.getJSONObject(index)
            exact(member, setOf("account", "device", "signatureKey"))
            listOf(hex(member.get("account"), 64), hex(member.get("device"), 32), hex(member.get("signatureKey"), 64))
        }.sortedBy { it[1] }
        val administratorsJson = policy.getJSONArray("administrators")
        require(administratorsJson.length() in 1..maxAdministrators.toInt())
        val policyValue = JSONArray()
            .put(version)
            .put(contextValue)
            .put(hex(policy.get("conversation"), 64))
            .put(number(policy.get("revision"), 1))
            .put(JSONArray(members))
            .put(
                JSONArray(
                    (0 until administratorsJson.length()).map { hex(administratorsJson.get(it), 32) }.sorted()
                )
            )
            .put(hex(v.get("creator"), 32))
        // When present, the attempt is appended as an eighth element, so it changes the digest.
        v.optJSONObject("attempt")?.let { attempt ->
            attempt(attempt)
            policyValue.put(
                JSONArray()
                    .put(attempt.getLong("generation"))
                    .put(attempt.getString("id"))
                    .put(attempt.getString("replaces"))
            )
        }
        // SHA-512 gives 128 hex characters, the length required of oldAnchor and attempt.replaces.
        return MessageDigest.getInstance("SHA-512").digest(
            ("Glim secure messaging v3\ngenesis\n" + policyValue).toByteArray()
        ).joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    // Object keys are sorted so equal objects always serialize the same way.
    fun canonical(v: Any?): String = when (v) {
        is JSONObject -> v.keys().asSequence().toList()
            .sorted()
            .joinToString(",", "{", "}") {
                "${JSONObject.quote(it)}:${canonical(v.get(it))}"
            }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") {
            canonical(v.get(it))
        }
        is String -> JSONObject.quote(v)
        // Kotlin null and JSONObject.NULL both print null; numbers use toString, so 1 and 1.0 stay
        // distinct.
        null, JSONObject.NULL -> "null"
        else -> v.toString()
    }

    fun exact(
        v: JSONObject,
        required: Set<String>,
        optional: Set<String> = emptySet()
    ) {
        val actual = v.keys().asSequence().toSet()
        // Every required key must be present, and no key may fall outside required plus optional.
        require(
            actual.containsAll(required) &&
                actual.all { it in required || it in optional }
        ) { "INVALID_SECURE_RECOVERY" }
    }

    // Accepts only whole numbers that a double represents exactly (below 2^53).
    fun number(
        v: Any?,
        min: Long = 0L
    ): Long {
        // Anything that is not a Number, including numeric strings, is rejected.
        val number = v as? Number
        if (
            number == null ||
            !number.toDouble().isFinite() ||
            number.toDouble() != number.toLong().toDouble() ||
            number.toLong() !in min until 9_007_199_254_740_992L
        ) {
            throw IllegalArgumentException("INVALID_SECURE_RECOVERY")
        }
        return number.toLong()
    }

    fun hex(v: Any?, n: Int): String {
        // The whole string must be exactly n lowercase hex characters; uppercase is rejected.
        if (v !is String || !Regex("[a-f0-9]{$n}").matches(v)) {
            throw IllegalArgumentException("INVALID_SECURE_RECOVERY")
        }
        return v
    }

    fun hash(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it.toInt() and 255) }
}
