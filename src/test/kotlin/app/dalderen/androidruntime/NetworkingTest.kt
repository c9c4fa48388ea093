/*
 * Sends a direct API request through the Networking module to a path that the HTTPS test server
 * answers with a redirect. It checks that request 7 completes with the redirect refusal as its
 * error and that only the one request reached the server.
 */
package app.dalderen.androidruntime

import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
  @Test
  fun directApiCallThatGetsARedirectIsRefusedAndNotFollowed() {
    val output = ByteArrayOutputStream()
    StartSession(PrintStream(output, true)).use { session ->
      session.play("""Networking.sendRequest("GET", "${'$'}HTTPS_SERVER/api/redirect", 7, [["Authorization", "Bearer ${"t".repeat(40)}"], """ +
          """["X-Svoi-Client", "android"], ["X-Glim-Server-Id", "52eca449-bb40-43a8-8af2-f2d64ba4df99"]], {}, "text", false, 0, true)""")
      val refusal = "event Networking.didCompleteNetworkResponse [7,\"Glim direct API redirect rejected\",false]"
      // Polls up to 100 times, 100 ms each, until the completion event is printed.
      repeat(100) { if (refusal !in output.toString().lines()) session.waitFor(100) }
      assertTrue(output.toString(), refusal in output.toString().lines())
      assertEquals(listOf("/api/redirect"), session.server.requests.map { it.path })
    }
  }
}
