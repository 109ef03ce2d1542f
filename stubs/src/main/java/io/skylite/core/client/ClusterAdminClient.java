/* Stand-in for the host engine's ClusterAdminClient. */
package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.admin.cluster.health.ClusterHealthRequest;
import io.skylite.core.action.admin.cluster.health.ClusterHealthResponse;
import io.skylite.node.engine.Engine;

/** Cluster health, answered at once by the in-memory engine. */
public class ClusterAdminClient {
    private final Engine engine;

    public ClusterAdminClient(Engine engine) {
        this.engine = engine;
    }

    public void health(ClusterHealthRequest request, ActionListener<ClusterHealthResponse> listener) {
        Engine.respond(() -> engine.health(request), listener);
    }
}
