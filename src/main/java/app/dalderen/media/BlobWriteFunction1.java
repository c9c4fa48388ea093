/*
 * Captures everything an operation needs except its last argument, then runs it when invoked: one
 * of two GlimLocalBlobStore operations on a byte payload, or a GlimCleanCopyModule render that
 * receives a Lease.
 */
package app.dalderen.media;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class BlobWriteFunction1 implements Function1 {
    public final int kind;
    public final Object store;
    public final Object name;
    public final Object extra;
    public final Serializable payload;

    /**
     * The caller supplies kind here, expected to be 0 for importValueInDirectory or 1 for
     * getOrSetInDirectory, with p0 later the File to work in.
     */
    public BlobWriteFunction1(GlimLocalBlobStore store, String name, byte[] payload, String extra, int kind) {
        this.kind = kind;
        this.store = store;
        this.name = name;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * This constructor fixes kind 2 and reuses the fields for other types: name holds a File,
     * extra a List and payload a File.
     */
    public BlobWriteFunction1(GlimCleanCopyModule store, File name, List extra, File payload) {
        this.kind = 2;
        this.store = store;
        this.name = name;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.kind) {
            case 0: return GlimLocalBlobStore.importValueInDirectory((GlimLocalBlobStore) store, (String) name, (byte[]) payload, (String) extra, (File) p0);
            case 1: return GlimLocalBlobStore.getOrSetInDirectory((GlimLocalBlobStore) store, (String) name, (byte[]) payload, (String) extra, (File) p0);
            default: return GlimCleanCopyModule.runRender((GlimCleanCopyModule) store, (File) name, (List) extra, (File) payload, (GlimCleanCopyModule.Lease) p0);
        }
    }
}
