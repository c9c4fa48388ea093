/*
 * Exception whose message joins the route and reason after a fixed prefix, as in
 * GLIM_SHARE_REQUEST_V1:route:reason.
 */
package app.dalderen.accountcrypto

internal class GlimShareRecoverFailure(route: String, reason: String) :
    IllegalStateException("GLIM_SHARE_REQUEST_V1:$route:$reason")
