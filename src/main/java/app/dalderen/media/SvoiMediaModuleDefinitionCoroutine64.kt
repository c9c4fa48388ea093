/*
 * Returns the reflected type of a map from String keys to nullable values.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionCoroutine64 : Function0<KType> {
  public override operator fun invoke(): KType {
    return typeOf<Map<String, Any?>>()
  }
  }
