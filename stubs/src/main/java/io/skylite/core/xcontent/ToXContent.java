/* Stand-in for the host engine's ToXContent: a value that renders itself as JSON. */
package io.skylite.core.xcontent;

import java.io.IOException;

/** Appends itself to an {@link XContentBuilder}. */
public interface ToXContent {

    /** Render options; the stand-in carries none. */
    interface Params {}

    Params EMPTY_PARAMS = new Params() {};

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;
}
