/*
 * Wraps a blocking completion call in the listener-based provider interface by running it on the
 * generic executor, so complete returns to its caller at once. The prompt pair goes to the host
 * provider. The text, or a wrapped failure, comes back through the listener on the pool thread.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.core.completion.CompletionProvider;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.memory.provider.LlmProvider;

/**
 * Adapts the host's blocking {@link CompletionProvider} to the listener-based {@link LlmProvider}, running
 * each call on the generic thread pool.
 */
public final class CompletionLlmProvider implements LlmProvider {

    private final CompletionProvider provider;
    private final ThreadPool threadPool;

    public CompletionLlmProvider(CompletionProvider provider, ThreadPool threadPool) {
        this.provider = provider;
        this.threadPool = threadPool;
    }

    @Override
    public void complete(String systemPrompt, String userPrompt, ActionListener<String> listener) {
        // Both the blocking call and the listener callbacks run on the generic thread, not on the
        // calling thread.
        threadPool.executor("generic").execute(() -> {
            String completion;
            try {
                completion = provider.complete(systemPrompt, userPrompt);
            } catch (Throwable t) {
                // Throwable is caught, not just Exception, and ProviderCallFailures wraps it with
                // the model id; the return keeps onResponse from also running.
                listener.onFailure(ProviderCallFailures.toRequestFailure("completion", provider.modelId(), t));
                return;
            }
            try {
                listener.onResponse(completion);
            } catch (Exception e) {
                // A failing listener is reported rather than swallowed.
                listener.onFailure(e);
            }
        });
    }

    @Override
    public String modelId() {
        return provider.modelId();
    }
}
