/* Stand-in for the host engine's single-clause query builders (term, prefix, match, exists, match_all). */
package io.skylite.core.index.query;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** A query of one type with a fixed body: renders {@code {"<type>": <body>}}. */
public record LeafQueryBuilder(String type, Map<String, Object> body) implements QueryBuilder {

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject().field(type).map(body).endObject();
    }
}
