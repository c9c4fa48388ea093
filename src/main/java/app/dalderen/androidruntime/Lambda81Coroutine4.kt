/*
 * Unpacks two Strings and a number, then runs Definition1Lambda3Block on the IO dispatcher with
 * them and the module context.
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class Lambda81Coroutine4(private val module: SvoiAndroidRuntimeModule) {
    suspend fun invoke(scope: CoroutineScope, it: Array<out Any?>): Any? {
        val part0 = it[0] as String
        val part1 = it[1] as String
        // toInt truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        val part2 = (it[2] as Number).toInt()
        val context = module.context()
        return withContext(Dispatchers.IO, Definition1Lambda3Block(part2, part0, context, part1))
    }
}
