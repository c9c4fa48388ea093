package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import util.LogTagHelper

class GlimSecureStore(private val core: (ByteArray) -> ByteArray, private val db: SQLiteDatabase) : AutoCloseable {
    companion object {
        /**
         * 24 MiB is 25165824 bytes, the largest core output accepted.
         */
        private const val MAX = 24 * 1024 * 1024
    }

    private fun status(owner: String): JSONObject? {
        // Both lookups run before the device query. With no active device and no ledger, the
        // result is null.
        val ledger = ledger(owner); val unused = unusedRecovery(owner)
        return db.rawQuery("SELECT instance,revision,state,device FROM devices WHERE owner=? AND retired=0", arrayOf(owner)).use { row ->
            if (!row.moveToFirst()) return ledger?.put("owner", owner)?.put("instance", "")?.put("revision", 0)?.put("ready", false)?.put("legacyBlocked", true)?.also { if (unused) it.put("unusedRecovery", true) }
            val instance = row.getString(0); key(instance)
            // An active device without a ledger throws here.
            val object_ = requireNotNull(ledger).put("owner", owner).put("instance", instance).put("revision", row.getLong(1)).put("ready", !row.isNull(2))
            if (!row.isNull(3)) object_.put("device", JSONObject(String(row.getBlob(3))))
            val cursors = JSONArray()
            db.rawQuery("SELECT room,seq FROM delivery_cursors WHERE owner=? AND instance=? ORDER BY room", arrayOf(owner, instance)).use {
                while (it.moveToNext()) cursors.put(JSONObject().put("room", it.getString(0)).put("seq", it.getLong(1)))
            }
            object_.put("cursors", cursors); if (unused) object_.put("unusedRecovery", true)
            object_
        }
    }

    // A legacy-blocked owner counts as unused when it has exactly one unrevised active instance, only
    // well-formed retired devices and open challenges, and no rows yet in any of the state tables.
    private fun unusedRecovery(owner: String): Boolean {
        if (!db.rawQuery("SELECT 1 FROM owner_guard WHERE owner=? AND legacy_blocked=1", arrayOf(owner)).use { it.moveToFirst() }) return false
        val bundles = LinkedHashMap<String, String>(); var recovery = 0
        if (!db.rawQuery("SELECT instance,revision,retired,state,device,typeof(revision),typeof(retired),typeof(instance),typeof(device),length(device) FROM devices WHERE owner=?", arrayOf(owner)).use { rows ->
                while (rows.moveToNext()) {
                    val instance = rows.getString(0); val revision = rows.getLong(1); val retired = rows.getLong(2)
                    // The typeof checks stop SQLite from coercing text or real values through
                    // getLong/getString. Revisions must stay below 2^53 (9007199254740992), and
                    // state must be null on every row.
                    if (!instance.isNonZeroHex(32) || rows.getString(5) != "integer" || rows.getString(6) != "integer" ||
                        rows.getString(7) != "text" || revision !in 0..<(1L shl 53) ||
                        retired !in 0..<2 || !rows.isNull(3)) return@use false
                    // Active rows are counted for the exactly-one rule below, and each must be
                    // unrevised with no device blob.
                    if (retired == 0L) {
                        recovery++
                        if (revision == 0L && rows.isNull(4)) continue
                        return@use false
                    }
                    if (revision == 0L) {
                        if (!rows.isNull(4)) return@use false
                        continue
                    }
                    // A retired, revised row needs a device blob of at most 1024 bytes holding
                    // exactly account, device and signatureKey.
                    if (rows.isNull(4) || rows.getString(8) != "blob" || rows.getLong(9) > 1024L) return@use false
                    val value = try { JSONObject(String(rows.getBlob(4))) } catch (e: Exception) { return@use false }
                    val device = value.opt("device") as? String ?: return@use false
                    val pin = value.opt("signatureKey") as? String ?: return@use false
                    if (value.keys().asSequence().toSet() != setOf("account", "device", "signatureKey") ||
                        value.opt("account") != owner || !device.isNonZeroHex(32) ||
                        !pin.isNonZeroHex(64)) return@use false
                    // Maps each retired, revised instance to its device. The challenge check below
                    // needs own_device to equal this entry, so challenges on the active instance
                    // or on unrevised instances always fail.
                    bundles[instance] = device
                }
                true
            }) return false
        if (recovery != 1) return false
        if (!db.rawQuery("SELECT instance,nonce,peer,own_device,expires,consumed,typeof(expires),typeof(consumed),typeof(instance),typeof(nonce),typeof(peer),typeof(own_device) FROM challenges WHERE owner=?", arrayOf(owner)).use { rows ->
                while (rows.moveToNext()) {
                    // Each challenge must be unconsumed (consumed 0), have an expiry below 2^53
                    // and have all-text identifiers.
                    if (rows.getString(6) != "integer" || rows.getString(7) != "integer" || (8..11).any { rows.getString(it) != "text" } ||
                        rows.getLong(5) != 0L || rows.getLong(4) !in 0..<(1L shl 53) ||
                        !rows.getString(1).isNonZeroHex(32) || !rows.getString(2).isNonZeroHex(64) ||
                        bundles[rows.getString(0)] != rows.getString(3)) return@use false
                }
                true
            }) return false
        val tables = listOf("peer_authorities", "approved_pins", "authority_policies", "fences", "checkpoints", "delivery_cursors", "anchor_heads", "recovery_records", "recovery_usage", "command_receipts", "command_usage", "queue_usage", "outbox", "inbox")
        // A single row for this owner in any listed table makes the owner count as used. Table
        // names come only from the fixed list.
        return tables.none { db.rawQuery("SELECT 1 FROM $it WHERE owner=? LIMIT 1", arrayOf(owner)).use { row -> row.moveToFirst() } }
    }

    private fun String.isNonZeroHex(bytes: Int): Boolean {
        // Requires exactly that many lowercase hex characters. For example, 32 zeros matches the
        // pattern but is rejected by the loop below.
        if (!matches(Regex("[a-f0-9]{$bytes}"))) return false
        for (character in this) if (character != '0') return true
        return false
    }

    private fun <T> transaction(body: () -> T): T {
        db.beginTransactionNonExclusive()
        // The commit is marked only after body returns. Any exception rolls the whole body back.
        try { val result = body(); db.setTransactionSuccessful(); return result } finally { db.endTransaction() }
    }

    private fun settlePublishedInvitation(identifier: ByteArray, command: JSONObject): JSONObject {
        val request = JSONObject().put("snapshot", Base64.encodeToString(identifier, Base64.NO_WRAP)).put("command", command).toString().toByteArray()
        // The request bytes are wiped even when core throws.
        val output = try { core(request) } finally { request.wipe() }
        try {
            // The size is checked before decoding, and the output is wiped in every case,
            // including rejection.
            require(output.size <= MAX)
            // A missing or false "ok" is treated as a rejection.
            return JSONObject(String(output)).also { if (!it.optBoolean("ok")) throw IllegalStateException("CORE_REJECTED") }
        } finally { output.wipe() }
    }

    private fun valid(owner: String, instance: String? = null) {
        // Owners must be 64 and instances 32 lowercase hex characters; otherwise
        // IllegalArgumentException is thrown.
        require(LogTagHelper.matches("[a-f0-9]{64}", owner))
        if (instance != null) require(LogTagHelper.matches("[a-f0-9]{32}", instance))
    }

    // Checks that the core's output for a recovery command is bound to the command and its guard.
    private fun validateRecoveryOutput(owner: String, instance: String, command: JSONObject, guard: JSONObject, output: JSONObject) {
        // Every op except replace_unpublished is first checked against the checkpoint for its
        // conversation.
        if (command.getString("op") != "replace_unpublished") GlimRecoveryProtocol.checkpoint(output, guard, command.getString("conversation"))
        when (command.getString("op")) {
            "prepare_replace_unpublished" -> {
                val replacement = GlimRecoveryProtocol.replacement(output.getJSONObject("replacement"))
                if (replacement.getString("account") != owner ||
                    replacement.getString("id") != guard.getString("operation") ||
                    replacement.getString("oldWireId") != command.getString("oldWireId") ||
                    replacement.getString("oldWireDigest") != guard.getString("oldWireDigest") ||
                    output.getBoolean("active")) throw IllegalStateException("Check failed.")
            }
            "replace_unpublished" -> {
                val replacement = output.getJSONObject("recovery")
                if (replacement.getString("kind") != "welcome" ||
                    replacement.getString("conversation") != command.getString("conversation") ||
                    replacement.getString("oldWireId") != command.getString("oldWireId") ||
                    replacement.getString("oldWireDigest") != guard.getString("oldWireDigest")) {
                    throw IllegalStateException("Check failed.")
                }
                // The plan record must already exist for this operation, or requireNotNull throws.
                val plan = requireNotNull(recoveryRecord(owner, instance, "plan", guard.getString("operation"))?.value).getJSONObject("public").getJSONObject("replacement")
                if (replacement.getString("previousAnchor") != plan.getString("oldAnchor") ||
                    replacement.getString("newAnchor") != guard.getJSONObject("trust").getString("anchorDigest") ||
                    canonical(replacement.getJSONObject("attempt")) != canonical(plan.getJSONObject("attempt"))) throw IllegalStateException("Check failed.")
            }
            "recover_send" -> {
                val recoveredIdentifier = command.getString("id")
                val conversation = command.getString("conversation")
                val targetDevice = ownDevice(owner, instance)
                val record = recoveryRecord(owner, instance, "source", queueHandle("outbox", conversation, targetDevice, recoveredIdentifier))
                // A recovered send counts as bound when its source checkpoint has the guard's
                // policy digest. Otherwise the guard must carry an approved policy equal to the
                // output policy.
                val bound = record?.value?.optJSONObject("checkpoint")?.optString("policyDigest") == guard.getString("policyDigest")
                if (!bound && (!guard.has("approvedPolicy") ||
                        canonical(guard.getJSONObject("approvedPolicy")) != canonical(output.getJSONObject("policy")))) {
                    throw IllegalStateException("RECOVERY_RECIPIENT_REVIEW_REQUIRED")
                }
                val recovery = output.getJSONObject("recovery")
                if (recovery.getString("kind") != "application" ||
                    recovery.getString("conversation") != command.getString("conversation") ||
                    recovery.getString("logicalId") != recoveredIdentifier ||
                    recovery.getString("oldWireId") != command.getString("oldWireId") ||
                    recovery.getString("oldWireDigest") != guard.getString("oldWireDigest") ||
                    recovery.getString("newWireId") != guard.getString("operation")) throw IllegalStateException("Check failed.")
                // Exactly one outbox entry is allowed, tied to the guard operation and logical id,
                // and no inbox.
                val queued = output.getJSONArray("outbox")
                if (queued.length() != 1 || queued.getJSONObject(0).getString("id") != guard.getString("operation") ||
                    queued.getJSONObject(0).getString("logicalId") != recoveredIdentifier ||
                    output.has("inbox")) throw IllegalStateException("Check failed.")
            }
            else -> {
                // Any other op is treated as a cancellation. It must match account, own device and
                // command, with no outbox or inbox.
                val escrow = output.getJSONObject("cancellation")
                if (escrow.getString("account") != owner ||
                    escrow.getString("device") != ownDevice(owner, instance) ||
                    escrow.getString("conversation") != command.getString("conversation") ||
                    escrow.getString("id") != command.getString("id") ||
                    escrow.getString("kind") != guard.getString("kind") ||
                    escrow.getString("oldWireId") != command.getString("oldWireId") ||
                    escrow.getString("oldWireDigest") != guard.getString("oldWireDigest") ||
                    output.has("outbox") || output.has("inbox")) throw IllegalStateException("Check failed.")
            }
        }
    }

    override fun close() = db.close()
}
