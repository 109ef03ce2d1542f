/* Stand-in for the host engine's ClusterAdminClient. */
package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.admin.cluster.health.ClusterHealthRequest;
import io.skylite.core.action.admin.cluster.health.ClusterHealthResponse;

/** Cluster health, answered at once: the single in-memory node is always ready. */
public class ClusterAdminClient {

    public void health(ClusterHealthRequest request, ActionListener<ClusterHealthResponse> listener) {
        listener.onResponse(new ClusterHealthResponse());
    }
}
