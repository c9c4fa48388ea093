/* Stand-in for the app's update source (signing updater): serves a signed envelope and the APK it names, under
 * /api/signing-update/. The envelope is signed with a key this stand-in makes at start, not by the signer the app
 * pins, so the app refuses it. */
package app.dalderen.server

import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

fun GlimServer.updateRoutes() {
  val apk = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
      zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
      zip.write("app.dalderen.messenger 2".toByteArray())
      zip.closeEntry()
    }
  }.toByteArray()
  val now = System.currentTimeMillis()
  fun artifact(code: Long, name: String, bytes: ByteArray) = JSONObject().put("versionCode", code).put("versionName", name)
      .put("file", "messenger-$code.apk").put("bytes", bytes.size.toLong())
      .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
  val payload = JSONObject().put("format", 1).put("migrationId", "glim-android-signing-v1")
      .put("applicationId", "app.dalderen.messenger").put("minimumSdk", 28).put("issuedAt", now)
      .put("expiresAt", now + 86_400_000L).put("transition", artifact(2, "2.0-transition", apk))
      .put("final", artifact(3, "2.0", apk)).toString().toByteArray()
  val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  val signature = Signature.getInstance("SHA256withRSA").run {
    initSign(key.private)
    update(payload)
    sign()
  }
  val base64 = Base64.getEncoder()
  val envelope = JSONObject().put("format", 1).put("payload", base64.encodeToString(payload))
      .put("signature", base64.encodeToString(signature)).toString()
  route("GET", "/api/signing-update/envelope") { MockResponse().setBody(envelope) }
  route("GET", "/api/signing-update/messenger-[23]\\.apk") { MockResponse().setBody(Buffer().write(apk)) }
}
