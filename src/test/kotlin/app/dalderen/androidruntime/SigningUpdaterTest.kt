/*
 * Tests the signing updater through its JS module, the SigningUpdateController, the manifest
 * parser's private rules and the installer status receiver. play resets output first, so each call
 * returns only its own lines. Failures are matched by their SigningUpdateFailure code. Tests also
 * set the controller's fields or read its errorCode directly, alongside what JS is told.
 */
package app.dalderen.androidruntime

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import app.dalderen.server.GlimServer
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class SigningUpdaterTest {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))
  private val controller = SigningUpdateController.get(session.application)
  // A self-signed test certificate for the installed package: not the signer the updater pins.
  private val certificate = Base64.decode(
      "MIIDHzCCAgegAwIBAgIUQll5l48q4F4CmWnpz8N3iTlHVLIwDQYJKoZIhvcNAQELBQAwHzEdMBsGA1UEAwwUU2VjdXJpdHkgdGVz" +
      "dCBzaWduZXIwHhcNMjYxMjE2MDg1MzM0WhcNMzYxMjEzMDg1MzM0WjAfMR0wGwYDVQQDDBRTZWN1cml0eSB0ZXN0IHNpZ25lcjCC" +
      "ASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKGV2J1VIOuQyF6szm7JP5EHjPrsatKyNxj0g5DSDVXUKD1KgzCbToPZzb8Y" +
      "PK7pWoUtmqhvMc5IBRApafnlTJ8Y1sHSzpIPn+pcWiE//S14SesxwGz1E5xBNV0Cubs0chueH6hkKfGx2AWlq034b8RRnBcAEUn+" +
      "mYtJnh9yZIwjdillVQIjf56/whVehVkp4WkbGIVp8AqcZaPsi39yUVBn4PjNNMN1Lk+TWNTAmJqJ41jIn8zMAFlOftyrMrwXowi1" +
      "GSZRFXORRNhsKWvquzAgvppsfGLmSN9X+E914K2/P/a6VMNwkh/GCy24eeXgDjvON4rkFOe65sQXipTOx5ECAwEAAaNTMFEwHQYD" +
      "VR0OBBYEFJTXZ7oC4JUvkb0MSN6G98ijVB0DMB8GA1UdIwQYMBaAFJTXZ7oC4JUvkb0MSN6G98ijVB0DMA8GA1UdEwEB/wQFMAMB" +
      "Af8wDQYJKoZIhvcNAQELBQADggEBAE7Sg19va5gQyZpJnEFtd+Ye2OmJ4bre8CNbMki83PNr30ClFB3di1pwMxFfSU4tpg+PAjfF" +
      "ViOdFKUmgIwL9CDElhAsAeQvrEbLdcJiJxnwJED893SS6rCH9UAU1w0jse0J52garSGt8SuwSiDjMyQTfZtiLU5HpjAW634mJ/KE" +
      "LyN2JmmHZ5AMZ/YXKb0nichQn1otSG01vKXO9IUBjUT3Wa/XQ5FGOjp1GqNDwpXq3dfvb3MgkYDipV/5Qq7owkE8dQKddDH8FMef" +
      "z327xtuY8C/mcU/KFFSp12kIgSDc/QiLywgh9B5EGCKGcDHWrj8FuvGUg3BC6ww+AMItjqc=" +
      "", Base64.DEFAULT)

  @After
  fun close() = session.close()

  private fun play(vararg lines: String): List<String> {
    output.reset()
    lines.forEach(session::play)
    return output.toString().lines().filter { it.isNotBlank() }
  }

  /**
   * Runs block and expects a SigningUpdateFailure with the given code. Reflective calls wrap the
   * failure in InvocationTargetException, so its target is unwrapped. A block that does not throw
   * leaves null, which fails the comparison.
   */
  private fun fails(code: String, block: () -> Unit) {
    val failure = try {
      block()
      null
    } catch (error: Throwable) {
      (error as? InvocationTargetException)?.targetException ?: error
    }
    assertEquals(code, (failure as? SigningUpdateFailure)?.code)
  }

  /**
   * Replaces the installed package's signing info in Robolectric's package manager with a single
   * signature over certificate.
   */
  private fun signWithTestCertificate() {
    val info = shadowOf(session.application.packageManager).getInternalMutablePackageInfo(session.application.packageName)
    info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
      shadowOf(it).setSignatures(arrayOf(Signature(certificate)))
    }
  }

  /**
   * The module reports idle and an installed signing state that lists the certificate's digest as
   * both current and history signer. check fetches the envelope and refuses its signer, sending an
   * error event first. prepare then refuses without requesting any APK, and openInstallPermission
   * opens the unknown-sources setting for this package.
   */
  @Test
  fun modulesFunctionsAnswerAndCheckRefusesTheStandInEnvelope() {
    signWithTestCertificate()
    val digest = signingDigest(certificate)
    // Five calls print seven lines here, and the line at index 4 is not checked.
    val lines = play(
        "SvoiSigningUpdater.getState()",
        "SvoiSigningUpdater.getInstalledSigningState()",
        "SvoiSigningUpdater.check()",
        "SvoiSigningUpdater.prepare()",
        "SvoiSigningUpdater.openInstallPermission()",
    )
    assertTrue(lines[0], lines[0].startsWith("SvoiSigningUpdater.getState -> {\"phase\":\"idle\""))
    assertEquals("SvoiSigningUpdater.getInstalledSigningState -> {\"stage\":\"original\",\"sdk\":35," +
        "\"packageName\":\"app.dalderen.messenger\",\"versionCode\":1,\"versionName\":\"\"," +
        "\"currentCertificateSha256\":[\"$digest\"],\"historyCertificateSha256\":[\"$digest\"]}", lines[1])
    // The stand-in's envelope was fetched, and its signer refused; JS sees the event and the code.
    assertTrue(session.server.requests.any { it.path == "/api/signing-update/envelope" })
    assertTrue(lines[2], lines[2].startsWith("event SvoiSigningUpdater.updaterChanged {\"phase\":\"error\",\"errorCode\":\"UNTRUSTED_SIGNER\""))
    assertEquals("SvoiSigningUpdater.check !! ERR_UNEXPECTED: UNTRUSTED_SIGNER", lines[3])
    // Without a verified envelope prepare refuses before any download.
    assertEquals("SvoiSigningUpdater.prepare !! ERR_UNEXPECTED: MANIFEST_SIZE", lines[5])
    assertTrue(session.server.requests.none { it.path!!.endsWith(".apk") })
    assertEquals("SvoiSigningUpdater.openInstallPermission -> null", lines[6])
    val opened = session.phone.systemScreens.single()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:app.dalderen.messenger", opened.action to opened.dataString)
  }

  /**
   * Each envelope body is served in turn and refused with its code. An empty body and one of
   * 32,769 characters fail the size check. A well-formed envelope whose payload lacks base64
   * padding still stops at the signer.
   */
  @Test
  fun checkRefusesMalformedEnvelopesEachWithItsCode() {
    signWithTestCertificate()
    var body = ""
    // Inserted at the front of routes. The lambda reads body on every request, so reassigning body
    // in the loop changes what the next check receives.
    session.server.routes.add(0, GlimServer.Route("GET", Regex(".*/envelope")) { MockResponse().setBody(body) })
    for ((envelope, code) in listOf("" to "MANIFEST_SIZE", "x".repeat(32769) to "MANIFEST_SIZE",
        "{\"format\":1,\"payload\":\"QQ\",\"signature\":\"QQ==\"}" to "UNTRUSTED_SIGNER")) {
      body = envelope
      assertEquals("SvoiSigningUpdater.check !! ERR_UNEXPECTED: $code", play("SvoiSigningUpdater.check()").last())
    }
    // Base64 and schema are read only after the signer check, which nothing here passes: their rules run directly.
    val decode = SigningUpdateManifest::class.java.getDeclaredMethod("decode", String::class.java).apply { isAccessible = true }
    assertEquals(1, (decode.invoke(SigningUpdateManifest, "QQ==") as ByteArray).size)
    // QQ lacks padding, QR== leaves non-zero unused bits, Q Q= contains a space, and the last one
    // ends in a newline.
    for (text in listOf("QQ", "QR==", "Q Q=", "QQ==\n")) fails("MANIFEST_BASE64") { decode.invoke(SigningUpdateManifest, text) }
    val json = SigningUpdateManifest::class.java.getDeclaredMethod("json", ByteArray::class.java).apply { isAccessible = true }
    // Seventeen nested arrays, a truncated object and a top-level array are all schema failures.
    for (text in listOf("[" .repeat(17), "{\"format\":", "[1]")) fails("MANIFEST_SCHEMA") { json.invoke(SigningUpdateManifest, text.toByteArray()) }
    // 0xc3 starts a two-byte UTF-8 sequence that 0x7d cannot continue, so the bytes are not valid
    // UTF-8.
    fails("MANIFEST_UTF8") { json.invoke(SigningUpdateManifest, byteArrayOf(0x7b, 0xc3.toByte(), 0x7d)) }
  }

  /**
   * verifyFile passes for the 3-byte file with size 3 and its digest. It fails with size 4, and it
   * fails with the digest string reversed.
   */
  @Test
  fun verifyFileRefusesAWrongSizeAndAWrongHash() {
    val file = File(session.application.cacheDir, "final.apk").apply { writeText("apk") }
    val hash = signingDigest("apk".toByteArray())
    controller.verifyFile(file, SigningUpdateArtifact(3, "2.0", "f.apk", 3, hash))
    fails("APK_SIZE") { controller.verifyFile(file, SigningUpdateArtifact(3, "2.0", "f.apk", 4, hash)) }
    fails("APK_HASH") { controller.verifyFile(file, SigningUpdateArtifact(3, "2.0", "f.apk", 3, hash.reversed())) }
  }

  @Test
  fun statusReceiverTurnsTheInstallerResultIntoThePhase() {
    // Puts the controller mid-install: operation op-1, installer session 7, and a request window
    // that ends 30 s from now.
    controller.operation = "op-1"
    controller.sessionId = 7
    controller.requestUntil = System.currentTimeMillis() + 30_000L
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // Delivers an installer status broadcast straight to the receiver, idles the main looper so
    // posted work runs, and returns what was printed.
    fun status(code: Int, op: String = "op-1"): String {
      output.reset()
      SigningUpdateStatusReceiver().onReceive(session.application, Intent("app.dalderen.messenger.SIGNING_UPDATE_STATUS")
          .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm).putExtra("operation", op))
      shadowOf(Looper.getMainLooper()).idle()
      return output.toString().trim()
    }
    // A status for another operation is ignored and prints nothing.
    assertEquals("", status(PackageInstaller.STATUS_FAILURE, op = "op-0"))
    assertTrue(status(PackageInstaller.STATUS_PENDING_USER_ACTION).contains("\"phase\":\"awaiting-confirmation\""))
    // Pending user action starts the confirmation intent carried in EXTRA_INTENT from the
    // session's activity.
    assertEquals(confirm.action, shadowOf(session.activity).nextStartedActivity.action)
    val failed = status(PackageInstaller.STATUS_FAILURE_ABORTED)
    // An aborted install becomes INSTALL_ABORTED and clears the session id.
    assertTrue(failed, failed.contains("\"phase\":\"error\",\"errorCode\":\"INSTALL_ABORTED\"") && failed.contains("\"sessionId\":null"))
  }

  /**
   * Pausing the host while the delayed envelope request is in flight cancels the check. The future
   * fails with BACKGROUND_CANCELLED, and the controller keeps that value as errorCode.
   */
  @Test
  fun goingToTheBackgroundCancelsTheRunningCheck() {
    session.server.routes.add(0, GlimServer.Route("GET", Regex(".*/envelope")) {
      MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS)
    })
    // handle turns either outcome into a string: the error's message, or "resolved".
    val result = session.invoke("SvoiSigningUpdater", "check", emptyList()).handle { _, error -> error?.message ?: "resolved" }
    // Idles the main looper in 2 ms steps until the server has logged the envelope request, so the
    // pause comes while the check is running.
    while (session.server.requests.isEmpty()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(2) }
    session.appContext.onHostPause()
    assertEquals("BACKGROUND_CANCELLED", session.await(result))
    assertEquals("BACKGROUND_CANCELLED", controller.errorCode)
  }
}
