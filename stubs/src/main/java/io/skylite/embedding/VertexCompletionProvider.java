/* Stand-in for the host's Google Vertex AI chat provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.completion.CompletionProvider;

/** Keeps the constructor checks and reports the configured model; each completion fails naming the service. */
public final class VertexCompletionProvider implements CompletionProvider {
    private final String project;
    private final String model;

    /** The endpoint override and access token may be null; {@code temperature} null leaves the backend default. */
    public VertexCompletionProvider(String gcpProject, String gcpLocation, String model, int maxTokens, Double temperature,
                                    String endpointOverride, String gcpAccessToken) {
        if (gcpProject == null || gcpProject.isBlank() || gcpLocation == null || gcpLocation.isBlank()) {
            throw new IllegalArgumentException("vertex chat provider requires a GCP project and location");
        }
        this.project = gcpProject;
        this.model = model;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) {
        throw new IllegalStateException("Google Vertex AI (project " + project + ", model " + model
            + ") is a cloud service that this stand-in cannot call");
    }

    @Override
    public String modelId() {
        return model;
    }
}
