/* Stand-in for the host's Amazon Bedrock embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.util.List;

/** Keeps the constructor checks; each embed fails with a non-retryable error naming the service. */
public final class BedrockEmbeddingProvider implements EmbeddingProvider {
    private final String region;
    private final String model;
    private final int dim;

    /** Credentials and the endpoint override may be null. */
    public BedrockEmbeddingProvider(String region, String model, int dim, String endpointOverride,
                                    String accessKey, String secretKey, String sessionToken) {
        if (region == null || region.isBlank()) {
            throw new IllegalArgumentException("bedrock embedding provider requires a region");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("bedrock embedding dimension must be >= 1, got " + dim);
        }
        this.region = region;
        this.model = model;
        this.dim = dim;
    }

    @Override
    public String name() {
        return "bedrock";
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
        throw new EmbeddingException("Amazon Bedrock (region " + region + ") is a cloud service that this stand-in cannot call");
    }
}
