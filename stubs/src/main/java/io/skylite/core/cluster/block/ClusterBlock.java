/* Stand-in for the host engine's ClusterBlock. */
package io.skylite.core.cluster.block;

/** A cluster-wide block. */
public record ClusterBlock(int id, String description) {}
