/*
 * Returns typeOf<Double>(), the non-nullable Kotlin Double type, each time invoke is called.
 */
package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiAccountCryptoModuleAsyncFunctionWithPromise14 : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
