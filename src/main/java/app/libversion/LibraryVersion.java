/*
 * Holds an immutable pairing of a library name with a version string and defines equality, hashing
 * and a readable string form over both fields, so instances can serve as set elements.
 */
package app.libversion;

/** A pair of libraryName + version. */
public final class LibraryVersion {

    /** Library name. */
    public final String libraryName;

    /** Library version. */
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        // Only the version is checked for null; the name is stored as given.
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            if (libraryName.equals(that.libraryName) && version.equals(that.version)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the name's hash into the version's, so two instances that are equal under equals
        // always share a hash code, as HashSet lookups require.
        return (libraryName.hashCode() ^ 0xf4243) * 1000003 ^ version.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("LibraryVersion{libraryName=").append(libraryName).append(", version=")
                .append(version).append("}").toString();
    }

}
