/*
 * Each invocation returns the KType for Double, built by typeOf.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType15 : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
