/* Stand-in for the host engine's SearchRequest. */
package io.skylite.core.search;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.search.builder.SearchSourceBuilder;

/** A search over indices, aliases or wildcard patterns (none = all indices); routing is accepted and ignored. */
public class SearchRequest extends ActionRequest {
    private String[] indices = new String[0];
    private SearchSourceBuilder source;
    private IndicesOptions indicesOptions = IndicesOptions.strictExpandOpen();

    public String[] indices() {
        return indices;
    }

    /**
     * No null check on the array or its names here, unlike OpenSearch, which rejects a null index.
     */
    public SearchRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public SearchSourceBuilder source() {
        return source;
    }

    public SearchRequest source(SearchSourceBuilder source) {
        this.source = source;
        return this;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    public SearchRequest indicesOptions(IndicesOptions options) {
        this.indicesOptions = options;
        return this;
    }

    /**
     * Routing is dropped in this stub, unlike OpenSearch, which keeps it on the request.
     */
    public SearchRequest routing(String routing) {
        return this;
    }
}
