/*
 * Builds wire JSON from a value's toString, removing the backslash from "\/" escapes and calling a
 * progress callback as it goes.
 */
package app.dalderen.accountcrypto

object GlimShareWireJson {
    fun encode(value: Any, active: () -> Unit = {}): String = compact(value.toString(), active)

    // Drops the backslash from "\/" escapes; calls active() every 64K characters
    fun compact(raw: String, active: () -> Unit = {}): String {
        var checks = 1
        active()
        val output = StringBuilder(raw.length)
        var index = 0
        while (index < raw.length) {
            // For 200,000 characters, active runs at the start, at indices 65,536, 131,072 and
            // 196,608, and at the end, which is five calls.
            if (index >= checks * 65_536) {
                checks += 1
                active()
            }
            val character = raw[index++]
            // A lone backslash at the very end is copied unchanged.
            if (character != '\\' || index >= raw.length) {
                output.append(character)
                continue
            }
            val escaped = raw[index++]
            // A backslash is consumed together with the character after it, so "\\/" stays as
            // written and only a single escaped slash loses its backslash.
            if (escaped != '/') output.append(character)
            output.append(escaped)
        }
        active()
        return output.toString()
    }
}
