/* Stand-in for the host engine's SystemIndexDescriptor: a pattern of indices a plug-in owns. */
package io.skylite.core.indices;

/** Indices matching {@code indexPattern} (a {@code *} glob) belong to the plug-in that declares them. */
public record SystemIndexDescriptor(String indexPattern, String description) {}
