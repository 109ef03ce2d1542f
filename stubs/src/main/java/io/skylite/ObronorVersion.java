/* Stand-in for the host engine's ObronorVersion: the node release numbers. */
package io.skylite;

/** A node release; the stand-in node runs {@link #V_1_0_0}. */
public final class ObronorVersion extends Version<ObronorVersion> {
    public static final ObronorVersion V_1_0_0 = new ObronorVersion(1, 0, 0);

    public ObronorVersion(int major, int minor, int revision) {
        super(major, minor, revision);
    }
}
