/*
 * Chooses by mode: mode 0 pairs the outcome of D_2.e with the flag, and any other mode builds a
 * c_2 from the owner's h() value.
 */
package app.imagepicker.loader

import T0.D_2
import T0.Q_2
import T0.Y_2
import T0.c_2

class BooleanResultCoroutine(
    val owner: D_2,
    val attempt: Int,
    val mode: Int,
) {

    // Without the flag, the stored attempt is used instead of asking the owner.
    suspend fun run(flag: Boolean): Any? = when (mode) {
        0 -> {
            // Any throwable from D_2.e becomes a Q_2 instead of propagating.
            val result: Y_2 = runCatching { D_2.e(owner, flag) }
                .getOrElse { error ->
                    Q_2(if (!flag) attempt else owner.f().a(), error)
                }
            Pair(result, flag)
        }
        else -> {
            val thrown = owner.h()
            // A null h() value gives a hash of 0.
            c_2(thrown, thrown?.hashCode() ?: 0, if (!flag) attempt else owner.f().a())
        }
    }
}
