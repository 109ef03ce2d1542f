/* Stand-in for the host engine's RoutingTable. */
package io.skylite.core.cluster.routing;

import java.util.Set;

/** The routing of the existing indices. */
public class RoutingTable {
    private final Set<String> indices;

    public RoutingTable(Set<String> indices) {
        this.indices = indices;
    }

    /** The index's routing, or null when the index does not exist. */
    public IndexRoutingTable index(String index) {
        return indices.contains(index) ? new IndexRoutingTable() : null;
    }
}
