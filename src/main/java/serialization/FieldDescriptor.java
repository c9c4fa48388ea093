/*
 * Field identity made of a name plus a map of annotation properties keyed by annotation class.
 * equals and hashCode use both, so two descriptors with the same name but different properties are
 * not equal.
 */
package serialization;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

import builders.DescriptorBuilder;

public final class FieldDescriptor {
  public final String name;
  public final Map properties;

  public FieldDescriptor(String name, Map properties) {
    this.name = name;
    this.properties = properties;
  }

  public static DescriptorBuilder builder(String name) {
    return new DescriptorBuilder(23, name);
  }

  public static FieldDescriptor of(String name) {
    // A descriptor with no properties, so getProperty returns null for any class.
    return new FieldDescriptor(name, Collections.EMPTY_MAP);
  }

  public final Annotation getProperty(Class annotationClass) {
    // Returns null when no property is stored for the class.
    return (Annotation) this.properties.get(annotationClass);
  }

  public final boolean equals(Object o) {
    return this == o || (o instanceof FieldDescriptor && this.name.equals(((FieldDescriptor) o).name) && this.properties.equals(((FieldDescriptor) o).properties));
  }

  public final int hashCode() {
    // Name hash times 31 plus the property-map hash, using the same fields that equals compares.
    return this.properties.hashCode() + (this.name.hashCode() * 31);
  }

  public final String toString() {
    // Prints only the property values, not their annotation-class keys.
    return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
  }
}
