/* Stand-in for the host engine's ClusterBlocks. */
package io.skylite.core.cluster.block;

import java.util.Set;

/** The global blocks in force; the engine holds STATE_NOT_RECOVERED_BLOCK until the node has started. */
public class ClusterBlocks {
    public static final ClusterBlock STATE_NOT_RECOVERED_BLOCK = new ClusterBlock();

    private final Set<ClusterBlock> global;

    public ClusterBlocks(Set<ClusterBlock> global) {
        this.global = global;
    }

    public boolean hasGlobalBlock(ClusterBlock block) {
        return global.contains(block);
    }
}
