/* Stand-in for the host engine's ClusterBlock. */
package io.skylite.core.cluster.block;

/** A cluster-wide block; blocks are told apart by identity. */
public final class ClusterBlock {}
