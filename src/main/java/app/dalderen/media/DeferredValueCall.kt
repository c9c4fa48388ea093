/*
 * Wraps one of eleven deferred calls behind an integer selector; invoke runs the chosen branch
 * afresh each time and returns its result untyped.
 */
package app.dalderen.media

import android.util.Log
import com.facebook.react.bridge.ModuleSpec
import com.facebook.react.bridge.UiThreadUtil
import kotlin.random.Random

class DeferredValueCall(val selector: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (selector) {
            0 -> GlimSegmentedMediaEngine.createDefault()
            1 -> SvoiFileWorkPriority.EmptyUnit()
            2 -> SvoiFileWorkPriority.Unit()
            3 -> SvoiFileWorkPriority.GlobalUnit()
            4 -> SvoiImagePreparer.createDefault()
            5 -> SvoiPreviewCancellation.SystemNanotimeMillis()
            6 -> UiThreadUtil.a()
            // Gives 65536 up to 2147483647: nextInt excludes its bound, so the top is 2147418111 +
            // 65536.
            7 -> Random.nextInt(2147418112) + 65536
            8 -> L0.c_2(12)
            9 -> mapOf(Pair("DebuggingOverlay", ModuleSpec.viewManagerSpec(mb.c_2(1))))
            else -> try {
                // Reached by any selector outside 0 to 9; a failed construction or cast is logged
                // and yields null.
                K9.c_2::class.java.getConstructor().newInstance() as tb.j_2
            } catch (e: java.lang.Exception) {
                Log.e("ExpoModulesHelper", "Couldn't get expo modules list.", e)
                null
            }
        }
}
