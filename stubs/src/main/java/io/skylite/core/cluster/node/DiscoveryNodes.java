/* Stand-in for the host engine's DiscoveryNodes: the single local node, elected cluster manager. */
package io.skylite.core.cluster.node;

import io.skylite.Version;

import java.util.Map;

/** The nodes of the cluster; the stand-in has one, and it is the elected cluster manager. */
public class DiscoveryNodes {
    private final DiscoveryNode localNode;
    private final Version<?> version;

    public DiscoveryNodes(DiscoveryNode localNode, Version<?> version) {
        this.localNode = localNode;
        this.version = version;
    }

    public DiscoveryNode getLocalNode() {
        return localNode;
    }

    public boolean isLocalNodeElectedClusterManager() {
        return true;
    }

    /** The oldest node's version. */
    public Version<?> getMinNodeVersion() {
        return version;
    }

    public boolean nodeExists(String nodeId) {
        return localNode.getId().equals(nodeId);
    }

    public Map<String, DiscoveryNode> getNodes() {
        return Map.of(localNode.getId(), localNode);
    }
}
