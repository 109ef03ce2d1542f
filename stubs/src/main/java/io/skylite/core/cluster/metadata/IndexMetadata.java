/* Stand-in for the host engine's IndexMetadata. */
package io.skylite.core.cluster.metadata;

import io.skylite.core.index.Index;

import java.util.Map;

/** An index's name, mapping and aliases (alias name to its write-index flag, null when unset). */
public class IndexMetadata {
    private final Index index;
    private final MappingMetadata mapping;
    private final Map<String, Boolean> aliases;

    public IndexMetadata(String name, Map<String, Object> mapping, Map<String, Boolean> aliases) {
        this.index = new Index(name);
        this.mapping = mapping == null ? null : new MappingMetadata(mapping);
        this.aliases = aliases;
    }

    public Index getIndex() {
        return index;
    }

    /** The mapping, or null when the index was created without one. */
    public MappingMetadata mapping() {
        return mapping;
    }

    public Map<String, Boolean> getAliases() {
        return aliases;
    }
}
