/*
 * Returns Double's KType whenever called, as a zero-argument function object.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType18 : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
