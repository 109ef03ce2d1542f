/*
 * Stand-in for the host's http chat provider: a real HTTP call with the JDK client (chat-completions shape).
 * Request:  POST <endpoint>  {"model": m, "messages": [{"role":"system","content":s}, {"role":"user","content":u}],
 *           "max_tokens": n, "temperature": t (omitted when null)}, with "Authorization: Bearer <apiKey>" when set.
 * Response: {"choices": [{"message": {"content": "..."}}]}.
 * Failures throw with "HTTP <status>" as its own word and the start of the backend's error body.
 */
package io.skylite.embedding;

import io.skylite.core.completion.CompletionProvider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Chat completions through an HTTP endpoint; thread-safe. */
public final class HttpCompletionProvider implements CompletionProvider {
    /** Below the module's 180 s model timeout. */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private final URI endpoint;
    private final String model;
    private final int maxTokens;
    private final Double temperature;
    private final String apiKey;

    /** {@code temperature} null leaves the backend default; {@code apiKey} null means a keyless service. */
    public HttpCompletionProvider(String endpoint, String model, int maxTokens, Double temperature, String apiKey) {
        this.endpoint = HttpEmbeddingProvider.endpointUri(endpoint, "chat");
        this.model = model;
        this.maxTokens = maxTokens;
        this.temperature = temperature;
        this.apiKey = apiKey == null || apiKey.isBlank() ? null : apiKey;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) {
        ObjectNode body = HttpEmbeddingProvider.JSON.createObjectNode();
        body.put("model", model);
        body.putArray("messages")
            .add(HttpEmbeddingProvider.JSON.createObjectNode().put("role", "system").put("content", systemPrompt))
            .add(HttpEmbeddingProvider.JSON.createObjectNode().put("role", "user").put("content", userPrompt));
        body.put("max_tokens", maxTokens);
        if (temperature != null) {
            body.put("temperature", temperature);
        }
        HttpResponse<String> response;
        try {
            response = HttpEmbeddingProvider.CLIENT.send(HttpEmbeddingProvider.request(endpoint, apiKey, TIMEOUT, body),
                HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException("http chat call to " + endpoint + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("http chat call to " + endpoint + " was interrupted", e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("http chat call to " + endpoint + " failed: HTTP " + response.statusCode() + " "
                + HttpEmbeddingProvider.snippet(response.body()));
        }
        JsonNode content;
        try {
            content = HttpEmbeddingProvider.JSON.readTree(response.body()).path("choices").path(0).path("message").path("content");
        } catch (IOException e) {
            throw new IllegalStateException("http chat response is not JSON: " + HttpEmbeddingProvider.snippet(response.body()), e);
        }
        if (content.isMissingNode()) {
            throw new IllegalStateException("http chat response has no choices[0].message.content: "
                + HttpEmbeddingProvider.snippet(response.body()));
        }
        return content.isNull() ? "" : content.asText();
    }

    @Override
    public String modelId() {
        return model;
    }
}
