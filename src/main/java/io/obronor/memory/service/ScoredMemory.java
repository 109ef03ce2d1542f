/*
 * A long-term memory with the search score it was found with.
 */
package io.obronor.memory.service;

import io.skylite.memory.model.MemoryRecord;

/** A search hit over long-term memory. */
public record ScoredMemory(MemoryRecord memory, float score) {}
