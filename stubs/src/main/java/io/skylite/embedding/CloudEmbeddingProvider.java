/* Stand-in helper: the shared part of the cloud embedding stand-ins (Bedrock, Vertex, Azure, Azure Vision). */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.util.List;

/** A cloud embedder not reachable here: it checks the dimension, reports its model, and each embed fails naming the service. */
abstract class CloudEmbeddingProvider implements EmbeddingProvider {
    private final String name;
    private final String service;
    private final String model;
    private final int dim;

    CloudEmbeddingProvider(String name, String service, String model, int dim) {
        if (dim < 1) {
            throw new IllegalArgumentException(name + " embedding dimension must be >= 1, got " + dim);
        }
        this.name = name;
        this.service = service;
        this.model = model;
        this.dim = dim;
    }

    @Override
    public String name() {
        return name;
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
        throw new EmbeddingException(service + " is a cloud service that this stand-in cannot call");
    }
}
