/*
 * Function reflection that is invoked with exactly one argument as Function1.
 */
package reflection;

import kotlin.jvm.functions.Function1;

public interface UnaryFunctionReflection extends FunctionReflection, Function1 {}
