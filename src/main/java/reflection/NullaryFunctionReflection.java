/*
 * Function reflection that is invoked with no arguments as Function0.
 */
package reflection;

import kotlin.jvm.functions.Function0;

public interface NullaryFunctionReflection extends FunctionReflection, Function0 {}
