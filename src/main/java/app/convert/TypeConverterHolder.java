/*
 * Pairs a type name with a TypeConverterProvider, both fixed at construction. It also holds a
 * listener that can be set or replaced later.
 */
package app.convert;

import expo.modules.kotlin.types.TypeConverterProvider;

public final class TypeConverterHolder {
    public final TypeConverterProvider converterProvider;
    /**
     * Stays null until setListener is called; there is no getter, so readers use the public field.
     */
    public ConverterListener listener;
    public final String typeName;

    public TypeConverterHolder(String typeName, TypeConverterProvider typeConverterProvider) {
        this.typeName = typeName;
        this.converterProvider = typeConverterProvider;
    }

    public final TypeConverterProvider getConverterProvider() {
        return this.converterProvider;
    }

    public final String getTypeName() {
        return this.typeName;
    }

    public final void setListener(ConverterListener converterListener) {
        this.listener = converterListener;
    }
}
