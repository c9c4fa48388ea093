/*
 * Casts the first argument to String and passes it to endRecordingAudio, then returns Unit.
 */
package app.dalderen.androidruntime

internal class Lambda81AsyncFunction90 : Function1<Array<out Any?>, Any?> {
    override fun invoke(it: Array<out Any?>): Any? {
        AndroidRuntimeState.endRecordingAudio(it[0] as String)
        return Unit
    }
}
