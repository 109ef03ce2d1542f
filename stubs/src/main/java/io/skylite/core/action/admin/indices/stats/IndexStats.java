/* Stand-in for the host engine's IndexStats. */
package io.skylite.core.action.admin.indices.stats;

/** One index's totals. */
public class IndexStats {
    private final String index;
    private final CommonStats total;

    public IndexStats(String index, CommonStats total) {
        this.index = index;
        this.total = total;
    }

    public String getIndex() {
        return index;
    }

    public CommonStats getTotal() {
        return total;
    }
}
