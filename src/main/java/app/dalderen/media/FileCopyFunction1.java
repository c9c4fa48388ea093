/*
 * Holds an owner and two values for a one-argument Kotlin function: kind 0 runs a
 * GlimCleanCopyModule prepare step that receives a Lease, other kinds pass bytes to
 * GlimLocalBlobStore.setInDirectory.
 */
package app.dalderen.media;

import java.io.File;
import java.io.Serializable;

import kotlin.jvm.functions.Function1;

public final class FileCopyFunction1 implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object file;
    public final Serializable data;

    public FileCopyFunction1(Object owner, Object file, Serializable data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.file = file;
        this.data = data;
    }

    @Override
    public final Object invoke(Object p0) {
        // For kind 0 file and data are both Files and p0 a Lease; otherwise file is a String key,
        // data a byte array and p0 a File.
        switch (this.kind) {
            case 0: return GlimCleanCopyModule.runPrepare((GlimCleanCopyModule) owner, (File) file, (File) data, (GlimCleanCopyModule.Lease) p0);
            default: return GlimLocalBlobStore.setInDirectory((GlimLocalBlobStore) owner, (String) file, (byte[]) data, (File) p0);
        }
    }
}
