/* Stand-in for the host engine's WrapperQueryBuilder: a query given as raw JSON. */
package org.opensearch.index.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** A query from raw JSON text (e.g. a kNN clause); renders that JSON object in place. Invalid JSON fails at construction. */
public class WrapperQueryBuilder implements QueryBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<?, ?> query;

    public WrapperQueryBuilder(String source) {
        try {
            this.query = MAPPER.readValue(source, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid wrapped query: " + e.getMessage(), e);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.map(query);
    }
}
