/* Stand-in for the host engine's SearchHits. */
package io.skylite.core.search;

/** The page of hits and the exact total. */
public class SearchHits {
    private final SearchHit[] hits;
    private final TotalHits totalHits;

    public SearchHits(SearchHit[] hits, TotalHits totalHits) {
        this.hits = hits;
        this.totalHits = totalHits;
    }

    public SearchHit[] getHits() {
        return hits;
    }

    public TotalHits getTotalHits() {
        return totalHits;
    }
}
