/*
 * Remembers one owner and session pair that can be consumed once. consume returns true only for an
 * exact match and clears the pair either way, and begin with an empty value clears it.
 */
package app.dalderen.androidruntime

class CallPermissionRequest {
    private var pending: Pair<String, String>? = null

    fun begin(owner: String, session: String) {
        pending = if (owner.isNotEmpty() && session.isNotEmpty()) owner to session else null
    }

    fun clear() {
        pending = null
    }

    fun consume(owner: String, session: String): Boolean {
        val matches = pending == (owner to session)
        pending = null
        return matches
    }
}
