/* Stand-in for the host engine's ClusterState: an immutable snapshot the engine builds. */
package io.skylite.core.cluster.state;

import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.routing.RoutingTable;

/** Metadata, nodes, routing and blocks at one moment. */
public class ClusterState {
    private final Metadata metadata;
    private final DiscoveryNodes nodes;
    private final RoutingTable routingTable;
    private final ClusterBlocks blocks;

    public ClusterState(Metadata metadata, DiscoveryNodes nodes, RoutingTable routingTable, ClusterBlocks blocks) {
        this.metadata = metadata;
        this.nodes = nodes;
        this.routingTable = routingTable;
        this.blocks = blocks;
    }

    public Metadata metadata() {
        return metadata;
    }

    /** Same as {@link #metadata()}. */
    public Metadata getMetadata() {
        return metadata;
    }

    public DiscoveryNodes nodes() {
        return nodes;
    }

    public RoutingTable routingTable() {
        return routingTable;
    }

    public ClusterBlocks blocks() {
        return blocks;
    }
}
