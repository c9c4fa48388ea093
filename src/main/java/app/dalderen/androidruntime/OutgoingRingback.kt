package app.dalderen.androidruntime

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Looped tones for outgoing calls: 48 kHz mono 16-bit PCM. */
internal object OutgoingRingback {
  private const val RATE = 48_000

  /** Ringback: 425 Hz for 1 s, then 4 s of silence, the same cadence as the pulsed tone. */
  val pcm: ShortArray by lazy { cycle(425.0, 1_000, 5_000) }

  /** While connecting: a soft 600 Hz blip of 150 ms every 1.5 s. */
  val connectingPcm: ShortArray by lazy { cycle(600.0, 150, 1_500, 0.12) }

  private fun cycle(frequency: Double, toneMs: Int, cycleMs: Int, level: Double = 0.25): ShortArray {
    val tone = RATE / 1000 * toneMs
    // 10 ms ramps at both ends keep the tone free of clicks.
    val ramp = RATE / 100
    return ShortArray(RATE / 1000 * cycleMs) { index ->
      if (index >= tone) 0 else {
        val envelope = min(1.0, min(index, tone - 1 - index).toDouble() / ramp)
        (sin(2 * PI * frequency * index / RATE) * envelope * level * Short.MAX_VALUE).toInt().toShort()
      }
    }
  }
}
