/*
 * Returns the non-null String KType from typeOf on every call, with no arguments and no shared
 * state.
 */
package app.dalderen.accountcrypto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiAccountCryptoModuleDefinitionLambda21InlinedAsyncFunctionWithPromise27 : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
