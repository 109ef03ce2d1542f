/* Stand-in for the host engine's IndexRoutingTable. */
package io.skylite.core.cluster.routing;

/** One index's shards; in the in-memory engine an existing index is always fully active. */
public class IndexRoutingTable {

    public boolean allPrimaryShardsActive() {
        return true;
    }
}
