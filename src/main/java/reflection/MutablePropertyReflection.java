/*
 * Property reflection with unary and property views, whose getter is a BinaryFunction.
 */
package reflection;

public interface MutablePropertyReflection extends UnaryPropertyReflection, PropertyReflection {
    BinaryFunction getGetter();

}
