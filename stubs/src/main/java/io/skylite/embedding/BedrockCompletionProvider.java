/* Stand-in for the host's Amazon Bedrock chat provider: a cloud service not reachable here, so every call fails. */
package io.skylite.embedding;

import io.skylite.core.completion.CompletionProvider;

/** Reports the configured model; each completion fails with a message naming the service. */
public final class BedrockCompletionProvider implements CompletionProvider {
    private final String region;
    private final String model;

    /** Every argument but {@code model} may be null; {@code temperature} null leaves the backend default. */
    public BedrockCompletionProvider(String region, String model, int maxTokens, Double temperature, String endpointOverride,
                                     String accessKey, String secretKey, String sessionToken) {
        this.region = region;
        this.model = model;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) {
        throw new IllegalStateException("Amazon Bedrock (region " + region + ", model " + model
            + ") is a cloud service that this stand-in cannot call");
    }

    @Override
    public String modelId() {
        return model;
    }
}
