/* Stand-in for the host's Google Vertex AI embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;

/** Google Vertex AI embeddings; the project, location, endpoint override and token go unused. */
public final class VertexEmbeddingProvider extends CloudEmbeddingProvider {

    /** Declares EmbeddingException as the real provider does (it fails there without credentials); never thrown here. */
    public VertexEmbeddingProvider(String gcpProject, String gcpLocation, String model, int dim,
                                   String endpointOverride, String gcpAccessToken) throws EmbeddingException {
        super("vertex", "Google Vertex AI", model, dim);
    }
}
