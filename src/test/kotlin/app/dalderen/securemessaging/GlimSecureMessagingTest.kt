/*
 * Drives the GlimSecureMessaging module through StartSession.call. Results come back as JSON text,
 * which the obj and list helpers parse, and refusals arrive as StartSession.Refused, which refused
 * catches and turns into its message. Most tests first bring a device up with beginInstance and a
 * status execute, which leaves the store at revision 1. After that, every execute passes the
 * revision it expects to find, and a successful one leaves it one higher. Wires taken from one
 * call's outbox are fed into another call's receive, join or pending queue, and two tests also
 * open the store file or the share gateway over the same application.
 */
package app.dalderen.securemessaging

import android.database.sqlite.SQLiteDatabase
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module as the start registers it (StartSession), over the store, the core stand-in and the host stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GlimSecureMessagingTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own session; the session's
   * printed output goes into a buffer that nothing reads, and close() ends the session after every
   * test.
   */
  private val session = StartSession(PrintStream(ByteArrayOutputStream(), true))
  private val a = "a".repeat(64)
  private val b = "b".repeat(64)
  private val room = "c".repeat(64)
  private val group = "d".repeat(32)

  @After
  fun close() = session.close()

  private fun call(function: String, vararg args: Any?) = session.call("GlimSecureMessaging", function, *args)

  private fun obj(function: String, vararg args: Any?) = JSONObject(call(function, *args) as String)

  private fun list(function: String, vararg args: Any?) = JSONArray(call(function, *args) as String)

  /**
   * fail throws an AssertionError, which is not a Refused, so a call that succeeds escapes the
   * catch and fails the test; the empty string after it only gives the try branch its String type.
   */
  private fun refused(function: String, vararg args: Any?): String = try {
    call(function, *args)
    fail("$function was not refused")
    ""
  } catch (error: StartSession.Refused) {
    error.message.orEmpty()
  }

  /** A device instance brought up in the core: (instance, device pin). */
  private fun device(owner: String): Pair<String, JSONObject> {
    val instance = obj("beginInstance", owner, false).getString("instance")
    val result = obj("execute", owner, instance, 0, """{"op":"status","account":"$owner"}""", null, null, null)
    // The pin is the core's public device record with account, device and signatureKey, which the
    // trust anchors below read.
    return instance to result.getJSONObject("public").getJSONObject("device")
  }

  /** A group conversation of A's device and [others], anchored as the JS side anchors it (digest = null: the right one). */
  private fun create(instance: String, pin: JSONObject, revision: Int, digest: String? = null, others: List<JSONObject> = listOf()): JSONObject {
    // members lists only the other devices; the core adds its own pin, while the anchor is built
    // over others + pin.
    val command = JSONObject().put("op", "create").put("conversation", room).put("context", JSONObject().put("kind", "group").put("groupId", group))
        .put("members", JSONArray(others))
    return obj("execute", a, instance, revision, command.toString(), anchor(pin, others + pin, digest).toString(), null, null)
  }

  private fun anchor(creator: JSONObject, pins: List<JSONObject>, digest: String? = null): JSONObject {
    val own = creator.getString("device")
    // Each member becomes [account, device, signatureKey], sorted by device id, so the digest does
    // not depend on the order in which the pins were given.
    val members = pins.map { listOf(it.getString("account"), it.getString("device"), it.getString("signatureKey")) }.sortedBy { it[1] }
    // The transcript is the JSON array [3, ["group", group], room, 1, members, [own], own]; its
    // compact text, after the versioned genesis prefix, is what SHA-512 hashes into anchorDigest.
    val transcript = JSONArray().put(3).put(JSONArray().put("group").put(group)).put(room).put(1)
        .put(JSONArray(members)).put(JSONArray().put(own)).put(own)
    // A non-null digest replaces the computed one, which lets a test present an anchor that does
    // not match.
    return JSONObject().put("v", 3).put("contextKey", "g:$group").put("room", room).put("anchorKind", "genesis")
        .put("anchorDigest", digest ?: sha512("Glim secure messaging v3\ngenesis\n$transcript")).put("creatorDevice", own)
        .put("creatorSignatureKey", creator.getString("signatureKey")).put("verification", "fingerprint").put("challenges", JSONArray())
  }

  private fun send(instance: String, revision: Int, id: String) =
      obj("execute", a, instance, revision, """{"op":"send","conversation":"$room","id":"$id","payload":"aGk="}""", null, null, null)

  /**
   * The digest is lowercase hex, 2 characters per byte, so 128 characters long, the same length as
   * the all-"0" digest used below.
   */
  private fun sha512(text: String) = MessageDigest.getInstance("SHA-512").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  @Test
  fun instancesAreBegunOneActiveAtATimeAndRetired() {
    // Before any instance exists, status answers null rather than an object.
    assertNull(call("status", a))
    val first = obj("beginInstance", a, false).getString("instance")
    assertTrue(refused("beginInstance", a, false).contains("ACTIVE_DEVICE_EXISTS"))
    assertEquals(first, obj("status", a).getString("instance"))
    // Retiring leaves the instance id empty with legacyBlocked set. The retired instance's id is
    // then refused for execute with FRESH_DEVICE_REQUIRED.
    assertNull(call("retire", a))
    val retired = obj("status", a)
    assertEquals("" to true, retired.getString("instance") to retired.getBoolean("legacyBlocked"))
    assertTrue(refused("execute", a, first, 0, """{"op":"status","account":"$a"}""", null, null, null).contains("FRESH_DEVICE_REQUIRED"))
    // Recovery starts a new instance; untouched, it counts as an unused recovery.
    val second = obj("beginInstance", a, true).getString("instance")
    assertTrue(second != first && obj("status", a).getBoolean("unusedRecovery"))
    // The same unused-recovery check, made through GlimShareOrdinaryRecovery on a store opened
    // directly on the application; use closes that store again.
    assertTrue(GlimShareOrdinaryRecovery.isUnused(a, GlimSecureStore(session.application).use { it.status(a) }))
  }

  @Test
  fun executeSealsEachCommandAtTheNextRevision() {
    val (instance, pin) = device(a)
    val status = obj("status", a)
    assertEquals(1, status.getInt("revision"))
    assertEquals(pin.toString(), status.getJSONObject("device").toString())
    // The device's status already moved the revision from 0 to 1, so passing 0 is stale.
    assertTrue(refused("execute", a, instance, 0, """{"op":"status"}""", null, null, null).contains("REVISION_CONFLICT"))
    // The core refuses a send into a conversation it has no group for; nothing is stored.
    assertTrue(refused("execute", a, instance, 1, """{"op":"send","conversation":"$room","id":"${"1".repeat(32)}","payload":"aGk="}""", null, null, null)
        .contains("CORE_REJECTED"))
    // The refused send left the revision at 1: a refusal does not advance it.
    assertEquals(1, obj("status", a).getInt("revision"))
  }

  @Test
  fun aSendIsQueuedReceivedAcknowledgedAndItsCursorAdvanced() {
    val (instance, pin) = device(a)
    // create runs at revision 1 and leaves 2; the send below runs at 2, and the receive at 3.
    assertEquals(2, create(instance, pin, 1).getInt("revision"))
    assertEquals(room, obj("status", a).getJSONArray("fences").getJSONObject(0).getString("room"))
    val id = "1".repeat(32)
    assertEquals(id, send(instance, 2, id).getJSONObject("public").getJSONArray("outbox").getJSONObject(0).getString("id"))
    // The false argument selects the outgoing queue, and true (used further down) selects the
    // inbox; the room narrows either one.
    val job = list("pending", a, instance, false, room).getJSONObject(0)
    val receive = """{"op":"receive","conversation":"$room","wire":"${job.getString("wire")}"}"""
    // The cursor argument records delivery seq 1 for the room alongside the receive, so the same
    // seq sent again at 118 is refused.
    val received = obj("execute", a, instance, 3, receive, null, """{"room":"$room","seq":1}""", null)
    assertEquals("aGk=", received.getJSONObject("public").getJSONArray("inbox").getJSONObject(0).getJSONObject("message").getString("payload"))
    // The same delivery again is behind the cursor.
    assertTrue(refused("execute", a, instance, 4, receive, null, """{"room":"$room","seq":1}""", null).contains("CURSOR_CONFLICT"))
    // Acknowledging an unknown queue id changes nothing; a malformed one is refused.
    assertNull(call("acknowledge", a, instance, "e".repeat(64), false, "published"))
    assertTrue(refused("acknowledge", a, instance, "e".repeat(32), false, "published").isNotEmpty())
    // With a null room the outgoing queue still holds the one job, so null lists across rooms.
    assertEquals(1, list("pending", a, instance, false, null).length())
    assertNull(call("acknowledge", a, instance, job.getString("queueId"), false, "published"))
    assertEquals(0, list("pending", a, instance, false, room).length())
    val inbox = list("pending", a, instance, true, room).getJSONObject(0)
    assertTrue(inbox.getBoolean("published"))
    call("acknowledge", a, instance, inbox.getString("queueId"), true, "published")
    assertEquals(0, list("pending", a, instance, true, room).length())
    // Moving from seq 1 to 7 succeeds. The same move from 1 to 9 then fails, because the stored
    // seq is now 7, not 1.
    assertEquals(7, obj("advanceCursor", a, instance, room, 1, 7).getInt("seq"))
    assertTrue(refused("advanceCursor", a, instance, room, 1, 9).contains("CURSOR_CONFLICT"))
    assertEquals(7, obj("status", a).getJSONArray("cursors").getJSONObject(0).getInt("seq"))
  }

  @Test
  fun aMemberJoinsFromTheWelcomeAndReceivesTheSend() {
    val (instanceA, pinA) = device(a)
    val (instanceB, pinB) = device(b)
    val welcome = create(instanceA, pinA, 1, others = listOf(pinB)).getJSONObject("public").getJSONArray("outbox").getJSONObject(0)
    assertEquals(pinB.getString("device"), welcome.getJSONArray("recipients").getJSONObject(0).getString("device"))
    val join = JSONObject().put("op", "join").put("conversation", room).put("wire", welcome.getString("wire"))
    // B checks the join against the anchor that A's create produced, with A as creator over both
    // pins.
    val trust = anchor(pinA, listOf(pinA, pinB)).toString()
    // B's store has its own revision, which is 1 after its status; the join sets B's cursor at seq
    // 1, and the later receive uses seq 2.
    obj("execute", b, instanceB, 1, join.toString(), trust, """{"room":"$room","seq":1}""", null)
    assertEquals(pinA.getString("device"), obj("status", b).getJSONArray("fences").getJSONObject(0).getString("creatorDevice"))
    val wire = send(instanceA, 2, "4".repeat(32)).getJSONObject("public").getJSONArray("outbox").getJSONObject(0).getString("wire")
    obj("execute", b, instanceB, 2, """{"op":"receive","conversation":"$room","wire":"$wire"}""", null, """{"room":"$room","seq":2}""", null)
    val message = list("pending", b, instanceB, true, room).getJSONObject(0)
    assertEquals("4".repeat(32) to pinA.getString("device"), message.getString("id") to message.getJSONObject("message").getJSONObject("sender").getString("device"))
    // A's own echoed message carried published (126); a message from another device has no such
    // key.
    assertFalse(message.has("published"))
  }

  @Test
  fun aTrustAnchorThatDoesNotMatchTheGenesisIsRefused() {
    val (instance, pin) = device(a)
    // A create needs an anchor, and the anchor must be the genesis the core produced.
    assertTrue(refused("execute", a, instance, 1, """{"op":"create","conversation":"$room","context":{"kind":"group","groupId":"$group"}}""",
        null, null, null).isNotEmpty())
    try {
      // A wrong 128-hex digest is refused too, and the status after it shows revision 1 and no
      // fence, so nothing from either attempt was stored.
      create(instance, pin, 1, "0".repeat(128))
      fail()
    } catch (_: StartSession.Refused) {
    }
    val status = obj("status", a)
    assertEquals(1 to 0, status.getInt("revision") to status.getJSONArray("fences").length())
  }

  @Test
  fun challengesLiveFiveMinutesAtMost128AtATime() {
    val (instance, _) = device(a)
    val first = obj("beginChallenge", a, instance, b)
    assertTrue(first.getString("nonce").matches(Regex("[a-f0-9]{32}")))
    // Expiry is about 300 000 ms after now; the 10 000 ms slack covers the time between the call
    // and this check.
    assertTrue(first.getLong("expires") - System.currentTimeMillis() in 290_000..300_000)
    // 1 + 127 = 128 open challenges, so the 129th is refused for capacity.
    repeat(127) { call("beginChallenge", a, instance, b) }
    assertTrue(refused("beginChallenge", a, instance, b).contains("TRUST_CHALLENGE_CAPACITY"))
    // Expired challenges no longer count.
    val file = File(session.application.noBackupFilesDir, "glim-secure-v3/secure-v3.sqlite")
    // Writing expires=1 straight into the store's SQLite file marks every challenge as long
    // expired, and the next beginChallenge is accepted again.
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL("UPDATE challenges SET expires=1") }
    assertEquals(b, obj("beginChallenge", a, instance, b).getString("peer"))
  }

  @Test
  fun anUnpublishedSendIsCancelledThroughTheRecoveryGuard() {
    val (instance, pin) = device(a)
    create(instance, pin, 1)
    val id = "2".repeat(32)
    send(instance, 2, id)
    // recoverable lists the unpublished send together with its queued job, its wire digest and the
    // checkpoint taken at send time, from which the guard is built.
    val source = list("recoverable", a, instance, room).getJSONObject(0)
    assertEquals(id, source.getJSONObject("originalSend").getString("id"))
    val digest = source.getString("wireDigest")
    val queue = source.getJSONObject("job").getString("queueId")
    val operation = "5".repeat(32)
    val guard = JSONObject().put("v", 3).put("kind", "application").put("operation", operation).put("oldQueueId", queue)
        .put("oldWireDigest", digest).put("epoch", 1).put("policyDigest", source.getJSONObject("originalCheckpoint").getString("policyDigest"))
    val cancel = JSONObject().put("op", "cancel_send").put("conversation", room).put("id", id).put("kind", "application")
        .put("oldWireId", id).put("oldWireDigest", digest)
    // A recovery op needs its guard, and the guard must name the queued wire as it is.
    assertTrue(refused("execute", a, instance, 3, cancel.toString(), null, null, null).isNotEmpty())
    // The copy through toString keeps guard unchanged while stale gets a wrong digest.
    val stale = JSONObject(guard.toString()).put("oldWireDigest", "f".repeat(64))
    assertTrue(refused("execute", a, instance, 3, cancel.put("oldWireDigest", "f".repeat(64)).toString(), null, null, stale.toString())
        .contains("RECOVERY_SOURCE_CHANGED"))
    // The refused attempts left the revision at 3; the guarded cancel moves it to 4.
    assertEquals(4, obj("execute", a, instance, 3, cancel.put("oldWireDigest", digest).toString(), null, null, guard.toString()).getInt("revision"))
    val request = JSONObject().put("operation", operation).put("oldQueueId", queue).put("oldWireDigest", digest).toString()
    // Both cancelRecovery calls pass revision 4, and the second returns the receipt the first
    // stored.
    val receipt = obj("cancelRecovery", a, instance, 4, request).getJSONObject("receipt")
    assertEquals("retired" to id, receipt.getString("disposition") to receipt.getString("oldWireId"))
    // Finished once: repeating it returns the same receipt.
    val again = obj("cancelRecovery", a, instance, 4, request).getJSONObject("receipt")
    // The receipts are compared in canonical form, so a difference in key order does not matter.
    assertEquals(GlimRecoveryProtocol.canonical(receipt), GlimRecoveryProtocol.canonical(again))
    assertEquals(0, list("recoverable", a, instance, null).length())
    assertEquals(operation, list("recoveryArchive", a, instance).getJSONObject(0).getString("id"))
    // Acknowledging the operation id removes its entry from the archive.
    call("acknowledgeRecoveryArchive", a, instance, operation)
    assertEquals(0, list("recoveryArchive", a, instance).length())
  }

  @Test
  fun theShareGatewayWorksOverTheSameStore() {
    val (instance, pin) = device(a)
    create(instance, pin, 1)
    send(instance, 2, "3".repeat(32))
    val target = JSONObject().put("kind", "group").put("id", group)
    // The gateway opens the same store for account a and addresses the conversation by group
    // target rather than by room.
    GlimSecureShareGateway(session.application, a).use { gateway ->
      val status = gateway.status(target)
      assertEquals(instance to room, status.getString("instance") to status.getJSONObject("fence").getString("room"))
      assertTrue(status.getBoolean("legacyBlocked"))
      try {
        // While the secure conversation exists, the legacy group path is closed with an
        // IllegalStateException.
        gateway.assertLegacyGroup(group)
        fail()
      } catch (error: IllegalStateException) {
        assertEquals("SECURE_LEGACY_DISABLED", error.message)
      }
      val job = gateway.pending(target).getJSONObject(0)
      gateway.acknowledge(target, job.getString("queueId"))
      assertEquals(0, gateway.pending(target).length())
      // create took the revision to 2 and send to 3, so the gateway's execute at 3 leaves 4.
      val result = gateway.execute(target, 3, JSONObject().put("op", "status"))
      assertEquals(4 to room, result.getInt("revision") to result.getJSONObject("public").getJSONArray("groups").getJSONObject(0).getString("conversation"))
    }
    // The instance was begun without recovery, and after the gateway's work status carries no
    // unusedRecovery key.
    assertFalse(obj("status", a).has("unusedRecovery"))
  }
}
