package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class GlimSecureStore : AutoCloseable {

    private val db: SQLiteDatabase

    private fun doBeginChallenge(owner: String, instance: String, peer: String): JSONObject {
        if (row(owner, instance).retired) throw IllegalStateException("FRESH_DEVICE_REQUIRED")
        key(instance)
        // Any recorded authority for this peer blocks a new challenge, whatever its state.
        db.rawQuery("SELECT 1 FROM peer_authorities WHERE owner=? AND peer=?", arrayOf(owner, peer)).use {
            if (it.moveToFirst()) throw IllegalStateException("PEER_AUTHORITY_REVERIFICATION_REQUIRED")
        }
        val now = System.currentTimeMillis()
        // Purge at most 128 expired challenges per call before checking capacity.
        db.execSQL(
            "DELETE FROM challenges WHERE owner=? AND nonce IN (SELECT nonce FROM challenges WHERE owner=? AND expires<=? ORDER BY expires LIMIT 128)",
            arrayOf<Any>(owner, owner, now)
        )
        // Expired rows are purged first so they don't count toward the 128-challenge limit per
        // owner. Only 128 are removed per call, so a larger backlog can still hit capacity.
        db.rawQuery("SELECT count(*) FROM challenges WHERE owner=?", arrayOf(owner)).use {
            if (!it.moveToFirst() || it.getLong(0) >= 128L) throw IllegalStateException("TRUST_CHALLENGE_CAPACITY")
        }
        val ownDevice = db.rawQuery(
            "SELECT device FROM devices WHERE owner=? AND instance=? AND retired=0",
            arrayOf(owner, instance)
        ).use {
            check(it.moveToFirst() && !it.isNull(0))
            JSONObject(String(it.getBlob(0), Charsets.UTF_8)).getString("device")
        }
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Masking with 0xff stops negative bytes from sign-extending (-1 gives "ff", not
        // "ffffffff"), so the nonce is always 32 lowercase hex characters.
        val nonce = bytes.joinToString("") { String.format("%02x", it.toInt() and 0xff) }
        // Challenges expire after five minutes.
        val expires = now + 300000
        db.execSQL(
            "INSERT INTO challenges(owner,instance,nonce,peer,own_device,expires) VALUES(?,?,?,?,?,?)",
            arrayOf<Any>(owner, instance, nonce, peer, ownDevice, expires)
        )
        return JSONObject().put("nonce", nonce).put("peer", peer).put("ownDevice", ownDevice).put("expires", expires)
    }

    private fun doBeginInstance(owner: String, replaceActive: Boolean): JSONObject {
        val hasActive = db.rawQuery("SELECT instance FROM devices WHERE owner=? AND retired=0", arrayOf(owner)).use {
            it.moveToFirst()
        }
        if (hasActive && !replaceActive) throw IllegalStateException("ACTIVE_DEVICE_EXISTS")
        if (replaceActive) {
            // The old device is retired and its state cleared only once the archive is drained.
            requireDrainedArchive(owner)
            db.execSQL("UPDATE devices SET retired=1,state=NULL WHERE owner=? AND retired=0", arrayOf<Any>(owner))
        }
        // INSERT OR IGNORE keeps any existing legacy_blocked flag. The flag is only ever set here,
        // never cleared.
        db.execSQL("INSERT OR IGNORE INTO owner_guard(owner,legacy_blocked) VALUES(?,0)", arrayOf<Any>(owner))
        if (replaceActive) {
            db.execSQL("UPDATE owner_guard SET legacy_blocked=1 WHERE owner=?", arrayOf<Any>(owner))
        }
        val instance = UUID.randomUUID().toString().replace("-", "")
        // Keys are created before the device row, so a listed instance already has both keys.
        key(instance, true)
        macKey(instance, true)
        db.execSQL("INSERT INTO devices(owner,instance) VALUES(?,?)", arrayOf<Any>(owner, instance))
        val current = requireNotNull(ledger(owner))
        return current.put("owner", owner).put("instance", instance).put("revision", 0).put("ready", false)
            .put("requiresVerification", true)
    }

    private fun doCancelRecovery(owner: String, instance: String, request: JSONObject, expectedRevision: Long): JSONObject {
        val row = row(owner, instance)
        if (row.retired) throw IllegalStateException("FRESH_DEVICE_REQUIRED")
        val operation = request.getString("operation")!!
        // An existing receipt makes the cancellation idempotent, provided it matches the request.
        recoveryRecord(owner, instance, "receipt", operation)?.value?.let { existing ->
            val receipt = existing.getJSONObject("receipt")
            // The stored receipt is checked before the revision, so repeating an already finished
            // cancellation returns the same receipt even after the revision has moved on. A
            // receipt that differs from the request fails instead of being overwritten.
            if (existing.getJSONObject("public").optString("operation") != "cancel_send"
                || receipt.getString("disposition") != "retired"
                || receipt.getString("oldQueueId") != request.getString("oldQueueId")
                || receipt.getString("oldWireDigest") != request.getString("oldWireDigest")
            ) {
                throw IllegalStateException("RECOVERY_OPERATION_CONFLICT")
            }
            return JSONObject().put("instance", instance).put("revision", row.revision).put("receipt", receipt)
        }
        if (row.revision != expectedRevision) throw IllegalStateException("REVISION_CONFLICT")
        val plan = requireNotNull(recoveryRecord(owner, instance, "plan", operation)?.value)
        val publicPart = plan.getJSONObject("public")
        check(publicPart.optString("operation") == "cancel_send")
        val guard = plan.getJSONObject("guard")
        check(
            request.getString("oldQueueId") == guard.getString("oldQueueId")
                && request.getString("oldWireDigest") == guard.getString("oldWireDigest")
        )
        val pending = requireNotNull(pendingWire(owner, instance, guard.getString("oldQueueId")))
        // The queued wire must still hash to the planned digest. If it changed since planning, the
        // cancellation fails rather than retiring different content.
        check(GlimRecoveryProtocol.wireDigest(pending.getString("wire")) == guard.getString("oldWireDigest"))
        val receipt = makeRecoveryReceipt(owner, instance, guard, pending, "retired", publicPart)
        archiveRecovery(owner, instance, guard, pending, receipt)
        val record = JSONObject().put("public", publicPart).put("receipt", receipt)
        // The receipt is written only after archiving succeeds, so a stored receipt always follows
        // a completed archive.
        putRecoveryRecord(
            owner, instance, "receipt", operation, record,
            mac(instance, "cancel-final", canonical(request).toByteArray(Charsets.UTF_8))
        )
        return JSONObject().put("instance", instance).put("revision", row.revision).put("receipt", receipt)
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    private fun clearSendSource(owner: String, instance: String, job: JSONObject) {
        // The row is kept with its value cleared, marked acknowledged, and counted as 256 bytes.
        db.execSQL(
            "UPDATE recovery_records SET value=NULL,bytes=256,acknowledged=1 WHERE owner=? AND instance=? AND phase='source' AND id=?",
            arrayOf<Any>(
                owner,
                instance,
                queueHandle(
                    "outbox",
                    job.getString("conversation"),
                    ownDevice(owner, instance),
                    job.optString("logicalId", job.getString("id"))
                )
            )
        )
    }
}
