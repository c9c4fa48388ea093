/*
 * Marks the module as out of the foreground, then releases its recording screens.
 */
package app.dalderen.media

class ScreenForegroundReset(
    private val module: SvoiMediaModule
) : Runnable {
    override fun run() {
        module.screenForeground = false
        module.releaseRecordingScreens()
    }
}
