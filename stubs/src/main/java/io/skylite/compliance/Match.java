/* Stand-in for the compliance library's detector finding. */
package io.skylite.compliance;

/** A finding of {@code type} at {@code [start, end)} of the scanned text. */
public record Match(EntityType type, int start, int end) {}
