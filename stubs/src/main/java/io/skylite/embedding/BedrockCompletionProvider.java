/* Stand-in for the host's Amazon Bedrock chat provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.completion.CompletionProvider;

/** Reports the configured model; each completion fails with a message naming the service. */
public final class BedrockCompletionProvider implements CompletionProvider {
    private final String model;

    /** Only {@code model} is used. */
    public BedrockCompletionProvider(String region, String model, int maxTokens, Double temperature, String endpointOverride,
                                     String accessKey, String secretKey, String sessionToken) {
        this.model = model;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) {
        throw new IllegalStateException("Amazon Bedrock is a cloud service that this stand-in cannot call");
    }

    @Override
    public String modelId() {
        return model;
    }
}
