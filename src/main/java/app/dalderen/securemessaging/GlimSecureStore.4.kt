package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class GlimSecureStore(private val db: SQLiteDatabase) :
    AutoCloseable {

    // Snapshot of the owner's fences and peer authorities; null when the owner has no guard row.
    private fun ledger(o: String): JSONObject? {
        // With no guard row, the whole ledger is null, even when fences exist.
        val blocked = db.rawQuery("SELECT legacy_blocked FROM owner_guard WHERE owner=?", arrayOf(o)).use {
            if (!it.moveToFirst()) return null
            it.getInt(0) != 0
        }
        val fences = JSONArray(); db.rawQuery("SELECT f.context_key,f.room,f.genesis_digest,f.creator_device,f.creator_key,f.activated,f.anchor_kind,(SELECT max(c.reverified) FROM checkpoints c WHERE c.owner=f.owner AND c.context_key=f.context_key) FROM fences f WHERE owner=? ORDER BY context_key", arrayOf(o)).use { rows ->
            while (rows.moveToNext()) {
                var item = JSONObject().put("contextKey", rows.getString(0)).put("room", rows.getString(1)).put("anchorDigest", rows.getString(2)).put("creatorDevice", rows.getString(3)).put("creatorSignatureKey", rows.getString(4)).put("activatedAt", rows.getLong(5)).put("anchorKind", rows.getString(6))
                // reverifiedAt is the latest checkpoint for this context. It is absent when there
                // are no checkpoints.
                if (!rows.isNull(7)) item.put("reverifiedAt", rows.getLong(7)).put("securityEvent", "reverified")
                val envelope = db.rawQuery("SELECT value FROM anchor_heads WHERE owner=? AND context_key=?", arrayOf(o, rows.getString(0))).use {
                    if (it.moveToFirst()) JSONObject(it.getString(0)) else null
                }
                // When an anchor_heads row exists, its stored JSON replaces the whole fence item,
                // so reverifiedAt and the column values built above are dropped for that context.
                if (envelope != null) item = envelope
                fences.put(item)
            }
        }
        val authorities = JSONArray(); val upgraded = JSONArray(); var current: JSONObject? = null
        db.rawQuery("SELECT a.peer,a.upgraded,p.device,p.signature_key FROM peer_authorities a LEFT JOIN approved_pins p ON p.owner=a.owner AND p.peer=a.peer WHERE a.owner=? ORDER BY a.peer,p.device,p.signature_key", arrayOf(o)).use { rows ->
            while (rows.moveToNext()) {
                val peer = rows.getString(0)
                // Grouping depends on ORDER BY a.peer keeping each peer's rows adjacent.
                // upgradedAt is taken from the peer's first row.
                if (current?.optString("peer") != peer) {
                    current = JSONObject().put("peer", peer).put("upgradedAt", rows.getLong(1)).put("pins", JSONArray()); authorities.put(current); upgraded.put(peer)
                }
                // The LEFT JOIN gives a pin-less peer one row with a null device, so that peer
                // still appears, with an empty pins array.
                if (!rows.isNull(2)) current!!.getJSONArray("pins").put(JSONObject().put("device", rows.getString(2)).put("signatureKey", rows.getString(3)))
            }
        }
        return JSONObject().put("legacyBlocked", blocked).put("fences", fences).put("authorities", authorities).put("upgradedPeers", upgraded)
    }
    /**
     * The prefix ends in a NUL so the domain cannot run into the data bytes. The result is 64
     * lowercase hex characters.
     */
    private fun mac(i: String, domain: String, bytes: ByteArray): String = Mac.getInstance("HmacSHA256").apply { init(macKey(i)); update("Glim secure messaging v3\nmac\n$domain\u0000".toByteArray()) }.doFinal(bytes).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    private fun macKey(i: String, create: Boolean = false): SecretKey {
        val alias = "glim.secure-messaging.v3.$i.mac"; val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // A missing key is created only on request. Otherwise this throws IllegalStateException
        // with FRESH_DEVICE_REQUIRED.
        check(create) { "FRESH_DEVICE_REQUIRED" }
        return KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore").apply { init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setDigests("SHA-256").build()) }.generateKey()
    }

    private fun makeRecoveryReceipt(
        o: String,
        i: String,
        guard: JSONObject,
        old: JSONObject,
        disposition: String,
        bootstrap: JSONObject,
        replacement: JSONObject? = null,
    ): JSONObject {
        val device = ownDevice(o, i)
        val receipt =
            JSONObject()
                .put("v", 3)
                .put("owner", o)
                .put("instance", i)
                .put("operation", guard.getString("operation"))
                .put("kind", old.getString("kind"))
                .put("room", old.getString("conversation"))
                .put("device", device)
                .put("oldQueueId", guard.getString("oldQueueId"))
                .put("oldWireId", old.getString("id"))
                .put("oldWireDigest", guard.getString("oldWireDigest"))
                .put("oldEpoch", old.getLong("epoch"))
                .put("epoch", bootstrap.getLong("epoch"))
                .put("policyDigest", bootstrap.getString("policyDigest"))
                .put("disposition", disposition)
        // For application messages without a logicalId, the old wire id is used.
        if (old.getString("kind") == "application") receipt.put("logicalId", old.optString("logicalId", old.getString("id")))
        replacement?.let {
            val target = old.getString("conversation")
            val replacementId = it.getString("id")
            // Both newQueueId and newWireId derive from the replacement's id.
            receipt.put("newQueueId", queueHandle("outbox", target, device, replacementId))
                .put("newWireId", it.getString("id"))
                .put("newWireDigest", GlimRecoveryProtocol.wireDigest(it.getString("wire")))
            if (old.getString("kind") == "welcome") {
                // Only welcome replacements carry anchor details, and bootstrap must then hold a
                // recovery object.
                val recovery = bootstrap.getJSONObject("recovery")
                receipt.put("previousAnchor", recovery.getString("previousAnchor"))
                    .put("newAnchor", recovery.getString("newAnchor"))
                    .put("attempt", recovery.getJSONObject("attempt"))
            }
        }
        return receipt
    }

    // Box layout: 12-byte GCM nonce followed by ciphertext and 16-byte tag.
    private fun open(
        box: ByteArray,
        secret: SecretKey,
        aad: ByteArray,
    ): ByteArray {
        // 28 is the 12-byte nonce plus the 16-byte tag. Shorter boxes fail here, before the cipher
        // is touched.
        require(box.size >= 28)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, box.copyOfRange(0, 12)))
            updateAAD(aad)
            doFinal(box, 12, box.size - 12)
        }
    }

    private fun ownDevice(
        o: String,
        i: String,
    ): String =
        db.rawQuery("SELECT device FROM devices WHERE owner=? AND instance=?", arrayOf(o, i)).use {
            // The device row must exist with a non-null blob, or this throws
            // IllegalStateException.
            check(it.moveToFirst() && !it.isNull(0))
            JSONObject(String(it.getBlob(0), Charsets.UTF_8)).getString("device")
        }

    private fun pendingWire(
        o: String,
        i: String,
        id: String,
        required: Boolean = true,
    ): JSONObject? =
        db.rawQuery("SELECT value,acknowledged FROM outbox WHERE owner=? AND instance=? AND id=?", arrayOf(o, i, id)).use {
            // A missing row, an acknowledged row and a null value are all treated alike: an error
            // when required, otherwise null.
            if (!it.moveToFirst() || it.getInt(1) != 0 || it.isNull(0)) {
                if (required) error("RECOVERY_SOURCE_NOT_PENDING")
                null
            } else {
                // The AAD ties the ciphertext to owner, instance and "outbox:id", so a blob copied
                // into another row fails tag verification.
                val wire = open(it.getBlob(0), key(i), aad(o, i, "outbox:$id"))
                try {
                    JSONObject(String(wire, Charsets.UTF_8))
                } finally {
                    // This runs in finally, so it also runs when the JSON parse throws.
                    uc.h.o(wire)
                }
            }
        }

    companion object {

        // Decrypts up to 100 unacknowledged queue entries; own inbox messages are marked once published.
        private fun pendingBody(
            store: GlimSecureStore,
            o: String,
            i: String,
            inbox: Boolean,
            conversation: String?,
        ): JSONArray {
            // Retired instances are rejected before any key is loaded.
            check(!store.row(o, i).retired) { "FRESH_DEVICE_REQUIRED" }
            val secret = store.key(i)
            val result = JSONArray()
            val table = if (inbox) "inbox" else "outbox"
            val rows =
                store.db.rawQuery(
                    "SELECT id,value FROM $table WHERE owner=? AND instance=? AND acknowledged=0" +
                        (if (conversation == null) "" else " AND room=?") +
                        " ORDER BY rowid LIMIT 100",
                    arrayOf(o, i) + listOfNotNull(conversation),
                )
            rows.use { c ->
                while (c.moveToNext()) {
                    val message =
                        store.open(
                            c.getBlob(1),
                            secret,
                            store.aad(o, i, "$table:${c.getString(0)}"),
                        ).let { raw ->
                            try {
                                JSONObject(String(raw, Charsets.UTF_8)).put("queueId", c.getString(0))
                            } finally {
                                uc.h.o(raw)
                            }
                        }
                    if (inbox) {
                        val body = message.getJSONObject("message")
                        val own =
                            store.db.rawQuery(
                                "SELECT device FROM devices WHERE owner=? AND instance=?",
                                arrayOf(o, i),
                            ).use {
                                check(it.moveToFirst() && !it.isNull(0))
                                JSONObject(String(it.getBlob(0), Charsets.UTF_8)).getString("device")
                            }
                        if (body.getJSONObject("sender").getString("device") == own) {
                            // This is SHA-256 over the queue prefix and the JSON array ["outbox",
                            // conversation, own device, message id]. A "publication" recovery
                            // record under that digest marks the message published.
                            val publication =
                                MessageDigest.getInstance("SHA-256").digest(
                                    ("Glim secure messaging v3\nqueue\n" + JSONArray(listOf("outbox", body.getString("conversation"), own, message.getString("id"))).toString()).toByteArray(),
                                ).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                            if (store.recoveryRecord(o, i, "publication", publication) != null) message.put("published", true)
                        }
                    }
                    result.put(message)
                }
            }
            return result
        }
    }
}
