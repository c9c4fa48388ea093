/*
 * Returns the non-null Double KType from typeOf on every call, unlike the neighbouring providers,
 * which return String.
 */
package app.dalderen.accountcrypto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiAccountCryptoModuleDefinitionLambda21InlinedAsyncFunctionWithPromise4 : Function0<KType> {
	override fun invoke(): KType = typeOf<Double>()
}
