/* Stand-in for the host engine's ClusterHealthResponse. */
package io.skylite.core.action.admin.cluster.health;

import io.skylite.core.action.ActionResponse;

/** Cluster health; the single in-memory node is always ready. */
public class ClusterHealthResponse extends ActionResponse {}
