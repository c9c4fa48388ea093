/* Stand-in for the app's own server, which can't be had here: one program on loopback that serves the routes the
 * app's jobs call (each area adds its routes in a file of this package and one line in `start`). The start command
 * starts it and names its origin $SERVER; a setting points the app at it. */
package app.dalderen.server

import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class GlimServer : AutoCloseable {
  class Route(val method: String, val path: Regex, val handle: (RecordedRequest) -> MockResponse)

  private val server = MockWebServer()
  val routes = ArrayList<Route>()

  /** Every request the server answered, in order (tests read it). */
  val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

  fun route(method: String, path: String, handle: (RecordedRequest) -> MockResponse) {
    routes.add(Route(method, Regex(path), handle))
  }

  fun start(): HttpUrl {
    // Each area's routes:
    updateRoutes()
    eventsRoutes()
    mediaRoutes()
    shareRoutes()
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        val path = request.requestUrl?.encodedPath.orEmpty()
        val route = routes.firstOrNull { it.method == request.method && it.path.matches(path) }
        return route?.handle?.invoke(request) ?: MockResponse().setResponseCode(404)
      }
    }
    server.start(InetAddress.getLoopbackAddress(), 0)
    return origin
  }

  val origin: HttpUrl
    get() = server.url("/")

  override fun close() = server.shutdown()
}
