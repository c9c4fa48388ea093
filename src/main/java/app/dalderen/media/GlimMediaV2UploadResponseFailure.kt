/*
 * An IOException for an unusable upload reply, which the failure token maps to response.
 */
package app.dalderen.media

import java.io.IOException

class GlimMediaV2UploadResponseFailure(message: String) : IOException(message)
