/*
 * An IllegalStateException whose message is GLIM_SHARE_AUDIENCE_V1:endpoint:reason, which
 * ShowPageBridge passes to the page unchanged.
 */
package app.dalderen.accountcrypto

internal class GlimShareAudienceFailure : IllegalStateException {
    constructor(endpoint: String, reason: String) : super("GLIM_SHARE_AUDIENCE_V1:$endpoint:$reason")
}
