/* Stand-in for the host engine's RefreshRequest. */
package io.skylite.core.action.admin.indices.refresh;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;

/** Refresh indices; in the stand-in every write is already visible, so only the targets are checked. */
public class RefreshRequest extends ActionRequest {
    private final String[] indices;
    private IndicesOptions indicesOptions = IndicesOptions.strictExpandOpen();

    public RefreshRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    public RefreshRequest indicesOptions(IndicesOptions options) {
        this.indicesOptions = options;
        return this;
    }
}
