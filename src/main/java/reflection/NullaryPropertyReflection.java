/*
 * Zero-argument callable reflection whose getFunction narrows to NullaryFunctionReflection.
 */
package reflection;

import kotlin.jvm.functions.Function0;

public interface NullaryPropertyReflection extends CallableReflection, Function0 {
    NullaryFunctionReflection getFunction();
}
