/*
 * Exercises the call, audio and file-picking parts of SvoiAndroidRuntime through a StartSession.
 * It covers incoming call notifications and screens, the microphone permission on answer, audio
 * routing and focus, the full-screen intent prompt, ringtones, and copying or reading picked
 * files. Tests play script lines and compare what they print, and they reach notifications, audio,
 * media playback and permission requests through Robolectric shadows. play returns only the lines
 * printed since its previous call, tracked by seen, so each step's output can be asserted on its
 * own.
 */
package app.dalderen.androidruntime

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallsAudioTest {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))
  /**
   * The number of non-blank lines play has already handed out.
   */
  private var seen = 0
  private val owner = "a".repeat(64)
  private val call = "0123456789abcdef0123456789abcdef"

  @After
  fun close() = session.close()

  /** Plays the lines and returns what they printed. */
  private fun play(vararg lines: String): List<String> {
    lines.forEach(session::play)
    val all = output.toString().lines().filter { it.isNotBlank() }
    // Drops the lines that earlier plays returned and moves seen to the new total. For example,
    // with seen at 5, a step that prints 2 more lines returns just those 2.
    return all.drop(seen).also { seen = all.size }
  }

  /**
   * Grants any extra permissions plus notifications, starts the runtime in English against the
   * test server and waits 1,500 ms. It then reports an incoming call with the fixed call id and
   * sound on.
   */
  private fun ringingCall(vararg grants: String) = play(
    *grants.map { "grant $it" }.toTypedArray(),
    "grant android.permission.POST_NOTIFICATIONS",
    """SvoiAndroidRuntime.start({"url": "${'$'}SERVER", "token": "${"t".repeat(40)}", "owner": "$owner", "language": "en"})""",
    "wait 1500",
    """SvoiAndroidRuntime.reportCall({"session": "$call", "peer": "${"b".repeat(64)}", "name": "Ann", "sound": true})""",
  )

  /**
   * Call notifications are the ones on the glim-native-calls-v1 channel with the call category.
   */
  private fun callNotifications() = shadowOf(session.application.getSystemService(NotificationManager::class.java))
    .allNotifications.filter { it.channelId == "glim-native-calls-v1" && it.category == "call" }

  /**
   * Flattens a view tree depth-first, each view before its children, so a TextView can be found by
   * its text.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /**
   * With the microphone granted, the notification's answer opens GlimCallActivity and queues an
   * answer action for JS carrying the call id. finishCall then removes the notification and
   * finishes the screen.
   */
  @Test
  fun callNotificationAnswerReachesJsAndFinishClearsIt() {
    assertTrue(ringingCall(Manifest.permission.RECORD_AUDIO).last(), output.toString().contains("SvoiAndroidRuntime.reportCall -> null"))
    // Exactly one call notification is expected, and it carries a full-screen intent.
    val notification = callNotifications().single()
    assertTrue(notification.fullScreenIntent != null)
    // consumeAction is played last, so the final line is its result holding the queued answer.
    val lines = play("notification answer", "screens", "SvoiAndroidRuntime.consumeAction()")
    assertTrue(lines.toString(), lines.any { it.startsWith("event SvoiAndroidRuntime.callAction") })
    assertEquals("screens -> {\"GlimCallActivity\":\"open\"}", lines.first { it.startsWith("screens") })
    assertTrue(lines.last(), lines.last().contains("\"kind\":\"answer\"") && lines.last().contains(call))
    play("SvoiAndroidRuntime.finishCall(\"$call\")")
    assertEquals(emptyList<Any>(), callNotifications())
    // Only the screens line is new, so the list holds exactly that line.
    assertEquals(listOf("screens -> {\"GlimCallActivity\":\"finished\"}"), play("screens"))
  }

  /**
   * Without the microphone permission, Answer on the incoming screen asks for it, and a denial
   * leaves the screen open with an explanation. An answer from the notification opens the call
   * screen instead, which queues nothing until the permission is granted.
   */
  @Test
  fun incomingScreenOpensFromTheCallAndItsAnswerAsksForTheMicrophone() {
    ringingCall()
    play("notification fullScreen")
    // phone.screens holds references to the opened activities, and exactly one is open here.
    val incoming = session.phone.screens.single().get() as Activity
    assertTrue(incoming is GlimIncomingActivity)
    views(incoming.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Answer" }.performClick()
    val asked = shadowOf(incoming).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
    // Refused: the screen says why and stays.
    incoming.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertTrue(views(incoming.window.decorView).filterIsInstance<TextView>().any { it.text.toString() == "Allow microphone access to answer the call." })
    assertTrue(!incoming.isFinishing)
    // The notification's answer opens the call screen, which asks too; granted, it queues the answer for JS.
    play("notification answer")
    val screen = session.phone.screens.last().get() as Activity
    val request = shadowOf(screen).lastRequestedPermission
    // Before the grant, consumeAction still answers null.
    assertTrue(screen is GlimCallActivity && play("SvoiAndroidRuntime.consumeAction()").last().endsWith("-> null"))
    shadowOf(screen).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The grant is set on the shadow, and the result callback is invoked by hand with the same
    // request code and permissions.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertTrue(play("SvoiAndroidRuntime.consumeAction()").last().contains("\"kind\":\"answer\""))
  }

  /**
   * During a connected call the route moves from receiver to speaker and back. Each select answers
   * the full state with both devices. The audio mode stays in communication until endAudio returns
   * it to normal.
   */
  @Test
  fun callAudioRoutesBetweenThePhonesEarpieceAndSpeaker() {
    ringingCall(Manifest.permission.RECORD_AUDIO)
    val lines = play(
      "SvoiAndroidRuntime.answeringCall(\"$call\")",
      "SvoiAndroidRuntime.connectedCall(\"$call\")",
      "SvoiAndroidRuntime.beginAudio(\"receiver\")",
      "SvoiAndroidRuntime.select(\"speaker\")",
      "SvoiAndroidRuntime.select(\"receiver\")",
    ).filter { it.startsWith("SvoiAndroidRuntime.select") }
    val devices = "\"devices\":[{\"id\":\"receiver\",\"label\":\"Разговорный динамик\",\"kind\":\"receiver\"}," +
      "{\"id\":\"speaker\",\"label\":\"Громкая связь\",\"kind\":\"speaker\"}]}"
    // lines keeps only the two select results, in the order they were played.
    assertEquals(listOf("speaker", "receiver").map { "SvoiAndroidRuntime.select -> {\"supported\":true,\"picker\":false,\"selected\":\"$it\",$devices" }, lines)
    val audio = session.application.getSystemService(AudioManager::class.java)!!
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    play("SvoiAndroidRuntime.endAudio()")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  /**
   * While the setting is allowed, the request answers false and shows no dialog. Once it is
   * denied, the first request shows the dialog and sends a setup event, and Allow opens the app's
   * full-screen intent setting. A repeated request then answers false.
   */
  @Test
  fun fullScreenPromptShowsOnceWhenDeniedAndAllowOpensTheAppsSetting() {
    val request = "SvoiAndroidRuntime.requestFullScreenSetup(\"$owner\", {\"title\": \"Calls\", \"message\": \"Allow full-screen calls\", " +
      "\"allow\": \"Allow\", \"later\": \"Later\", \"error\": \"No settings\"})"
    play("grant android.permission.POST_NOTIFICATIONS",
      """SvoiAndroidRuntime.start({"url": "${'$'}SERVER", "token": "${"t".repeat(40)}", "owner": "$owner", "language": "en"})""", "wait 1500")
    // Allowed, there is nothing to ask.
    assertEquals("SvoiAndroidRuntime.requestFullScreenSetup -> false", play(request).last())
    // Lines containing ".changed " are filtered out before comparing, so these five must match in
    // order.
    assertEquals(listOf(
      "SvoiAndroidRuntime.requestFullScreenSetup -> true",
      "dialog -> {\"title\":\"Calls\",\"message\":\"Allow full-screen calls\",\"buttons\":[\"Allow\",\"Later\"]}",
      "event SvoiAndroidRuntime.setup {}",
      "dialog Allow -> tapped",
      "SvoiAndroidRuntime.requestFullScreenSetup -> false",
    ), play("deny fullScreenIntent", request, "dialog", "dialog Allow", request).filterNot { it.contains(".changed ") })
    // Exactly one system screen was opened: the full-screen intent setting for this package.
    val settings = session.phone.systemScreens.single()
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:app.dalderen.messenger", "${settings.action} ${settings.dataString}")
  }

  /**
   * An unknown ringtone name is refused and keeps the earlier choice. ring plays the chosen
   * bundled sound until stopRinging. A custom ringtone whose source throws IOException rings with
   * that same bundled sound.
   */
  @Test
  fun ringPlaysTheConfiguredRingtoneAndStopRingingStopsIt() {
    val lines = play(
      "SvoiAndroidRuntime.configureRingtone(\"soft-light\")",
      "SvoiAndroidRuntime.configureRingtone(\"loud\")",
      "SvoiAndroidRuntime.selectedRingtone()",
      "SvoiAndroidRuntime.ring(\"incoming\", \"\", true, false, \"receiver\")",
      "sounds",
      "SvoiAndroidRuntime.stopRinging()",
      "sounds",
    )
    assertTrue(lines.toString(), lines.any { it.startsWith("SvoiAndroidRuntime.configureRingtone !! ") && it.contains("Unknown Glim ringtone") })
    assertTrue(lines.toString(), "SvoiAndroidRuntime.selectedRingtone -> \"soft-light\"" in lines)
    assertEquals(
      listOf("sounds -> [{\"source\":\"raw\\/glim_ring_soft_light\",\"state\":\"started\"}]", "sounds -> []"),
      lines.filter { it.startsWith("sounds") },
    )
    // A chosen ringtone that can no longer be opened rings with the bundled one.
    val gone = "content://media/external/audio/media/999"
    // addException makes the media player throw this IOException when it is given that content uri
    // as its data source.
    ShadowMediaPlayer.addException(DataSource.toDataSource(session.application, Uri.parse(gone)), IOException("gone"))
    // The last sounds line must equal the first one recorded above, the bundled soft-light sound.
    assertEquals(lines.first { it.startsWith("sounds") }, play("SvoiAndroidRuntime.ring(\"incoming\", \"$gone\", true, false, \"receiver\")", "sounds").last())
  }

  /**
   * A focus loss during a recording tells JS whose recording it was. After endRecordingAudio, a
   * loss on the latest request sends nothing.
   */
  @Test
  fun recordingFocusLossTellsJsWhoseRecordingEnded() {
    play("SvoiAndroidRuntime.beginRecordingAudio(\"voice-1\")")
    val audio = shadowOf(session.application.getSystemService(AudioManager::class.java))
    // The focus listener is called by hand with a transient loss.
    audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertEquals(listOf("event SvoiAndroidRuntime.recordingAudioLost {\"owner\":\"voice-1\"}"), play("wait 50"))
    // Ended by its owner, a later loss tells nobody.
    play("SvoiAndroidRuntime.beginRecordingAudio(\"voice-2\")", "SvoiAndroidRuntime.endRecordingAudio(\"voice-2\")")
    // lastAudioFocusRequest is now the request that voice-2 made.
    audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals(emptyList<String>(), play("wait 50"))
  }

  @Test
  fun pickFileCopiesAContentUriAndRefusesOneOverItsLimit() {
    val source = File(session.application.filesDir, "picked/notes.txt").apply { parentFile!!.mkdirs(); writeText("x".repeat(3000)) }
    // A content uri that names the file's path under the app.dalderen.start authority.
    val uri = "content://app.dalderen.start${source.path}"
    val lines = play(
      "SvoiAndroidRuntime.pickFile(\"$uri\", \"notes.txt\", 4096)",
      "SvoiAndroidRuntime.pickFile(\"$uri\", \"notes.txt\", 2048)",
      "SvoiAndroidRuntime.pickFile(\"file://${source.path}\", \"notes.txt\", 4096)",
      "SvoiAndroidRuntime.measureStream(\"$uri\", 2048)",
    )
    val copy = File(Regex("file://([^\"]+)").find(lines[0].replace("\\/", "/"))!!.groupValues[1])
    assertEquals(source.readText(), copy.readText())
    assertTrue(copy.name.endsWith(".txt") && copy.parentFile!!.name == "glim-picked")
    assertTrue(lines[1], lines[1].contains("!! ") && lines[1].contains("0 МБ"))
    assertTrue(lines[2], lines[2].contains("!! "))
    assertTrue(lines[3], lines[3].contains("!! ") && lines[3].contains("Недостаточно места"))
    // The refused copy left nothing behind.
    assertEquals(listOf(copy.name), copy.parentFile!!.list()!!.toList())
  }

  /**
   * Reads a 5,000-byte file three ways. With the last argument 8,000 it is copied and reported as
   * owned. With 0 it is reported with needsCopy and not owned. With both limits at 4,000, below
   * the file's size, it is refused.
   */
  @Test
  fun readPickedVideoReadsAVideoUri() {
    val video = File(session.application.filesDir, "picked/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000) { it.toByte() }) }
    val uri = "content://app.dalderen.start${video.path}"
    val lines = play(
      "SvoiAndroidRuntime.readPickedVideo(\"$uri\", \"clip.mp4\", 10000, true, 8000)",
      "SvoiAndroidRuntime.readPickedVideo(\"$uri\", \"clip.mp4\", 10000, true, 0)",
      "SvoiAndroidRuntime.readPickedVideo(\"$uri\", \"clip.mp4\", 4000, true, 4000)",
    )
    val copy = File(Regex("file://([^\"]+)").find(lines[0].replace("\\/", "/"))!!.groupValues[1])
    assertTrue(lines[0], lines[0].contains("\"size\":5000") && lines[0].contains("\"owned\":true"))
    assertTrue(video.readBytes().contentEquals(copy.readBytes()))
    assertTrue(lines[1], lines[1].contains("\"needsCopy\":true") && lines[1].contains("\"owned\":false"))
    assertTrue(lines[2], lines[2].contains("!! "))
  }

  /**
   * With the fourth argument false, a real MP4 is answered in place with its size and owned false.
   * A text file named .mp4 is refused as not a video.
   */
  @Test
  fun readPickedVideoUsesAVideoInPlaceAndRefusesAFileThatIsNone() {
    // examples/clip-av.mp4 is read relative to the working directory the tests run in.
    val video = File(session.application.filesDir, "picked/talk.mp4").apply { parentFile!!.mkdirs(); writeBytes(File("examples/clip-av.mp4").readBytes()) }
    val other = File(video.parentFile, "notes.mp4").apply { writeText("x".repeat(3000)) }
    val lines = play(
      "SvoiAndroidRuntime.readPickedVideo(\"content://app.dalderen.start${video.path}\", \"talk.mp4\", 10485760, false, 10485760)",
      "SvoiAndroidRuntime.readPickedVideo(\"content://app.dalderen.start${other.path}\", \"notes.mp4\", 10485760, false, 10485760)",
    )
    // The expected uri escapes each slash as \/, as the printed JSON does.
    assertEquals("SvoiAndroidRuntime.readPickedVideo -> {\"uri\":\"content:\\/\\/app.dalderen.start${video.path.replace("/", "\\/")}\"," +
      "\"size\":${video.length()},\"owned\":false}", lines[0])
    assertEquals("SvoiAndroidRuntime.readPickedVideo !! ERR_UNEXPECTED: Файл не является видео.", lines[1])
  }
}
