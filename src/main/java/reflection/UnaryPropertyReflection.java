/*
 * One-argument callable reflection; get takes a single argument, and getFunction narrows to
 * UnaryFunctionReflection.
 */
package reflection;

import kotlin.jvm.functions.Function1;

public interface UnaryPropertyReflection extends CallableReflection, Function1 {
    UnaryFunctionReflection getFunction();
    Object get(Object singleArgument);
}
