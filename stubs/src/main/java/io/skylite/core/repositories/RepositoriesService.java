/* Stand-in for the host engine's RepositoriesService (a createComponents argument the module does not use). */
package io.skylite.core.repositories;

/** Snapshot repositories; the stand-in node has none. */
public class RepositoriesService {}
