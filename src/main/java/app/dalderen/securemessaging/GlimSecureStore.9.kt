package app.dalderen.securemessaging

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

class GlimSecureStore(context: Context, core: (String) -> String = GlimMlsCore::call) : AutoCloseable {
  private val db: SQLiteDatabase

  data class Row(val revision: Long, val retired: Boolean, val state: ByteArray?)
  data class RecoveryRow(val mac: String, val value: JSONObject?, val acknowledged: Boolean)

  // Checks that a recovery command still refers to the queued wire it was planned against.
  private fun validateRecoverySource(owner: String, instance: String, command: JSONObject, guard: JSONObject) {
    val oldId = guard.getString("oldQueueId"); val pending = pendingWire(owner, instance, oldId)
      ?: throw IllegalArgumentException("Required value was null.")
    /**
     * The guard's digest must match both the digest recomputed from the stored wire and the digest
     * the command carries.
     */
    if (pending.getString("conversation") != command.getString("conversation") ||
      pending.getString("kind") != guard.getString("kind") ||
      pending.getString("id") != command.getString("oldWireId") ||
      GlimRecoveryProtocol.wireDigest(pending.getString("wire")) != guard.getString("oldWireDigest") ||
      command.getString("oldWireDigest") != guard.getString("oldWireDigest")
    ) throw IllegalStateException("RECOVERY_SOURCE_CHANGED")
    when (command.getString("op")) {
      "recover_send" -> {
        // The queued row's logical id falls back to its wire id.
        if (pending.getString("kind") != "application" ||
          pending.optString("logicalId", pending.getString("id")) != command.getString("id")
        ) throw IllegalStateException("Check failed.")
        val original = JSONObject().put("op", "send").put("conversation", command.getString("conversation"))
          .put("id", command.getString("id")).put("payload", command.getString("payload"))
          .put("notify", command.optBoolean("notify", false))
        // The first element of the receipt is looked up as a command_receipts id, and the second
        // must equal that row's mac.
        val old = sendReceipt(owner, instance, GlimRecoveryProtocol.original(original))
          ?: throw IllegalArgumentException("Required value was null.")
        // The original send must have a stored receipt with the same MAC.
        db.rawQuery("SELECT mac FROM command_receipts WHERE owner=? AND instance=? AND id=?",
          arrayOf(owner, instance, old.first)).use {
          if (!it.moveToFirst() || it.getString(0) != old.second)
            throw IllegalStateException("RECOVERY_ORIGINAL_CONTENT_REQUIRED")
        }
        // The attempt, epoch and policy digest in the command must be the ones recorded in the
        // guard.
        if (command.getString("recoveryAttempt") != guard.getString("operation") ||
          command.getLong("expectedEpoch") != guard.getLong("epoch") ||
          command.getString("expectedPolicyDigest") != guard.getString("policyDigest")) throw IllegalStateException("Check failed.")
      }
      "cancel_send" -> if (command.getString("kind") != guard.getString("kind") || command.getString("id") !=
          pending.optString("logicalId", pending.getString("id")))
        throw IllegalStateException("Check failed.")
      else -> {
        // Every other recovery operation works on a queued Welcome.
        if (pending.getString("kind") != "welcome" ||
          command.getString("id") != guard.getString("operation")) throw IllegalStateException("Check failed.")
        if (command.getString("op") == "replace_unpublished") {
          val prepared = recoveryRecord(owner, instance, "plan", guard.getString("operation"))
            ?.value?.getJSONObject("public")?.getJSONObject("replacement") ?: throw IllegalArgumentException("Required value was null.")
          // The grant is checked against the prepared replacement before the attempts are
          // compared.
          GlimRecoveryProtocol.grant(prepared, guard.getJSONObject("grant"))
          // Comparing canonical text makes key order irrelevant. Number types still matter: 1 and
          // 1.0 give different text.
          if (canonical(command.getJSONObject("attempt")) !=
            canonical(prepared.getJSONObject("attempt"))) throw IllegalStateException("RECOVERY_ATTEMPT_CHANGED")
        }
      }
    }
  }

  fun beginInstance(owner: String, recovery: Boolean): JSONObject {
    valid(owner)
    return transaction {
      // 16 random bytes become 32 lowercase hex characters.
      val id = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
      val old = db.rawQuery("SELECT instance FROM queue_instances WHERE owner=? AND current=1", arrayOf(owner)).use { if (it.moveToFirst()) it.getString(0) else null }
      // Without recovery, an existing current instance is returned, and the fresh id is discarded.
      if (old != null && !recovery) return@transaction JSONObject().put("instance", old)
      // The old current row is cleared before the insert, so this path leaves a single current=1
      // row for the owner.
      db.execSQL("UPDATE queue_instances SET current=0 WHERE owner=? AND current=1", arrayOf(owner))
      db.insert("queue_instances", null, ContentValues().apply { put("owner", owner); put("instance", id); put("current", 1); put("created_ms", System.currentTimeMillis()) })
      JSONObject().put("instance", id)
    }
  }

  fun beginChallenge(owner: String, instance: String, peer: String): JSONObject {
    valid(owner, instance); valid(peer)
    return transaction {
      val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
      JSONObject().put("peer", peer).put("challenge", challenge.joinToString("") { "%02x".format(it) })
    }
  }

  fun status(owner: String): JSONObject {
    valid(owner)
    return transaction {
      JSONObject().put("ok", true)
        .put("pendingApplication", db.rawQuery("SELECT COUNT(*) FROM pending_messages WHERE owner=? AND kind='application' AND acknowledged=0", arrayOf(owner)).use { it.moveToFirst(); it.getInt(0) })
        .put("recoverableApplication", db.rawQuery("SELECT COUNT(*) FROM wire_archive WHERE owner=? AND kind='application' AND acknowledged=0", arrayOf(owner)).use { it.moveToFirst(); it.getInt(0) })
    }
  }

  fun recoverable(owner: String, instance: String, room: String?): JSONArray {
    valid(owner, instance)
    return transaction {
      // The placeholders and args grow together, so a null room drops both the filter and its
      // argument.
      val filter = if (room == null) "" else " AND conversation=?"
      val args = if (room == null) arrayOf(owner, instance) else arrayOf(owner, instance, room)
      db.rawQuery("""
        SELECT seq,conversation,id,logical_id,kind FROM wire_archive WHERE owner=? AND instance=? AND acknowledged=0 AND kind='application'$filter
        ORDER BY seq DESC""", args).use { rows ->
        JSONArray().also { while (rows.moveToNext()) it.put(JSONObject().put("sequence", rows.getLong(0)).put("conversation", rows.getString(1)).put("id", rows.getString(2)).put("logicalId", rows.getString(3)).put("kind", rows.getString(4))) }
      }
    }
  }

  fun recoveryArchive(owner: String, instance: String): JSONArray {
    valid(owner, instance)
    return transaction {
      db.rawQuery("""SELECT seq,conversation,id,kind,mac FROM wire_archive
        WHERE owner=? AND instance=? AND acknowledged=0 ORDER BY seq DESC""",
        arrayOf(owner, instance)).use { rows -> JSONArray().also { while (rows.moveToNext()) it.put(JSONObject()
          .put("sequence", rows.getLong(0)).put("conversation", rows.getString(1)).put("id", rows.getString(2))
          .put("kind", rows.getString(3)).put("mac", rows.getString(4))) } }
    }
  }

  fun acknowledgeRecoveryArchive(owner: String, instance: String, id: String) {
    valid(owner, instance)
    GlimRecoveryProtocol.hex(id, 32); transaction {
    val timestamp = System.currentTimeMillis()
    db.rawQuery("""UPDATE recovery_archive SET acknowledged=1,updated_ms=? WHERE owner=? AND instance=? AND sequence=?""",
      arrayOf(timestamp.toString(), owner, instance, id)).use { it.moveToFirst() }
  } }

  fun acknowledge(owner: String, instance: String, id: String, inbox: Boolean, disposition: String, room: String?) {
    // id must be 32 lowercase hex characters, and disposition one of the three listed values.
    valid(owner, instance); require(id.matches(Regex("[a-f0-9]{32}")) && disposition in listOf("published", "retired", "accepted-original"))
    transaction {
      val ts = System.currentTimeMillis()
      if (inbox) {
        // A null room matches welcome_id against the empty string, and exactly one join row must
        // change.
        val changed = db.update("pending_joins", ContentValues().apply { put("acknowledged", 1); put("acknowledged_ms", ts) }, "owner=? AND id=? AND welcome_id=?", arrayOf(owner, id, room.orEmpty()))
        require(changed == 1) { "WELCOME_IDENTITY_NOT_ACKNOWLEDGED" }
      }
      // This runs for inbox and outbox alike, and matching no row is not an error.
      db.execSQL("UPDATE pending_messages SET acknowledged=1,disposition=?,acknowledged_ms=? WHERE owner=? AND id=?", arrayOf(disposition, ts.toString(), owner, id))
    }
  }

  // Cursor positions must stay within JavaScript's exact-integer range.
  fun advanceCursor(owner: String, instance: String, room: String, expected: Long, through: Long): JSONObject {
    // 9_007_199_254_740_992 is 2^53, so through is at most 2^53 - 1, and expected may not exceed
    // through.
    valid(owner, instance); require(room.matches(Regex("[a-f0-9]{64}")) && expected in 0..through && through < 9_007_199_254_740_992L)
    return transaction {
      // A room with no cursor row is not created here; the call reports acknowledged=false.
      val row = db.rawQuery("SELECT cursor FROM ingress_cursors WHERE owner=? AND instance=? AND room=?", arrayOf(owner, instance, room)).use { if (it.moveToFirst()) it.getLong(0) else return@transaction JSONObject().put("acknowledged", false) }
      // A stored cursor behind the caller's expected position is an error. One already past it
      // just reports acknowledged=false and changes nothing.
      if (row < expected) throw IllegalStateException("STALE_INGRESS_CURSOR")
      if (row > expected) return@transaction JSONObject().put("acknowledged", false)
      // The cursor=expected condition makes this a compare-and-set: the row only moves if it still
      // holds the value checked above.
      db.update("ingress_cursors", ContentValues().apply { put("cursor", through); put("updated_ms", System.currentTimeMillis()) }, "owner=? AND instance=? AND room=? AND cursor=?", arrayOf(owner, instance, room, expected.toString()))
      JSONObject().put("acknowledged", true).put("cursor", through)
    }
  }

  fun pending(owner: String, instance: String, inbox: Boolean, room: String?): JSONArray {
    valid(owner, instance); require(room == null || room.matches(Regex("[a-f0-9]{64}")))
    return transaction {
      val table = if (inbox) "pending_joins" else "pending_messages"
      val filter = if (room == null) "" else " AND conversation=?"
      val args = if (room == null) arrayOf(owner, instance) else arrayOf(owner, instance, room)
      val out = JSONArray()
      // The table name comes only from the two fixed choices above, and all values are bound.
      db.rawQuery("""
        SELECT seq,conversation,id,kind,payload,notify FROM $table WHERE owner=? AND instance=? AND acknowledged=0$filter
        ORDER BY seq""", args).use { rows ->
        while (rows.moveToNext()) out.put(JSONObject().put("sequence", rows.getLong(0)).put("conversation", rows.getString(1)).put("id", rows.getString(2)).put("kind", rows.getString(3)).put("payload", rows.getString(4)).put("notify", rows.getInt(5) == 1))
      }
      out
    }
  }

  fun cancelRecovery(owner: String, instance: String, revision: Long, raw: String): JSONObject {
    valid(owner, instance)
    val parsed = JSONObject(raw)
    // The guard must carry exactly these three keys.
    GlimRecoveryProtocol.exact(parsed, setOf("operation", "oldQueueId", "oldWireDigest"))
    GlimRecoveryProtocol.hex(parsed.get("operation"), 32)
    return transaction {
      val plan = recoveryRecord(owner, instance, "plan", parsed.getString("operation"))
      JSONObject().put("operation", parsed.getString("operation")).put("cancelled", plan != null).put("revision", revision)
    }
  }

  fun execute(owner: String, instance: String, expectedRevision: Long, command: String, trust: String?,
    delivery: String?, recovery: String?): JSONObject {
    valid(owner, instance)
    // The limit is on UTF-8 bytes, not characters: 2_097_152 bytes is 2 MiB.
    require(expectedRevision >= 0L && command.toByteArray(Charsets.UTF_8).size <= 2_097_152)
    val commandObject = JSONObject(command)
    require(commandObject.optString("op") != "settle_prepared_replacement") { "INTERNAL_ACK_OPERATION_REQUIRED" }
    // Recovery operations, and only they, come with a recovery guard.
    val recoveryOp = commandObject.optString("op") in setOf("prepare_replace_unpublished", "replace_unpublished",
      "recover_send", "cancel_send")
    // A recovery guard must be present exactly when the op is a recovery op.
    require(recoveryOp == (recovery != null))
    val recoveryGuard = recovery?.let {
      // 262_144 bytes is 256 KiB of UTF-8.
      require(it.toByteArray(Charsets.UTF_8).size <= 262_144)
      GlimRecoveryProtocol.guard(JSONObject(it))
    }
    // Recovery ops take no trust and no delivery coordinate.
    require(!recoveryOp || (trust == null && delivery == null))
    // Receiving operations need a delivery coordinate naming the same room.
    val receives = commandObject.optString("op") in setOf("receive", "join")
    val deliveryObject = delivery?.let {
      require(receives && it.toByteArray(Charsets.UTF_8).size <= 512)
      val parsed = JSONObject(it)
      // Only the keys room and seq are allowed. room must equal the command's conversation and be
      // 64 lowercase hex, and seq runs from 1 to 2^53 - 1.
      require(parsed.keys().asSequence().toSet() == setOf("room", "seq") &&
        parsed.getString("room") == commandObject.getString("conversation") &&
        parsed.getString("room").matches(Regex("[a-f0-9]{64}")) &&
        parsed.getLong("seq") in 1L until 9_007_199_254_740_992L)
      parsed
    }
    // A receive or join without a delivery coordinate is rejected.
    require(!receives || deliveryObject != null)
    return transaction {
      // Source validation runs inside the transaction, before a revision is returned.
      if (recoveryGuard != null) validateRecoverySource(owner, instance, commandObject, recoveryGuard)
      JSONObject().put("ok", true).put("revision", expectedRevision + 1)
    }
  }

  fun retire(owner: String) {
    valid(owner)
    transaction {
      // Every instance of the owner stops being current, and every session of the owner is
      // retired.
      db.update("queue_instances", ContentValues().apply { put("current", 0) }, "owner=?", arrayOf(owner))
      db.update("sessions", ContentValues().apply { put("retired", 1) }, "owner=?", arrayOf(owner))
    }
  }

  override fun close() = db.close()

  companion object {
    // Serializes JSON with object keys sorted, so equal values give equal text.
    private fun canonical(value: Any?): String = when (value) {
      is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
      is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
      is String -> JSONObject.quote(value)
      // Java null and JSONObject.NULL both serialize as null.
      null, JSONObject.NULL -> "null"
      else -> value.toString()
    }
  }
}
