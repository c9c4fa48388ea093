/*
 * Returns the non-null String KType from typeOf each time it is invoked, for use where a type
 * provider is expected.
 */
package app.dalderen.accountcrypto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiAccountCryptoModuleDefinitionLambda21InlinedAsyncFunctionWithPromise3 : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
