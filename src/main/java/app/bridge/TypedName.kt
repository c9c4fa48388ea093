/*
 * Adds a receiver type, exposed by getThisType, to a named ReceptionWorkRunnable.
 */
package app.bridge

import kotlin.reflect.KType

class TypedName(private val thisType: KType, name: String): ReceptionWorkRunnable(name) {
  fun getThisType(): KType = thisType
}
