/* Stand-in for the host engine's ActionFilters: a transport-action constructor argument; the stand-in runs no filters. */
package io.skylite.core.action;

/** Filters around transport actions; the stand-in holds none. */
public class ActionFilters {}
