/* Stand-in for the app's server, its live events and identity (android runtime): the WebSocket /api/events (auth,
 * ready, ping/pong, changed pushed to authenticated sockets, close 1008 on a bad session) and /api/server/info. */
package app.dalderen.server

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/** The server's open event sockets: the authenticated ones get what the server publishes. */
class EventSockets {
  val authenticated = CopyOnWriteArrayList<WebSocket>()

  /** Publishes an event (e.g. {"type":"changed","topic":"personal"}) to every authenticated socket. */
  fun send(event: String) = authenticated.forEach { it.send(event) }

  /** Ends every session, e.g. with 1008 (policy violation) when the sessions are revoked. */
  fun close(code: Int, reason: String) = authenticated.toList().forEach {
    authenticated.remove(it)
    it.close(code, reason)
  }
}

private val sockets = WeakHashMap<GlimServer, EventSockets>()

val GlimServer.events: EventSockets
  get() = synchronized(sockets) { sockets.getOrPut(this) { EventSockets() } }

/** The server's identity: the id the app pins for this server, and the public origin of its deployment. */
fun GlimServer.eventsRoutes(
    serverId: String = "52eca449-bb40-43a8-8af2-f2d64ba4df99",
    publicOrigin: String = "https://203.0.113.10",
) {
  route("GET", "/api/server/info") {
    val identity = JSONObject().put("version", 1).put("serverId", serverId)
        .put("deployment", JSONObject().put("publicOrigin", publicOrigin))
    MockResponse().setHeader("Content-Type", "application/json").setBody(identity.toString())
  }
  route("GET", "/api/events") { request ->
    // The session token comes in the upgrade's Authorization header and again in the first message.
    val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.takeIf { it.length in 32..4096 }
    MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        if (bearer == null) webSocket.close(1008, "unauthorized")
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull()
        when (message?.optString("type")) {
          "auth" -> if (bearer != null && message.optString("token") == bearer && webSocket !in events.authenticated) {
            events.authenticated.add(webSocket)
            webSocket.send("""{"type":"ready","protocol":1}""")
          } else {
            webSocket.close(1008, "unauthorized")
          }
          "ping" -> if (webSocket in events.authenticated) webSocket.send("""{"type":"pong"}""")
          else -> webSocket.close(1008, "unexpected message")
        }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        events.authenticated.remove(webSocket)
        webSocket.close(code, null)
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        events.authenticated.remove(webSocket)
      }
    })
  }
}
