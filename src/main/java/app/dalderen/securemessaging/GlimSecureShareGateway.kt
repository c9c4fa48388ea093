/*
 * Scopes one owner's secure-store state to a single share target, which is either a peer pair with
 * an epoch or a group. It uses that scope to gate legacy sharing, outgoing API requests, store
 * commands and queued media jobs. Each scoped call maps the target through contextKey to a fence
 * record from store.status. selected() then supplies the instance and fence room that the later
 * store calls receive. Legacy checks read the same state and refuse any target that already has a
 * fence, an authority or an upgrade, unless the recovery callback approves an unused state. The
 * gateway owns the store and releases it in close.
 */
package app.dalderen.securemessaging

import android.content.Context
import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * When ordinaryRecovery is null, allowsUnusedRecovery always returns false, so a legacyBlocked or
 * requiresVerification flag is never lifted.
 */
class GlimSecureShareGateway(context: Context, private val owner: String, private val ordinaryRecovery: ((JSONObject) -> Boolean)? = null) : AutoCloseable {
  private val store = GlimSecureStore(context)
  override fun close() = store.close()
  /**
   * Returns true only if three things hold: the stored state counts as unused, the callback
   * accepts it, and a fresh read afterwards is still unused with the same instance.
   */
  private fun allowsUnusedRecovery(state: JSONObject?): Boolean {
    if (!GlimShareOrdinaryRecovery.isUnused(owner, state)) return false
    val instance = state!!.getString("instance")
    val recover = ordinaryRecovery ?: return false
    // The callback gets a copy rebuilt from the JSON text, so it cannot mutate the state object
    // read here.
    if (!recover(JSONObject(state.toString()))) return false
    // Re-reading after the callback catches a state that was replaced or changed while the
    // callback ran.
    val current = store.status(owner)
    return GlimShareOrdinaryRecovery.isUnused(owner, current) && current!!.getString("instance") == instance
  }
  /**
   * Rejects targets with keys other than kind, id and epoch. An unknown kind fails the same way as
   * a failed require.
   */
  private fun contextKey(target: JSONObject): String {
    require(target.keys().asSequence().all { it in setOf("kind", "id", "epoch") })
    val kind = target.getString("kind")
    val id = target.getString("id")
    return when (kind) {
      "peer" -> {
        // The peer id must be 64 lowercase hex and differ from the owner, and the epoch must be 32
        // lowercase hex. Sorting makes the key the same from either side: owner B with peer A
        // gives "p:A:B:<epoch>".
        require(id != owner && Regex("[a-f0-9]{64}").matches(id) && Regex("[a-f0-9]{32}").matches(target.getString("epoch")))
        // Peer contexts are keyed by the sorted account pair and the pair epoch.
        "p:${listOf(owner, id).sorted().joinToString(":")}:${target.getString("epoch")}"
      }
      "group" -> {
        // A group id must be 32 lowercase hex and must carry no epoch. The key is then "g:<id>".
        require(Regex("[a-f0-9]{32}").matches(id) && !target.has("epoch"))
        "g:$id"
      }
      else -> throw IllegalArgumentException("Failed requirement.")
    }
  }
  private fun fileMaxBytes(file: JSONObject): Long {
    // roundVideo may appear only as true on a video file.
    require(!file.has("roundVideo") || (file.opt("roundVideo") == true && file.optString("kind") == "video"))
    val round = file.optString("kind") == "video" &&
      file.optString("mime") in setOf("video/mp4", "video/quicktime", "video/webm", "video/ogg") &&
      !file.has("roundVideo") && !file.has("statusStory") && !file.has("profileCover")
    // Ordinary videos of the four listed types get 100 MiB (104857600 bytes). Every other file
    // gets 20 MiB, including videos flagged roundVideo, statusStory or profileCover.
    return (if (round) 100L else 20L) * 1024L * 1024L
  }
  /**
   * A null state passes through. A flagged state throws SECURE_LEGACY_DISABLED unless unused
   * recovery approves it.
   */
  private fun legacyState(): JSONObject? {
    val state = store.status(owner)
    if ((state?.optBoolean("legacyBlocked", false) == true || state?.optBoolean("requiresVerification", false) == true) &&
      !allowsUnusedRecovery(state)) error("SECURE_LEGACY_DISABLED")
    return state
  }
  /**
   * Fails with FRESH_DEVICE_REQUIRED when the instance is not 32 hex or no fence matches the
   * target's context.
   */
  private fun selected(target: JSONObject): Pair<String, String> {
    val state = status(target)
    val instance = state.getString("instance")
    check(Regex("[a-f0-9]{32}").matches(instance) && state.has("fence")) { "FRESH_DEVICE_REQUIRED" }
    return instance to state.getJSONObject("fence").getString("room")
  }
  /**
   * Builds a view narrowed to the target: at most the one matching fence, and only the cursors of
   * that fence's room. Other fences and rooms are never exposed.
   */
  fun status(target: JSONObject): JSONObject {
    val key = contextKey(target)
    val state = store.status(owner)
    // This may invoke the recovery callback, so every call to status can run it.
    val unused = allowsUnusedRecovery(state)
    val fenceArray = state?.optJSONArray("fences") ?: JSONArray()
    val fence = (0 until fenceArray.length()).map { fenceArray.getJSONObject(it) }
    val selected = fence.firstOrNull { it.getString("contextKey") == key }
    val upgraded = state?.optJSONArray("upgradedPeers")
    // A peer is blocked when its id is listed in upgradedPeers. Group targets are never blocked
    // this way.
    val blocked = target.optString("kind") == "peer" &&
      (0 until (upgraded?.length() ?: 0)).any { upgraded?.getString(it) == target.getString("id") }
    // A missing instance becomes an empty string, which selected() then rejects.
    return JSONObject().put("owner", owner).put("instance", state?.optString("instance", "") ?: "")
      .put("revision", state?.optLong("revision", 0L) ?: 0L)
      .put("ready", state?.optBoolean("ready", false) ?: false)
      .put("legacyBlocked", if ((unused || state?.optBoolean("legacyBlocked", false) != true &&
        state?.optBoolean("requiresVerification", false) != true) && selected == null && !blocked) false else true)
      .put("fences", JSONArray().also { if (selected != null) it.put(selected) })
      .apply { state?.optJSONObject("device")?.let { put("device", it) } }
      .apply { selected?.let { put("fence", it) } }
      .put("cursors", JSONArray().also { cursors ->
        val all = state?.optJSONArray("cursors") ?: JSONArray()
        for (index in 0 until all.length()) {
          val cursor = all.getJSONObject(index)
          // With no selected fence, the right side is null, and optString never yields null, so no
          // cursor is copied.
          if (cursor.optString("room") == selected?.optString("room")) cursors.put(cursor)
        }
      })
  }
  fun acknowledge(target: JSONObject, queueId: String) {
    val (instance, room) = selected(target)
    // Acknowledges the queue entry as "published" within the fenced room of the current instance.
    store.acknowledge(owner, instance, queueId, false, "published", room)
  }
  fun pending(target: JSONObject): JSONArray {
    val (instance, room) = selected(target)
    return store.pending(owner, instance, false, room)
  }
  /**
   * Any kind other than peer or group fails with INVALID_SHARE_TARGET.
   */
  fun assertLegacy(target: JSONObject) =
    if (target.getString("kind") == "peer") assertLegacyPeer(target.getString("id"))
    else if (target.getString("kind") == "group") assertLegacyGroup(target.getString("id"))
    else error("INVALID_SHARE_TARGET")
  fun assertLegacyPeer(peer: String) {
    // An all-zero peer id is refused even though it matches the hex pattern.
    require(peer != owner && Regex("[a-f0-9]{64}").matches(peer) && peer != "0".repeat(64))
    val state = legacyState()
    val upgraded = state?.optJSONArray("upgradedPeers")
    for (index in 0 until (upgraded?.length() ?: 0)) if (upgraded?.getString(index) == peer) error("SECURE_LEGACY_DISABLED")
    val authorities = state?.optJSONArray("authorities")
    for (index in 0 until (authorities?.length() ?: 0)) if (authorities?.getJSONObject(index)?.getString("peer") == peer) error("SECURE_LEGACY_DISABLED")
    val fences = state?.optJSONArray("fences")
    for (index in 0 until (fences?.length() ?: 0)) {
      val context = fences?.getJSONObject(index)?.getString("contextKey")
      // A key "p:A:B:E" splits to [p, A, B, E], and drop(1).take(2) yields [A, B]. So the peer is
      // refused when it is on either side of any pair fence.
      if (context?.startsWith("p:") == true && context.split(":").drop(1).take(2).contains(peer)) error("SECURE_LEGACY_DISABLED")
    }
  }
  fun assertLegacyGroup(group: String) {
    // An all-zero group id is refused. Legacy group sharing stops once a "g:<group>" fence exists.
    require(Regex("[a-f0-9]{32}").matches(group) && group != "0".repeat(32))
    val state = legacyState()
    val fences = state?.optJSONArray("fences")
    for (index in 0 until (fences?.length() ?: 0)) {
      if (fences?.getJSONObject(index)?.getString("contextKey") == "g:$group") error("SECURE_LEGACY_DISABLED")
    }
  }
  fun advance(target: JSONObject, expected: Long, through: Long): JSONObject {
    val (instance, room) = selected(target)
    // Passes expected and through to the store's cursor advance for the fenced room of the
    // selected instance.
    return store.advanceCursor(owner, instance, room, expected, through)
  }
  /**
   * Validates a relative request under /api/secure-messaging/v3/ against an allowlisted route and
   * throws on any violation. It returns the room only for "rooms" and null otherwise. The device
   * comes from the status view, and getJSONObject throws when no device is stored.
   */
  fun authorizeRequest(path: String, target: JSONObject, data: JSONObject?): String? {
    val room = selected(target).second
    val state = status(target)
    val device = state.getJSONObject("device").getString("device")
    val uri = URI(path)
    require(!uri.isAbsolute && uri.rawAuthority == null && uri.rawFragment == null && uri.path.startsWith("/api/secure-messaging/v3/"))
    val route = uri.path.removePrefix("/api/secure-messaging/v3/")
    require(route in setOf("rooms", "stream", "append", "ack", "create", "files/start", "files/part", "files/commit", "media-v2/start", "media-v2/recover", "media-v2/segments", "media-v2/finalize", "media-v2/cancel"))
    val query = mutableMapOf<String, String>()
    // Query names and values are URL-decoded, and a repeated name is rejected. A pair without "="
    // gets an empty value, and an empty query string yields one empty-named entry that no branch
    // accepts.
    uri.rawQuery?.split("&")?.forEach { pair ->
      val parts = pair.split("=", limit = 2)
      val name = URLDecoder.decode(parts[0], "UTF-8")
      require(name !in query)
      query[name] = URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
    when {
      route == "media-v2/segments" -> {
        // Segment requests carry no body. The query must name exactly the fenced room, this device
        // and a nonzero 32-hex id.
        require(data == null && query.keys == setOf("room", "device", "id") && query["room"] == room && query["device"] == device &&
          query["id"]?.let { Regex("[a-f0-9]{32}").matches(it) && it != "0".repeat(32) } == true)
      }
      route in setOf("media-v2/start", "media-v2/recover", "media-v2/finalize", "media-v2/cancel") -> {
        // Media control routes take only a body, with protocol 2, the fenced room, this device and
        // a nonzero 32-hex id.
        require(query.isEmpty() && data != null && data.getInt("protocol") == 2 && data.getString("room") == room && data.getString("device") == device &&
          Regex("[a-f0-9]{32}").matches(data.getString("id")) && data.getString("id") != "0".repeat(32))
      }
      route == "rooms" -> {
        // The device is required. A room is optional, but if given it must be the fenced room.
        require(data == null && (query.keys == setOf("device") || (query.keys == setOf("device", "room") && query["room"] == room)) && query["device"] == device)
        return room
      }
      // The "after" parameter must be present, but its value is not checked here.
      route == "stream" -> require(data == null && query.keys == setOf("room", "device", "after") && query["room"] == room && query["device"] == device)
      // Every remaining route needs a body and no query, which also lets data be used as non-null
      // below.
      query.isNotEmpty() || data == null -> throw IllegalArgumentException("Failed requirement.")
      // Create is allowed only for a fence anchored at genesis, and only when the recomputed
      // genesis digest equals the fence's anchorDigest.
      route == "create" -> {
        val genesis = data.getJSONObject("genesis")
        val policy = genesis.getJSONObject("policy")
        val fence = state.getJSONObject("fence")
        require(policy.getString("conversation") == room && fence.getString("anchorKind") == "genesis")
        val context = genesis.getJSONObject("context")
        val source = if (context.getString("kind") == "group") {
          // A group genesis must map to the same context key as the fence.
          require(contextKey(JSONObject().put("kind", "group").put("id", context.getString("groupId"))) == fence.getString("contextKey"))
          JSONArray(listOf("group", context.getString("groupId")))
        } else {
          val accounts = context.getJSONArray("accounts")
          val participants = (0 until accounts.length()).map { accounts.getString(it) }.sorted()
          // A peer genesis must list exactly the owner and the target id, and its pair epoch must
          // equal the target epoch.
          require(participants == listOf(owner, target.getString("id")).sorted() && context.getString("pairEpoch") == target.getString("epoch"))
          JSONArray().put("peer").put(JSONArray(participants)).put(context.getString("pairEpoch"))
        }
        val memberArray = policy.getJSONArray("members")
        // Members are sorted by device, and administrators are sorted, so the order of input
        // arrays does not change the digest.
        val members = (0 until memberArray.length()).map { memberArray.getJSONObject(it) }.sortedBy { it.getString("device") }.map {
          JSONArray(listOf(it.getString("account"), it.getString("device"), it.getString("signatureKey")))
        }
        val administrators = policy.getJSONArray("administrators")
        val administratorList = (0 until administrators.length()).map { administrators.getString(it) }.sorted()
        // The canonical array is [3, source, room, revision, members, administrators, creator],
        // with an optional attempt triple appended. Any change to this order or content changes
        // the digest.
        val data = JSONArray().put(3).put(source).put(room).put(policy.getLong("revision"))
          .put(JSONArray(members)).put(JSONArray(administratorList)).put(genesis.getString("creator"))
        genesis.optJSONObject("attempt")?.let {
          // The attempt object goes to GlimRecoveryProtocol.attempt before its generation, id and
          // replaces are appended.
          GlimRecoveryProtocol.attempt(it)
          data.put(JSONArray().put(it.getLong("generation")).put(it.getString("id")).put(it.getString("replaces")))
        }
        val digest = MessageDigest.getInstance("SHA-512").digest("Glim secure messaging v3\ngenesis\n$data".toByteArray(Charsets.UTF_8))
          .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        require(digest == fence.getString("anchorDigest"))
      }
      else -> require(data.getString("room") == room && data.getString("device") == device)
    }
    return null
  }
  fun execute(target: JSONObject, revision: Long, command: JSONObject, delivery: JSONObject? = null): JSONObject {
    val (instance, room) = selected(target)
    val operation = command.getString("op")
    // A status command must not carry a conversation. Every other operation must target the fenced
    // room.
    require(operation in setOf("status", "send", "receive", "self_update", "ack_commit", "discard_commit") &&
      if (operation == "status") !command.has("conversation") else command.getString("conversation") == room)
    // A delivery is accepted only for receive, and only for the fenced room.
    require(delivery == null || (operation == "receive" && delivery.getString("room") == room))
    return store.execute(owner, instance, revision, command.toString(), null, delivery?.toString()).also {
      // The inbox is removed and groups are cut down to the fenced room's conversation. A result
      // without "public" makes getJSONObject throw.
      it.getJSONObject("public").remove("inbox")
      it.getJSONObject("public").optJSONArray("groups")?.let { groups ->
        it.getJSONObject("public").put("groups", JSONArray().also { filtered ->
          for (index in 0 until groups.length()) {
            val group = groups.getJSONObject(index)
            if (group.getString("conversation") == room) filtered.put(group)
          }
        })
      }
    }
  }
  /**
   * Returns null for a valid text-only job and the media descriptor for a valid file job. It
   * throws otherwise.
   */
  fun validateJob(job: JSONObject): JSONObject? {
    require(job.keys().asSequence().all { it in setOf("v", "owner", "instance", "room", "target", "id", "time", "text", "file", "checkpoint", "media", "complete") })
    // Time must be below 2^53, the text at most 4000 characters, and complete a real boolean.
    require(job.getLong("time") in 0L until 9007199254740992L && job.getInt("v") == 3 && job.getString("owner") == owner &&
      Regex("[a-f0-9]{32}").matches(job.getString("id")) && job.getString("text").length <= 4000 && job.get("complete") is Boolean)
    val descriptor = job.getJSONObject("target")
    // Only kind, id and epoch are copied, so extra descriptor fields are dropped instead of
    // failing contextKey.
    val target = JSONObject().put("kind", descriptor.getString("kind")).put("id", descriptor.getString("id"))
    if (descriptor.has("epoch")) target.put("epoch", descriptor.getString("epoch"))
    val (instance, room) = selected(target)
    val device = status(target).getJSONObject("device").getString("device")
    require(job.getString("instance") == instance && job.getString("room") == room)
    val checkpoint = job.getJSONObject("checkpoint")
    // The checkpoint must have exactly these four keys, match the room and device, and have an
    // epoch of at least 1.
    require(checkpoint.keys().asSequence().toSet() == setOf("room", "device", "epoch", "policyDigest") &&
      checkpoint.getString("room") == room && checkpoint.getString("device") == device &&
      checkpoint.getLong("epoch") >= 1 && Regex("[a-f0-9]{64}").matches(checkpoint.getString("policyDigest")))
    if (!job.has("file")) {
      require(!job.has("media"))
      return null
    }
    val file = job.getJSONObject("file")
    val bytes = file.getLong("bytes")
    require(bytes in 0..fileMaxBytes(file))
    val media = job.getJSONObject("media")
    // This is ceil(bytes / 262144) with a minimum of 1. For example, 0 gives 1, 262144 gives 1,
    // and 262145 gives 2.
    val parts = kotlin.math.max(1, ((bytes + 262_143L) / 262_144L).toInt())
    // The media object must have exactly these keys and agree with the job and file on id, room,
    // device, bytes, parts and digest. Its key must be nonzero 64 hex.
    require(media.keys().asSequence().toSet() == setOf("v", "id", "room", "senderDevice", "bytes", "parts", "digest", "key") &&
      media.getInt("v") == 3 && media.getString("id") == job.getString("id") && media.getString("room") == room &&
      media.getString("senderDevice") == device && media.getLong("bytes") == bytes && media.getInt("parts") == parts &&
      Regex("[a-f0-9]{64}").matches(file.getString("digest")) && media.getString("digest") == file.getString("digest") &&
      Regex("[a-f0-9]{64}").matches(media.getString("key")) && media.getString("key") != "0".repeat(64))
    return media
  }
  /**
   * Checks frame [3, room, id, senderDevice, index, parts, payload] against a freshly revalidated
   * job and key. The payload must decode to exactly min(262144, bytes − index·262144) bytes, and
   * re-encoding it must reproduce the string. For 300000 bytes, index 0 needs 262144 and index 1
   * needs 37856. The limit 349528 is 4·ceil(262144/3).
   */
  fun validateMediaFrame(value: Any, job: JSONObject, key: String) {
    val descriptor = requireNotNull(validateJob(job))
    // Each part carries at most 262144 bytes, Base64-encoded without line wrapping.
    require(descriptor.getString("key") == key && value is JSONArray && value.length() == 7 && value.getInt(0) == 3 &&
      value.getString(1) == descriptor.getString("room") && value.getString(2) == descriptor.getString("id") &&
      value.getString(3) == descriptor.getString("senderDevice") && value.getInt(4) in 0 until descriptor.getInt("parts") &&
      value.getInt(5) == descriptor.getInt("parts") && value.getString(6).length <= 349528 &&
      Base64.decode(value.getString(6), Base64.NO_WRAP).size == kotlin.math.max(0, kotlin.math.min(262_144, descriptor.getInt("bytes") - value.getInt(4) * 262_144)) &&
      Base64.encodeToString(Base64.decode(value.getString(6), Base64.NO_WRAP), Base64.NO_WRAP) == value.getString(6))
  }
}
