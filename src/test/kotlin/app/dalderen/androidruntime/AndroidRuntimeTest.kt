/*
 * Runs the SvoiAndroidRuntime module in a StartSession driven by script lines: JS calls, waits,
 * server actions, push intents, permission grants and headless task scripts. Each test inspects
 * the printed event and result lines, the requests the test server logged, WorkManager's unique
 * reception work, notifications and the shared AndroidRuntimeState. play returns every non-blank
 * line printed since the session began, not only the new ones. That is why assertions test for
 * membership or take the last line. After each test the runtime is stopped before the session
 * closes.
 */
package app.dalderen.androidruntime

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class AndroidRuntimeTest {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))
  private val owner = "a".repeat(64)
  /**
   * A JS start call whose URL is replaced in each test, either by "$SERVER" or by a literal
   * address.
   */
  private val start = """SvoiAndroidRuntime.start({"url": "URL", "token": "${"t".repeat(40)}", "owner": "$owner"})"""

  @After
  fun close() {
    // stop runs before close, so anything the test started is ended while the session still
    // exists.
    session.play("SvoiAndroidRuntime.stop()")
    session.close()
  }

  private fun play(vararg lines: String): List<String> {
    lines.forEach(session::play)
    return output.toString().lines().filter { it.isNotBlank() }
  }

  /**
   * Builds a push receive intent line. Its message id comes from fields.hashCode(), so pushes with
   * different fields normally carry different ids within one test.
   */
  private fun push(fields: String) =
      """intent com.google.android.c2dm.intent.RECEIVE com.google.firebase.iid.FirebaseInstanceIdReceiver {"v": "1", $fields, "google.message_id": "0:${fields.hashCode()}"}"""

  /**
   * Blocks on WorkManager's future for the unique work named after the push kind, for example
   * glim-reception-group.
   */
  private fun receptionWork(kind: String) =
      WorkManager.getInstance(session.application).getWorkInfosForUniqueWork("glim-reception-$kind").get()

  /**
   * The runtime opens /api/events with the token as bearer. It wakes JS first with ready and then
   * with each changed topic. A server close with code 1008 clears both service and config, and
   * status then reports that the runtime is not running.
   */
  @Test
  fun liveConnectionWakesJsOnServerChangesAndStopsOnClose1008() {
    val lines = play(start.replace("URL", "\$SERVER"), "wait 1000", "server send {\"type\":\"changed\",\"topic\":\"groups\"}", "wait 300")
    assertTrue(lines.toString(), "event SvoiAndroidRuntime.wake {\"topic\":\"ready\"}" in lines)
    assertTrue(lines.toString(), "event SvoiAndroidRuntime.wake {\"topic\":\"groups\"}" in lines)
    val socket = session.server.requests.single { it.path == "/api/events" }
    assertEquals("Bearer ${"t".repeat(40)}", socket.getHeader("Authorization"))
    assertTrue(AndroidRuntimeState.service != null)
    play("server close 1008", "wait 500")
    assertNull(AndroidRuntimeState.service)
    assertNull(AndroidRuntimeState.config)
    assertTrue(play("SvoiAndroidRuntime.status()").last().contains("\"running\":false"))
  }

  /**
   * With a literal address, the server info request comes first and the events socket second. The
   * events request carries the server id header.
   */
  @Test
  fun directRouteVerifiesTheServerIdentityBeforeItsSocket() {
    // The logical origin is served through the API origin, which the setting points at the server stand-in.
    val lines = play(start.replace("URL", "https://203.0.113.10"), "wait 1000")
    assertTrue(lines.toString(), "event SvoiAndroidRuntime.wake {\"topic\":\"ready\"}" in lines)
    assertEquals(listOf("/api/server/info", "/api/events"), session.server.requests.map { it.path })
    assertEquals("52eca449-bb40-43a8-8af2-f2d64ba4df99", session.server.requests.last().getHeader("X-Glim-Server-Id"))
  }

  @Test
  fun pushDataMessageRunsTheReceptionWorkerThroughItsHeadlessTask() {
    // The task script runs when the reception worker hands its task a workId. The push expires
    // 40,000 ms after $NOW and has normal priority.
    val lines = play(
        "grant android.permission.POST_NOTIFICATIONS",
        "task GlimReceptionFallback SvoiAndroidRuntime.allowReception(\"\$workId\"); SvoiAndroidRuntime.completeReception(\"\$workId\", true)",
        push("\"kind\": \"group\", \"session\": \"${"0".repeat(32)}\", \"expiresAt\": \"\$NOW+40000\", \"google.priority\": \"normal\""),
        "wait 1500",
    )
    assertTrue(lines.toString(), lines.any { it.startsWith("task GlimReceptionFallback {\"workId\"") && "\"kind\":\"group\"" in it })
    assertTrue(lines.toString(), "SvoiAndroidRuntime.allowReception -> true" in lines)
    assertTrue(lines.toString(), "event SvoiAndroidRuntime.wake {\"topic\":\"groups\"}" in lines)
    // The worker's unique work for the group kind ended as SUCCEEDED.
    assertEquals(WorkInfo.State.SUCCEEDED, receptionWork("group").single().state)
    // Once completed, the work is no longer allowed.
    val workId = Regex("\"workId\":\"(\\w+)\"").find(lines.first { it.startsWith("task ") })!!.groupValues[1]
    // The work id is read from the JSON of the first printed task line.
    assertTrue(play("SvoiAndroidRuntime.allowReception(\"$workId\")").last().endsWith("-> false"))
  }

  /**
   * getToken answers the same map until deleteToken is called. With Play services off it answers
   * null. Once they are back on, it issues a new token under the same installation.
   */
  @Test
  fun pushTokenIsKeptUntilDeletedAndNullWithoutPlayServices() {
    val token = session.call("SvoiAndroidRuntime", "getToken") as Map<*, *>
    assertEquals(token, session.call("SvoiAndroidRuntime", "getToken"))
    assertNull(session.call("SvoiAndroidRuntime", "deleteToken"))
    // Without Play services the request fails and TokenListener answers null; with them again, a new token comes.
    play("playservices off")
    assertNull(session.call("SvoiAndroidRuntime", "getToken"))
    play("playservices on")
    val next = session.call("SvoiAndroidRuntime", "getToken") as Map<*, *>
    assertEquals(token["installation"], next["installation"])
    assertNotEquals(token["token"], next["token"])
  }

  @Test
  fun callPushWhileTheAppIsInTheBackgroundPreviewsTheCall() {
    // Strips the "start(" prefix and the closing parenthesis, which leaves start's JSON argument,
    // still holding "$SERVER", as the configuration the task binds.
    val config = start.substringAfter("start(").removeSuffix(")").replace("URL", "\$SERVER")
    val lines = play(
        "grant android.permission.POST_NOTIFICATIONS",
        "background",
        "task GlimReceptionFallback SvoiAndroidRuntime.allowReception(\"\$workId\"); " +
            "SvoiAndroidRuntime.bindReceptionConfiguration(\"\$workId\", $config); " +
            "SvoiAndroidRuntime.notifyCallPreview(\"\$workId\", {\"session\": \"\$session\", \"owner\": \"$owner\", \"expiresAt\": \$expiresAt, \"name\": \"Ann\"}); " +
            "SvoiAndroidRuntime.completeReception(\"\$workId\", true)",
        push("\"kind\": \"call\", \"session\": \"${"0".repeat(32)}\", \"expiresAt\": \"\$NOW+40000\", \"google.priority\": \"normal\""),
        "wait 1500",
    )
    assertTrue(lines.toString(), "SvoiAndroidRuntime.notifyCallPreview -> true" in lines)
    // Exactly one notification must be active, and its title is the name passed to
    // notifyCallPreview.
    val notifications = session.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals("Ann", notifications.activeNotifications.single().notification.extras.getString("android.title"))
    // Its tap brings the app back to the front.
    play("notification content")
    assertTrue(AndroidRuntimeState.foreground)
  }

  /**
   * Asking for a token ends in a push-token wake, and the registration task runs and is allowed.
   */
  @Test
  fun newPushTokenWakesJsAndRunsItsRegistration() {
    val lines = play(
        "task GlimPushRegistration SvoiAndroidRuntime.allowPushRegistration(\"\$workId\"); SvoiAndroidRuntime.completePushRegistration(\"\$workId\", true)",
        "SvoiAndroidRuntime.getToken()",
        "wait 1000",
    )
    assertTrue(lines.toString(), "event SvoiAndroidRuntime.wake {\"topic\":\"push-token\"}" in lines)
    assertTrue(lines.toString(), lines.any { it.startsWith("task GlimPushRegistration {\"workId\"") })
    assertTrue(lines.toString(), "SvoiAndroidRuntime.allowPushRegistration -> true" in lines)
  }

  /**
   * A high-priority push starts the work service and holds a wake lock while its task waits 1,000
   * ms. After 300 ms the lock is still held. After another 2,000 ms the work has ended and the
   * lock is released.
   */
  @Test
  fun highPriorityPushRunsItsTaskInTheWorkServiceWhichEndsWithItsLastWork() {
    val lines = play(
        "grant android.permission.POST_NOTIFICATIONS",
        "task GlimPushReception wait 1000",
        push("\"kind\": \"message\", \"session\": \"${"4".repeat(32)}\", \"expiresAt\": \"\$NOW+40000\", \"google.priority\": \"high\""),
        "wait 300",
        // A start refused while the work runs (expired) leaves it running; the service ends with it.
        "intent glim.test app.dalderen.androidruntime.GlimPushWorkService {\"session\": \"${"5".repeat(32)}\", \"kind\": \"message\"}",
    )
    assertTrue(lines.toString(), lines.any { it.startsWith("task GlimPushReception {") && "\"kind\":\"message\"" in it })
    assertEquals(true, ShadowPowerManager.getLatestWakeLock()?.isHeld)
    play("wait 2000")
    assertEquals(false, ShadowPowerManager.getLatestWakeLock()?.isHeld)
  }

  /**
   * Four pushes are played: a malformed session, an expiry 600,000 ms ahead, an expiry at $NOW,
   * and an unknown kind. No message reception work exists afterwards, so all three message pushes
   * were dropped. The diagnostics count three rejections and one expiry.
   */
  @Test
  fun malformedOrExpiredPushesAreDropped() {
    play(
        "grant android.permission.POST_NOTIFICATIONS",
        push("\"kind\": \"message\", \"session\": \"not-a-session\", \"expiresAt\": \"\$NOW+40000\""),
        push("\"kind\": \"message\", \"session\": \"${"1".repeat(32)}\", \"expiresAt\": \"\$NOW+600000\""),
        push("\"kind\": \"message\", \"session\": \"${"2".repeat(32)}\", \"expiresAt\": \"\$NOW\""),
        push("\"kind\": \"other\", \"session\": \"${"3".repeat(32)}\", \"expiresAt\": \"\$NOW+40000\""),
        "wait 300",
    )
    assertTrue(receptionWork("message").isEmpty())
    // exportReceptionDiagnostics prints its result as the last line.
    val stages = play("SvoiAndroidRuntime.exportReceptionDiagnostics()").last()
    assertEquals(3, Regex("push-rejected").findAll(stages).count())
    assertEquals(1, Regex("push-expired").findAll(stages).count())
  }

  /**
   * notifyMessage posts on the message channel with the sender's name as the title. Clearing id m1
   * leaves nothing on that channel.
   */
  @Test
  fun messageNotificationIsPostedOnTheMessageChannelAndCleared() {
    val notifications = session.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val message = """{"owner": "$owner", "id": "m1", "peer": "${"b".repeat(64)}", "name": "Ann", "body": "Hello"}"""
    play("grant android.permission.POST_NOTIFICATIONS", start.replace("URL", "\$SERVER"), "SvoiAndroidRuntime.notifyMessage($message)")
    // single with a predicate fails unless exactly one notification sits on the message channel.
    val posted = notifications.activeNotifications.single { it.notification.channelId == AndroidRuntimeState.MESSAGE_CHANNEL }
    assertEquals("Ann", posted.notification.extras.getString("android.title"))
    // Shown once: the same message is not announced again.
    play("SvoiAndroidRuntime.notifyMessage($message)", "SvoiAndroidRuntime.clearMessage(\"m1\")")
    assertTrue(notifications.activeNotifications.none { it.notification.channelId == AndroidRuntimeState.MESSAGE_CHANNEL })
  }
}
