/*
 * Signals a spool failure as an IOException, optionally carrying the underlying cause.
 */
package app.dalderen.media

import java.io.IOException

class GlimSpoolCorruptException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
