/* Stand-in for the host's Google Vertex AI embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.util.List;

/** Keeps the constructor checks; each embed fails with a non-retryable error naming the service. */
public final class VertexEmbeddingProvider implements EmbeddingProvider {
    private final String project;
    private final String model;
    private final int dim;

    /**
     * The endpoint override and access token may be null. Declares EmbeddingException as the real
     * provider does (it fails there when credentials cannot be obtained); the stand-in never throws it.
     */
    public VertexEmbeddingProvider(String gcpProject, String gcpLocation, String model, int dim,
                                   String endpointOverride, String gcpAccessToken) throws EmbeddingException {
        if (gcpProject == null || gcpProject.isBlank() || gcpLocation == null || gcpLocation.isBlank()) {
            throw new IllegalArgumentException("vertex embedding provider requires a GCP project and location");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("vertex embedding dimension must be >= 1, got " + dim);
        }
        this.project = gcpProject;
        this.model = model;
        this.dim = dim;
    }

    @Override
    public String name() {
        return "vertex";
    }

    @Override
    public String modelId() {
        return model;
    }

    @Override
    public int dimension() {
        return dim;
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        throw new EmbeddingException("Google Vertex AI (project " + project + ") is a cloud service that this stand-in cannot call");
    }
}
