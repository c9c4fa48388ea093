/*
 * Adds an authority string to the same six base fields. getAuthority exposes it, and
 * toContentProviderOperation passes this object to AuthorityProviderOperationConverter for the
 * conversion.
 */
package app.weldera;

import operations.BaseProviderOperation;
import operations.OperationOptions;

import converters.AuthorityProviderOperationConverter;

import android.content.ContentProviderOperation;

import provider.AuthorityProvider;
import provider.ContentOperation;

public final class ProviderOperationWithAuthority extends BaseProviderOperation implements AuthorityProvider, ContentOperation {
    /**
     * Set once in the constructor and kept only here, not passed to the base class.
     */
    public final String authority;

    public ProviderOperationWithAuthority(String authority, String path, String selection, String key, String value, String extra, OperationOptions operationOptions) {
        super(path, selection, key, value, extra, operationOptions);
        // Assigned after the base constructor runs, so the base class cannot see it during its own
        // construction.
        this.authority = authority;
    }

    @Override
    public final String getAuthority() {
        return this.authority;
    }

    @Override
    public final ContentProviderOperation toContentProviderOperation() {
        return AuthorityProviderOperationConverter.convert(this);
    }
}
