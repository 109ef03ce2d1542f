/* Stand-in for the host engine's MappingMetadata: an index's type-less mapping as a map. */
package io.skylite.core.cluster.metadata;

import java.util.Map;

/** The mapping body (properties, _routing, _meta, dynamic, ...). */
public class MappingMetadata {
    private final Map<String, Object> source;

    public MappingMetadata(Map<String, Object> source) {
        this.source = source;
    }

    public Map<String, Object> sourceAsMap() {
        return source;
    }

    /** Same as {@link #sourceAsMap()}. */
    public Map<String, Object> getSourceAsMap() {
        return source;
    }

    /** True when the mapping says {@code "_routing": {"required": true}}. */
    public boolean routingRequired() {
        return source.get("_routing") instanceof Map<?, ?> r && Boolean.TRUE.equals(r.get("required"));
    }
}
