package app.dalderen.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (README): `-Dcalls=FILE` names the calls to play as the JS side. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val lines = File(requireNotNull(System.getProperty("calls")) { "name the calls file with -Dcalls=FILE" }).readLines()
    StartSession(System.out).use { session -> lines.forEach(session::play) }
  }
}
