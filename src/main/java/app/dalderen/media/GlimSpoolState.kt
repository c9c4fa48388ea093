/*
 * Maps spool lifecycle states to stored integer codes and back.
 */
package app.dalderen.media

import java.io.IOException

enum class GlimSpoolState(val code: Int) {
    PRODUCING(1),
    PRODUCER_DONE(2),
    PRODUCER_CANCELLED(3),
    RECOVERED(4);

    companion object {
        /**
         * An unknown code raises IOException instead of returning null.
         */
        @Throws(IOException::class)
        fun from(code: Int): GlimSpoolState =
            entries.firstOrNull { state -> state.code == code } ?: throw IOException("spool-state")
    }
}
