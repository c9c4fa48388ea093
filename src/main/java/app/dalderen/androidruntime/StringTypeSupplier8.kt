/*
 * Supplies the reflected KType of String each time it is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.typeOf

object StringTypeSupplier8 : Function0<kotlin.reflect.KType> {
  override operator fun invoke(): kotlin.reflect.KType = typeOf<String>()
}
