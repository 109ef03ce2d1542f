/* Stand-in for the host engine's RangeQueryBuilder. */
package io.skylite.core.index.query;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** A range on one field; the module sets only the exclusive upper bound. */
public class RangeQueryBuilder implements QueryBuilder {
    private final String field;
    private Object lt;

    public RangeQueryBuilder(String field) {
        this.field = field;
    }

    public RangeQueryBuilder lt(Object to) {
        this.lt = to;
        return this;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().startObject("range").startObject(field);
        if (lt != null) {
            builder.field("lt", lt);
        }
        return builder.endObject().endObject().endObject();
    }
}
