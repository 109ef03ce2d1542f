/* Stand-in for the host engine's XContent: creates parsers for one content type (JSON). */
package io.skylite.core.xcontent;

import java.io.IOException;

/** Creates JSON parsers. */
public final class XContent {

    public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, String content) throws IOException {
        return new XContentParser(content);
    }
}
