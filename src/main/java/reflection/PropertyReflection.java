/*
 * Callable reflection that also exposes its getter as a ReflectedFunction.
 */
package reflection;

public interface PropertyReflection extends CallableReflection {
    ReflectedFunction getGetter();

}
