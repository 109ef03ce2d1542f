/* Stand-in for the host engine's IndexAbstraction: what a name in the indices lookup stands for. */
package io.skylite.core.cluster.metadata;

import java.util.List;

/** A concrete index or an alias, with the indices behind it and its write index (null when none). */
public class IndexAbstraction {

    /** What the name is. */
    public enum Type { CONCRETE_INDEX, ALIAS }

    private final Type type;
    private final List<IndexMetadata> indices;
    private final IndexMetadata writeIndex;

    public IndexAbstraction(Type type, List<IndexMetadata> indices, IndexMetadata writeIndex) {
        this.type = type;
        this.indices = indices;
        this.writeIndex = writeIndex;
    }

    public Type getType() {
        return type;
    }

    public List<IndexMetadata> getIndices() {
        return indices;
    }

    public IndexMetadata getWriteIndex() {
        return writeIndex;
    }
}
