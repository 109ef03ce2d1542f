/* Stand-in for the host engine's DiscoveryNode. */
package io.skylite.core.cluster.node;

/** A node of the cluster. */
public class DiscoveryNode {
    private final String id;

    public DiscoveryNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
