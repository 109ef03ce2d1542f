/*
 * The chat-model seam the memory services call: one system + user prompt in, the reply text out.
 */
package io.skylite.memory.provider;

import io.skylite.common.action.ActionListener;

/** A chat model that answers one prompt pair asynchronously. */
public interface LlmProvider {

    /** Sends {@code systemPrompt} and {@code userPrompt}; the listener gets the reply text or the failure. */
    void complete(String systemPrompt, String userPrompt, ActionListener<String> listener);

    /** The model's identity. */
    String modelId();
}
