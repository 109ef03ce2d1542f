/* Stand-in for the host engine's IndexStats. */
package io.skylite.core.action.admin.indices.stats;

/** One index's totals. */
public class IndexStats {
    private final CommonStats total;

    public IndexStats(CommonStats total) {
        this.total = total;
    }

    public CommonStats getTotal() {
        return total;
    }
}
