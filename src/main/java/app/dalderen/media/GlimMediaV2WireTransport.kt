package app.dalderen.media

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import org.json.JSONException

/**
 * Maps an upload error to a short token. HTTP statuses outside 400..599 count as "response", and
 * any unlisted type, including terminal producer failures, becomes "local".
 */
internal fun mediaV2UploadFailureToken(error: Throwable): String = when (error) {
  is GlimMediaV2UploadHttpFailure ->
    if (error.status in 400..599) "http-${error.status}" else "response"
  is GlimMediaV2UploadResponseFailure, is JSONException -> "response"
  is SocketTimeoutException -> "timeout"
  is CancellationException -> "cancelled"
  is GlimMediaV2UploadNetworkFailure, is SocketException, is UnknownHostException,
  is SSLException,
  -> "network"
  else -> "local"
}
