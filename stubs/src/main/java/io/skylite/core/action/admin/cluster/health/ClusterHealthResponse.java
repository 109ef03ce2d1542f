/* Stand-in for the host engine's ClusterHealthResponse. */
package io.skylite.core.action.admin.cluster.health;

import io.skylite.core.action.ActionResponse;

/** Cluster health: "green" once every requested index exists, else "red". */
public class ClusterHealthResponse extends ActionResponse {
    private final String status;

    public ClusterHealthResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
