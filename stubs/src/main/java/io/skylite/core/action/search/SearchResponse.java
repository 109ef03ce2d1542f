/* Stand-in for the host engine's SearchResponse. */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.search.SearchHits;

/** The hits of a search. */
public class SearchResponse extends ActionResponse {
    private final SearchHits hits;

    public SearchResponse(SearchHits hits) {
        this.hits = hits;
    }

    public SearchHits getHits() {
        return hits;
    }
}
