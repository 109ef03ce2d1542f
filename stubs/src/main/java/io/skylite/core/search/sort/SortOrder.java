/* Stand-in for the host engine's SortOrder. */
package io.skylite.core.search.sort;

/** Sort direction. */
public enum SortOrder { ASC, DESC }
