/* Stand-in for the host engine's DeleteIndexRequest. */
package io.skylite.core.action.admin.indices.delete;

import io.skylite.core.action.ActionRequest;

/** Delete concrete indices by name. */
public class DeleteIndexRequest extends ActionRequest {
    private final String[] indices;

    public DeleteIndexRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }
}
