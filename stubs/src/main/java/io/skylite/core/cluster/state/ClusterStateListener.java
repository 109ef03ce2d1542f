/* Stand-in for the host engine's ClusterStateListener. */
package io.skylite.core.cluster.state;

/** Told about each published cluster state. */
public interface ClusterStateListener {
    void clusterChanged(ClusterStateChangedEvent event);
}
