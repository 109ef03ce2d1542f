/* Stand-in for the host's Amazon Bedrock embedding provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

/** Amazon Bedrock embeddings; the region, endpoint override and credentials go unused. */
public final class BedrockEmbeddingProvider extends CloudEmbeddingProvider {

    public BedrockEmbeddingProvider(String region, String model, int dim, String endpointOverride,
                                    String accessKey, String secretKey, String sessionToken) {
        super("bedrock", "Amazon Bedrock", model, dim);
    }
}
