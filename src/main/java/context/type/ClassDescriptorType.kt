/*
 * Wraps a class declaration as a context type; its type, equality, hash and text all derive from
 * that declaration.
 */
package context.type

import declarations.ClassDeclaration
import types.BrowserAction

class ClassDescriptorType(val classifier: ClassDeclaration) : ContextType {
  override val type: BrowserAction
    get() = classifier.defaultType

  override fun equals(other: Any?): Boolean {
    // Anything other than a ClassDescriptorType gives a null classifier here, so it compares
    // unequal.
    val otherClassifier = (other as? ClassDescriptorType) ?.classifier
    return classifier == otherClassifier
  }

  override fun hashCode(): Int = classifier.hashCode()

  override fun toString(): String = "Class{${classifier.defaultType}}"
}
