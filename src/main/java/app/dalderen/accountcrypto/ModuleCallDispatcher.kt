package app.dalderen.accountcrypto

import com.facebook.react.bridge.NativeArray
import com.facebook.react.runtime.ReactInstance

import kotlin.Unit
import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Either forwards a share result to the activity (kind 0) or calls a JS module function on a React instance. */
class ModuleCallDispatcher(
	@JvmField val receiver: Any,
	@JvmField val arg1: Any,
	@JvmField val arg2: Any,
	@JvmField val kind: Int
) : (Any?) -> Any? {
	override fun invoke(p1: Any?): Any? {
		// Every cast is unchecked, so fields or p1 of the wrong type for this kind throw
		// ClassCastException.
		return when (kind) { 0 -> GlimShareActivity.shareGateway(receiver as GlimShareActivity, arg1 as JSONObject, arg2 as Ref.ObjectRef<*>, p1 as JSONObject)
			else -> {
				(p1 as ReactInstance).callFunctionOnModule(receiver as String, arg1 as String, arg2 as NativeArray)
				// Any kind other than 0 ends here and always yields Unit.
				Unit
			}
		}
	}

}
