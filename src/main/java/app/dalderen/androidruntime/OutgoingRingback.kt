package app.dalderen.androidruntime

import kotlin.math.PI
import kotlin.math.sin

/** The outgoing call tones as 48 kHz mono 16-bit PCM, looped: ringback (425 Hz, 1 s on, 4 s off) and connecting. */
internal object OutgoingRingback {
  private const val RATE = 48_000

  val pcm: ShortArray by lazy { tone(425.0, RATE, 4 * RATE) }
  val connectingPcm: ShortArray by lazy { tone(425.0, RATE / 5, RATE / 5 * 4) }

  private fun tone(frequency: Double, on: Int, off: Int) = ShortArray(on + off) { index ->
    if (index >= on) 0 else (sin(2 * PI * frequency * index / RATE) * 0.3 * Short.MAX_VALUE).toInt().toShort()
  }
}
