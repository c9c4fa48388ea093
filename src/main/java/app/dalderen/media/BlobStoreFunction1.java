/*
 * Captures a blob store, a key and a name for a removal run against a File passed in later; the
 * constructor used picks removePrefixInDirectory or removeInDirectory.
 */
package app.dalderen.media;

import java.io.File;

import kotlin.jvm.functions.Function1;

public final class BlobStoreFunction1 implements Function1 {
    public final int kind;
    public final GlimLocalBlobStore store;
    public final String key;
    public final String name;

    /**
     * Store-first argument order selects kind 0.
     */
    public BlobStoreFunction1(GlimLocalBlobStore store, String key, String name) {
        this.kind = 0;
        this.store = store;
        this.key = key;
        this.name = name;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.kind) {
            case 0: return GlimLocalBlobStore.removePrefixInDirectory(store, key, name, (File) p0);
            default: return GlimLocalBlobStore.removeInDirectory(store, key, name, (File) p0);
        }
    }

    /**
     * Key-first argument order selects kind 1, so swapping the first two arguments changes which
     * removal runs.
     */
    public BlobStoreFunction1(String key, GlimLocalBlobStore store, String name) {
        this.kind = 1;
        this.key = key;
        this.store = store;
        this.name = name;
    }
}
