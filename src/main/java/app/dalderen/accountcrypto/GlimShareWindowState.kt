/*
 * Tracks page-load attempts by generation so that callbacks from stale attempts are ignored. begin
 * starts a new generation, but only until the window has once been ready. markReady and fail
 * affect only the current generation. close bumps the generation, so every page issued before it
 * is rejected.
 */
package app.dalderen.accountcrypto

class GlimShareWindowState {
    @Volatile
    var generation = 0
        private set

    @Volatile
    var ready = false
        private set

    @Volatile
    var everReady = false
        private set

    @Volatile
    private var closed = false

    @Volatile
    private var failed = false

    @Synchronized
    fun begin(): Int {
        check(!closed && !everReady)
        generation += 1
        ready = false
        failed = false
        return generation
    }

    @Synchronized
    fun close() {
        closed = true
        generation += 1
        failed = true
        ready = false
    }

    @Synchronized
    fun markReady(page: Int): Boolean {
        if (!accepts(page)) return false
        ready = true
        everReady = true
        return true
    }

    @Synchronized
    fun fail(page: Int): Boolean {
        if (closed || page != generation) return false
        failed = true
        ready = false
        return true
    }

    /**
     * Reads volatile fields without the monitor, so the result is a snapshot.
     */
    fun accepts(page: Int): Boolean = !closed && !failed && page == generation

    /**
     * A retry is possible only after a failure, and never once any page has been ready.
     */
    fun mayRetry(): Boolean = !closed && !everReady && failed
}
