/* Stand-in for the app's server, a redirect (React Native's networking module with GlimDirectRedirectPolicy):
 * GET /api/redirect answers 302 to /api/server/info. */
package app.dalderen.server

import okhttp3.mockwebserver.MockResponse

fun GlimServer.networkingRoutes() {
  route("GET", "/api/redirect") { MockResponse().setResponseCode(302).setHeader("Location", "/api/server/info") }
}
