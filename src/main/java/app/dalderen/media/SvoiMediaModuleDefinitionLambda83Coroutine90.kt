package app.dalderen.media

import dispatch.ContextSwitch

// Unpacks the call arguments and runs the task on the media dispatcher, returning its result.
suspend inline fun SvoiMediaModule.definitionLambda83Coroutine90(vararg xs: Any?): Any? {
    val x0 = xs[0] as String
    val x1 = xs[1] as String
    val x2 = xs[2] as String
    // Only Map itself is checked at runtime; element types are erased, as with the List cast
    // below.
    val x3 = xs[3] as Map<Any?, Any?>
    val x4 = xs[4] as String
    val x5 = xs[5] as List<Any?>
    // Read before the switch, so it marks the call time rather than when the task starts on
    // mediaV2Dispatcher.
    val nanos = System.nanoTime()
    return ContextSwitch.runIn(mediaV2Dispatcher, DefinitionTask40(this, x0, x1, x2, x3, x4, x5, nanos, null))
}
