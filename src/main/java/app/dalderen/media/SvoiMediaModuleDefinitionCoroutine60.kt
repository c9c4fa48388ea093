/*
 * Returns the reflected type of String every time it is invoked.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionCoroutine60 : Function0<KType> {
  public override operator fun invoke(): KType = typeOf<String>()
  }
