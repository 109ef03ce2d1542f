/*
 * Holds one swappable chat provider reference. Readers call get on each use, so a later set takes
 * effect for every later read without rebuilding them. Null is an allowed value and means no
 * provider. As an LlmProvider itself it hands each call to the current provider, and fails it when
 * there is none.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.memory.provider.LlmProvider;

/**
 * A mutable holder for the active {@link LlmProvider} that backs the chat model, so the provider can be
 * swapped or cleared at runtime without re-wiring the code that reads it.
 *
 * <p>Reads and writes may happen on different threads, so the field is {@code volatile}.
 */
public final class ChatModelHolder implements LlmProvider {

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

    /** Runs the call on the current provider; with none, fails it. */
    @Override
    public void complete(String systemPrompt, String userPrompt, ActionListener<String> listener) {
        LlmProvider p = current;
        if (p == null) listener.onFailure(new IllegalStateException("no chat model is configured"));
        else p.complete(systemPrompt, userPrompt, listener);
    }

    /** The current provider's model id, or null when none is configured. */
    @Override
    public String modelId() {
        LlmProvider p = current;
        return p == null ? null : p.modelId();
    }
}
