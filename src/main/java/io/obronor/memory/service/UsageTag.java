package io.obronor.memory.service;

/**
 * Per-invocation tag for usage accounting: the org, model and
 * provider of a call together with its egress.
 */
public record UsageTag(
    String org,
    String model,
    String provider,
    Egress egress
) {}
