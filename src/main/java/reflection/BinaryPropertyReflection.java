/*
 * Two-argument callable reflection whose getFunction narrows to BinaryFunctionReflection.
 */
package reflection;

import kotlin.jvm.functions.Function2;

public interface BinaryPropertyReflection extends CallableReflection, Function2 {
    BinaryFunctionReflection getFunction();
}
