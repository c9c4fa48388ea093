/*
 * Registers a named property on a JS decorators bridging object, pairing each present getter or
 * setter with a dispatcher that calls back into it, along with its optional flag and expected
 * argument types.
 */
package app.bridge

import app.convert.SyncFunction
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.jni.decorators.JSDecoratorsBridgingObject

class PropertyDefinition(val name: String, val getter: SyncFunction?, val setter: SyncFunction?) {
  fun register(appContext: AppContext, bridgingObject: JSDecoratorsBridgingObject) {
    // Kind 0 dispatches to the getter and 1 to the setter; an absent accessor leaves its native
    // callback null.
    val nativeGetter = getter ?.let { RunnableDispatcherTwo(this, appContext, 0) }
    val nativeSetter = setter ?.let { RunnableDispatcherTwo(this, appContext, 1) }

    val getterOptional = getter ?.isOptional() ?: false
    val getterExpectedTypes = getter ?.expectedTypes() ?.toTypedArray() ?: emptyArray()

    val setterOptional = setter ?.isOptional() ?: false
    val setterExpectedTypes = setter ?.expectedTypes() ?.toTypedArray() ?: emptyArray()

    bridgingObject.registerProperty(
      name,
      getterOptional,
      getterExpectedTypes,
      nativeGetter,
      setterOptional,
      setterExpectedTypes,
      nativeSetter
    )
  }
}
