package io.obronor.memory.service;

/**
 * Where a tenant's text is sent when it is embedded.
 *
 * <p>{@code destination} is a short human-readable tag: the endpoint host for the HTTP
 * wire, the cloud region/location or endpoint host for managed providers, the provider
 * id for unknown providers.
 */
public record Egress(Kind kind, String destination) {

    /**
     * Only EXTERNAL_CLOUD counts as leaving the trust boundary.
     */
    public enum Kind {
        /** Text processed inside this process (hashing embedder). Nothing leaves the box. */
        LOCAL,
        /** An embedding endpoint reached via the HTTP wire. */
        SELF_HOSTED,
        /** A managed cloud embedding service — the text leaves the trust boundary. */
        EXTERNAL_CLOUD;

        /** True when text crosses the trust boundary to a third party's managed service. */
        public boolean leftTrustBoundary() {
            // SELF_HOSTED returns false even though text travels over HTTP; its destination host
            // is the only record of where it goes.
            return this == EXTERNAL_CLOUD;
        }
    }
}
