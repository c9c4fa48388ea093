/*
 * Delegates to D_2.e on the owner with the flag set to false.
 */
package app.imagepicker.loader

import T0.D_2

class StateMachineContinuation(
    val owner: D_2,
) {
    suspend fun invokeSuspend(): Any? = D_2.e(owner, false)
}
