/*
 * The outcome of one rollup: the summary written (if any), its text, and the sources it replaced.
 */
package io.obronor.memory.service;

import java.util.List;

/** A rollup outcome; {@link #none()} when too few memories were old enough. */
public record RollupResult(String summaryId, String summaryText, long deleted, List<String> sourceIds) {

    public RollupResult {
        sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
    }

    /** Nothing rolled up: no summary, nothing deleted. */
    public static RollupResult none() {
        return new RollupResult(null, null, 0L, List.of());
    }
}
