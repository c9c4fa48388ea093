/*
 * Adds two interceptors that act only on requests to the origin's host and port over HTTPS, under
 * /api/ or /health, with a non-blank Bearer token and the client and server-id headers. The
 * application interceptor adds no-cache to such requests. The network interceptor closes any 3xx
 * response to them and throws ProtocolException, so the call fails instead of following the
 * redirect. Both checks use the call's original request through protects.
 */
package app.dalderen.androidruntime

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.net.ProtocolException

class GlimDirectRedirectPolicy(private val origin: HttpUrl) {
  fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder {
    builder.interceptors().add(Interceptor { chain ->
      val request = chain.request()
      // A request already marked no-cache passes unchanged; otherwise no-cache is appended to any
      // existing value, so "max-age=0" becomes "max-age=0, no-cache".
      if (!protects(chain.call().request()) || request.cacheControl.noCache)
        chain.proceed(request)
      else
      chain.proceed(
        request.newBuilder().header(
          "Cache-Control", listOfNotNull(request.headers["Cache-Control"], "no-cache").joinToString(", "),
        ).build(),
      )
    })
    builder.networkInterceptors().add(Interceptor { chain ->
      val response: Response = chain.proceed(chain.request())
      if (protects(chain.call().request()) && response.code in 300..399) {
        response.close()
        throw ProtocolException("Glim direct API redirect rejected")
      }
      response
    })
    return builder
  }

  fun protects(request: Request): Boolean {
    val headers = request.headers
    val url = request.url
    val authorization = headers["Authorization"]
    // substring(7) drops the seven characters of "Bearer ", so a header of "Bearer " followed only
    // by spaces fails.
    return url.isHttps && url.host == origin.host && url.port == origin.port
      && url.username.isEmpty() && url.password.isEmpty()
      && authorization != null && (url.encodedPath.startsWith("/api/") || url.encodedPath == "/health")
      && authorization.startsWith("Bearer ", ignoreCase = true) && authorization.substring(7).isNotBlank()
      && headers["X-Svoi-Client"] == "android"
      && headers["X-Glim-Server-Id"].orEmpty().isNotEmpty()
  }
}
