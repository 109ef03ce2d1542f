/* Stand-in for the host engine's QueryBuilders: factories of the query types the module builds. */
package org.opensearch.index.query;

import io.skylite.core.index.query.BoolQueryBuilder;
import io.skylite.core.index.query.IdsQueryBuilder;
import io.skylite.core.index.query.LeafQueryBuilder;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.index.query.RangeQueryBuilder;

import java.util.Map;

/** Static query factories. */
public final class QueryBuilders {

    private QueryBuilders() {}

    public static BoolQueryBuilder boolQuery() {
        return new BoolQueryBuilder();
    }

    public static QueryBuilder matchAllQuery() {
        // Queries here are a generic LeafQueryBuilder holding only the JSON name and body. The
        // engine's factories instead return typed builders, such as MatchAllQueryBuilder, with
        // their own options.
        return new LeafQueryBuilder("match_all", Map.of());
    }

    /** Full-text match: documents sharing at least one analyzed term with {@code text}. */
    public static QueryBuilder matchQuery(String field, Object text) {
        return new LeafQueryBuilder("match", Map.of(field, Map.of("query", text)));
    }

    public static QueryBuilder termQuery(String field, String value) {
        return new LeafQueryBuilder("term", Map.of(field, Map.of("value", value)));
    }

    public static QueryBuilder termQuery(String field, boolean value) {
        return new LeafQueryBuilder("term", Map.of(field, Map.of("value", value)));
    }

    public static RangeQueryBuilder rangeQuery(String field) {
        return new RangeQueryBuilder(field);
    }

    public static QueryBuilder existsQuery(String field) {
        return new LeafQueryBuilder("exists", Map.of("field", field));
    }

    public static QueryBuilder prefixQuery(String field, String prefix) {
        return new LeafQueryBuilder("prefix", Map.of(field, Map.of("value", prefix)));
    }

    public static IdsQueryBuilder idsQuery() {
        return new IdsQueryBuilder();
    }
}
