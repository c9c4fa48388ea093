/*
 * Holds path, selection, key, value, extra and options in its base class. createOperation passes
 * this object to ProviderOperationConverter to build a ContentProviderOperation.
 */
package app.weldera;

import operations.BaseProviderOperation;
import operations.OperationOptions;

import converters.ProviderOperationConverter;

import android.content.ContentProviderOperation;

import provider.ProviderOperationFactory;

public final class ProviderOperation extends BaseProviderOperation implements ProviderOperationFactory {
    public ProviderOperation(String path, String selection, String key, String value, String extra, OperationOptions operationOptions) {
        super(path, selection, key, value, extra, operationOptions);
    }

    @Override
    public final ContentProviderOperation createOperation() {
        // The conversion reads from this object, so its fields determine the operation.
        return ProviderOperationConverter.convert(this);
    }
}
