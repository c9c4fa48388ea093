/*
 * Exposes a single annotation as a ReactModuleInfoSupplier and keeps it unchanged in a public
 * field.
 */
package di.annotations;

import moduleinfo.ReactModuleInfoSupplier;

import java.lang.annotation.Annotation;

/** A {@link ReactModuleInfoSupplier} that wraps an annotation. */
public final class AnnotationWrapper implements ReactModuleInfoSupplier {
    public final Annotation annotation;

    public AnnotationWrapper(Annotation annotation) {
        this.annotation = annotation;
    }

}
