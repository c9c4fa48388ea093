/*
 * Holds one lazily opened AutoCloseable store and runs work on it under the instance lock,
 * optionally checking an identity callback around each use. The first withStore call opens the
 * store and records the identity read after opening as the expected one. Any later mismatch, null
 * identity or exception from the callback closes the holder permanently and rethrows, so every
 * following call fails as closed.
 */
package app.dalderen.securemessaging

class GlimSecureStoreLifetime<S : AutoCloseable> : AutoCloseable {
    private var connection: S? = null
    private var expectedIdentity: String? = null
    private var closed = false
    private fun verify(identity: (() -> String?)?) {
        if (identity == null) return
        try {
            val current = identity()
            if (current == null || current != expectedIdentity) throw IllegalStateException("SECURE_STORE_REPLACED")
        } catch (error: Throwable) {
            close()
            throw error
        }
    }
    /**
     * Idempotent; it clears the fields before closing the store, so later withStore calls fail as
     * closed.
     */
    @Synchronized override fun close() { if (closed) return; closed = true; val value = connection; connection = null; expectedIdentity = null; value?.close() }
    @Suppress("UNCHECKED_CAST")
    @Synchronized fun <T> withStore(open: () -> S, identity: (() -> String?)? = null, work: (S) -> T): T {
        if (closed) throw IllegalStateException("SECURE_STORE_CLOSED")
        val value = connection ?: run {
            // The identity read before and after opening must agree, otherwise the store was swapped meanwhile
            val expectedBeforeOpen = identity?.invoke()
            val opened = open()
            if (identity != null) try { val current = identity(); if (current == null || (expectedBeforeOpen != null && expectedBeforeOpen != current)) throw IllegalStateException("SECURE_STORE_REPLACED"); expectedIdentity = current } catch (error: Throwable) { closed = true; opened.close(); throw error }
            connection = opened
            opened
        }
        // A failed work call still gets an identity check, which may close the holder, but the
        // work's own error is the one rethrown.
        verify(identity); try { val result = work(value); verify(identity); return result } catch (error: Throwable) { try { verify(identity) } catch (_: Throwable) {} ; throw error }
    }
}
