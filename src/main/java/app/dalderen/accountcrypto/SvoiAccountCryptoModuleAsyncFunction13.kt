/*
 * Returns typeOf<String>(), the non-nullable Kotlin String type, on every invoke call.
 */
package app.dalderen.accountcrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiAccountCryptoModuleAsyncFunction13 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
