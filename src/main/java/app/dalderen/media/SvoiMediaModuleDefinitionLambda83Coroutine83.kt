package app.dalderen.media

import dispatch.ContextSwitch

// Unpacks the call argument and runs the task on the media dispatcher.
suspend inline fun SvoiMediaModule.definitionLambda83Coroutine83(vararg xs: Any?): Unit {
    // Needs at least one argument; only xs[0] is read, so any extra arguments are ignored.
    val x0 = xs[0] as String
    ContextSwitch.runIn(mediaV2Dispatcher, DefinitionTask39(this, x0, null))
}
