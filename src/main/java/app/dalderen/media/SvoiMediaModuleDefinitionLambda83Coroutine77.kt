package app.dalderen.media

import dispatch.ContextSwitch

// Unpacks the call arguments and runs the task on the media dispatcher.
suspend inline fun SvoiMediaModule.definitionLambda83Coroutine77(vararg xs: Any?): Unit {
    // Arguments are positional, a String then an Int; too few throws, and a null or wrong type
    // fails the cast.
    val x0 = xs[0] as String
    val x1 = xs[1] as Int
    ContextSwitch.runIn(mediaV2Dispatcher, DefinitionTask36(this, x0, x1, null))
}
