/* Stand-in for the app's own server, which can't be had here: one program on loopback that serves the routes the
 * app's jobs call (each area adds its routes in a file of this package and one line in `start`). The start command
 * starts it and names its origin $SERVER; a setting points the app at it. Its one port also speaks TLS, with a
 * certificate it makes at start: the API origin's host and port over https (the start's $HTTPS_SERVER). */
package app.dalderen.server

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.cert.X509Certificate
import javax.net.ServerSocketFactory
import javax.net.ssl.SSLSocket
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class GlimServer : AutoCloseable {
  class Route(val method: String, val path: Regex, val handle: (RecordedRequest) -> MockResponse)

  private val server = MockWebServer()
  val routes = ArrayList<Route>()

  /** Every request the server answered, in order (tests read it). */
  val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

  fun route(method: String, path: String, handle: (RecordedRequest) -> MockResponse) {
    routes.add(Route(method, Regex(path), handle))
  }

  private val held = HeldCertificate.Builder().addSubjectAlternativeName(InetAddress.getLoopbackAddress().canonicalHostName).build()
  private val tls = HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory()

  /** The certificate of the TLS side, made at start; the start's phone trusts it. */
  val certificate: X509Certificate
    get() = held.certificate

  /** A connection whose first byte opens a TLS handshake (0x16) is served over TLS, any other as plain HTTP. */
  private inner class PlainOrTls : ServerSocket() {
    override fun accept(): Socket {
      val socket = Replaying()
      implAccept(socket)
      socket.soTimeout = 10_000
      val first = try { socket.raw.read() } catch (idle: SocketTimeoutException) { -1 }
      socket.soTimeout = 0
      socket.first = first
      if (first != 0x16) return socket
      return (tls.createSocket(socket, null, socket.port, true) as SSLSocket).apply { useClientMode = false }
    }
  }

  /** A socket whose input starts with the byte [PlainOrTls] read from it. */
  private class Replaying : Socket() {
    var first = -1
    val raw: InputStream
      get() = super.getInputStream()
    private val input by lazy { SequenceInputStream(ByteArrayInputStream(if (first < 0) ByteArray(0) else byteArrayOf(first.toByte())), raw) }

    override fun getInputStream() = input
  }

  fun start(): HttpUrl {
    // Each area's routes:
    updateRoutes()
    eventsRoutes()
    mediaRoutes()
    shareRoutes()
    networkingRoutes()
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        val path = request.requestUrl?.encodedPath.orEmpty()
        val route = routes.firstOrNull { it.method == request.method && it.path.matches(path) }
        return route?.handle?.invoke(request) ?: MockResponse().setResponseCode(404)
      }
    }
    server.serverSocketFactory = object : ServerSocketFactory() {
      override fun createServerSocket(): ServerSocket = PlainOrTls()
      override fun createServerSocket(port: Int) = PlainOrTls().apply { bind(InetSocketAddress(port)) }
      override fun createServerSocket(port: Int, backlog: Int) = PlainOrTls().apply { bind(InetSocketAddress(port), backlog) }
      override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) =
          PlainOrTls().apply { bind(InetSocketAddress(address, port), backlog) }
    }
    server.start(InetAddress.getLoopbackAddress(), 0)
    return origin
  }

  val origin: HttpUrl
    get() = server.url("/")

  override fun close() = server.shutdown()
}
