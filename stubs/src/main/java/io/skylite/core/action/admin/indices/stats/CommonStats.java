/* Stand-in for the host engine's CommonStats (with its doc and store sections). */
package io.skylite.core.action.admin.indices.stats;

/** Document count and store size. */
public class CommonStats {
    private final DocsStats docs;
    private final StoreStats store;

    /** Live document count. */
    public record DocsStats(long count) {
        public long getCount() {
            return count;
        }
    }

    /** Bytes of stored source. */
    public record StoreStats(long sizeInBytes) {}

    public CommonStats(DocsStats docs, StoreStats store) {
        this.docs = docs;
        this.store = store;
    }

    public DocsStats getDocs() {
        return docs;
    }

    public StoreStats getStore() {
        return store;
    }
}
