/*
 * Implements b of ee.g_2 in one of three ways chosen by mode: mode 0 passes the source ee.r_2 a
 * ValueCollector wrapping the collector, mode 1 runs a suspending block on a wrapper bound to the
 * current coroutine context, and other modes combine an array of flows inside a new scope. The
 * secondary constructor always selects mode 1, so a block source is stored with its matching mode.
 */
package app.imagepicker.loader

import N7.N7_2
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class FlowOperator(
    val mode: Int,
    val source: Any?,
) : ee.g_2<Any?> {

    constructor(block: suspend ee.h<Any?>.() -> Unit) : this(mode = 1, source = block)

    override suspend fun b(collector: ee.h<Any?>) {
        when (mode) {
            0 -> (source as ee.r_2<Any?>).b(ValueCollector(0, collector))
            1 -> {
                val wrapper = fe.n_2(collector, coroutineContext)
                try {
                    (source as suspend ee.h<Any?>.() -> Unit)(wrapper)
                } finally {
                    // The finally releases the wrapper even when the block throws.
                    wrapper.releaseIntercepted()
                }
            }
            else -> {
                val flows = source as Array<ee.g_2<Any?>>
                val counts = hd.j_2(1, flows)
                val emitFn = P9.b_2(3, null)
                val body = fe.h(flows, counts, emitFn, collector, null)
                // Runs the combining body in a new scope bound to this call's continuation.
                suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                    val scope = fe.j_2(continuation, continuation.context)
                    N7_2.a(scope, true, scope, body)
                }
            }
        }
    }
}
