/*
 * Extends KAnnotatedElement and adds no members of its own.
 */
package reflection;

import kotlin.reflect.KAnnotatedElement;

public interface TypeReflection extends KAnnotatedElement {}
