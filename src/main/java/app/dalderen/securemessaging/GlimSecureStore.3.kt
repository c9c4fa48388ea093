package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class GlimSecureStore private constructor(
  private val db: SQLiteDatabase,
  private val sealer: StorageSealer
) : AutoCloseable {
  companion object {
    /**
     * Object keys are sorted and every scalar, numbers included, is emitted as a quoted string, so
     * the attempt comparison below ignores key order.
     */
    fun canonical(value: Any?): String = when (value) {
      is JSONObject -> JSONArray(value.keys().asSequence().sorted().toList()).toString()
        .removeSurrounding("[", "]")
        .split(",")
        .filter { it.isNotEmpty() }
        .joinToString(",", "{", "}") { key ->
          JSONObject.quote(key.removeSurrounding("\"")) + ":" + canonical(value.get(key.removeSurrounding("\"")))
        }
      is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
      else -> JSONObject.quote(value.toString())
    }
  }

  private fun commitTrust(
    owner: String,
    instance: String,
    membersDocument: JSONObject,
    previousAnchor: String?
  ) {
    val kind = membersDocument.getString("operation")
    // Only these operations carry an anchor; any other must pass none and commits nothing.
    if (kind !in setOf("create","join","replace_unpublished")) {
      require(previousAnchor == null)
      return
    }
    val serializedAnchor = previousAnchor?.toByteArray(Charsets.UTF_8)
    // The anchor must be present and at most 128 KiB once UTF-8 encoded.
    require(serializedAnchor != null && serializedAnchor.size <= 128 * 1024)
    val parsed = JSONObject(previousAnchor)
    // The key set is exact: all listed keys are required, and previousAnchorDigest is the only
    // optional one.
    require(parsed.keys().asSequence().toSet().containsAll(setOf(
      "v","contextKey","room","anchorKind","anchorDigest","creatorDevice",
      "creatorSignatureKey","verification","challenges"
    )) && parsed.keys().asSequence().all {
      it in setOf(
        "v","contextKey","room","anchorKind","anchorDigest","creatorDevice",
        "creatorSignatureKey","verification","challenges","previousAnchorDigest"
      )
    } && parsed.getInt("v") == 3 &&
      parsed.getString("anchorKind") in setOf("genesis","admission") &&
      parsed.getString("verification") in setOf("continuity","fingerprint","automatic"))
    val anchorKind = parsed.getString("anchorKind")
    val verification = parsed.getString("verification")
    // The binding sits under the member-document field named by anchorKind, as Base64 text.
    val binding = membersDocument.getString(anchorKind)
    require(binding.length <= 128 * 1024)
    val publicBinding = Base64.decode(binding, Base64.NO_WRAP).toString(Charsets.UTF_8)
    val bindingDocument = JSONObject(publicBinding)
    val context = bindingDocument.getJSONObject("context")
    val policy = bindingDocument.getJSONObject("policy")
    val revision = policy.getLong("revision")
    val room = policy.getString("conversation")
    // A genesis binding must be revision 1; admissions may be any revision from 1 up.
    require(
      bindingDocument.getInt("v") == 3 && revision >= 1 && !(anchorKind == "genesis" && revision != 1L) &&
        room == membersDocument.getString("conversation")
    )
    val memberValues = policy.getJSONArray("members")
    require(memberValues.length().toLong() <= 0xFFFFFFFFL)
    val members = (0 until memberValues.length()).map {
      memberValues.getJSONObject(it).run {
        val member = arrayOf(getString("account"), getString("device"), getString("signatureKey"))
        valid(member[0], member[1])
        require(member[2].matches(Regex("[a-f0-9]{64}")))
        member.toList()
      }
    }.sortedWith(compareBy({ it[0] }, { it[1] }))
    // Continuity is refused for any other member account that already has a stored peer authority.
    if (verification == "continuity") {
      val currentAccounts = members.map { it[0] }.filter { it != owner }
      currentAccounts.toSet().forEach { peer ->
        db.rawQuery("SELECT 1 FROM peer_authorities WHERE owner=? AND peer=?", arrayOf(owner, peer)).use {
          if (it.moveToFirst()) throw IllegalStateException("PEER_AUTHORITY_REVERIFICATION_REQUIRED")
        }
      }
    }
    val administratorValues = policy.getJSONArray("administrators")
    val administrators = (0 until administratorValues.length()).map {
      administratorValues.getString(it)
    }.sorted()
    val creator = bindingDocument.getString("creator")
    // The creator must be one of the member devices; its signature key is pinned in the anchor.
    val creatorMember = requireNotNull(members.firstOrNull { it[1] == creator })
    val contextIdentity = if (context.getString("kind") == "group") {
      val id = context.getString("groupId")
      require(id.matches(Regex("[a-f0-9]{32}")))
      "g:$id" to JSONArray().put("group").put(id)
    } else {
      require(context.getString("kind") == "peer")
      val accounts = context.getJSONArray("accounts")
      require(accounts.length() == 2)
      // The pair is sorted so both peers derive the same key, e.g. "p:a:b:<epoch>" whichever side
      // lists first.
      val pair = listOf(accounts.getString(0), accounts.getString(1)).sorted().onEach {
        valid(it)
      }
      val epoch = context.getString("pairEpoch")
      require(epoch.matches(Regex("[a-f0-9]{32}")))
      "p:${pair.joinToString(":")}:$epoch" to JSONArray().put("peer").put(JSONArray(pair)).put(epoch)
    }
    val key = contextIdentity.first
    var transcript = JSONArray().put(3).put(contextIdentity.second).put(room).put(revision)
      .put(JSONArray(members)).put(JSONArray(administrators)).put(creator)
    if (anchorKind == "admission") {
      val epoch = bindingDocument.getLong("previousEpoch")
      val log = bindingDocument.getString("previousTranscript")
      val governance = bindingDocument.getString("previousPolicy")
      require(epoch >= 0 && log.matches(Regex("[a-f0-9]{64}")) &&
        governance.matches(Regex("[a-f0-9]{64}")))
      transcript = transcript.put(epoch).put(log).put(governance)
    }
    val attempt = bindingDocument.optJSONObject("attempt")
    attempt?.let {
      GlimRecoveryProtocol.attempt(it)
      transcript = transcript.put(
        JSONArray().put(it.getLong("generation")).put(it.getString("id")).put(it.getString("replaces"))
      )
    }
    // The digest covers anchorKind and the ordered transcript; the result is 128 lowercase hex
    // characters.
    val digest = MessageDigest.getInstance("SHA-512")
      .digest("Glim secure messaging v3\n$anchorKind\n$transcript".toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it.toInt() and 255) }
    // Every identity field in the anchor must equal the value recomputed from the binding.
    require(parsed.getString("contextKey") == key && parsed.getString("room") == room &&
      parsed.getString("anchorDigest") == digest &&
      parsed.getString("creatorDevice") == creator &&
      parsed.getString("creatorSignatureKey") == creatorMember[2])
    val challenges = parsed.getJSONArray("challenges")
    // Fingerprint verification takes no challenges; other modes take at most one per member.
    require(
      challenges.length() <= members.size &&
        !(verification == "fingerprint" && challenges.length() != 0)
    )
    val previousHead = db.rawQuery(
      "SELECT value FROM anchor_heads WHERE owner=? AND context_key=?",
      arrayOf(owner, key)
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }
    // Room and digest of the current anchor, falling back to the original fence
    val previous = if (previousHead != null) {
      listOf(previousHead.getString("room"), previousHead.getString("anchorDigest"))
    } else {
      db.rawQuery(
        "SELECT room,genesis_digest FROM fences WHERE owner=? AND context_key=?",
        arrayOf(owner, key)
      ).use { if (it.moveToFirst()) listOf(it.getString(0), it.getString(1)) else null }
    }
    val ownDevice = membersDocument.getJSONObject("device").getString("device")
    // A joining device answers only to the creator; otherwise every member device but this one is
    // a recipient.
    val recipients = if (membersDocument.getString("operation") == "join") {
      listOf(creatorMember)
    } else {
      members.filter { it[0] != owner || it[1] != ownDevice }
    }
    if (verification == "automatic") {
      // Automatic trust applies only to a first genesis for create or join, with no attempt, no
      // chaining and no legacy block.
      if (
        previous != null || anchorKind != "genesis" || attempt != null ||
          membersDocument.getString("operation") !in setOf("create","join") ||
          parsed.has("previousAnchorDigest") || ledger(owner)?.optBoolean("legacyBlocked") == true
      ) throw IllegalStateException("AUTOMATIC_RECOVERY_REQUIRED")
      GlimAutomaticTrust.validate(
        recipients,
        List(challenges.length()) {
          challenges.getJSONObject(it).run {
            listOf(getString("peer"), getString("device"), getString("signatureKey"))
          }
        },
        { claim, signature -> authority(owner, claim, signature) },
        { claim, signature, transcript -> signatureAuthority(owner, claim, signature, transcript) }
      )
    }
    // A first anchor cannot chain; a later one must chain to the stored head in the same room, by
    // fingerprint, without challenges.
    if (previous == null) {
      require(
        !parsed.has("previousAnchorDigest") &&
          (ledger(owner)?.optBoolean("legacyBlocked") != true || verification == "fingerprint")
      )
    } else require(
      previous[0] == room && parsed.optString("previousAnchorDigest") == previous[1] &&
        verification == "fingerprint" && challenges.length() == 0
    )
    val now = System.currentTimeMillis()
    val consumed = mutableSetOf<String>()
    val challengePairs = mutableListOf<List<String>>()
    for (index in 0 until challenges.length()) {
      val challenge = challenges.getJSONObject(index)
      require(challenge.keys().asSequence().toSet() ==
        setOf("nonce","peer","device","signatureKey"))
      val nonce = challenge.getString("nonce")
      val pair = listOf(challenge.getString("peer"), challenge.getString("device"),
        challenge.getString("signatureKey"))
      // consumed.add rejects a nonce repeated within this anchor, and each challenge triple must
      // match a listed member exactly.
      require(nonce.matches(Regex("[a-f0-9]{32}")) && consumed.add(nonce) &&
        pair in members)
      challengePairs.add(pair)
      db.execSQL(
        "UPDATE challenges SET consumed=1 WHERE owner=? AND instance=? AND nonce=? AND peer=? " +
          "AND own_device=? AND expires>? AND consumed=0",
        arrayOf(owner, instance, nonce, pair[0], ownDevice, now)
      )
      // changes() reports rows touched by the UPDATE above; anything other than 1 means the nonce
      // is unknown, expired, already consumed, or issued for another peer, instance or device.
      if (
        !db.rawQuery("SELECT changes()", null).use { it.moveToFirst() && it.getInt(0) == 1 }
      ) throw IllegalStateException("TRUST_CHALLENGE_CONSUMED")
    }
    if (verification == "continuity" && recipients.isNotEmpty()) {
      // Under continuity every recipient must have presented a consumed challenge.
      require(recipients.all { it in challengePairs })
    }
    // Each owner holds at most 512 fences and 256 checkpoints; the check runs before the insert.
    if (previous == null) {
      check(
        db.rawQuery("SELECT count(*) FROM fences WHERE owner=?", arrayOf(owner)).use {
          it.moveToFirst() && it.getLong(0) < 512
        }
      )
      db.execSQL(
        "INSERT INTO fences VALUES(?,?,?,?,?,?,?,?)",
        arrayOf(owner, key, room, digest, creator, creatorMember[2], now, anchorKind)
      )
    } else {
      val count = db.rawQuery("SELECT count(*) FROM checkpoints WHERE owner=?", arrayOf(owner)).use {
        it.moveToFirst() && it.getLong(0) < 256
      }
      check(count)
      db.execSQL(
        "INSERT INTO checkpoints VALUES(?,?,?,?,?,?,?,?)",
        arrayOf(
          owner, key, UUID.randomUUID().toString(), digest, anchorKind, creator,
          creatorMember[2], now
        )
      )
    }
    val previousAttempt = previousHead?.optJSONObject("attempt")
    // Once a head records an attempt, a later anchor for the context may not drop it.
    require(previousAttempt == null || attempt != null) { "TRUST_ATTEMPT_ROLLBACK" }
    // A changed anchor either repeats the stored attempt or replaces it with the next generation
    if (previous != null && previous[1] != digest) {
      val sameAttempt = if (previousAttempt == null) {
        attempt == null
      } else {
        attempt != null && canonical(previousAttempt) == canonical(attempt)
      }
      if (sameAttempt) {
        require(anchorKind == "admission") { "GENESIS_ATTEMPT_CONFLICT" }
      } else {
        require(attempt != null && verification == "fingerprint")
        // With no stored attempt the first replacement must be generation 1; each later one must
        // name the digest it replaces.
        val generation = previousAttempt?.getLong("generation") ?: 0L
        require(
          anchorKind == "genesis" &&
            attempt.getString("replaces") == previous[1] &&
            attempt.getLong("generation") == generation + 1
        )
      }
    }
    val value = JSONObject().put("contextKey", key).put("room", room)
      .put("anchorDigest", digest).put("creatorDevice", creator)
      .put("creatorSignatureKey", creatorMember[2]).put("activatedAt", now)
      .put("anchorKind", anchorKind).apply {
        attempt?.let { put("attempt", it) }
      }
    // The head is replaced only after every check above has passed; authorities are persisted
    // last.
    db.execSQL(
      "INSERT OR REPLACE INTO anchor_heads VALUES(?,?,?)",
      arrayOf(owner, key, value.toString())
    )
    persistAuthorities(owner, members, now)
  }

}
