/*
 * Suspending check that is true when the given revision differs from the captured one.
 */
package app.dalderen.media

class RevisionChangedCheck(private val revision: Long) {
    suspend operator fun invoke(current: Long): Boolean = current != revision
}
