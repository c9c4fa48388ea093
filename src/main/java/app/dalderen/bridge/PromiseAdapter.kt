/*
 * Adapts one Promise interface to either a coroutine Continuation or a React Native bridge
 * promise, fixed at construction. Every typed resolve overload boxes its value into resolve(Any?),
 * which dispatches on kind, and reject dispatches the same way.
 */
package app.dalderen.bridge

import android.os.Bundle
import converters.ValueConverter
import errors.ModuleException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.location.records.PermissionRequestResponse
import kotlin.coroutines.Continuation

/**
 * Promise that either resumes a coroutine waiting for a permission result
 * (kinds 0 and 1) or forwards to a React Native bridge promise (kind 2).
 */
class PromiseAdapter : Promise {
    /**
     * Any value other than 0 or 1 takes the bridge branch in both resolve and reject.
     */
    val kind: Int
    val target: Any

    constructor(target: Continuation<*>, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(bridgePromise: com.facebook.react.bridge.Promise) {
        this.kind = 2
        this.target = bridgePromise
    }

    /**
     * Kind 0 resumes with the Bundle itself and kind 1 wraps it in PermissionRequestResponse. The
     * bridge kind converts the value with ValueConverter.convert(6, ...) before resolving.
     */
    override fun resolve(value: Any?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val cont = target as Continuation<Bundle>
                // A null or non-Bundle value throws ModuleException from resolve, and the
                // continuation is not resumed.
                val bundle = value as? Bundle
                    ?: throw ModuleException(Any::class.java, "value returned by the permission promise is not a Bundle", Bundle::class.java)
                cont.resumeWith(Result.success(bundle))
            }
            1 -> {
                val bundle = value as? Bundle
                    ?: throw ModuleException(Any::class.java, "value returned by the permission promise is not a Bundle", Bundle::class.java)
                @Suppress("UNCHECKED_CAST")
                val cont = target as Continuation<PermissionRequestResponse>
                cont.resumeWith(Result.success(PermissionRequestResponse(bundle)))
            }
            else -> (target as com.facebook.react.bridge.Promise).resolve(ValueConverter.convert(6, value))
        }
    }

    /**
     * Each typed overload boxes its argument and routes through resolve(Any?), so the Bundle
     * checks apply to them too; for the continuation kinds a String or a number throws.
     */
    override fun resolve(value: String) = resolve(value as Any?)
    override fun resolve(value: Boolean) = resolve(value as Any?)
    override fun resolve(value: Float) = resolve(value as Any?)
    override fun resolve(value: Double) = resolve(value as Any?)
    override fun resolve(value: Int) = resolve(value as Any?)
    override fun resolve(value: Collection<*>) = resolve(value as Any?)
    override fun resolve(value: Map<String, Any?>) = resolve(value as Any?)
    override fun resolve() = resolve(null)

    /**
     * For kinds 0 and 1, the code, message and cause are wrapped in a CodedException and the
     * continuation resumes with it as a failure; the bridge kind receives them unchanged.
     */
    override fun reject(code: String, message: String?, cause: Throwable?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                (target as Continuation<Any>).resumeWith(Result.failure(CodedException(code, message, cause)))
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                (target as Continuation<Any>).resumeWith(Result.failure(CodedException(code, message, cause)))
            }
            else -> (target as com.facebook.react.bridge.Promise).reject(code, message, cause)
        }
    }
}
