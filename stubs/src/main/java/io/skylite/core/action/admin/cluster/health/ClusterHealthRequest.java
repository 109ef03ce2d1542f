/* Stand-in for the host engine's ClusterHealthRequest. */
package io.skylite.core.action.admin.cluster.health;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.ActionRequest;

/** Asks for cluster health; the single-node stand-in is always ready, so waits return at once. */
public class ClusterHealthRequest extends ActionRequest {

    public ClusterHealthRequest(String... indices) {}

    public ClusterHealthRequest waitForYellowStatus() {
        return this;
    }

    public ClusterHealthRequest timeout(TimeValue timeout) {
        return this;
    }
}
