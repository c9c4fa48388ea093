/*
 * Function reflection that is also callable as a two-argument Function2.
 */
package reflection;

import kotlin.jvm.functions.Function2;

public interface BinaryFunctionReflection extends FunctionReflection, Function2 {}
