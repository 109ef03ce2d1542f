/*
 * Holds one swappable chat provider reference. Readers call get on each use, so a later set takes
 * effect for every later read without rebuilding them. Null is an allowed value and means no
 * provider.
 */
package io.obronor.memory.service;

import io.skylite.memory.provider.LlmProvider;

/**
 * A mutable holder for the active {@link LlmProvider} that backs the chat model, so the provider can be
 * swapped or cleared at runtime without re-wiring the code that reads it.
 *
 * <p>Reads and writes may happen on different threads, so the field is {@code volatile}.
 */
public final class ChatModelHolder {

    private volatile LlmProvider current;

    /** @param initial the initial provider, or null when none is configured. */
    public ChatModelHolder(LlmProvider initial) {
        this.current = initial;
    }

    /** The active chat provider, or null when none is configured. */
    public LlmProvider get() {
        return current;
    }

    /** Swaps the active provider; null clears it. */
    public void set(LlmProvider next) {
        this.current = next;
    }
}
