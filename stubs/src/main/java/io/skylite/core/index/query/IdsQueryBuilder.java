/* Stand-in for the host engine's IdsQueryBuilder. */
package io.skylite.core.index.query;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Matches documents by {@code _id}. */
public class IdsQueryBuilder implements QueryBuilder {
    /**
     * Duplicate ids are kept here, unlike OpenSearch, whose builder holds its ids in a set.
     */
    private final List<String> ids = new ArrayList<>();

    public IdsQueryBuilder addIds(String... ids) {
        this.ids.addAll(Arrays.asList(ids));
        return this;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject().startObject("ids").field("values", ids).endObject().endObject();
    }
}
