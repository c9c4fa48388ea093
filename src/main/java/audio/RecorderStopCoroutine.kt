/*
 * Waits delaySeconds converted to whole milliseconds (1.5 gives 1500), then calls C0 only if v0 or
 * w0 is set.
 */
package audio

import expo.modules.audio.AudioRecorder
import kotlinx.coroutines.delay

class RecorderStopCoroutine(
  private val delaySeconds: Double,
  private val recorder: AudioRecorder
) {
  suspend fun run() {
    val stopDelay = (delaySeconds * 1000).toLong()
    delay(stopDelay)

    if (recorder.v0 || recorder.w0) {
      recorder.C0()
    }
  }
}
