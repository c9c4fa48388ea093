/*
 * Runs one of two suspended tasks chosen by kind, casting the untyped constructor arguments to the
 * types that task needs. Kind 0 passes a recordingStatusUpdate map for the recorder to recorder.i.
 * Every other kind calls authenticate on a LocalAuthenticationModule.
 */
package audio

import androidx.fragment.app.FragmentActivity
import expo.modules.audio.AudioRecorder
import expo.modules.kotlin.Promise
import expo.modules.localauthentication.AuthOptions
import expo.modules.localauthentication.LocalAuthenticationModule
import kotlin.jvm.internal.Ref

class ModuleTaskCoroutine(
  // Task Kind
  private val kind: Int,
  private val owner: Any,
  private val primaryArg: Any?,
  private val secondaryArg: Any?,
  private val resultArg: Any?
) {
  suspend fun run() {
    when (this.kind) {
      0 -> {
        val recorder = owner as AudioRecorder
        // The Ref holders are read only when run executes, so their latest values are used, and
        // url is null whenever hadError is true.
        val hadError = primaryArg as Ref.BooleanRef
        val error = secondaryArg as Ref.ObjectRef<*>
        recorder.i(
          arrayOf(
            mapOf(
              "id" to recorder.t0,
              "isFinished" to true,
              "hasError" to hadError.element,
              "error" to error.element,
              "url" to if (hadError.element) null else resultArg as String?,
            )
          ),
          "recordingStatusUpdate"
        )
      }
      else -> {
        val module = owner as LocalAuthenticationModule
        val activity = primaryArg as FragmentActivity
        val options = secondaryArg as AuthOptions
        val promise = resultArg as Promise

        module.authenticate(activity, options, promise)
      }
    }

  }
}
