package app.dalderen.securemessaging

import T2.LogTagHelper
import Zd.TextEncodings
import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject
import uc.wipe

public class GlimSecureStore private constructor(private val db: SQLiteDatabase) : AutoCloseable {

    private fun persist(output: JSONObject, table: String, owner: String, instance: String, secret: SecretKey, ownDevice: String) {
        // A missing lane is treated as an empty list, but a non-array value is rejected.
        require(!output.has(table) || output[table] is JSONArray)
        val rows = output.optJSONArray(table) ?: JSONArray()
        // At most 100 rows per call.
        require(rows.length() <= 100)
        val persistedMessages = JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val id = row.getString("id")
            require(LogTagHelper.matches(id, "[a-f0-9]{32}", id))
            if (table == "outbox") {
                require(row.getString("wire").isNotEmpty())
                require(row.getString("wire").toByteArray(TextEncodings.UTF8).size <= 2097152)
                val room = row.getString("conversation")
                require(LogTagHelper.matchesChecked(room, "getString(...)", "[a-f0-9]{64}", room))
                // Epochs must stay below 2^53 so they survive as exact JSON numbers, which may be
                // read as doubles.
                require(row.getLong("epoch") in 0L until (1L shl 53))
            } else {
                require(row.get("message") is JSONObject)
            }
            if (table == "outbox") {
                if (row.getString("kind") == "commit") {
                    require(row.optJSONObject("nextPolicy") != null)
                } else {
                    require(!row.has("nextPolicy"))
                }
            }
            val room = if (table == "outbox") row.getString("conversation") else row.getJSONObject("message").getString("conversation")
            val device = if (table == "outbox") ownDevice else row.getJSONObject("message").getJSONObject("sender").getString("device")
            require(LogTagHelper.matches(room, "[a-f0-9]{64}", room) && LogTagHelper.matches(device, "[a-f0-9]{32}", device))
            // Stored row id: hex SHA-256 over lane, room, sending device and message id
            val digest = MessageDigest.getInstance("SHA-256").digest("Glim secure messaging v3\nqueue\n${JSONArray().put(table).put(room).put(device).put(id)}".toByteArray(TextEncodings.UTF8)).joinToString("") { "%02x".format(it.toInt() and 255) }
            val bytes = canonical(row).toByteArray(TextEncodings.UTF8)
            require(bytes.size <= 2097152)
            val mac = mac(instance, "queue", bytes)
            if (table == "inbox") {
                // The logical message ignores the epoch and recovery flag, so a recovered copy must match the original
                val authenticated = JSONObject(row.getJSONObject("message").toString()).apply { remove("epoch"); remove("recovered") }
                val storedLogical = JSONObject().put("id", id).put("message", authenticated)
                val logicalMac = mac(instance, "logical", canonical(storedLogical).toByteArray(TextEncodings.UTF8))
                val existingLogical = recoveryRecord(owner, instance, "logical", digest)
                check(existingLogical == null || existingLogical.mac == logicalMac) { "IMMUTABLE_LOGICAL_MESSAGE_CONFLICT" }
                val existing = db.rawQuery("SELECT digest,value FROM inbox WHERE owner=? AND instance=? AND id=?", arrayOf(owner, instance, digest)).use { if (it.moveToFirst()) Triple(it.getString(0), if (it.isNull(1)) null else it.getBlob(1), true) else Triple(null, null, false) }
                // An inbox row stored without a logical record is checked against its stored
                // content, and that logical record is then written below.
                if (existing.third && existingLogical == null) {
                    if (existing.second == null) {
                        // With no stored value there is nothing to decode, so a recovered copy is
                        // skipped rather than compared by queue MAC, which covers the epoch and
                        // recovery flag.
                        if (row.getJSONObject("message").optBoolean("recovered", false)) continue
                        check(existing.first == mac) { "IMMUTABLE_QUEUE_CONFLICT" }
                    } else {
                        // The stored plaintext is wiped in the finally block even when the
                        // comparison throws.
                        val stored = open(existing.second!!, secret, aad(owner, instance, "inbox:$digest"))
                        try {
                            val current = JSONObject(stored.toString(TextEncodings.UTF8))
                            current.getJSONObject("message").remove("epoch")
                            current.getJSONObject("message").remove("recovered")
                            check(mac(instance, "logical", canonical(current).toByteArray(TextEncodings.UTF8)) == logicalMac) { "IMMUTABLE_LOGICAL_MESSAGE_CONFLICT" }
                        } finally {
                            stored.wipe()
                        }
                    }
                }
                putRecoveryRecord(owner, instance, "logical", digest, storedLogical, logicalMac, false)
                // An inbox row that already exists is never re-inserted and is left out of the
                // returned inbox list.
                if (existing.third) continue
            }
            // A repeat of an id is accepted only with an identical MAC, so a queued row can never
            // be overwritten with different content.
            val existingMac = db.rawQuery("SELECT digest FROM $table WHERE owner=? AND instance=? AND id=?", arrayOf(owner, instance, digest)).use { if (it.moveToFirst()) it.getString(0) else null }
            if (existingMac != null) {
                check(existingMac == mac) { "IMMUTABLE_QUEUE_CONFLICT" }
                continue
            }
            db.rawQuery("SELECT rows,bytes,pending FROM queue_usage WHERE owner=? AND instance=? AND lane=?", arrayOf(owner, instance, table)).use {
                // With no usage row for this lane, no capacity limit is applied. The byte total
                // adds 28 per row to the plaintext size and must stay within 33554432 (32 MiB).
                if (it.moveToFirst() && (it.getLong(0) >= 100000L || it.getLong(1) + bytes.size + 28 > 33554432L || it.getLong(2) >= 1000L)) error("SECURE_QUEUE_CAPACITY")
            }
            db.execSQL("INSERT INTO $table(owner,instance,id,room,value,digest) VALUES(?,?,?,?,?,?)", arrayOf(owner, instance, digest, room, seal(bytes, secret, aad(owner, instance, "$table:$digest")), mac))
            if (table == "inbox") {
                persistedMessages.put(row)
            }
        }
        // The output's inbox is replaced with only the rows inserted by this call, so duplicates
        // and skipped recovered copies drop out.
        if (table == "inbox" && output.has("inbox")) output.put("inbox", persistedMessages)
    }

    private fun persistAuthenticatedPolicy(owner: String, output: JSONObject) {
        val policy = output.optJSONObject("policy") ?: return
        val room = policy.getString("conversation")
        val digest = output.getString("policyDigest")
        require(LogTagHelper.matches(digest, "[a-f0-9]{64}", digest))
        // An unchanged policy digest for the room skips re-pinning its members.
        db.rawQuery("SELECT digest FROM authority_policies WHERE owner=? AND room=?", arrayOf(owner, room)).use { if (it.moveToFirst() && it.getString(0) == digest) return }
        val members = policy.getJSONArray("members")
        persistAuthorities(owner, List(members.length()) { index -> members.getJSONObject(index).let { val account = it.getString("account"); val device = it.getString("device"); val signature = it.getString("signatureKey"); valid(account, device); require(LogTagHelper.matches(signature, "[a-f0-9]{64}", signature)); listOf(account, device, signature) } }, System.currentTimeMillis())
        db.execSQL("INSERT OR REPLACE INTO authority_policies VALUES(?,?,?)", arrayOf<Any>(owner, room, digest))
    }

    private fun persistAuthorities(owner: String, members: List<List<String>>, now: Long) {
        for (member in members) {
            // Only an exact account, device and key triple already pinned is skipped. A new key
            // for a known device adds another pin.
            val present = db.rawQuery("SELECT 1 FROM approved_pins WHERE owner=? AND peer=? AND device=? AND signature_key=?", arrayOf(owner, member[0], member[1], member[2])).use { it.moveToFirst() }
            if (!present) {
                db.execSQL("INSERT OR IGNORE INTO peer_authorities VALUES(?,?,?)", arrayOf<Any>(owner, member[0], now))
                db.execSQL("INSERT OR IGNORE INTO approved_pins VALUES(?,?,?,?,?)", arrayOf<Any>(owner, member[0], member[1], member[2], now))
                db.rawQuery("SELECT (SELECT count(*) FROM peer_authorities WHERE owner=?),(SELECT count(*) FROM approved_pins WHERE owner=?),(SELECT count(*) FROM approved_pins WHERE owner=? AND peer=?)", arrayOf(owner, owner, owner, member[0])).use {
                    // Counts are read after inserting, so they include the new pin. The limits are
                    // 4096 peers, 8192 pins and 100 pins per peer.
                    check(it.moveToFirst() && it.getLong(0) <= 4096 && it.getLong(1) <= 8192 && it.getLong(2) <= 100) { "PEER_AUTHORITY_CAPACITY" }
                }
            }
        }
    }
}
