/* Stand-in for the host engine's IndicesStatsRequest. */
package io.skylite.core.action.admin.indices.stats;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;

/** Doc-count and store-size stats of indices; the stand-in always computes both. */
public class IndicesStatsRequest extends ActionRequest {
    private String[] indices = new String[0];
    private IndicesOptions indicesOptions = IndicesOptions.strictExpandOpen();

    /**
     * These setters ignore their argument and change nothing, unlike OpenSearch's
     * IndicesStatsRequest, where clear() resets every stats flag.
     */
    public IndicesStatsRequest clear() {
        return this;
    }

    public IndicesStatsRequest docs(boolean docs) {
        return this;
    }

    public IndicesStatsRequest store(boolean store) {
        return this;
    }

    public String[] indices() {
        return indices;
    }

    public IndicesStatsRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    public IndicesStatsRequest indicesOptions(IndicesOptions options) {
        this.indicesOptions = options;
        return this;
    }
}
