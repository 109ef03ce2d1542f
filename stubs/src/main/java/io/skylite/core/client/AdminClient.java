/* Stand-in for the host engine's AdminClient. */
package io.skylite.core.client;

/** Index and cluster administration. */
public class AdminClient {
    private final IndicesAdminClient indices;
    private final ClusterAdminClient cluster;

    public AdminClient(IndicesAdminClient indices, ClusterAdminClient cluster) {
        this.indices = indices;
        this.cluster = cluster;
    }

    public IndicesAdminClient indices() {
        return indices;
    }

    public ClusterAdminClient cluster() {
        return cluster;
    }
}
