/*
 * Kotlin function reflection that also exposes a CallableReflection through CallableHolder.
 */
package reflection;

import kotlin.reflect.KFunction;

public interface FunctionReflection extends CallableHolder, KFunction {}
