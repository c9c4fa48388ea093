package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class GlimSecureStore : AutoCloseable {
    private val db: SQLiteDatabase

    private fun publicResult(result: JSONObject, account: String) {
        val top = setOf("operation", "device", "keyPackage", "deviceCard", "packagePool", "lifecycle", "lifecycleReceipt", "conversation", "epoch", "transcript", "policyDigest", "policy", "active", "outbox", "inbox", "groups", "retention", "genesis", "admission", "pendingCommit", "discardedCommit", "attempt", "replacement", "recovery", "cancellation")
        // Any top-level key outside this set rejects the whole result, so a new result field must
        // be added here first.
        require(result.keys().asSequence().all { it in top })
        require(result.getString("operation").length <= 64)
        val device = result.getJSONObject("device")
        // The device pin must have exactly these three keys, belong to the calling account, and
        // carry a 32-hex device id and a 64-hex signature key.
        require(device.keys().asSequence().toSet() == setOf("account", "device", "signatureKey") && device.getString("account") == account && device.getString("device").matches(Regex("[a-f0-9]{32}")) && device.getString("signatureKey").matches(Regex("[a-f0-9]{64}")))
        // Allowed keys for each object shape.
        val shapes = mapOf("public" to top, "pin" to setOf("account", "device", "signatureKey"), "address" to setOf("account", "device"), "card" to setOf("v", "account", "accountId", "device", "signatureKey", "keyPackage", "createdAt", "expiresAt", "signature"), "policy" to setOf("conversation", "revision", "members", "administrators"), "package" to setOf("v", "account", "accountId", "device", "signatureKey", "id", "keyPackage", "createdAt", "expiresAt", "signature"), "lifecycle" to setOf("state", "operationId", "seq"), "checkpoint" to setOf("policy", "epoch", "transcript", "policyDigest"), "lifecycleReceipt" to setOf("v", "id", "action", "actor", "device", "target", "role", "previous", "policy", "wireDigest", "signature"), "group" to setOf("conversation", "epoch", "transcript", "policyDigest", "policy", "active", "pendingCommit", "lifecycle", "attempt", "replacement"), "wire" to setOf("id", "conversation", "epoch", "wire", "kind", "recipients", "metadata", "nextPolicy", "logicalId", "attempt"), "inboxItem" to setOf("id", "message"), "message" to setOf("conversation", "sender", "payload", "epoch", "recovered"), "attempt" to setOf("generation", "id", "replaces"), "replacement" to setOf("v", "conversation", "account", "device", "id", "oldAnchor", "oldWireId", "oldWireDigest", "attempt", "policyDigest", "signature"), "recovery" to setOf("kind", "conversation", "logicalId", "oldWireId", "oldWireDigest", "newWireId", "previousAnchor", "newAnchor", "attempt"), "cancellation" to setOf("v", "conversation", "account", "device", "id", "kind", "oldWireId", "oldWireDigest", "signature"), "retention" to setOf("pastEpochs", "pastEpochMaxAgeSeconds", "outOfOrderTolerance", "maximumForwardDistance"))
        // Checks each value against the shape named by type. Nesting deeper than 32 levels is
        // rejected.
        fun inspect(value: Any?, type: String, depth: Int) {
            require(depth <= 32)
            when (value) {
                is JSONObject -> {
                    val allowed = requireNotNull(shapes[type])
                    require(value.keys().asSequence().all { it in allowed })
                    for (key in value.keys()) {
                        // Maps a key to the shape of its value. "device" is a pin only at the top
                        // level and a scalar elsewhere, and "attempt" is a scalar inside a wire
                        // but an object elsewhere.
                        val expected = when {
                            type == "public" && key == "device" -> "pin"
                            key == "sender" -> "pin"
                            key == "wire" -> "scalar"
                            key == "deviceCard" -> "card"
                            key == "policy" -> "policy"
                            key == "message" -> "message"
                            key == "retention" -> "retention"
                            key == "nextPolicy" -> "policy"
                            key == "previous" -> "checkpoint"
                            key == "attempt" -> if (type == "wire") "scalar" else "attempt"
                            key == "device" -> "scalar"
                            else -> key
                        }
                        // A lifecycle receipt may carry a null policy, which is not inspected.
                        if (type != "lifecycleReceipt" || key != "policy" || !value.isNull(key)) {
                            // Keys with no entry in shapes accept only scalars, because a nested
                            // object finds no shape and fails.
                            inspect(value.get(key), expected, depth + 1)
                        }
                    }
                }
                is JSONArray -> {
                    // Only these array-valued keys are allowed. Any other array is rejected.
                    val itemType = mapOf("outbox" to "wire", "inbox" to "inboxItem", "groups" to "group", "members" to "pin", "recipients" to "address", "administrators" to "scalar", "packagePool" to "package")[type]
                        ?: throw IllegalArgumentException("Required value was null.")
                    // Caps array length: 16 pool packages, up to UInt.MAX_VALUE members,
                    // recipients or administrators, and 100 items otherwise.
                    require(value.length().toLong() <= if (type == "packagePool") 16L else if (type in setOf("members", "recipients", "administrators")) UInt.MAX_VALUE.toLong() else 100L)
                    for (index in 0 until value.length()) inspect(value.get(index), itemType, depth + 1)
                }
                else -> require(shapes[type] == null)
            }
        }
        // The shape pass runs before the field checks below, so those checks can assume the
        // expected object types.
        inspect(result, "public", 0)
        result.optJSONObject("attempt")?.let(GlimRecoveryProtocol::attempt)
        result.optJSONObject("replacement")?.let(GlimRecoveryProtocol::replacement)
        result.optJSONArray("outbox")?.let { output ->
            for (index in 0 until output.length()) GlimRecoveryProtocol.wireHeader(output.getJSONObject(index))
        }
        if (result.has("packagePool")) {
            val output = result.getJSONArray("packagePool")
            val seen = HashSet<String>()
            for (index in 0 until output.length()) {
                val item = output.getJSONObject(index)
                val id = item.getString("id")
                val keyPackage = item.getString("keyPackage")
                val created = item.getLong("createdAt")
                val expires = item.getLong("expiresAt")
                // Each pool package must be version 3 and match the pinned account, device and
                // signature key. Its id must be unique within the pool. The key package must be
                // even-length hex of 2 to 32768 characters, at most 16384 bytes. Its lifetime may
                // not exceed 604,800,000, which is seven days in milliseconds.
                require(
                    item.getInt("v") == 3 &&
                        item.getString("account") == account &&
                        item.getString("device") == device.getString("device") &&
                        item.getString("signatureKey") == device.getString("signatureKey") &&
                        item.getString("accountId").matches(Regex("[a-f0-9]{32}")) &&
                        id.matches(Regex("[a-f0-9]{64}")) &&
                        seen.add(id) &&
                        keyPackage.length in 2..32768 && keyPackage.matches(Regex("(?:[a-f0-9]{2})+")) &&
                        item.getString("signature").matches(Regex("[a-f0-9]{128}")) &&
                    created > 0 && expires > created && expires - created <= 604_800_000L
                )
            }
        }
        result.optJSONObject("lifecycle")?.let(::validateLifecycle)
        result.optJSONArray("groups")?.let { groups ->
            for (index in 0 until groups.length()) groups.getJSONObject(index).optJSONObject("lifecycle")?.let(::validateLifecycle)
        }
    }

    /**
     * operationId and seq are optional, but if present they must be well formed.
     */
    private fun validateLifecycle(value: JSONObject) {
        require(value.getString("state") in setOf("active", "leaving", "left", "closing", "closed"))
        if (value.has("operationId")) require(value.getString("operationId").matches(Regex("[a-f0-9]{32}")))
        if (value.has("seq")) require(value.getLong("seq") >= 0)
    }

    /** Inserts a recovery record once; a repeated write must carry the same MAC and stores nothing. */
    private fun putRecoveryRecord(
        account: String,
        store: String,
        phase: String,
        operation: String,
        value: JSONObject,
        expectedMac: String? = null,
        material: Boolean = true,
    ) {
        require(operation.matches(Regex("[a-f0-9]{32}")))
        val canonical = canonical(value).toByteArray(Charsets.UTF_8)
        try {
            val recordMac = expectedMac ?: mac(store, "recovery:$phase", canonical)
            // A repeated write with the same MAC is a no-op, and a different MAC fails. Records
            // are never overwritten.
            val existing = recoveryRecord(account, store, phase, operation)
            if (existing != null) {
                check(existing.mac == recordMac) { "IMMUTABLE_RECOVERY_CONFLICT" }
                return
            }
            // Without material only the MAC is kept, and the value column is null.
            val encrypted = if (material) {
                seal(canonical, key(store), aad(account, store, "recovery:$phase:$operation"))
            } else null
            // Each row costs 256 plus the ciphertext size, so a 1000-byte ciphertext counts 1256
            // bytes.
            val stored = 256L + (encrypted?.size ?: 0)
            db.rawQuery(
                "SELECT rows,bytes FROM recovery_usage WHERE owner=? AND instance=?",
                arrayOf(account, store),
            ).use { result ->
                if (result.moveToFirst()) {
                    // With no usage row, no quota is enforced. Otherwise the limit is under
                    // 300,000 rows and at most 64 MiB in total.
                    check(result.getLong(0) < 300_000 && result.getLong(1) + stored <= 67_108_864L) {
                        "SECURE_RECOVERY_CAPACITY"
                    }
                }
            }
            if (phase == "archive") {
                db.rawQuery(
                    "SELECT count(*) FROM recovery_records WHERE owner=? AND instance=? AND phase='archive' AND acknowledged=0",
                    arrayOf(account, store),
                ).use {
                    // Archive writes stop once 100 records are still unacknowledged, until some
                    // are acknowledged.
                    check(it.moveToFirst() && it.getLong(0) < 100) { "DRAIN_RECOVERY_ARCHIVE_REQUIRED" }
                }
            }
            db.execSQL(
                "INSERT INTO recovery_records(owner,instance,phase,id,mac,value,bytes) VALUES(?,?,?,?,?,?,?)",
                arrayOf(account, store, phase, operation, recordMac, encrypted, stored),
            )
        } finally {
            // The plaintext is wiped even when a check throws or the record already exists.
            canonical.fill(0)
        }
    }

    /**
     * The JSON array keeps the four parts distinct, since a newline or comma inside one part is
     * quoted. The result is 64 lowercase hex characters.
     */
    private fun queueHandle(conversation: String, epoch: String, sender: String, group: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(
                "Glim secure messaging v3\nqueue\n${JSONArray(listOf(conversation, epoch, sender, group))}"
                    .toByteArray(Charsets.UTF_8),
            ).joinToString("") { "%02x".format(it.toInt() and 255) }
}
