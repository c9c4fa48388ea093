/*
 * Unpacks five positional arguments (two Strings, a number, a Boolean, another number), then runs
 * Definition1Lambda5Block on the IO dispatcher with them, the module context and the module
 * itself.
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class Lambda81Coroutine13(private val module: SvoiAndroidRuntimeModule) {
    suspend fun invoke(scope: CoroutineScope, it: Array<out Any?>): Any? {
        val part0 = it[0] as String
        val part1 = it[1] as String
        // Any Number subtype is accepted and widened, so an Int 3 arrives as 3.0; keep the
        // reordered block arguments below in step when editing.
        val part2 = (it[2] as Number).toDouble()
        val part3 = it[3] as Boolean
        val part4 = (it[4] as Number).toDouble()
        val context = module.context()
        return withContext(
            Dispatchers.IO,
            Definition1Lambda5Block(part2, part4, part0, context, part1, part3, module)
        )
    }
}
