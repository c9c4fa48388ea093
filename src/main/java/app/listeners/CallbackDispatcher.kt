/*
 * Routes one Consumer callback to one of three behaviours, chosen by the kind fixed at
 * construction. Kind 0 hands a result to a MediaCodecWrapper. Kind 1 takes out and runs the
 * callbacks queued under a string key in ElapsedClock. Every other kind forwards the input to the
 * consumer held in target. The no-argument constructor picks kind 2, so target must be set before
 * accept runs.
 */
package app.listeners

import androidx.collection.SimpleArrayMap
import androidx.core.util.Consumer
import app.media.codec.MediaCodecWrapper
import java.util.ArrayList

class CallbackDispatcher : Consumer<Any?> {
    @JvmField
    val kind: Int
    @JvmField
    var target: Any? = null

    constructor() {
        this.kind = 2
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    override fun accept(input: Any?) {
        when (kind) {
            0 -> {
                // A null input is replaced by an AudioFocusListener built with -3, so the tracker
                // never receives null.
                val value = input as AudioFocusListener? ?: AudioFocusListener(-3)
                var tracker = target as MediaCodecWrapper
                tracker.onTypefaceResult(value)
            }

            1 -> {
                val typefaceResult = input as AudioFocusListener?
                val callbacks: ArrayList<Consumer<AudioFocusListener?>>
                val lock = ElapsedClock.lock
                synchronized(lock) {
                    val map =
                        ElapsedClock.pendingCallbacks as SimpleArrayMap<String, ArrayList<Consumer<AudioFocusListener?>>>
                    // Reading and removing the key's list happen in one locked step, so a second
                    // result for the same key finds nothing and returns early.
                    callbacks = map.get(target as String) ?: return
                    map.remove(target as String)
                }
                // Callbacks run outside the lock.
                var index = 0
                while (index < callbacks.size) {
                    callbacks.get(index).accept(typefaceResult)
                    ++index
                }
                return
            }

            else -> {
                val listener = target
                // A missing target fails with a NullPointerException that carries a message,
                // instead of failing inside the cast.
                if (listener != null) {
                    (listener as Consumer<Any?>).accept(input)
                } else {
                    throw NullPointerException("Listener is not set.")
                }
            }
        }
    }
}
