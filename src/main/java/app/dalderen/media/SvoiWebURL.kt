/*
 * Validates a user-supplied http or https link and returns the original string unchanged. It
 * checks length and characters first and then parses with `java.net.URI`. Host and port checks
 * follow one of two branches, for bracketed IPv6 and for plain hosts. Failures throw
 * `IllegalArgumentException`, while a missing authority throws `IllegalStateException` and
 * malformed syntax a `URISyntaxException` from the parser.
 */
package app.dalderen.media

import java.net.IDN
import java.net.URI

object SvoiWebURL {
    fun parse(raw: String): String {
        // The limit counts UTF-8 bytes, not characters.
        require(raw.isNotEmpty() && raw.toByteArray(Charsets.UTF_8).size <= 8_192 && raw.contains('\\').not()) {
            "Invalid web link"
        }
        for (char in raw) {
            require(char.isWhitespace().not() && char.isISOControl().not()) { "Invalid web link" }
        }
        val uri = URI(raw)
        require(uri.scheme?.lowercase() in listOf("http", "https") && uri.rawUserInfo == null) {
            "Invalid web link"
        }
        val authority = checkNotNull(uri.rawAuthority) { "Missing web host" }
        // Any '@' left in the authority is rejected, even when `rawUserInfo` is null.
        require(authority.contains('@').not()) { "Invalid web host" }
        if (authority.startsWith("[")) {
            require(uri.host.isNullOrEmpty().not() && (uri.port == -1 || uri.port in 1..65_535)) {
                "Invalid IPv6 web host"
            }
            val index = authority.lastIndexOf(']')
            require(index > 0) { "Invalid IPv6 web host" }
            // Text after ']' must be empty or a colon with a valid port. For example, [::1]:8080
            // passes and [::1]x fails.
            val suffix = authority.substring(index + 1)
            if (suffix.isNotEmpty()) {
                require(suffix.startsWith(':')) { "Invalid IPv6 web host" }
                requirePort(suffix.substring(1))
            }
            return raw
        }

        val firstColon = authority.indexOf(':')
        // At most one colon is allowed, so "a:1:2" is rejected.
        require(firstColon == authority.lastIndexOf(':')) { "Invalid web host" }
        val hostText = if (firstColon >= 0) authority.substring(0, firstColon) else authority
        if (firstColon >= 0) {
            requirePort(authority.substring(firstColon + 1))
        }
        require(hostText.isNotEmpty() && hostText.contains('%').not()) { "Invalid web host" }
        // STD3 rules reject hyphen-edged labels and symbols by throwing. The ASCII form is only
        // checked for emptiness and is not returned.
        val utsHost =
            IDN
                .toASCII(hostText, IDN.USE_STD3_ASCII_RULES)
        require(utsHost.isNotEmpty()) { "Invalid web host" }
        return raw
    }

    private fun requirePort(port: String) {
        val portInt = port.toIntOrNull()
        // The digit-only check rejects signs such as "+80". The range rejects "0" and "65536", and
        // overlong digit strings yield null.
        require(port.isNotEmpty() && port.all { it in '0'..'9' } && portInt != null && portInt in 1..65_535) {
            "Invalid web port"
        }
    }
}
