/* Stand-in for the host engine's ClusterHealthRequest. */
package io.skylite.core.action.admin.cluster.health;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.ActionRequest;

/** Asks for cluster health; the single-node stand-in is always ready, so waits return at once. */
public class ClusterHealthRequest extends ActionRequest {
    private final String[] indices;
    private TimeValue timeout;

    public ClusterHealthRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public ClusterHealthRequest waitForYellowStatus() {
        return this;
    }

    public ClusterHealthRequest timeout(TimeValue timeout) {
        this.timeout = timeout;
        return this;
    }
}
