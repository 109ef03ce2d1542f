/* Stand-in for the host engine's cluster-state change event. */
package io.skylite.core.cluster.state;

/** Carries the new cluster state to listeners. */
public class ClusterStateChangedEvent {
    private final ClusterState state;

    public ClusterStateChangedEvent(ClusterState state) {
        this.state = state;
    }

    public ClusterState state() {
        return state;
    }
}
