/* Stand-in for the app's native secure-messaging core (libglim_mls_bridge behind GlimMlsCore.execute), which is not
 * in the tree: a JVM core hooked at the native method (a Robolectric shadow named in robolectric.properties) that
 * keeps one device and its groups in the snapshot the store hands it and answers each op from that snapshot and the
 * command. Not MLS: group messages are sealed with AES-GCM under a group secret that welcomes and commits carry. */
package app.dalderen.host

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "app.dalderen.securemessaging.GlimMlsCore", isInAndroidSdk = false)
class ShadowGlimMlsCore {
  @Implementation
  fun execute(request: ByteArray?): ByteArray = GlimMlsBridgeStandIn.execute(requireNotNull(request))
}

object GlimMlsBridgeStandIn {
  /** `{"snapshot": base64, "command": {...}}` in, `{"ok", "public", "snapshot"}` (or `{"ok": false, "error"}`) out. */
  fun execute(request: ByteArray): ByteArray {
    val answer = try {
      val input = JSONObject(String(request, Charsets.UTF_8))
      val snapshot = Base64.getDecoder().decode(input.getString("snapshot"))
      val core = Core(if (snapshot.isEmpty()) null else JSONObject(String(snapshot, Charsets.UTF_8)), input.getJSONObject("command"))
      val public = core.run()
      JSONObject().put("ok", true).put("public", public).put("snapshot", b64(core.state.toString().toByteArray()))
    } catch (error: Exception) {
      JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName)
    }
    return answer.toString().toByteArray(Charsets.UTF_8)
  }

  private class Core(snapshot: JSONObject?, val command: JSONObject) {
    val op: String = command.getString("op")
    // Only a fresh device's first command (status) names the account it belongs to.
    val state: JSONObject = snapshot ?: run {
      val account = command.getString("account")
      require(op == "status" && hex(account, 64)) { "FRESH_DEVICE_NEEDS_STATUS_WITH_ACCOUNT" }
      val secret = random(32)
      JSONObject().put("account", account).put("device", random(16)).put("secret", secret)
          .put("signatureKey", sha256("signature key\n$secret")).put("groups", JSONObject())
    }
    val groups: JSONObject = state.getJSONObject("groups")
    val own: String = state.getString("device")
    val pin: JSONObject
      get() = JSONObject().put("account", state.getString("account")).put("device", own).put("signatureKey", state.getString("signatureKey"))

    fun run(): JSONObject {
      val out = JSONObject().put("operation", op).put("device", pin)
      when (op) {
        "status" -> out.put("groups", JSONArray(groups.keys().asSequence().map(::view).toList()))
        "create" -> create(out)
        "join" -> join(out)
        "send" -> send(out)
        "receive" -> receive(out)
        "self_update" -> selfUpdate(out)
        "ack_commit", "discard_commit" -> settleCommit(out)
        "cancel_send" -> cancelSend(out)
        "recover_send" -> recoverSend(out)
        else -> error("UNSUPPORTED_OPERATION")
      }
      return out
    }

    fun conversation(): String = command.getString("conversation").also { require(hex(it, 64)) }

    fun group(room: String): JSONObject = groups.optJSONObject(room) ?: error("UNKNOWN_CONVERSATION")

    fun view(room: String): JSONObject = group(room).let { g ->
      JSONObject().put("conversation", room).put("epoch", g.getLong("epoch")).put("transcript", g.getString("transcript"))
          .put("policyDigest", policyDigest(g.getJSONObject("policy"))).put("policy", g.getJSONObject("policy"))
          .put("active", true).apply { if (g.has("pending")) put("pendingCommit", true) }
    }

    // The conversation's checkpoint at the top of the result.
    fun checkpoint(out: JSONObject, room: String) {
      val view = view(room)
      for (key in listOf("conversation", "epoch", "transcript", "policyDigest", "policy", "active")) out.put(key, view.get(key))
    }

    fun recipients(g: JSONObject): JSONArray {
      val members = g.getJSONObject("policy").getJSONArray("members")
      return JSONArray((0 until members.length()).map { members.getJSONObject(it) }.filter { it.getString("device") != own }
          .map { JSONObject().put("account", it.getString("account")).put("device", it.getString("device")) })
    }

    fun wire(room: String, g: JSONObject, id: String, kind: String, content: JSONObject, extra: JSONObject = JSONObject()): JSONObject {
      val header = JSONObject().put("type", kind).put("conversation", room).put("epoch", g.getLong("epoch")).put("id", id).put("sender", pin)
      extra.keys().forEach { header.put(it, extra.get(it)) }
      val body = seal(g.getString("secret"), "$room:${g.getLong("epoch")}:$id", content.toString())
      val text = header.put("body", body).put("signature", sign(body)).toString()
      return JSONObject().put("id", id).put("conversation", room).put("epoch", g.getLong("epoch"))
          .put("wire", b64(text.toByteArray())).put("kind", kind).put("recipients", recipients(g))
    }

    fun create(out: JSONObject) {
      val room = conversation()
      require(!groups.has(room)) { "CONVERSATION_EXISTS" }
      val context = command.getJSONObject("context")
      require(context.getString("kind") in setOf("peer", "group"))
      val others = command.optJSONArray("members") ?: JSONArray()
      val members = JSONArray((0 until others.length()).map { others.getJSONObject(it) }.filter { it.getString("device") != own } + pin)
      val policy = JSONObject().put("conversation", room).put("revision", 1).put("members", members)
          .put("administrators", command.optJSONArray("administrators") ?: JSONArray().put(own))
      val binding = JSONObject().put("v", 3).put("context", context).put("policy", policy).put("creator", own)
      binding.put("signature", sign(canonical(binding)))
      val genesis = b64(binding.toString().toByteArray())
      val g = JSONObject().put("policy", policy).put("epoch", 1).put("secret", random(32))
          .put("transcript", sha256("genesis\n$genesis")).put("genesis", genesis)
      groups.put(room, g)
      checkpoint(out, room)
      out.put("genesis", genesis)
      val welcome = JSONObject().put("secret", g.getString("secret")).put("transcript", g.getString("transcript"))
      // The welcome's secret travels sealed under a key its header names; a stand-in, not a key exchange.
      val outbox = recipients(g).let { if (it.length() == 0) JSONArray() else JSONArray().put(welcomeWire(room, g, welcome)) }
      if (outbox.length() > 0) out.put("outbox", outbox)
    }

    fun welcomeWire(room: String, g: JSONObject, content: JSONObject): JSONObject {
      val carrier = random(32)
      val wrapped = JSONObject(g.toString()).put("secret", carrier)
      return wire(room, wrapped, random(16), "welcome", content,
          JSONObject().put("key", carrier).put("policy", g.getJSONObject("policy")).put("genesis", g.getString("genesis")))
    }

    fun join(out: JSONObject) {
      val room = conversation()
      val header = JSONObject(String(Base64.getDecoder().decode(command.getString("wire"))))
      require(header.getString("type") == "welcome" && header.getString("conversation") == room) { "NOT_A_WELCOME" }
      val policy = header.getJSONObject("policy")
      val members = policy.getJSONArray("members")
      require((0 until members.length()).any { members.getJSONObject(it).getString("device") == own }) { "NOT_A_RECIPIENT" }
      val content = JSONObject(open(header.getString("key"), "$room:${header.getLong("epoch")}:${header.getString("id")}", header.getString("body")))
      groups.put(room, JSONObject().put("policy", policy).put("epoch", header.getLong("epoch")).put("secret", content.getString("secret"))
          .put("transcript", content.getString("transcript")).put("genesis", header.getString("genesis")))
      checkpoint(out, room)
      out.put("genesis", header.getString("genesis"))
    }

    fun send(out: JSONObject) {
      val room = conversation()
      val g = group(room)
      val id = command.getString("id")
      require(hex(id, 32))
      val content = JSONObject().put("payload", command.getString("payload")).put("notify", command.optBoolean("notify", false))
      out.put("outbox", JSONArray().put(wire(room, g, id, "application", content)))
      checkpoint(out, room)
    }

    fun receive(out: JSONObject) {
      val room = conversation()
      val g = group(room)
      val header = JSONObject(String(Base64.getDecoder().decode(command.getString("wire"))))
      require(header.getString("conversation") == room && header.getLong("epoch") == g.getLong("epoch")) { "WRONG_EPOCH" }
      val id = header.getString("id")
      val content = JSONObject(open(g.getString("secret"), "$room:${header.getLong("epoch")}:$id", header.getString("body")))
      val sender = header.getJSONObject("sender")
      when (header.getString("type")) {
        "application" -> {
          val message = JSONObject().put("conversation", room).put("sender", sender).put("payload", content.getString("payload"))
              .put("epoch", header.getLong("epoch"))
          if (header.optBoolean("recovered")) message.put("recovered", true)
          out.put("inbox", JSONArray().put(JSONObject().put("id", header.optString("logicalId", id)).put("message", message)))
        }
        // Another member's commit moves the group to its next epoch; this device's own commit waits for ack_commit.
        "commit" -> if (sender.getString("device") != own) advance(g, content.getString("secret"), content.getJSONObject("policy"), id)
        else -> error("UNEXPECTED_WIRE")
      }
      checkpoint(out, room)
    }

    fun advance(g: JSONObject, secret: String, policy: JSONObject, commit: String) {
      g.put("epoch", g.getLong("epoch") + 1).put("secret", secret).put("policy", policy)
          .put("transcript", sha256("${g.getString("transcript")}\n$commit"))
    }

    fun selfUpdate(out: JSONObject) {
      val room = conversation()
      val g = group(room)
      require(!g.has("pending")) { "COMMIT_PENDING" }
      val id = random(16)
      val next = JSONObject().put("secret", random(32)).put("policy", g.getJSONObject("policy"))
      val commit = wire(room, g, id, "commit", next).put("nextPolicy", g.getJSONObject("policy"))
      g.put("pending", next.put("id", id))
      out.put("outbox", JSONArray().put(commit))
      checkpoint(out, room)
      out.put("pendingCommit", true)
    }

    fun settleCommit(out: JSONObject) {
      val room = conversation()
      val g = group(room)
      val pending = g.optJSONObject("pending") ?: error("NO_PENDING_COMMIT")
      g.remove("pending")
      if (op == "ack_commit") advance(g, pending.getString("secret"), pending.getJSONObject("policy"), pending.getString("id"))
      else out.put("discardedCommit", pending.getString("id"))
      checkpoint(out, room)
    }

    fun cancelSend(out: JSONObject) {
      val room = conversation()
      group(room)
      val cancellation = JSONObject().put("v", 3).put("conversation", room).put("account", state.getString("account")).put("device", own)
      for (key in listOf("id", "kind", "oldWireId", "oldWireDigest")) cancellation.put(key, command.getString(key))
      out.put("cancellation", cancellation.put("signature", sign(canonical(cancellation))))
      checkpoint(out, room)
    }

    fun recoverSend(out: JSONObject) {
      val room = conversation()
      val g = group(room)
      require(command.getLong("expectedEpoch") == g.getLong("epoch") &&
          command.getString("expectedPolicyDigest") == policyDigest(g.getJSONObject("policy"))) { "RECOVERY_CHECKPOINT_CHANGED" }
      val id = command.getString("id")
      val attempt = command.getString("recoveryAttempt")
      require(hex(id, 32) && hex(attempt, 32))
      val content = JSONObject().put("payload", command.getString("payload")).put("notify", command.optBoolean("notify", false))
      val job = wire(room, g, attempt, "application", content, JSONObject().put("logicalId", id).put("recovered", true)).put("logicalId", id)
      out.put("outbox", JSONArray().put(job))
      out.put("recovery", JSONObject().put("kind", "application").put("conversation", room).put("logicalId", id)
          .put("oldWireId", command.getString("oldWireId")).put("oldWireDigest", command.getString("oldWireDigest")).put("newWireId", attempt))
      checkpoint(out, room)
    }

    fun sign(text: String): String = sha512("${state.getString("secret")}\n$text")
  }

  private val random = SecureRandom()

  private fun random(bytes: Int) = ByteArray(bytes).also(random::nextBytes).hex()

  private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }

  private fun hex(value: String, length: Int) = Regex("[a-f0-9]{$length}").matches(value)

  private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).hex()

  private fun sha512(text: String) = MessageDigest.getInstance("SHA-512").digest(text.toByteArray()).hex()

  private fun policyDigest(policy: JSONObject) = sha256("policy\n${canonical(policy)}")

  private fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }

  private fun cipher(mode: Int, secret: String, nonce: ByteArray, aad: String) = Cipher.getInstance("AES/GCM/NoPadding").apply {
    init(mode, SecretKeySpec(secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES"), GCMParameterSpec(128, nonce))
    updateAAD(aad.toByteArray())
  }

  private fun seal(secret: String, aad: String, text: String): String {
    val nonce = ByteArray(12).also(random::nextBytes)
    return b64(nonce + cipher(Cipher.ENCRYPT_MODE, secret, nonce, aad).doFinal(text.toByteArray()))
  }

  private fun open(secret: String, aad: String, box: String): String {
    val bytes = Base64.getDecoder().decode(box)
    return String(cipher(Cipher.DECRYPT_MODE, secret, bytes.copyOf(12), aad).doFinal(bytes, 12, bytes.size - 12))
  }
}
