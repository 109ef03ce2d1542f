/* Stand-in for the host engine's IndicesOptions: whether a missing target index fails a request. */
package io.skylite.core.action.support;

/** Strict options fail on a missing concrete index or alias; lenient ones skip it. Wildcards never fail. */
public final class IndicesOptions {
    private static final IndicesOptions STRICT = new IndicesOptions(false);
    private static final IndicesOptions LENIENT = new IndicesOptions(true);

    private final boolean ignoreUnavailable;

    private IndicesOptions(boolean ignoreUnavailable) {
        this.ignoreUnavailable = ignoreUnavailable;
    }

    /** The default of every request. */
    public static IndicesOptions strictExpandOpen() {
        return STRICT;
    }

    public static IndicesOptions lenientExpandOpen() {
        return LENIENT;
    }

    /** As lenient; the stand-in has no hidden indices. */
    public static IndicesOptions lenientExpandOpenHidden() {
        return LENIENT;
    }

    public boolean ignoreUnavailable() {
        return ignoreUnavailable;
    }
}
