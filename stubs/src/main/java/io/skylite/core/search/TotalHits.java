/* Stand-in for the host engine's TotalHits: the exact number of matching documents. */
package io.skylite.core.search;

/** The total hit count; always exact in the stand-in. */
public record TotalHits(long value) {}
