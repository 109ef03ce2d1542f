/* Stand-in for the host's Azure OpenAI embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

/** Azure OpenAI embeddings; the model is the deployment; endpoint, API version and key go unused. */
public final class AzureEmbeddingProvider extends CloudEmbeddingProvider {

    public AzureEmbeddingProvider(String endpoint, String deployment, int dim, String apiVersion, String apiKey) {
        super("azure", "Azure OpenAI", deployment, dim);
    }
}
