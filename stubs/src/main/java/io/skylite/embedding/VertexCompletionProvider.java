/* Stand-in for the host's Google Vertex AI chat provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.completion.CompletionProvider;

/** Keeps the project and location check and reports the configured model; each completion fails naming the service. */
public final class VertexCompletionProvider implements CompletionProvider {
    private final String model;

    /** Only the project and location (checked) and {@code model} are used. */
    public VertexCompletionProvider(String gcpProject, String gcpLocation, String model, int maxTokens, Double temperature,
                                    String endpointOverride, String gcpAccessToken) {
        if (gcpProject == null || gcpProject.isBlank() || gcpLocation == null || gcpLocation.isBlank()) {
            throw new IllegalArgumentException("vertex chat provider requires a GCP project and location");
        }
        this.model = model;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) {
        throw new IllegalStateException("Google Vertex AI is a cloud service that this stand-in cannot call");
    }

    @Override
    public String modelId() {
        return model;
    }
}
