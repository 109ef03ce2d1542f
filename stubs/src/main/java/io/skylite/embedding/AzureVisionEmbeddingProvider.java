/* Stand-in for the host's Azure AI Vision embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

/** Azure AI Vision embeddings (images too); the model is the model version; endpoint, API version and key go unused. */
public final class AzureVisionEmbeddingProvider extends CloudEmbeddingProvider {

    public AzureVisionEmbeddingProvider(String endpoint, int dim, String apiVersion, String modelVersion, String apiKey) {
        super("azure_vision", "Azure AI Vision", modelVersion, dim);
    }

    @Override
    public boolean supportsImages() {
        return true;
    }
}
