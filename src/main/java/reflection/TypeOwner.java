/*
 * Kotlin classifier type that adds no members of its own.
 */
package reflection;

import kotlin.reflect.KClassifier;

public interface TypeOwner extends KClassifier {}
