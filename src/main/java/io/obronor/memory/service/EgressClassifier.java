package io.obronor.memory.service;

import java.net.URI;
import java.util.Locale;

/**
 * Classifies a tenant's embedding-provider selection into its {@link Egress} kind.
 *
 * <p>Each known provider id maps to exactly one egress kind, so the property of which
 * providers keep text on the operator's infrastructure versus ship it to a third-party
 * cloud has one definition.
 *
 * <p>The {@code http} wire is reported as SELF_HOSTED; the endpoint host is carried in
 * the destination tag so the real target is visible.
 */
public final class EgressClassifier {

    private EgressClassifier() {}

    /**
     * @param provider   the spec's provider id; {@code null}/blank means {@code endpoint}
     *                   decides — configured wire → SELF_HOSTED, otherwise LOCAL.
     * @param endpoint   the wire endpoint URL, if any
     * @param region     the Bedrock region, if any
     * @param gcpLocation the Vertex location, if any
     */
    public static Egress classify(String provider,
                                  String endpoint,
                                  String region,
                                  String gcpLocation) {
        // Trimming and lower-casing make " Bedrock " and "bedrock" classify alike; a null provider
        // is treated as blank, so the endpoint decides.
        String p = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
        switch (p) {
            case "":
                // A configured wire endpoint wins, otherwise the hashing embedder.
                if (endpoint == null || endpoint.isBlank()) {
                    return new Egress(Egress.Kind.LOCAL, "local");
                }
                return new Egress(Egress.Kind.SELF_HOSTED, "http:" + hostOf(endpoint));
            case "hashing":
                return new Egress(Egress.Kind.LOCAL, "local");
            case "http":
                // An "http" provider with no endpoint is still SELF_HOSTED, tagged "http:unknown".
                return new Egress(Egress.Kind.SELF_HOSTED, "http:" + hostOf(endpoint));
            case "bedrock":
                return new Egress(Egress.Kind.EXTERNAL_CLOUD, "bedrock:" + orUnknown(region));
            case "vertex":
                return new Egress(Egress.Kind.EXTERNAL_CLOUD, "vertex:" + orUnknown(gcpLocation));
            case "azure":
                return new Egress(Egress.Kind.EXTERNAL_CLOUD, "azure:" + hostOf(endpoint));
            case "azure_vision":
                return new Egress(Egress.Kind.EXTERNAL_CLOUD, "azure-vision:" + hostOf(endpoint));
            // The tag here is the trimmed, lower-cased id itself, with no prefix.
            default:
                // Unknown provider id: classify as external (fail closed) so it is never
                // mislabelled local.
                return new Egress(Egress.Kind.EXTERNAL_CLOUD, p);
        }
    }

    /** Extracts the host from a wire endpoint URL; falls back to the raw endpoint text. */
    private static String hostOf(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return "unknown";
        }
        try {
            // A scheme-less value such as "embed.internal:8080/v1" parses with a null host, and
            // malformed text throws; both reach the fallback below.
            String host = URI.create(endpoint.trim()).getHost();
            if (host != null && !host.isBlank()) {
                return host;
            }
        } catch (IllegalArgumentException ignored) {
            // fall through to the raw-endpoint fallback
        }
        // Strip a leading scheme and any path when URI parsing yielded no host.
        String s = endpoint.trim().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        // The fallback keeps any port: "embed.internal:8080/v1" becomes "embed.internal:8080".
        int slash = s.indexOf('/');
        return slash >= 0 ? s.substring(0, slash) : s;
    }

    /**
     * Null and blank both become "unknown", so a destination never ends in an empty suffix.
     */
    private static String orUnknown(String v) {
        return v == null || v.isBlank() ? "unknown" : v;
    }
}
