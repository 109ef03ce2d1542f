/* Stand-in for the host's disabled embedding provider: every embed fails with the reason. */
package io.skylite.core.embeddings;

import java.util.List;

/** The provider in place when none is configured, or when the configured one could not be built. */
public final class DisabledEmbeddingProvider implements EmbeddingProvider {
    private final String reason;
    private final Throwable cause;

    /** Nothing configured. */
    public DisabledEmbeddingProvider() {
        this.reason = "no embedding model configured (set plugins.memory.embedding.provider)";
        this.cause = null;
    }

    /** {@code providerName} was configured but building it failed with {@code cause}. */
    public DisabledEmbeddingProvider(String providerName, Throwable cause) {
        this.reason = "embedding provider [" + providerName + "] is configured but could not be built: " + cause;
        this.cause = cause;
    }

    @Override
    public String name() {
        return "disabled";
    }

    @Override
    public String modelId() {
        return "disabled";
    }

    @Override
    public int dimension() {
        return 0;
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        throw new EmbeddingException(reason, cause);
    }
}
