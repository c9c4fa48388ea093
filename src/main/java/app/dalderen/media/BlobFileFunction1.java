/*
 * Binds an owner and a second value to a one-argument Kotlin function, dispatching to a
 * GlimLocalBlobStore key listing or lookup on a File, or to a GlimCleanCopyModule recognition run
 * that receives a Lease.
 */
package app.dalderen.media;

import java.io.File;

import kotlin.jvm.functions.Function1;

public final class BlobFileFunction1 implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object file;

    public BlobFileFunction1(int kind, Object owner, Object file) {
        this.kind = kind;
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final Object invoke(Object p0) {
        // The file field is a String key for kinds 0 and 1 but a File for other kinds, where p0 is
        // a Lease instead of a File.
        switch (this.kind) {
            case 0: return GlimLocalBlobStore.keysInDirectory((GlimLocalBlobStore) owner, (String) file, (File) p0);
            case 1: return GlimLocalBlobStore.getInDirectory((GlimLocalBlobStore) owner, (String) file, (File) p0);
            default: return GlimCleanCopyModule.runRecognition((GlimCleanCopyModule) owner, (File) file, (GlimCleanCopyModule.Lease) p0);
        }
    }
}
