/*
 * Grants exclusive transient audio focus for voice to one named owner at a time, and calls lost
 * with that owner when its focus ends other than by end. begin checks the gate, interrupts any
 * other owner, then requests focus; end releases quietly for the matching owner; interrupt
 * releases and reports. owner and request are set together after a grant and cleared together.
 */
package app.dalderen.androidruntime

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Audio focus for a voice recording by one owner; losing it (or an interruption) tells lost(owner). */
internal class RecordingAudioFocus(
  context: Context,
  private val allowed: () -> Boolean,
  private val lost: (String) -> Unit,
) {
  private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var owner: String? = null
  private var request: AudioFocusRequest? = null

  val active: Boolean
    get() = owner != null

  fun begin(owner: String) {
    check(allowed()) { AndroidRuntimeState.language("Запись сейчас недоступна.", "Recording is not available now.") }
    // A repeat begin by the current owner makes no second request.
    if (this.owner == owner) return
    // A different owner is reported lost first; if the new request then fails, no owner remains.
    interrupt()
    val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
      .setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
      )
      .setOnAudioFocusChangeListener { change -> if (change < 0 && this.owner == owner) interrupt() }
      .build()
    // On refusal an IllegalStateException carries the localized text and owner stays null.
    check(manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      AndroidRuntimeState.language("Запись сейчас недоступна.", "Recording is not available now.")
    }
    this.owner = owner
    request = focus
  }

  fun end(owner: String) {
    if (this.owner == owner) release()
  }

  /**
   * Unlike end, this reports the loss even when called directly.
   */
  fun interrupt() {
    val current = owner ?: return
    release()
    lost(current)
  }

  private fun release() {
    request?.let(manager::abandonAudioFocusRequest)
    request = null
    owner = null
  }
}
