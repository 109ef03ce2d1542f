/* Stand-in for the host engine's Version: a comparable release number. */
package io.skylite;

/** A release number {@code major.minor.revision}; versions of any kind compare by their numeric id. */
public abstract class Version<V extends Version<V>> implements Comparable<Version<?>> {
    public final int major;
    public final int minor;
    public final int revision;

    protected Version(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /** {@code major * 1_000_000 + minor * 1_000 + revision}. */
    public int id() {
        return major * 1_000_000 + minor * 1_000 + revision;
    }

    @Override
    public int compareTo(Version<?> other) {
        return Integer.compare(id(), other.id());
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }
}
