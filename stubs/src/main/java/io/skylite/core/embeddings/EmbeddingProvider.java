/* Stand-in for the host's embedding-provider interface: turns text (or image) inputs into vectors. */
package io.skylite.core.embeddings;

import java.util.List;

/** An embedding backend. Implementations are thread-safe; network ones also implement AutoCloseable. */
public interface EmbeddingProvider {

    /** The provider key: hashing, http, bedrock, vertex, azure, azure_vision or disabled. */
    String name();

    /** The model that produced the vectors; stable for a given configuration. */
    String modelId();

    /** The length of every returned vector. */
    int dimension();

    /** Whether images are embedded natively. */
    boolean supportsImages();

    /** One vector per input, in input order. */
    EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException;
}
