/*
 * Reflected function that can also be invoked with two arguments.
 */
package reflection;

import kotlin.jvm.functions.Function2;

public interface BinaryFunction extends ReflectedFunction, Function2 {}
