/*
 * Formats library versions as space-separated name/version tokens. The constructor turns a given
 * set into a string once, and describeVersions appends the versions currently held in the source's
 * set. That set is cast to HashSet and copied while holding its own monitor, so the joining works
 * on a snapshot.
 */
package app.libversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionSet {

    public final String libraryVersions;
    public final TypedHolder source;

    public LibraryVersionSet(Set<LibraryVersion> versions, TypedHolder source) {
        this.libraryVersions = joinVersions(versions);
        this.source = source;
    }

    /**
     * Example: a set holding a/1 and b/2 gives "a/1 b/2", in the set's iteration order; an empty
     * set gives an empty string.
     */
    public static String joinVersions(Set<LibraryVersion> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iter = versions.iterator();

        while (iter.hasNext()) {
            LibraryVersion library = iter.next();
            builder.append(library.libraryName).append('/').append(library.version);
            // The separator goes only between entries, so there is no trailing space.
            if (iter.hasNext()) {
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    public final String describeVersions() {
        String libraryVersions = this.libraryVersions;
        TypedHolder source = this.source;
        Set<LibraryVersion> sdkVersions;
        synchronized ((HashSet<LibraryVersion>) source.versions) {
            sdkVersions = Collections.unmodifiableSet(new HashSet<LibraryVersion>((HashSet<LibraryVersion>) source.versions));
        }
        // With no source versions, the stored string is returned unchanged, which avoids a
        // dangling space.
        if (sdkVersions.isEmpty()) {
            return libraryVersions;
        }
        StringBuilder sb = new StringBuilder().append(libraryVersions).append(' ');
        Set<LibraryVersion> currentVersions;
        // The set is copied a second time, so the appended list reflects its contents now, which
        // may differ from the snapshot tested above.
        synchronized ((HashSet<LibraryVersion>) source.versions) {
            currentVersions = Collections.unmodifiableSet(new HashSet<LibraryVersion>((HashSet<LibraryVersion>) source.versions));
        }
        return sb.append(joinVersions(currentVersions)).toString();
    }
}
