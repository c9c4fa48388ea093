package app.dalderen.accountcrypto

import app.dalderen.server.shareParts
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share window opened by a share intent, its page's bridge calls played as share.html makes them, and GlimSystemShare. */
@RunWith(RobolectricTestRunner::class)
class GlimShareTest {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))
  private val owner = "a1".repeat(32)
  private val peer = "b2".repeat(32)
  private val secret = "5e".repeat(32)
  private val job = "0123456789abcdef0123456789abcdef"
  private val note = "A note shared from another app.\n"

  @After
  fun close() = session.close()

  /** Plays the lines and returns what they printed. */
  private fun play(vararg lines: String): List<String> {
    output.reset()
    lines.forEach(session::play)
    return output.toString().lines().filter { it.isNotBlank() }
  }

  private fun persist(file: String, digest: String = "\${INPUT.files.1.digest}") =
    "share {\"id\":20,\"op\":\"persist\",\"args\":{\"job\":{\"v\":1,\"id\":\"$job\",\"owner\":\"$owner\",\"wireId\":\"$job\"," +
      "\"time\":1,\"complete\":false,\"target\":{\"kind\":\"peer\",\"id\":\"$peer\"},\"file\":{\"id\":$file," +
      "\"name\":\"note.txt\",\"mime\":\"text/plain\",\"kind\":\"file\",\"bytes\":${note.length},\"digest\":$digest}}}}"

  /** The app's context, two files and a text shared to the window, the page ready and its input read. */
  private fun open(): List<String> {
    val outbox = File(session.application.cacheDir, "outbox").apply { mkdirs() }
    File(outbox, "a.bin").writeBytes(ByteArray(300_000) { it.toByte() })
    File(outbox, "note.txt").writeText(note)
    val context = JSONObject().put("owner", owner).put("secretKey", secret).put("token", "7f".repeat(32))
      .put("protected", false).put("url", "https://203.0.113.10").put("instance", "c3".repeat(16))
      .put("contacts", listOf(mapOf("id" to peer)))
    return play(
      "GlimSystemShare.setContext(${JSONObject.quote(context.toString())})",
      "intent android.intent.action.SEND_MULTIPLE app.dalderen.accountcrypto.GlimShareActivity " +
        "{\"android.intent.extra.STREAM\":[\"content://app.dalderen.messenger.media/glim-media/outbox/a.bin\"," +
        "\"content://app.dalderen.messenger.media/glim-media/outbox/note.txt\"],\"android.intent.extra.TEXT\":\"Look\"}",
      "share {\"id\":1,\"op\":\"uiReady\",\"args\":{\"v\":1}}",
      "INPUT = share {\"id\":2,\"op\":\"input\",\"args\":{}}",
    )
  }

  @Test
  fun sharedFilesArePersistedUploadedSealedReadAndRemoved() {
    val opened = open()
    assertEquals("share uiReady -> null", opened[2])
    // Both files are listed with their sizes and digests, and the text beside them.
    assertTrue(opened[3], opened[3].contains("\"name\":\"a.bin\",\"mime\":\"application\\/octet-stream\",\"kind\":\"file\",\"bytes\":300000"))
    assertTrue(opened[3], opened[3].contains("\"name\":\"note.txt\"") && opened[3].endsWith("\"text\":\"Look\"}"))
    val lines = play(
      "share {\"id\":3,\"op\":\"prepareInput\",\"args\":{\"v\":1}}",
      persist("\${INPUT.files.1.id}"),
      "RUN = share {\"id\":4,\"op\":\"beginUploadParts\",\"args\":{\"job\":\"$job\"}}",
      "share {\"id\":5,\"op\":\"uploadPartsParallel\",\"args\":{\"run\":\${RUN},\"job\":\"$job\",\"indices\":[0]}}",
      "share {\"id\":6,\"op\":\"endUploadParts\",\"args\":{\"run\":\${RUN},\"job\":\"$job\",\"cancel\":false}}",
      "share {\"id\":7,\"op\":\"request\",\"args\":{\"path\":\"/api/accounts/export\"}}",
      "GlimSystemShare.jobs(\"$owner\")",
      "GlimSystemShare.readPart(\"$owner\", \"$job\", 0)",
      "GlimSystemShare.wirePart(\"$owner\", \"$job\", 0)",
      "GlimSystemShare.readPart(\"$owner\", \"$job\", 1)",
    )
    assertEquals("share persist -> null", lines[1])
    assertEquals("share uploadPartsParallel -> {\"ok\":true,\"uploaded\":[0]}", lines[3])
    // The stored job lists, and its part reads back as the file.
    assertTrue(lines[6], lines[6].startsWith("GlimSystemShare.jobs -> \"[{\\\"v\\\":1,\\\"id\\\":\\\"$job\\\""))
    assertEquals("GlimSystemShare.readPart -> \"${Base64.getEncoder().encodeToString(note.toByteArray())}\"", lines[7])
    assertTrue(lines[9], lines[9].startsWith("GlimSystemShare.readPart !! "))
    // The server got the part sealed for the peer (crypto_box), as the job stored it; it opens to the file-part wire.
    // The placeholder origin is a direct one: the server's identity was checked and the upload names it.
    val upload = session.server.requests.single { it.path == "/api/files/parts" }
    assertEquals("52eca449-bb40-43a8-8af2-f2d64ba4df99", upload.getHeader("X-Glim-Server-Id"))
    assertTrue(session.server.requests.any { it.path == "/api/server/info" })
    val sent = session.server.shareParts.getValue("$job/0")
    assertEquals(JSONObject(JSONObject("{\"v\":${lines[8].substringAfter("-> ")}}").getString("v")).toString(), sent.toString())
    val wire = JSONObject(MediaWireBox().decrypt(sent.toString(), peer, secret))
    assertEquals(listOf(1, "file-part", owner, peer), listOf(wire.get("v"), wire.get("type"), wire.get("from"), wire.get("to")))
    assertEquals(Base64.getEncoder().encodeToString(note.toByteArray()), wire.getJSONObject("data").getString("base64"))
    // A path outside the allowlist is refused before any request leaves the app.
    assertTrue(lines[5], lines[5].startsWith("share request !! "))
    assertTrue(session.server.requests.none { it.path!!.startsWith("/api/accounts") })
    assertEquals(listOf("GlimSystemShare.remove -> null", "GlimSystemShare.jobs -> \"[]\""),
      play("GlimSystemShare.remove(\"$owner\", \"$job\")", "GlimSystemShare.jobs(\"$owner\")"))
  }

  @Test
  fun bridgeRefusesWhatThePageMayNotAsk() {
    open()
    val lines = play(
      // Before prepareInput the window persists nothing; a descriptor that differs from the shared file is refused.
      persist("\${INPUT.files.1.id}"),
      "share {\"id\":3,\"op\":\"prepareInput\",\"args\":{\"v\":1}}",
      persist("\${INPUT.files.1.id}", "\"${"00".repeat(32)}\""),
      persist("\${INPUT.files.0.id}"),
      // No upload run for an unknown job; random gives only 16 or 32 bytes.
      "share {\"id\":8,\"op\":\"beginUploadParts\",\"args\":{\"job\":\"$job\"}}",
      "share {\"id\":9,\"op\":\"random\",\"args\":{\"bytes\":8}}",
      "share {\"id\":10,\"op\":\"random\",\"args\":{\"bytes\":16}}",
      "share {\"id\":11,\"op\":\"cancel\"}",
    )
    assertEquals(5, lines.count { it.startsWith("share persist !! ") || it.startsWith("share beginUploadParts !! ") || it.startsWith("share random !! ") })
    assertTrue(lines[6], Regex("share random -> \"[a-f0-9]{32}\"").matches(lines[6]))
    assertEquals("share cancel -> closed", lines[7])
    assertEquals("GlimSystemShare.jobs -> \"[]\"", play("GlimSystemShare.jobs(\"$owner\")")[0])
  }
}
