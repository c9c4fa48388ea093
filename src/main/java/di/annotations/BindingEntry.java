package di.annotations;

import suppliers.SecureStoreSupplier;

import bindings.Binding;

/** Pairs a {@link SecureStoreSupplier} with a {@link Binding}. */
public final class BindingEntry {
    public final SecureStoreSupplier typeKey;
    public final Binding binding;

    /** Constructs a new binding entry. */
    public BindingEntry(SecureStoreSupplier typeKey, Binding binding) {
        // Both references are stored as given; neither is checked for null.
        this.typeKey = typeKey;
        this.binding = binding;
    }
}
