/*
 * Bundles a GlimCleanCopyModule, a File and a Lease into one value with final fields; the
 * constructor takes them in module, file, lease order.
 */
package app.dalderen.media;

import java.io.File;

public final class CopyTarget {
    public final GlimCleanCopyModule module;
    public final GlimCleanCopyModule.Lease lease;
    public final File file;

    public CopyTarget(GlimCleanCopyModule module, File file, GlimCleanCopyModule.Lease lease) {
        this.module = module;
        this.lease = lease;
        this.file = file;
    }
}
