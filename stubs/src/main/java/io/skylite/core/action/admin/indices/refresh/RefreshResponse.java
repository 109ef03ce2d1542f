/* Stand-in for the host engine's RefreshResponse. */
package io.skylite.core.action.admin.indices.refresh;

import io.skylite.core.action.ActionResponse;

/** How many indices were refreshed. */
public class RefreshResponse extends ActionResponse {
    private final int indices;

    public RefreshResponse(int indices) {
        this.indices = indices;
    }

    public int getIndices() {
        return indices;
    }
}
