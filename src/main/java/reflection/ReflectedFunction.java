/*
 * Kotlin function that also returns its CallableReflection through getCallable.
 */
package reflection;

import kotlin.reflect.KFunction;

public interface ReflectedFunction extends CallableHolder, KFunction {}
