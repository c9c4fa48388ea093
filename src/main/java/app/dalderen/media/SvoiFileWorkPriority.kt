package app.dalderen.media

import android.os.Process

/** Lowers the current thread to background priority; the returned function restores the previous one. */
object SvoiFileWorkPriority {
    fun enter(): () -> Unit {
        val previous = try {
            Process.getThreadPriority(Process.myTid())
        } catch (e: RuntimeException) {
            // Each failure path still returns a callable no-op.
            return {}
        }
        // Lower numbers mean higher priority. A thread already at background or below is left
        // alone.
        if (previous >= Process.THREAD_PRIORITY_BACKGROUND) return {}
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        } catch (e: RuntimeException) {
            return {}
        }
        return {
            try {
                Process.setThreadPriority(previous)
            } catch (e: RuntimeException) {
                // Restoring the priority is best-effort.
            }
        }
    }
}
