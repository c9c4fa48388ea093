/*
 * Returns the KType for String from invoke(), taking no arguments.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType4 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
