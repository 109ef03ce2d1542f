/* Stand-in for the host engine's BulkResponse. */
package io.skylite.core.action.bulk;

import io.skylite.core.action.ActionResponse;

/** The per-item outcomes of a bulk request, in request order. */
public class BulkResponse extends ActionResponse {
    private final BulkItemResponse[] items;

    public BulkResponse(BulkItemResponse[] items) {
        this.items = items;
    }

    public BulkItemResponse[] getItems() {
        return items;
    }

    public boolean hasFailures() {
        for (BulkItemResponse item : items) {
            if (item.isFailed()) {
                return true;
            }
        }
        return false;
    }

    /** One line per failed item: position, index, id and message. */
    public String buildFailureMessage() {
        StringBuilder sb = new StringBuilder("failure in bulk execution:");
        for (int i = 0; i < items.length; i++) {
            BulkItemResponse item = items[i];
            if (item.isFailed()) {
                sb.append("\n[").append(i).append("]: index [").append(item.getIndex()).append("], id [")
                    .append(item.getId()).append("], message [").append(item.getFailureMessage()).append(']');
            }
        }
        return sb.toString();
    }
}
