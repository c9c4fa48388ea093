/*
 * Checks that a started session brings up the React Native host with its native loader, new
 * architecture, stable feature flags, app theme, resumed activity, main component and modules. It
 * also checks that text call lines reach native modules and print their errors. play feeds lines
 * in order and returns every non-blank output line since the session began, because the output is
 * never reset. So when each call prints one line, result line i belongs to the i-th call.
 */
package app.dalderen.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.dalderen.start.StartSession
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.soloader.SoLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))

  @After
  fun close() = session.close()

  private fun play(vararg lines: String): List<String> {
    lines.forEach(session::play)
    return output.toString().lines().filter { it.isNotBlank() }
  }

  @Test
  fun appStartsWithItsHostAndModules() {
    // The native loader is initialized, the new architecture is enabled, and the stable
    // open-source feature flag overrides are installed.
    assertTrue(SoLoader.initialized && DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertTrue(ReactNativeFeatureFlagsCxxInterop.provider is ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android)
    assertEquals(R.style.AppTheme, shadowOf(session.activity).callGetThemeResId())
    assertTrue(session.activity.isResumed)
    // The activity has loaded the main component, and the document scanner is among the registered
    // modules.
    assertEquals("main", session.activity.reactActivityDelegate.loadedComponentName)
    assertTrue("GlimDocumentScanner" in session.appContext.modules)
  }

  @Test
  fun callLinesReachModulesAndBadCallsPrintTheirErrors() {
    val folder = File(session.application.cacheDir, "glim-scan-7-x1").apply { mkdirs() }
    // 200 wide by 100 high, so swapped sides are easy to tell apart in the written page.
    val page = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    File(folder, "in.jpg").outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val input = "\"file://${folder.path}/in.jpg\""
    // The first call passes only the input, too few arguments, and the second names a function
    // that doesn't exist. The last two write the same target, with the fourth argument 1 and then
    // 0.
    val lines = play(
        "GlimDocumentScanner.processPage($input)",
        "GlimDocumentScanner.nothing()",
        "GlimDocumentScanner.processPage($input, \"file://${folder.path}/page-1.jpg\", [0,0,1,0,1,1,0,1], 1, false)",
        "GlimDocumentScanner.processPage($input, \"file://${folder.path}/page-1.jpg\", [0,0,1,0,1,1,0,1], 0, false)",
    )
    assertTrue(lines[0], lines[0].startsWith("GlimDocumentScanner.processPage !! ERR_INVALID_ARGS_NUMBER"))
    assertTrue(lines[1], lines[1].startsWith("GlimDocumentScanner.nothing !! ERR_FUNCTION_NOT_FOUND"))
    // One turn swaps the crop's sides; the written page has the reported size.
    assertEquals("GlimDocumentScanner.processPage -> {\"width\":100,\"height\":200}", lines[2])
    val written = File(folder, "page-1.jpg").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    assertEquals(100 to 200, written.width to written.height)
    // The page exists now, so a second page under its name is refused and the first stays.
    assertTrue(lines[3], lines[3].startsWith("GlimDocumentScanner.processPage !! "))
    assertTrue(File(folder, "page-1.jpg").length() > 0)
  }
}
