/* Stand-in for the host engine's DeleteByQueryRequest. */
package org.opensearch.index.reindex;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.index.query.QueryBuilder;

/** Delete the documents {@code query} matches in the target indices, at most {@code maxDocs} (-1: all). */
public class DeleteByQueryRequest extends ActionRequest {
    private final String[] indices;
    private QueryBuilder query;
    private IndicesOptions indicesOptions = IndicesOptions.strictExpandOpen();
    private int maxDocs = -1;

    public DeleteByQueryRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    public DeleteByQueryRequest setQuery(QueryBuilder query) {
        this.query = query;
        return this;
    }

    /** Deletes are visible at once in the stand-in. */
    public DeleteByQueryRequest setRefresh(boolean refresh) {
        return this;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    public DeleteByQueryRequest setIndicesOptions(IndicesOptions options) {
        this.indicesOptions = options;
        return this;
    }

    public int getMaxDocs() {
        return maxDocs;
    }

    public DeleteByQueryRequest setMaxDocs(int maxDocs) {
        this.maxDocs = maxDocs;
        return this;
    }

    /** The stand-in deletes under one lock, so version conflicts cannot occur. */
    public DeleteByQueryRequest setAbortOnVersionConflict(boolean abort) {
        return this;
    }
}
