/*
 * Anything that can hand out a CallableReflection through getCallable.
 */
package reflection;

public interface CallableHolder {
    CallableReflection getCallable();
}
