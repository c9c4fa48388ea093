/*
 * Kotlin callable whose getFunction returns the matching FunctionReflection view.
 */
package reflection;

import kotlin.reflect.KCallable;

public interface CallableReflection extends KCallable {
    FunctionReflection getFunction();
}
