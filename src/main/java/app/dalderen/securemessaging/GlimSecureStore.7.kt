package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

internal class GlimSecureStore : AutoCloseable {
    private val db: SQLiteDatabase

    private fun recoverable(owner: String, activeInstance: String, room: String?): JSONArray {
        if (row(owner, activeInstance).retired) throw IllegalStateException("FRESH_DEVICE_REQUIRED")
        return JSONArray().apply {
            val jobs = pending(owner, activeInstance, false, room)
            for (index in 0 until jobs.length()) {
                val item = jobs.getJSONObject(index)
                val projected = JSONObject().put("job", item)
                projected.put(
                    "wireDigest",
                    GlimRecoveryProtocol.wireDigest(item.getString("wire"))
                )
                if (item.getString("kind") == "application") {
                    val sourceRoom = item.getString("conversation")
                    val sender = ownDevice(owner, activeInstance)
                    // logicalId takes precedence, and id is used when it is absent. This must
                    // match the id the original send was recorded under.
                    val sourceId = item.optString("logicalId", item.getString("id"))
                    recoveryRecord(
                        owner,
                        activeInstance,
                        "source",
                        queueHandle(
                            "outbox",
                            sourceRoom,
                            sender,
                            sourceId
                        )
                    )?.value?.let { source ->
                        source.optJSONObject("command")?.let { projected.put("originalSend", it) }
                        source.optJSONObject("checkpoint")?.let { projected.put("originalCheckpoint", it) }
                    }
                }
                put(projected)
            }
        }
    }

    private fun recoveryArchive(owner: String, activeInstance: String): JSONArray {
        if (row(owner, activeInstance).retired) throw IllegalStateException("FRESH_DEVICE_REQUIRED")
        val archive = JSONArray()
        // Results come in batches of at most 100 in insertion order. The caller must acknowledge
        // records before later ones appear.
        db.rawQuery(
            "SELECT id FROM recovery_records WHERE owner=? AND instance=? AND " +
                "phase='archive' AND acknowledged=0 ORDER BY rowid LIMIT 100",
            arrayOf(owner, activeInstance)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // An unacknowledged archive row with a null value makes requireNotNull throw. The
                // whole batch fails rather than skipping the row.
                archive.put(
                    requireNotNull(
                        recoveryRecord(
                            owner,
                            activeInstance,
                            "archive",
                            cursor.getString(0)
                        )?.value
                    )
                )
            }
        }
        return archive
    }

    private fun recoveryRecord(
        owner: String,
        instance: String,
        phase: String,
        id: String
    ): RecoveryRow? {
        db.rawQuery(
            "SELECT mac,value,acknowledged FROM recovery_records " +
                "WHERE owner=? AND instance=? AND phase=? AND id=?",
            arrayOf(owner, instance, phase, id)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val value = if (cursor.isNull(1)) {
                null
            } else {
                // The AAD binds owner, instance, phase and id. A sealed value copied into a
                // different row fails authentication instead of decoding.
                val plain = open(
                    cursor.getBlob(1),
                    key(instance),
                    aad(owner, instance, "recovery:$phase:$id")
                )
                try {
                    JSONObject(String(plain, Charsets.UTF_8))
                } finally {
                    // The decrypted bytes are zeroed even when JSON parsing throws.
                    plain.fill(0)
                }
            }
            return RecoveryRow(cursor.getString(0), value, cursor.getInt(2) != 0)
        }
    }

    private fun requireDrainedArchive(owner: String) {
        // The checks run in a fixed order: unacknowledged recovery archive first, then pending
        // inbox, then outbox. The first one that fails decides the error. Only non-retired devices
        // of the owner are considered.
        db.rawQuery(
            "SELECT 1 FROM recovery_records r JOIN devices d ON d.owner=r.owner AND d.instance=r.instance " +
                "WHERE d.owner=? AND d.retired=0 AND r.phase='archive' AND r.acknowledged=0 LIMIT 1",
            arrayOf(owner)
        ).use {
            if (it.moveToFirst()) throw IllegalStateException("DRAIN_RECOVERY_ARCHIVE_REQUIRED")
        }
        db.rawQuery(
            "SELECT 1 FROM queue_usage u JOIN devices d ON d.owner=u.owner AND d.instance=u.instance " +
                "WHERE d.owner=? AND d.retired=0 AND u.lane='inbox' AND u.pending>0 LIMIT 1",
            arrayOf(owner)
        ).use {
            if (it.moveToFirst()) throw IllegalStateException("DRAIN_ARCHIVE_REQUIRED")
        }
        db.rawQuery(
            "SELECT 1 FROM queue_usage u JOIN devices d ON d.owner=u.owner AND d.instance=u.instance " +
                "WHERE d.owner=? AND d.retired=0 AND u.lane='outbox' AND u.pending>0 LIMIT 1",
            arrayOf(owner)
        ).use {
            if (it.moveToFirst()) throw IllegalStateException("DRAIN_OUTBOX_REQUIRED")
        }
    }

    private fun retire(owner: String) {
        requireDrainedArchive(owner)
        // Clearing state drops the sealed device state together with retirement. Rows that are
        // already retired are left untouched.
        db.execSQL("UPDATE devices SET retired=1,state=NULL WHERE owner=? AND retired=0", arrayOf<Any>(owner))
        db.execSQL("UPDATE owner_guard SET legacy_blocked=1 WHERE owner=?", arrayOf<Any>(owner))
    }

    private fun row(owner: String, instance: String): Row = db.rawQuery(
        "SELECT revision,retired,state FROM devices WHERE owner=? AND instance=?",
        arrayOf(owner, instance)
    ).use { cursor ->
        if (!cursor.moveToFirst()) throw IllegalStateException("FRESH_DEVICE_REQUIRED")
        Row(cursor.getLong(0), cursor.getInt(1) != 0, if (cursor.isNull(2)) null else cursor.getBlob(2))
    }

    private fun saveCursor(owner: String, instance: String, room: String, seq: Long) {
        db.rawQuery(
            "SELECT count(*) FROM delivery_cursors WHERE owner=? AND instance=? AND room<>?",
            arrayOf(owner, instance, room)
        ).use {
            // Only rooms other than this one are counted. An existing room can still be updated at
            // the cap, but a 513th room is refused.
            if (!it.moveToFirst() || it.getLong(0) >= 512) throw IllegalStateException("CURSOR_CAPACITY")
        }
        db.execSQL("INSERT OR REPLACE INTO delivery_cursors VALUES(?,?,?,?)", arrayOf(owner, instance, room, seq))
    }

    private fun seal(clear: ByteArray, key: SecretKey, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        // init without parameters makes the cipher generate a fresh IV. It is stored in front of
        // the ciphertext so open can recover it from the same blob.
        val nonce = cipher.iv
        return nonce + cipher.doFinal(clear)
    }

    private fun sendReceipt(owner: String, instance: String, command: JSONObject): Pair<String, String>? {
        if (command.optString("op") != "send") return null
        val allowed = setOf("op", "conversation", "id", "payload", "notify")
        // Unknown keys are rejected, so the MAC below covers every field the command can carry.
        require(command.keys().asSequence().all { it in allowed })
        val sourceRoom = command.getString("conversation")
        require(sourceRoom.matches(Regex("[a-f0-9]{64}")))
        val sourceId = command.getString("id")
        require(sourceId.matches(Regex("[a-f0-9]{32}")))
        require(command.get("payload") is String)
        require(!command.has("notify") || command.get("notify") is Boolean)
        // The stored device record names the local sender device.
        val sender = db.rawQuery(
            "SELECT device FROM devices WHERE owner=? AND instance=?",
            arrayOf(owner, instance)
        ).use { cursor ->
            check(cursor.moveToFirst() && !cursor.isNull(0))
            val sealed = cursor.getBlob(0)
            JSONObject(String(sealed, Charsets.UTF_8)).getString("device")
        }
        val handle = JSONArray(
            listOf("outbox", sourceRoom, sender, sourceId)
        ).toString().let {
            // The handle is the SHA-256 of a domain-separated prefix plus the JSON array, rendered
            // as 64 lowercase hex characters.
            MessageDigest.getInstance("SHA-256")
                .digest("Glim secure messaging v3\nqueue\n$it".toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
        val canonicalCommand = JSONObject()
            .put("op", "send")
            .put("conversation", sourceRoom)
            .put("id", sourceId)
            .put("payload", command.getString("payload"))
            .put("notify", command.optBoolean("notify", false))
            .let { canonical(it).toByteArray(Charsets.UTF_8) }
        return handle to mac(instance, "command", canonicalCommand)
    }

    private fun settlePublishedInvitation(owner: String, instance: String, job: JSONObject) {
        val record = job.optString("metadata", "").takeIf(String::isNotEmpty) ?: return
        val wireBytes = GlimRecoveryProtocol.wire(record)
        val wire = try {
            JSONObject(String(wireBytes, Charsets.UTF_8))
        } finally {
            wireBytes.fill(0)
        }
        // Only invitations whose wire carries a genesis take part in replacement settlement. Other
        // jobs return without touching state.
        if (!wire.has("genesis")) return
        val currentRow = row(owner, instance)
        check(!currentRow.retired)
        val currentKey = key(instance)
        val currentState = currentRow.state ?: throw IllegalArgumentException("Required value was null.")
        val currentAad = aad(owner, instance, "state:${currentRow.revision}")
        val plain = open(currentState, currentKey, currentAad)
        try {
            val status = settlePublishedInvitationInvoke(plain, this, JSONObject().put("op", "status"))
            val statusPublic = status.getJSONObject("public")
            publicResult(statusPublic, owner)
            val groups = statusPublic.getJSONArray("groups")
            // The last group of this conversation decides the replacement.
            var source: JSONObject? = null
            for (index in 0 until groups.length()) {
                val group = groups.getJSONObject(index)
                if (group.getString("conversation") == job.getString("conversation")) {
                    source = group.optJSONObject("replacement")
                }
            }
            if (source == null) return
            // The replacement must still point at exactly this job's wire id, digest and genesis
            // anchor before it is settled.
            check(source.getString("oldWireId") == job.getString("id")) {
                "REPLACEMENT_ACK_SOURCE_CHANGED"
            }
            check(
                source.getString("oldWireDigest") ==
                    GlimRecoveryProtocol.wireDigest(job.getString("wire"))
            ) { "REPLACEMENT_ACK_SOURCE_CHANGED" }
            val genesis = wire.getJSONObject("genesis")
            check(
                GlimRecoveryProtocol.genesisDigest(genesis) ==
                    source.getString("oldAnchor")
            ) { "REPLACEMENT_ACK_ANCHOR_CHANGED" }
            val output = settlePublishedInvitationInvoke(
                plain,
                this,
                JSONObject()
                    .put("op", "settle_prepared_replacement")
                    .put("conversation", job.getString("conversation"))
                    .put("id", source.getString("id"))
                    .put("oldWireId", job.getString("id"))
                    .put("oldWireDigest", source.getString("oldWireDigest"))
            )
            val settled = output.getJSONObject("public")
            publicResult(settled, owner)
            check(settled.getString("operation") == "settle_prepared_replacement") { "INVALID_REPLACEMENT_ACK" }
            check(settled.getString("conversation") == job.getString("conversation")) { "INVALID_REPLACEMENT_ACK" }
            // A settle result must not carry a new replacement or queue work. Anything extra is
            // rejected before state is written.
            check(!settled.has("replacement") && !settled.has("outbox") && !settled.has("inbox")) {
                "INVALID_REPLACEMENT_ACK"
            }
            val previous = currentRow.revision
            val snapshot = Base64.decode(output.getString("snapshot"), Base64.NO_WRAP)
            try {
                // The size cap is 12 MiB (12 × 1024 × 1024). Requiring previous below
                // Long.MAX_VALUE keeps previous + 1 from wrapping to a negative revision.
                require(snapshot.isNotEmpty() && snapshot.size <= 12_582_912 && previous < Long.MAX_VALUE)
                persistAuthenticatedPolicy(owner, settled)
                // The new state is sealed under the AAD for revision previous + 1, so it opens
                // only when the row really holds that revision.
                val sealed = seal(snapshot, currentKey, aad(owner, instance, "state:${previous + 1}"))
                val authenticCommandDevice = settled.getJSONObject("device")
                // This is a compare-and-swap on revision. If another writer has already advanced
                // or retired the row, nothing matches and the changes() check below reports
                // REVISION_CONFLICT.
                db.execSQL(
                    "UPDATE devices SET revision=?,state=?,device=? WHERE owner=? AND instance=? AND revision=? AND retired=0",
                    arrayOfNulls<Any>(6).also { values ->
                        values[0] = previous + 1
                        values[1] = sealed
                        values[2] = authenticCommandDevice.toString().toByteArray(Charsets.UTF_8)
                        values[3] = owner
                        values[4] = instance
                        values[5] = previous
                    }
                )
                // Exactly one row must have matched the expected revision.
                val updated = db.rawQuery("SELECT changes()", null).use { cursor ->
                    cursor.moveToFirst() && cursor.getInt(0) == 1
                }
                if (!updated) {
                    throw IllegalStateException("REVISION_CONFLICT")
                }
            } finally {
                snapshot.fill(0)
            }
            // The plan record is marked acknowledged only after the new state is stored. If the
            // revision update throws, the plan stays unacknowledged.
            db.execSQL(
                "UPDATE recovery_records SET value=NULL,bytes=256,acknowledged=1 " +
                    "WHERE owner=? AND instance=? AND phase='plan' AND id=?",
                arrayOf<Any>(owner, instance, source.getString("id"))
            )
        } finally {
            plain.fill(0)
        }
    }
}
