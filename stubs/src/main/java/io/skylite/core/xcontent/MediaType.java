/* Stand-in for the host engine's MediaType: a content type with its builder and parser. */
package io.skylite.core.xcontent;

import java.io.IOException;

/** A content type; the stand-in knows JSON only. */
public final class MediaType {
    private final XContent xContent = new XContent();

    MediaType() {}

    public XContentBuilder contentBuilder() throws IOException {
        return new XContentBuilder();
    }

    public XContent xContent() {
        return xContent;
    }
}
