/*
 * Parses a URI string and a count, checks both, then hands the module's content resolver, the
 * parsed URI and the count to Definition1Lambda4Block on the IO dispatcher.
 */
package app.dalderen.androidruntime

import android.net.Uri
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class Lambda81Coroutine7(private val module: SvoiAndroidRuntimeModule) {
    suspend fun invoke(scope: CoroutineScope, it: Array<out Any?>): Any? {
        val part0 = it[0] as String
        val part1 = (it[1] as Number).toDouble()
        val uri = Uri.parse(part0)
        // Only content URIs with a whole, positive descriptor count are accepted
        require(
            uri.scheme == "content" && part1.isFinite() && part1 == floor(part1) &&
                part1 in 1.0..2.147483648E9
        )
        // Reached only if the check above passes; otherwise require has already thrown
        // IllegalArgumentException, so 0.0 or 2.5 fails while 3.0 passes, still as a Double.
        val resolver = module.context().contentResolver
        return withContext(Dispatchers.IO, Definition1Lambda4Block(resolver, uri, part1))
    }
}
