/* Stand-in for the host engine's ClusterService: the node's view of the cluster state, settings and state listeners. */
package io.skylite.core.cluster.service;

import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.cluster.state.ClusterStateChangedEvent;
import io.skylite.core.cluster.state.ClusterStateListener;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.Settings;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** The current cluster state (from the engine), the node and cluster settings, and the state listeners. */
public class ClusterService {
    private static final Logger logger = LogManager.getLogger(ClusterService.class);

    private final Settings nodeSettings;
    private final ClusterSettings clusterSettings;
    private final Supplier<ClusterState> state;
    private final List<ClusterStateListener> listeners = new CopyOnWriteArrayList<>();

    public ClusterService(Settings nodeSettings, ClusterSettings clusterSettings, Supplier<ClusterState> state) {
        this.nodeSettings = nodeSettings;
        this.clusterSettings = clusterSettings;
        this.state = state;
    }

    /** The current cluster state. */
    public ClusterState state() {
        return state.get();
    }

    public ClusterSettings getClusterSettings() {
        return clusterSettings;
    }

    /** The node's own settings (from its start arguments). */
    public Settings getSettings() {
        return nodeSettings;
    }

    public DiscoveryNode localNode() {
        return state().nodes().getLocalNode();
    }

    public void addListener(ClusterStateListener listener) {
        listeners.add(listener);
    }

    /** Hands the current state to every listener; a failing listener is logged and the others still run. */
    public void publish() {
        ClusterStateChangedEvent event = new ClusterStateChangedEvent(state());
        for (ClusterStateListener l : listeners) {
            try {
                l.clusterChanged(event);
            } catch (RuntimeException e) {
                logger.warn("cluster state listener failed", e);
            }
        }
    }
}
