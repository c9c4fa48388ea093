/*
 * Drives the SvoiAccountCrypto module through a StartSession the way JS calls would. It checks
 * hashing and key derivation against fixed expected values, authenticated encryption round trips,
 * local and media boxes, cancelling a queued job, and opening an archive chunk by chunk. Every
 * call goes through start, which turns a refusal into a "!! CODE: message" string, and then call,
 * which blocks on that future. So results and refusals alike are compared with plain assertEquals.
 * Each test gets a fresh session, which close shuts after it.
 */
package app.dalderen.accountcrypto

import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module SvoiAccountCrypto as the start registers it, called as JS would. */
@RunWith(RobolectricTestRunner::class)
class SvoiAccountCryptoTest {
  /**
   * Printed output goes to a buffer that nothing reads; these tests look only at returned values.
   */
  private val session = StartSession(PrintStream(ByteArrayOutputStream()))
  /**
   * 64 hex characters make a 32-byte key; shortKey drops the last two characters, and so one byte.
   */
  private val key = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"
  private val shortKey = key.dropLast(2)

  @After
  fun close() = session.close()

  /** Starts a call; the future holds its result, or "!! CODE: message" when it is refused. */
  private fun start(function: String, vararg args: Any?): CompletableFuture<Any?> =
    session.invoke("SvoiAccountCrypto", function, args.toList())
        .exceptionally { error -> (error as StartSession.Refused).let { "!! ${it.code}: ${it.message}" } }

  /**
   * Blocks until the future finishes. start's handler casts every error to StartSession.Refused,
   * so any other failure fails that cast and does not come back as a "!!" string.
   */
  private fun call(function: String, vararg args: Any?) = session.await(start(function, *args))

  /**
   * Zero-padded 32-digit hex ids; for example id(1) is 31 zeros and then 1. Each call in a test
   * takes its own number, so no two jobs share an id.
   */
  private fun id(n: Int) = "%032x".format(n)

  /**
   * derive answers a map of proof and key. A recovery purpose other than "encryption", and a salt
   * of only 2 bytes, are both refused with the generic invalid-input code.
   */
  @Test
  fun accountCryptoKnownAnswersAndGcmRoundTrip() {
    // SHA-256("abc") (FIPS 180-2); PBKDF2-HMAC-SHA256 at 600,000 rounds and the HMAC chain, as Python's hashlib and
    // hmac compute them.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("digest", "abc"))
    assertEquals(
        mapOf(
            "proof" to "569ddc5d4f4574d493629006db0d64eb34098a6f6d0f07c8966715452fac3f80",
            "key" to "13e770709cd39b6a4904d58e85889dc7a27d83d68fa2fd5b4c6358a6c70f7ced",
        ),
        call("derive", "correct horse", "00112233445566778899aabbccddeeff"),
    )
    // backupDerive takes a 16-byte salt written as 32 hex characters. The same value is rebuilt
    // below outside the module, which ties the two PBKDF2 paths together.
    val backup = "21dbc5e9ceaed0f9861cc330ea13ac58c97254b407c87169ec6e8670645071fc"
    assertEquals(backup, call("backupDerive", "correct horse", "0f0e0d0c0b0a09080706050403020100"))
    // The hand-written PBKDF2, used where the provider lacks one, gives the same key.
    val salt = AccountCrypto.bytes("0f0e0d0c0b0a09080706050403020100", 16)
    // pbkdfHmac takes raw salt bytes rather than hex, so bytes(…, 16) parses the salt first and
    // hex turns the result back for the comparison.
    assertEquals(backup, AccountCrypto.hex(AccountCrypto.pbkdfHmac("correct horse", salt, 256)))
    assertEquals(
        "8ceef6ba19617b2a48886c3beb0835d8cd409bff180727f90ce10ea2fbf513e0",
        call("recoveryMaterial", "42".repeat(32), "encryption"),
    )
    assertEquals("!! ERR_UNEXPECTED: Invalid crypto input", call("recoveryMaterial", "42".repeat(32), "other"))

    // encrypt answers a map with ciphertext and iv. The iv comes back as hex, so 24 characters
    // mean a 12-byte nonce.
    val sealed = call("encrypt", "привет", key, "chat:1") as Map<*, *>
    assertEquals(24, (sealed["iv"] as String).length)
    // Decryption needs the same key, the same additional data "chat:1" and the same iv that sealed
    // the text.
    assertEquals("привет", call("decrypt", sealed["ciphertext"], key, "chat:1", sealed["iv"]))
    // Other additional data, or a key of 31 bytes, is refused.
    assertTrue(call("decrypt", sealed["ciphertext"], key, "chat:2", sealed["iv"]).toString().startsWith("!! ERR_UNEXPECTED"))
    assertEquals("!! ERR_UNEXPECTED: Invalid crypto input", call("encrypt", "x", shortKey, "chat:1"))
    assertEquals("!! ERR_UNEXPECTED: Invalid crypto input", call("backupDerive", "correct horse", "0f0e"))
  }

  /**
   * A local box is a JSON string with exactly the fields nonce and ciphertext. Decrypting under a
   * different job id still works, so the id names the job, not the ciphertext.
   */
  @Test
  fun localAndMediaBoxesRoundTripAndRefuseWrongKeys() {
    val local = call("localEncrypt", key, "{\"draft\":\"привет\"}", id(1)) as String
    assertEquals(setOf("nonce", "ciphertext"), JSONObject(local).keys().asSequence().toSet())
    assertEquals("{\"draft\":\"привет\"}", call("localDecrypt", key, local, id(2)))
    // otherKey replaces the first byte with ff and keeps the rest.
    val otherKey = "ff" + key.drop(2)
    assertEquals("!! LOCAL_CRYPTO: Local history authentication failed", call("localDecrypt", otherKey, local, id(3)))
    assertEquals("!! LOCAL_CRYPTO: Invalid local crypto input", call("localEncrypt", shortKey, "x", id(4)))

    // Alice (secret 11..) seals for Bob's public key; Bob (secret 22..) opens with Alice's public key.
    val alicePublic = "7b4e909bbe7ffe44c465a220037d608ee35897d31ef972f07f74892cb0f73f13"
    val bobPublic = "0faa684ed28867b97f4a6a2dee5df8ce974e76b7018e3f22a1c4cf2678570f20"
    // Each side pairs its own secret key with the other side's public key. Opening with the
    // recipient's own public key instead of the sender's fails authentication.
    val box = call("mediaSealBox", bobPublic, "11".repeat(32), "part 1", id(5))
    assertEquals("part 1", call("mediaOpenBox", alicePublic, "22".repeat(32), box, id(6)))
    assertEquals(
        "!! MEDIA_CRYPTO: Local history authentication failed",
        call("mediaOpenBox", bobPublic, "22".repeat(32), box, id(7)),
    )

    // The media secretbox reuses the local authentication message under the MEDIA_CRYPTO code. For
    // the size limit below, ж takes two UTF-8 bytes, so 350,001 of them make 700,002 bytes, just
    // past 700,000.
    val media = call("mediaSealSecretbox", key, "group key", id(8))
    assertEquals("group key", call("mediaOpenSecretbox", key, media, id(9)))
    assertEquals("!! MEDIA_CRYPTO: Local history authentication failed", call("mediaOpenSecretbox", otherKey, media, id(10)))
    // The media secretbox takes at most 700,000 UTF-8 bytes.
    assertEquals("!! MEDIA_CRYPTO: Local crypto input too large", call("mediaSealSecretbox", key, "ж".repeat(350_001), id(11)))
  }

  /**
   * The 16-million-character job keeps the worker busy, so the small job is still waiting when
   * cancelLocalCrypto names it.
   */
  @Test
  fun canceledQueuedLocalJobIsRefusedWhileTheRunningOneFinishes() {
    val running = start("localEncrypt", key, "x".repeat(16_000_000), id(20))
    val queued = start("localEncrypt", key, "small", id(21))
    // Cancelling answers null at once. The queued future then fails with the canceled code, while
    // the running job completes normally.
    assertEquals(null, call("cancelLocalCrypto", id(21)))
    assertEquals("!! LOCAL_CRYPTO: Local crypto canceled", session.await(queued))
    assertTrue((session.await(running) as String).startsWith("{\"nonce\":"))
  }

  /**
   * Builds an archive sealed directly with libsodium's secretbox, feeds it in hex chunks,
   * authenticates it, and reads it back as text in two reads.
   */
  @Test
  fun archiveSealedWithLibsodiumOpensChunkByChunkAndAWrongTagIsRefused() {
    // A UTF-8 sequence (ж) straddles the border of the first read (131,008 bytes).
    val text = "a".repeat(131_007) + "ж✓".repeat(20_000)
    // The clear text is 131,007 + 20,000 × 5 = 231,007 UTF-8 bytes, since ж takes two bytes and ✓
    // takes three. The first byte of the first ж is the last byte of the first read, and its
    // second byte falls into the next read.
    val clear = text.toByteArray()
    // streamKey holds the bytes 0 to 31, the same 32 bytes that key writes in hex, so what is
    // sealed here must open with key.
    val streamKey = ByteArray(32) { it.toByte() }
    val nonce = ByteArray(24) { (100 + it).toByte() }
    val sealed = ByteArray(clear.size + 16)
    // crypto_secretbox_easy returns 0 on success and writes the 16-byte tag before the ciphertext,
    // so sealed is 16 bytes longer than clear.
    assertEquals(0, LocalSodium.api.crypto_secretbox_easy(sealed, clear, clear.size.toLong(), nonce, streamKey))
    val tag = AccountCrypto.hex(sealed.copyOfRange(0, 16))
    // The 231,007 ciphertext bytes split into chunks of 131,072 and 99,935 bytes, each sent as hex
    // with its index.
    val chunks = sealed.copyOfRange(16, sealed.size).toList().chunked(131_072) { AccountCrypto.hex(it.toByteArray()) }

    // Opens a handle with the key, the nonce, the tag and the clear length, then appends every
    // chunk in order; every call answers null.
    fun open(handle: String, tag: String) {
      assertEquals(null, call("archiveOpen", key, AccountCrypto.hex(nonce), tag, clear.size, handle))
      chunks.forEachIndexed { index, hex -> assertEquals(null, call("archiveAppend", handle, index, hex)) }
    }
    val handle = id(30)
    open(handle, tag)
    assertEquals(null, call("archiveAuthenticate", handle))
    val first = call("archiveRead", handle, 0) as Map<*, *>
    val second = call("archiveRead", handle, 1) as Map<*, *>
    // Only the second read reports done. The two texts joined give the original, so the split ж is
    // carried across the reads.
    assertEquals(false to true, first["done"] to second["done"])
    assertEquals(text, first["text"] as String + second["text"])
    assertEquals(null, call("archiveClose", handle))

    val wrong = id(31)
    // With the first byte of the tag replaced, authentication fails, and reads on that handle fail
    // the same way.
    open(wrong, "ff" + tag.drop(2))
    assertEquals("!! ARCHIVE_CRYPTO: Local history read failed", call("archiveAuthenticate", wrong))
    assertEquals("!! ARCHIVE_CRYPTO: Local history read failed", call("archiveRead", wrong, 0))
  }
}
