/*
 * Holds one of three GlimMediaV2WireTransport calls with two untyped arguments so it can run later
 * without parameters. Arguments are cast only when invoked, and every selector other than 0 and 1
 * parses the upload response.
 */
package app.dalderen.media

import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

class WireTransportCall(
    val selector: Int,
    val transport: Any?,
    val payload: Any?,
) : () -> Any? {
    override fun invoke(): Any? =
        when (selector) {
            0 -> GlimMediaV2WireTransport.ensureSegmentsDurable(
                transport as GlimMediaV2WireTransport,
                payload as java.util.ArrayList<*>,
            )
            1 -> GlimMediaV2WireTransport.checkUploadResponse(
                transport as HttpURLConnection,
                payload as Ref.ObjectRef<*>,
            )
            else -> GlimMediaV2WireTransport.parseUploadResponse(
                transport as GlimMediaV2WireTransport,
                payload as HttpURLConnection,
            )
        }
}
