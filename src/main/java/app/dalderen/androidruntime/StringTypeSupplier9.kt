/*
 * Returns the KType for String on every call, as a zero-argument function.
 */
package app.dalderen.androidruntime

import kotlin.reflect.typeOf

object StringTypeSupplier9 : Function0<kotlin.reflect.KType> {
  override operator fun invoke(): kotlin.reflect.KType = typeOf<String>()
}
