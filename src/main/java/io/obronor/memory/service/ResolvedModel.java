/*
 * The embedding model a scope resolves to: its encoder, the long-term index it writes and its usage
 * identity.
 */
package io.obronor.memory.service;

/**
 * What {@link EncoderRegistry#resolve} hands back for a scope.
 *
 * @param org the scope's org
 * @param model the model id
 * @param dimension the vector dimension
 * @param encoder the encoder to embed with
 * @param longTermIndex the long-term index (alias or concrete) to read and write
 * @param provider the provider selector, for usage rows
 * @param egress where embedded text goes, for usage rows
 */
public record ResolvedModel(String org, String model, int dimension, Encoder encoder, String longTermIndex,
                            String provider, Egress egress) {

    /** The usage identity of calls made with this model. */
    public UsageTag usageTag() {
        return new UsageTag(org, model, provider, egress);
    }
}
