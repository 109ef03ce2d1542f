/* Stand-in for the host's chat-completion provider interface: one blocking system+user prompt call. */
package io.skylite.core.completion;

/** A chat LLM backend. Implementations are thread-safe. */
public interface CompletionProvider {

    /** The assistant's reply to the two prompts; failures are thrown with the backend's status in the message. */
    String complete(String systemPrompt, String userPrompt);

    /** The configured model id. */
    String modelId();

    /** Releases what the provider holds; idempotent. */
    default void close() {}
}
