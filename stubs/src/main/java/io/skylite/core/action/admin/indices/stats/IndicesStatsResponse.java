/* Stand-in for the host engine's IndicesStatsResponse. */
package io.skylite.core.action.admin.indices.stats;

import io.skylite.core.action.ActionResponse;

import java.util.Map;

/** Stats per index name. */
public class IndicesStatsResponse extends ActionResponse {
    private final Map<String, IndexStats> indices;

    public IndicesStatsResponse(Map<String, IndexStats> indices) {
        this.indices = indices;
    }

    /** The index's stats, or null when it was not part of the answer. */
    public IndexStats getIndex(String index) {
        return indices.get(index);
    }
}
