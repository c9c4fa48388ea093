/*
 * An IOException that carries the HTTP status, which mediaV2UploadFailureToken turns into a token.
 */
package app.dalderen.media

import java.io.IOException

class GlimMediaV2UploadHttpFailure(val status: Int) : IOException("media-v2-http-" + status)
