/*
 * Wraps an IOException so that mediaV2UploadFailureToken classifies it as network.
 */
package app.dalderen.media

import java.io.IOException

class GlimMediaV2UploadNetworkFailure(cause: IOException) :
  IOException("media-v2-network", cause)
