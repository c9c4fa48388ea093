package app.dalderen.androidruntime

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Audio focus for one recording owner at a time. Losing focus, or being interrupted, ends the
 * recording and reports its owner through lost.
 */
internal class RecordingAudioFocus(
  context: Context,
  private val allowed: () -> Boolean,
  private val lost: (String) -> Unit,
) {
  private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val handler = Handler(Looper.getMainLooper())
  private var owner: String? = null
  private var release: (() -> Unit)? = null

  val active: Boolean get() = owner != null

  fun begin(owner: String) {
    require(owner.isNotBlank())
    if (this.owner == owner) return
    if (!allowed()) throw IllegalStateException("Запись недоступна во время звонка.")
    // A new owner takes the focus over; the previous one hears that it lost it.
    interrupt()
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .setOnAudioFocusChangeListener({ change -> if (change < 0) interrupt() }, handler)
      .setAcceptsDelayedFocusGain(false)
      .build()
    if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      throw IllegalStateException("Звук занят другим приложением. Завершите другой звонок и повторите попытку.")
    }
    this.owner = owner
    release = { manager.abandonAudioFocusRequest(request) }
  }

  fun end(owner: String) {
    // Only the current owner can end its own recording focus.
    if (this.owner != owner) return
    this.owner = null
    release?.invoke()
    release = null
  }

  fun interrupt() {
    val current = owner ?: return
    end(current)
    lost(current)
  }
}
