/* Stand-in for the host engine's SearchResponse. */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchHits;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** The hits of a search; renders as {@code {"took":..,"timed_out":false,"hits":{"total":{..},"hits":[..]}}}. */
public class SearchResponse extends ActionResponse implements ToXContentObject {
    private final SearchHits hits;
    private final long tookMillis;

    public SearchResponse(SearchHits hits, long tookMillis) {
        this.hits = hits;
        this.tookMillis = tookMillis;
    }

    public SearchHits getHits() {
        return hits;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().field("took", tookMillis).field("timed_out", false);
        builder.startObject("hits");
        builder.startObject("total").field("value", hits.getTotalHits().value()).field("relation", "eq").endObject();
        builder.startArray("hits");
        for (SearchHit hit : hits.getHits()) {
            hit.toXContent(builder, params);
        }
        builder.endArray();
        return builder.endObject().endObject();
    }
}
