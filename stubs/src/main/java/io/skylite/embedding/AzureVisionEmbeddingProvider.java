/* Stand-in for the host's Azure AI Vision embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.util.List;

/** Keeps the constructor checks; each embed fails with a non-retryable error naming the service. */
public final class AzureVisionEmbeddingProvider implements EmbeddingProvider {
    private final String endpoint;
    private final String modelVersion;
    private final int dim;

    /** {@code apiVersion}, {@code modelVersion} and {@code apiKey} may be null. */
    public AzureVisionEmbeddingProvider(String endpoint, int dim, String apiVersion, String modelVersion, String apiKey) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("azure_vision embedding provider requires an endpoint");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("azure_vision embedding dimension must be >= 1, got " + dim);
        }
        this.endpoint = endpoint;
        this.modelVersion = modelVersion;
        this.dim = dim;
    }

    @Override
    public String name() {
        return "azure_vision";
    }

    @Override
    public String modelId() {
        return modelVersion;
    }

    @Override
    public int dimension() {
        return dim;
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        throw new EmbeddingException("Azure AI Vision (" + endpoint + ") is a cloud service that this stand-in cannot call");
    }
}
