/*
 * Handles callbacks for the socket that the service opened. The callbacks arrive on OkHttp
 * threads, where they only filter input and take the wake lock, and they post every state change
 * to the service's main handler. There, current() discards callbacks from sockets that have since
 * been replaced. The auth frame is sent after open, and "ready" with protocol 1 marks the
 * connection usable. Failures and closes report "disconnected" and schedule a reconnect.
 */
package app.dalderen.androidruntime

import okhttp3.WebSocketListener
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject

internal class OpenSocketListener(
  private val service: GlimBackgroundService,
  private val config: BackgroundConfig,
  private val networkOrigin: String,
) : WebSocketListener() {

  /**
   * Takes the wake lock before auth is handed to the main thread.
   */
  override fun onOpen(webSocket: WebSocket, response: Response) { if (service.current(webSocket,config)) service.holdSignalWork(); service.handler.post { sendAuth(service, webSocket, config) } }

  override fun onMessage(webSocket: WebSocket, text: String) {
    // Messages over 4096 characters are dropped here and again in handleMessage.
    if (text.length > 4096) return
    // Keep the device awake while an event that needs handling is passed to the main thread.
    if (service.current(webSocket, config)) {
      // Unparseable text counts as no wake; && binds tighter than ||.
      val wake = runCatching { val payload = JSONObject(text); payload.optString("type") == "ready" || payload.optString("type") == "changed" && listOf("personal", "groups").contains(payload.optString("topic")) }.getOrDefault(false)
      if (wake) { service.holdSignalWork(); ReceptionTrace.mark("ws-received") }
    }
    service.handler.post { handleMessage(service, webSocket, text, config) }
  }

  /**
   * On a direct route, verification is reset so the next connect repeats it; for this fixed URL
   * with no HTTP response, domainRouteFor flips between the two origins on each failure.
   */
  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { service.handler.post { if (!service.current(webSocket,config)) return@post; ReceptionTrace.mark("ws-failed"); if (GlimServiceEndpointPolicy.usesDirect(config.url)) service.serviceIdentityVerified=false else if (response == null && config.url=="https://203.0.113.40") service.domainRouteFor=if (networkOrigin == config.url) config.url else null; service.socket = null
    service.ready=false
    service.wake("disconnected", false)
    service.schedule()
  } }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { service.handler.post { if (!service.current(webSocket,config)) return@post; ReceptionTrace.mark("ws-closed"); service.socket = null
    service.ready=false
    service.wake("disconnected", false)
    // Close code 1008 (policy violation) clears the runtime state and stops the service instead of
    // retrying.
    if (code == 1008) { AndroidRuntimeState.clear(service); service.stopSelf() } else service.schedule()
  } }

  /**
   * Completes the close handshake by echoing the server's code.
   */
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
}

/**
 * A socket that is no longer current is cancelled instead of authenticated.
 */
internal fun sendAuth(service: GlimBackgroundService, webSocket: WebSocket, config: BackgroundConfig) { if (service.current(webSocket,config)) webSocket.send(JSONObject().put("type","auth").put("token",config.token).toString()) else webSocket.cancel() }

private fun handleMessage(
  service: GlimBackgroundService,
  webSocket: WebSocket,
  text: String,
  config: BackgroundConfig,
) {
    // runCatching swallows malformed JSON.
    if (!service.current(webSocket,config) || text.length > 4096) return; runCatching<Unit> {
    val payload = JSONObject(text)
    // "changed" and "pong" are ignored until "ready" arrives with protocol 1.
    when (payload.optString("type")) {
      "ready" -> if (payload.optInt("protocol") == 1) { service.ready=true; service.retries=0; service.lastSeen=System.currentTimeMillis(); service.updateForeground(); ReceptionTrace.mark("ws-ready"); service.wake("ready") }
      "changed" -> if (service.ready && listOf("personal", "groups").contains(payload.optString("topic"))) { service.lastSeen=System.currentTimeMillis(); ReceptionTrace.mark(if (payload.optString("topic") == "personal") "ws-personal" else "ws-groups"); service.wake(payload.optString("topic")) }
      "pong" -> if (service.ready) service.lastSeen=System.currentTimeMillis()
    } }
  }
