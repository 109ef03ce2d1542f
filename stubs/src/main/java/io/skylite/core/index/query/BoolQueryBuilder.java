/* Stand-in for the host engine's BoolQueryBuilder. */
package io.skylite.core.index.query;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** must / filter / should / must_not clauses and an optional minimum_should_match. */
public class BoolQueryBuilder implements QueryBuilder {
    private final List<QueryBuilder> must = new ArrayList<>();
    private final List<QueryBuilder> filter = new ArrayList<>();
    private final List<QueryBuilder> should = new ArrayList<>();
    private final List<QueryBuilder> mustNot = new ArrayList<>();
    private Integer minimumShouldMatch;

    /**
     * A null clause is added without a check in this stub, unlike OpenSearch, which throws
     * IllegalArgumentException; the null only fails when toXContent renders it.
     */
    public BoolQueryBuilder must(QueryBuilder query) {
        must.add(query);
        return this;
    }

    public BoolQueryBuilder filter(QueryBuilder query) {
        filter.add(query);
        return this;
    }

    public BoolQueryBuilder should(QueryBuilder query) {
        should.add(query);
        return this;
    }

    public BoolQueryBuilder mustNot(QueryBuilder query) {
        mustNot.add(query);
        return this;
    }

    public BoolQueryBuilder minimumShouldMatch(int minimumShouldMatch) {
        this.minimumShouldMatch = minimumShouldMatch;
        return this;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().startObject("bool");
        clauses(builder, "must", must, params);
        clauses(builder, "filter", filter, params);
        clauses(builder, "should", should, params);
        clauses(builder, "must_not", mustNot, params);
        if (minimumShouldMatch != null) {
            builder.field("minimum_should_match", minimumShouldMatch.intValue());
        }
        return builder.endObject().endObject();
    }

    private static void clauses(XContentBuilder builder, String name, List<QueryBuilder> queries, Params params)
            throws IOException {
        if (queries.isEmpty()) {
            return;
        }
        builder.startArray(name);
        for (QueryBuilder q : queries) {
            q.toXContent(builder, params);
        }
        builder.endArray();
    }
}
