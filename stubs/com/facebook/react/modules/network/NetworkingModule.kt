/* Stand-in for React Native's networking module (react-android): the native side of JS's fetch and XMLHttpRequest,
 * under its JS name "Networking". sendRequest sends the request through the OkHttp client the module was given and
 * tells JS how it went with React Native's networking events (emitted through RCTDeviceEventEmitter):
 * didReceiveNetworkResponse [id, status, headers, url], didReceiveNetworkData [id, body as text, or base64 for
 * responseType "base64"] (the whole body in one event), didCompleteNetworkResponse [id, error or null, timed out].
 * A request body is the `string` form of JS's data. With it: OkHttpClientProvider's client builder (the app's HTTP
 * cache) and NetworkInterceptorCreator. */
package com.facebook.react.modules.network

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

fun interface NetworkInterceptorCreator {
  fun create(): Interceptor
}

object OkHttpClientProvider {
  /** A client builder with the app's HTTP cache (10 MiB in its cache folder). */
  @JvmStatic
  fun createClientBuilder(context: Context): OkHttpClient.Builder =
      OkHttpClient.Builder().cache(Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024))
}

class NetworkingModule(
    private val reactContext: ReactApplicationContext,
    private val defaultUserAgent: String?,
    client: OkHttpClient,
    networkInterceptorCreators: List<NetworkInterceptorCreator>?,
) : NativeModule {
  private val client = client.newBuilder().apply { networkInterceptorCreators?.forEach { addNetworkInterceptor(it.create()) } }.build()

  override fun getName() = NAME

  @ReactMethod
  fun sendRequest(method: String, url: String, requestIdAsDouble: Double, headers: ReadableArray, data: ReadableMap,
      responseType: String, useIncrementalUpdates: Boolean, timeoutAsDouble: Double, withCredentials: Boolean) {
    val requestId = requestIdAsDouble.toInt()
    val call = try {
      val pairs = headers.toArrayList().map { (it as List<*>).map(Any?::toString) }
      val request = Request.Builder().url(url)
      pairs.forEach { (name, value) -> request.addHeader(name, value) }
      if (defaultUserAgent != null && pairs.none { it[0].equals("User-Agent", true) }) request.header("User-Agent", defaultUserAgent)
      val type = pairs.lastOrNull { it[0].equals("Content-Type", true) }?.get(1)?.toMediaTypeOrNull()
      request.method(method, (data.toHashMap()["string"] as String?)?.toRequestBody(type))
      client.newBuilder().callTimeout(timeoutAsDouble.toLong(), TimeUnit.MILLISECONDS).build().newCall(request.build())
    } catch (error: IllegalArgumentException) {
      return emit("didCompleteNetworkResponse", requestId, error.message, false)
    }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) =
          emit("didCompleteNetworkResponse", requestId, e.message ?: e.javaClass.simpleName, e is InterruptedIOException)

      override fun onResponse(call: Call, response: Response) = try {
        response.use {
          val names = response.headers.names()
          emit("didReceiveNetworkResponse", requestId, response.code,
              names.associateWith { response.headers.values(it).joinToString(", ") }, response.request.url.toString())
          val body = response.body!!
          emit("didReceiveNetworkData", requestId,
              if (responseType == "base64") Base64.getEncoder().encodeToString(body.bytes()) else body.string())
        }
        emit("didCompleteNetworkResponse", requestId, null, false)
      } catch (e: IOException) {
        onFailure(call, e)
      }
    })
  }

  private fun emit(event: String, vararg values: Any?) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(event, Arguments.fromList(values.toList()))
  }

  companion object {
    const val NAME = "Networking"
  }
}
