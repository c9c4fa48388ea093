/*
 * Reflection view of a class. It exposes the class's members, type parameters, simple and
 * qualified names and finality, and isInstanceOf tests a value against the class.
 */
package reflection;

import java.util.Collection;
import java.util.List;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KDeclarationContainer;

public interface ClassReflection extends KDeclarationContainer, KAnnotatedElement, KClassifier {
    Collection getMembers();

    int hashCode();

    boolean isFinal();

    String getSimpleName();

    List getTypeParameters();

    String getQualifiedName();

    boolean isInstanceOf(Object obj);
}
