/* Stand-in for the host's Azure OpenAI embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.util.List;

/** Keeps the constructor checks; each embed fails with a non-retryable error naming the service. */
public final class AzureEmbeddingProvider implements EmbeddingProvider {
    private final String endpoint;
    private final String deployment;
    private final int dim;

    /** {@code deployment}, {@code apiVersion} and {@code apiKey} may be null. */
    public AzureEmbeddingProvider(String endpoint, String deployment, int dim, String apiVersion, String apiKey) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("azure embedding provider requires an endpoint");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("azure embedding dimension must be >= 1, got " + dim);
        }
        this.endpoint = endpoint;
        this.deployment = deployment;
        this.dim = dim;
    }

    @Override
    public String name() {
        return "azure";
    }

    @Override
    public String modelId() {
        return deployment;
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
        throw new EmbeddingException("Azure OpenAI (" + endpoint + ") is a cloud service that this stand-in cannot call");
    }
}
